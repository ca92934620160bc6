/*
 * Returns mu times a DistrGamma draw raised to 1/a, negated when a separate uniform is 0.5 or
 * less.
 */
package com.xj.random;

public class DistrExpPow extends Distr {
 private double mu;
 private double a;

 
 public DistrExpPow(double mu, double a) {
  this.mu = mu;
  this.a = a;
 }


 public double get() {
  return sample(mu, a);
 }


static public double sample(double mu, double a)
 {
  double x = uniform();

  double y = mu * Math.pow(DistrGamma.sample(1/a) , 1/a);
  if (x > 0.5) return y;  else  return -y;
 }
}
