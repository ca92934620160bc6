package com.xj.anylogic;

 /** Accumulates discrete values */ 
public class DiscrStatistics extends Statistics
{
   private double sum = 0.0;
   private double sumSquares = 0.0;

   /** Resets this time aware member. */
   public synchronized void reset()
   {
      super.reset();
      sum = 0.0;
      sumSquares = 0.0;
   }

   public synchronized void add(double x)
   {
      sum += x;
      sumSquares += x*x;
      count++;
	  
	  if (x < min)
	  {
		  min = x;
	  }
      if (x > max)
	  {
		  max = x;
	  }
   }

   public synchronized double mean()
   {
      // An empty set has mean 0.
      return count > 0 ? sum/count : 0.0;
   }

   /** Returns sum of added values. */
   public double sum()
   {
      return sum;
   }

   public synchronized double variance()
   {
	  // Sample variance, clamped at zero against rounding errors
	  double d = count > 1 ? (sumSquares/count - mean()*mean()) * count / (count - 1) : 0.0;
      return d > 0.0 ? d : 0.0;
   }

   /** Returns standard deviation value. */
   public double deviation()
   {
      return Math.sqrt(variance());
   }

   // Classic confidence for 95%
   public synchronized double meanConfidence()
   {
	  // With fewer than two samples, the interval is infinite.
	  if (count < 2)
	  {
		  return Double.POSITIVE_INFINITY;
	  }
      // The half-width is c·s/√n. c comes from the first table row whose degrees of freedom reach
      // count−1: count 5 picks 2.776, and below that too, as the table starts at 4. Beyond 100
      // degrees of freedom, 1.96 is used.
      double c = 1.96, e = deviation() / Math.sqrt(count);
      // fit Student table for small samples
      for(int k = 0; k < studentTable.length; k++)
         if( (int)(studentTable[k][0] + 0.5) >= count - 1){ c = studentTable[k][1]; return c*e; }
      return c*e;
   }

   // Student 95% values
   private static final double[][] studentTable =
   {
      {4, 2.776}, {5, 2.571}, {6, 2.447}, {7, 2.365}, {8, 2.306}, {9, 2.262}, {10, 2.228},
      {11, 2.201}, {12, 2.179}, {13, 2.160}, {14, 2.145}, {15, 2.131}, {16, 2.120}, {18, 2.103},
      {20, 2.086}, {25, 2.060}, {30, 2.042}, {35, 2.030}, {40, 2.021}, {45, 2.014}, {50, 2.008},
      {60, 2.000}, {70, 1.995}, {80, 1.990}, {90, 1.987}, {100, 1.984}
    };
}
