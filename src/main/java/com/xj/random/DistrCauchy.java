/*
 * Returns lambda·tan(πx) + medium for a uniform x in [0, 1), that is, a scaled and shifted tangent
 * of a uniform angle.
 */
package com.xj.random;

import java.util.Random;

public class DistrCauchy extends Distr {
 private double lambda;

 
 public DistrCauchy(double lambda) {
  this.lambda = lambda;
 }


 public double get() {
  return sample(lambda);
 }


 static public double sample(double lambda) {
  return sample(lambda, 0);
 }

 
 static public double sample(double lambda, double medium) {
  return sample(lambda, medium, Distr.getDefaultRandomGenerator());
 }

 
 static public double sample(double lambda, double medium, Random generator) {
  double x;
  do {
   x = uniform(generator);
  } while (x == 0.5);
  return lambda * Math.tan(Math.PI * x) + medium;
 }
}
