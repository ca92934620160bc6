/*
 * Returns twice a DistrGamma draw taken with nu/2 as first argument and 1 as second, plus shift.
 * The shorter forms use shift 0 and the default generator.
 */
package com.xj.random;

import java.util.Random;

public class DistrChi2 extends Distr {
 private double nu;

 
 public DistrChi2(double nu) {
  this.nu = nu;
 }


 public double get() {
  return sample(nu);
 }


 static public double sample(double nu) {
  return sample(nu, 0);
 }


 static public double sample(double nu, double shift) {
  return sample(nu, shift, Distr.getDefaultRandomGenerator());
 }


 static public double sample(double nu, double shift, Random generator) {
  return 2 * DistrGamma.sample(nu / 2, 1, 0, generator) + shift;
 }

}
