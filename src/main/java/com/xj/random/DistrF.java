/*
 * Returns (Yi / nu1) / (Yj / nu2), where Yi and Yj are DistrGamma draws with nu1/2 and nu2/2 as
 * first argument and 2 as second.
 */
package com.xj.random;

public class DistrF extends Distr {
 private double nu1;
 private double nu2;

 
 public DistrF(double nu1, double nu2) {
  this.nu1 = nu1;
  this.nu2 = nu2;
 }


 public double get() {
  return sample(nu1, nu2);
 }


 static public double sample(double nu1, double nu2) {
  double Yi = DistrGamma.sample(nu1 / 2, 2);
  double Yj = DistrGamma.sample(nu2 / 2, 2);

  return (Yi * nu2) / (Yj * nu1);
 }
}
