/*
 * Returns the constructor's value on every get(), with no random draw.
 */
package com.xj.random;

public class DistrConst extends Distr {
 private double value;

 
 public DistrConst(double v) {
  this.value = v;
 }


 public double get() {
  return value;
 }
}
