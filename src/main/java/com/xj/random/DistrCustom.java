/*
 * Samples from a density over points values with weights rates, treated as discrete masses,
 * piecewise linear or piecewise constant. The constructor checks the rates (and, for the
 * continuous modes, the ordering), then builds the cumulative array sums and the total integral.
 * get() draws a position up to integral, binary-searches sums for the bracketing pair of points
 * and samples within that pair.
 */
package com.xj.random;

import com.xj.anylogic.LookupTable;

public class DistrCustom extends Distr {
 public static final int DISCRETE = 0;
 public static final int LINEAR = 1;
 public static final int STEPPED = 2;

 private double integral;
 private int interpolation;
 private double[] sums;
 private double[] rates;
 private double[] values;


 /**
  * Lookup table codes map 3 to DISCRETE, 1 to LINEAR and 0 to STEPPED; any other code is mapped to
  * DISCRETE first and then rejected below.
  */
 public DistrCustom(LookupTable lt) {
  // lookup table interpolation types: 3 - discrete, 1 - linear, 0 - stepped
  this(lt.getArguments(), lt.getValues(),
          lt.getInterpolationType() == LookupTable.DISCRETE ? DISCRETE :
          (lt.getInterpolationType() == LookupTable.LINEAR ? LINEAR :
          (lt.getInterpolationType() == LookupTable.STEPPED ? STEPPED : DISCRETE)));
  if (lt.getInterpolationType() == LookupTable.DISCRETE
      || lt.getInterpolationType() == LookupTable.LINEAR
      || lt.getInterpolationType() == LookupTable.STEPPED)
  {
  }
  else
  {
   throw new RuntimeException(
       "DistrCustom: Only Discrete, Linear and Stepped interpolations for PDF functions are supported. Check interpolation type of lookup table '"
           + lt + "'");
  }
 }


 public DistrCustom(double values[], double[] rates) {
  this(values, rates, true);
 }


 public DistrCustom(double values[], double[] rates, int interpolation)
 {
  this.values = values;
  this.rates = rates;
  this.interpolation = interpolation;

  sums = new double[values.length];
  integral = 0;
  if (sums.length > 0)
   sums[0] = 0;
  for (int i = 0; i < rates.length; i++)
  {
    if(rates[i] < 0)
      throw new RuntimeException("Negative probability rate in custom distribution PDF at point " + i);
  }
  switch (interpolation)
  {
       // In discrete mode, sums[i] is the weight before point i; for example, rates {1, 3} give
       // sums {0, 1} and integral 4.
       case DISCRETE:
        for (int i = 0; i < rates.length; i++) {
         sums[i] = integral;
         integral += rates[i];
        }
        break;
       // In linear mode, each step adds the trapezoid area between neighbouring points, so values
       // {0, 2} with rates {1, 3} give sums {0, 4}.
       case LINEAR:
        for (int i = 1; i < values.length; i++) {
         if(values[i]<values[i-1])
           throw new RuntimeException("Values of a lookup table used in custom distribution PDF must be sorted in non-decreasing order");
         integral += (values[i] - values[i - 1]) * (rates[i] + rates[i - 1]) / 2;
         sums[i] = integral;
        }
        break;
       case STEPPED:
        for (int i = 1; i < values.length; i++) {
            if(values[i]<values[i-1])
              throw new RuntimeException("Values of a lookup table used in custom distribution PDF must be sorted in non-decreasing order");
         // A stepped rate covers the interval starting at point i-1, so the last rate never contributes.
         integral += (values[i] - values[i - 1]) * rates[i - 1];
         sums[i] = integral;
        }
        break;
      }

  // This check also rejects all-zero rates, which would leave get() nothing to choose between.
  if(integral <= 0)
         throw new RuntimeException("Zero integral of custom distribution PDF");
 }


 public DistrCustom(double values[], double[] rates, boolean discrete) {
  this(values, rates, discrete ? DISCRETE : LINEAR);
 }


 public double get() {
  double sum = DistrUniform.sample(integral);

  int a = 0;
  int b = sums.length - 1;
  // Narrows the range to neighbouring indices a and b, moving b down whenever sum < sums[c]. With
  // a single point, a = b = 0.
  while (b - a > 1) {
   int c = (a + b) / 2;
   if (sum < sums[c])
    b = c;
   else
    a = c;
  }
  if (interpolation == DISCRETE) {
   // In the discrete example, sum 2.5 is at least sums[1] = 1 and returns values[1], while sum 0.5
   // returns values[0], matching weights 1 and 3.
   if(sums[b] <= sum)
    return values[b];
   else
    return values[a];
  }
  else {
   // A zero-width or zero-rate pair has no area. Returning here also keeps the linear branch from
   // dividing by a zero average.
   if(sums[a] == sums[b])
    return values[a];

   if (interpolation == STEPPED)
    return values[a] + uniform() * (values[b] - values[a]);
   else {
    double rateA = rates[a];  
    double rateB = rates[b];
    double average = (rateA + rateB) / 2;
    // Dividing by the average makes the two rates sum to 2, which gives a linear density on [0, 1]
    // that random_trapezium can invert.
    return values[a] + random_trapezium(rateA / average, rateB / average) * (values[b] - values[a]);
   }
  }
 }


 /**
  * Inverts the CDF x1·t + (x2 − x1)·t²/2. For example, x1 = 0 and x2 = 2 give t = √u, so u = 0.25
  * yields 0.5.
  */
 private static double random_trapezium(double x1, double x2) {

  if (x1 == x2) {
   return uniform();
  }
  else {
   return (Math.sqrt(x1 * x1 + 2 * (x2 - x1) * uniform()) - x1)/(x2 - x1);   
  }
 }
}
