package com.xj.anylogic;

/**
 * Wrapper class for Continuous model helper functions called within Flowcharts.
 * Helper functions do not change model parameters.
 */

public class HybridFunction {
  static private final int UNDEFINED = -1;

  public double cond(boolean condition, double ifTrue, double ifFalse) {
    // Branch code 1 means the true branch and 0 the false one.
    checkCondition((condition == false) ? 0 : 1);
    return condition ? ifTrue : ifFalse;
  }

  public double min(double a, double b) {
    // Code 1 when a is strictly smaller; ties give 0.
    checkCondition((a < b) ? 1 : 0);
    return Math.min(a, b);
  }

  public double max(double a, double b) {
    // Uses the same test as min, so code 1 means a < b even though the larger value is returned.
    checkCondition((a < b) ? 1 : 0);
    return Math.max(a, b);
  }

  public double limit(double x, double min, double max) {
    // Three codes: 0 means clamped to min, 2 means clamped to max, 1 means x is passed through
    // unchanged.
    checkCondition((x < min) ? 0 : (x > max) ? 2 : 1);
    return (x < min)? min : (x > max) ? max : x;
  }

  // Remembers the branch taken by the last evaluated condition.
  private void checkCondition(int currentCondition) {
    // Whichever way the test goes, prevCondition ends up holding currentCondition.
    if (prevCondition != currentCondition || prevCondition == UNDEFINED) {
      prevCondition = currentCondition;
    }
  }

  /**
   * Stays UNDEFINED until the first cond, min, max or limit call records a branch.
   */
  private int prevCondition = UNDEFINED;

}
