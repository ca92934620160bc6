/*
 * Combines two DistrGamma draws, taken with p and q as first argument, into the ratio gp / (gp +
 * gq), then maps that ratio linearly into [min, max].
 */
package com.xj.random;

import java.util.Random;

public class DistrBeta extends com.xj.random.Distr {
 private double p;
 private double q;

 
 public DistrBeta(double p, double q) {
  this.p = p;
  this.q = q;
 }


 public double get() {
  return sample(p, q);
 }


 static public double sample(double p, double q) {
  return sample(p, q, 0, 1, Distr.getDefaultRandomGenerator());
 }

 
 static public double sample(double p, double q, double min, double max) {
  return sample(p, q, min, max, Distr.getDefaultRandomGenerator());
 }


 static public double sample(double p, double q, double min, double max, Random generator) {

  double gp = DistrGamma.sample(p, 1, 0, generator);
  double gq = DistrGamma.sample(q, 1, 0, generator);
  // For example, gp = 1 and gq = 3 give 0.25, which with min 10 and max 30 becomes 15.
  return min + gp / (gp + gq) * (max - min);
 }
}
