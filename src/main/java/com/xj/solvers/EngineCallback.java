/*
 * Time, predicate, breakpoint and message hooks: ScalarEquationsSolver sets the engine time for
 * each trial state and asks checkPredicates and checkBreakpoint whether integration must stop.
 */
package com.xj.solvers;

public interface EngineCallback
{
  public abstract double getTime();
  public abstract void setTime(double aVal);
  public abstract boolean hasPredicates();
  public abstract boolean checkPredicates() throws Exception;
  public abstract boolean checkBreakpoint();
  public abstract boolean checkInteraction();
  public abstract boolean checkIfStatement();
  public abstract void writeMessage(String mssg);
  public abstract void showError(String mssgType, String mssg);
  public abstract void traceException(Throwable e);

}
