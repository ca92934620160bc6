/*
 * Solver function whose value is a Jama matrix, read by VariableRefVector.assign.
 */
package com.xj.anylogic;

import Jama.Matrix;
import com.xj.solvers.BaseFunction;

abstract public class VectorFunction extends BaseFunction
{
  abstract public Matrix value();
}
