package com.xj.anylogic;

/**
 * Source of the model time.
 */
interface TimeManager
{
  /**
   * Returns the current model time.
   */
  double getTime();
}
