/*
 * Returns a DistrGamma draw with m as first argument and beta as second, shifted by minimum. The
 * shorter forms use minimum 0 and the default generator.
 */
package com.xj.random;

import java.util.Random;

public class DistrErlang extends Distr {
 private double beta;
 private int m;

 
 public DistrErlang(double beta, int m) {
  this.beta = beta;
  this.m = m;
 }


 public double get() {
  return sample(beta, m);
 }


 static public double sample(double beta, int m) {
  return sample(beta, m, 0);
 }


 static public double sample(double beta, int m, double minimum) {
  return sample(beta, m, minimum, Distr.getDefaultRandomGenerator());
 }


 static public double sample(double beta, int m, double minimum, Random generator) {
  return DistrGamma.sample(m, beta, 0, generator) + minimum;
 }

}
