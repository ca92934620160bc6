/*
 * Samples by inverse transform: -mu·ln(u) + minimum for u in (0, 1).
 */
package com.xj.random;

import java.util.Random;

public class DistrExponential extends Distr {
 private double mu;

 
 public DistrExponential() {
  this.mu = 1;
 }

 
 public DistrExponential(double mu) {
  this.mu = mu;
 }


 public double get() {
  return sample(mu);
 }


 static public double sample() {
  return sample(1);
 }


 static public double sample(double mu) {
  return sample(mu, 0);
 }


 static public double sample(double mu, double minimum) {
  return sample(mu, minimum, Distr.getDefaultRandomGenerator());
 }

 static public double sample(double mu, double minimum, Random generator) {
  double x = uniform_pos(generator);

  // For example, mu = 2 and u = e⁻¹ ≈ 0.368 give 2 + minimum, while u near 1 gives values near
  // minimum.
  return -mu * Math.log(x) + minimum;
 }
}
