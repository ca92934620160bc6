/*
 * Base of the random distributions: each subclass samples through get(), and the static helpers
 * draw uniforms from a given Random or from the shared static default generator.
 */
package com.xj.random;

import java.util.Random;

public abstract class Distr {
 abstract public double get();

 
 static public void setDefaultRandomGenerator(Random generator) {
  defaultGenerator = generator;
 }

 
 static public java.util.Random getDefaultRandomGenerator() {
  return defaultGenerator;
 }
 
 public void setRandomGenerator(java.util.Random generator) {
 }

 
 static public double uniform() {
  return uniform(getDefaultRandomGenerator());
 }

 
 static public double uniform(Random generator) {
  return generator.nextDouble();
 }
 
 static public double uniform_pos() {
  return uniform_pos(getDefaultRandomGenerator());
 }

 
 /**
  * Redraws until the value is nonzero, giving a value in (0, 1) that DistrExponential can take the
  * logarithm of.
  */
 static public double uniform_pos(Random generator) {
  double u;
  do
   u = uniform(generator);
  while (u == 0);
  return u;
 }


 static Random defaultGenerator = new Random();
}
