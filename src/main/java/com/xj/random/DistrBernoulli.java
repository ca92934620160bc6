/*
 * Returns 1 when a uniform draw from [0, 1) falls below p, else 0, so p <= 0 always gives 0 and p
 * >= 1 always gives 1.
 */
package com.xj.random;

import java.util.Random;

public class DistrBernoulli extends Distr {
 private double p;

 
 public DistrBernoulli(double p) {
  this.p = p;
 }


 public double get() {
  return sample(p);
 }

 static public int sample(double p) {
  return sample(p, getDefaultRandomGenerator());
 }

 
 static public int sample(double p, Random generator) {
  return uniform(generator)<p ? 1 : 0;
 }


}
