/*
 * Abstract base for solver functions whose value is a HyperArray.
 */
package com.xj.anylogic;

import com.xj.solvers.BaseFunction;

public abstract class HyperFunction extends BaseFunction { // INTERNAL

  public abstract HyperArray value();

}
