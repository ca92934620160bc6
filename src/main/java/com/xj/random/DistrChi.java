/*
 * Returns the sum of num uniform draws from the default generator, so the result lies in [0, num).
 */
package com.xj.random;

public class DistrChi extends Distr {
 int num;

 
 public DistrChi(int num) {
  this.num = num;
 }


 public double get() {
  return sample(num);
 }


 static public double sample(int num) {
  double res = 0;
  for (int j = 0; j < num; j++)
   res += uniform();
  return res;
 }
}
