/*
 * Callbacks through which ScalarEquationsSolver reads and writes the engine's state vectors, gets
 * right-hand sides, re-runs formulas, saves delay points, asks for method ids, fixed step and
 * tolerances, and reports error codes.
 */
package com.xj.solvers;

public interface ContinuousEngineCallBack
{
  public abstract void    getScalarPhaseVector(double[] Y, double[] X);
  public abstract void    putScalarPhaseVector(double[] Y, double[] X);
  public abstract void    getScalarRP(double[] RPY, double[] RPX) throws Exception;
  public abstract void    formulasExecute() throws Exception;
  public abstract void    saveDelayPoint();
  public abstract int     getCurrentMethodForNAE();
  public abstract int     getCurrentMethodForODE();
  public abstract int     getCurrentMethodForDAE();
  public abstract double  getFixedStep();
  public abstract double  getATolerance();
  public abstract double  getRTolerance();
  public abstract double  getTTolerance();
  public abstract void  ErrorPcs(int errCode);

}
