/*
 * Counts successes in n trials of probability p; beta draws split large n, and the last ten or
 * fewer trials use one uniform each.
 */
package com.xj.random;

import java.util.Random;

public class DistrBinomial extends Distr {
 private double p;
 private int n;

 
 public DistrBinomial(double p, int n) {
  this.p = p;
  this.n = n;
 }


 public double get() {
  return sample(p, n);
 }


 static public int sample(double p) {
  return sample(p, 1);
 }

 
 static public int sample(double p, int n) {
  return sample(p, n, Distr.getDefaultRandomGenerator());
 }

 
 static public int sample(double p, int n, Random generator) {
  int index;
  int m;
  int result = 0;

  
  while (n > 10) 
  {
  
  m = 1 + n / 2;

  
  // x is treated as the m-th smallest of n uniforms. If x >= p, only the m-1 below it can succeed,
  // at rate p/x; otherwise all m succeed and the rest are rescaled above x. For example, n = 20, p
  // = 0.3, x = 0.6 leaves n = 10, p = 0.5.
  double x = DistrBeta.sample(m, 1 + n - m, 0, 1, generator);

  
  if (x >= p) {
   n = m - 1;
   p /= x;
  }

  
  else {
   result += m;
   n = n - m;
   p = (p - x) / (1 - x);
  }
 }

  for (index = 0; index < n; index++) {
   if (uniform(generator) < p)
   {
    result++;
   }
  }

 return result;
}

}
