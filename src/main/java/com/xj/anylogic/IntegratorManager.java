/*
 * Connects the discrete simulation engine to a continuous numerical solver that is created lazily,
 * and keeps model time, pacing it against wall-clock time in real-time mode. setEquations hands
 * the three equation lists to the solver and keeps them here, where they drive size checks,
 * dataset collection and modification stamps. timeStep moves time toward a stop time in slices
 * bounded by getStepTimePoint, running the solver, collecting datasets and sleeping in
 * advanceRTime. nextEvent saves the solver state at the next event, and restoreState puts it back.
 * As the solver's callback it routes errors and messages to Engine, and a 50 ms watchdog lets the
 * solver break off long runs.
 */
package com.xj.anylogic;

import com.xj.solvers.CContinuousEngine;
import com.xj.solvers.ContinuousEngine;
import com.xj.solvers.EngineCallback;
import com.xj.solvers.Equation;
import com.xj.solvers.ScalarEquationsSolver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class IntegratorManager implements TimeManager, EngineCallback { // INTERNAL

  IntegratorManager() {
    // Publishes the most recently built instance through the static This, which finalize clears
    // only while it still names this instance.
    This = this;
  }

  protected void finalize() {
    if (This == this) This = null;
  }

  //=== interface TimeManager methods

  public double getTime() {
    return time;
  }

  //=== implementation of EngineCallback interface

  public void showError(String title, String message) {
    Engine.setError(title + ": " + message);
  }

  public void writeMessage(String message) {
    Engine.engine.log.println("Numerical engine: " + message);
  }

  public void traceException(Throwable e) {
    Engine.traceException(e);
  }

  public boolean checkIfStatement() {
    return false;
  }

  public boolean checkInteraction() {
    return false;
  }

  public boolean checkBreakpoint() {
    // When a step hook is installed the solver is never asked to break. Otherwise it breaks once
    // the deadline armed by nextEvent or timeStep has passed.
    if (Engine.get().stepHook != null) return false;
    return System.currentTimeMillis() >= solveWatchDog;
  }

  public boolean checkPredicates() {
    // A false predicate check triggers dataset collection. Collection is forced only when
    // datasetPrecision is infinite, the case in which autoDataSets would otherwise skip it.
    boolean result = Engine.engine.checkPredicates();
    if (!result) {
      autoDataSets(Double.isInfinite(Engine.engine.datasetPrecision));
    }
    return result;
  }

  public boolean hasPredicates() {
    return true;
  }

  //=== end of interface EngineCallback methods

  public void setTime(double t) {
    time = t;
  }

  public boolean addExMethod(String name, String exec) {
    ensureSolver();
    return solver.addExMethod(name, exec);
  }

  public String[] getMethods() {
    ensureSolver();
    return solver.getMethods();
  }

  public String getMethodTitle(String name) {
    ensureSolver();
    return solver.getMethodTitle(name);
  }

  public boolean setMethod(String name) {
    ensureSolver();
    return solver.setMethod(name);
  }

  private void ensureSolver() {
    // Double-checked creation: the volatile field lets this unlocked check skip the lock once a
    // solver exists, and the recheck inside the lock keeps two threads from each building one.
    if (solver != null) return;
    synchronized (this) {
      if (solver == null) solver = new CContinuousEngine(this);
    }
  }

  public boolean setSysVar(String name, String value) {
    ensureSolver();
    double v = 0;
    // An unparsable value leaves v at 0, and 0 is still passed to the solver.
    try {
      v = (Double.valueOf(value)).doubleValue();
    }
    catch (Exception e) {}
    // A return of 0 means the solver accepted the variable. Any other result falls through to the
    // engine's own variables.
    if (solver.setSysVar(name, v) == 0) return true;
    // now try engine's system variables
    if (name.equalsIgnoreCase("MaxTimeStep")) {
      // Values below 1 are ignored but still reported as handled. For example, "0.5" returns true
      // and leaves the step at its previous value.
      if (v >= 1) varDefaultTimeStep = v;
      return true;
    }
    return false;
  }

  public void resetSolver() {
    // Clearing the field makes ensureSolver build a fresh engine. The equations, method and
    // variables given to the old instance are not re-sent here.
    solver = null;
    ensureSolver();
  }

  public void setEquations(List listDL, List listAL, List listFL, boolean timeDriven) {
    ensureSolver();
    solver.setEquations(listDL, listAL, listFL);
    mathDL = listDL;
    mathAL = listAL;
    mathFL = listFL;
    // timed makes nextEvent, restoreState and timeStep use the solver even when there are no
    // differential equations.
    timed = timeDriven;
  }

  public void resetDelay() {
    // Rebases real-time pacing so that the next wait is measured from the current model time and
    // the current clock.
    timeBaseVT = time;
    timeBaseRT = System.currentTimeMillis();
  }

  long getNextTimePointRT() {
    return timeNextPointRT;
  }

  private void advanceRTime(double timeVT) {
    if (Engine.engine.varRealTimeMode) {
      // A base of 0 means unset, and reset() zeroes it. The first real-time step after a reset is
      // therefore anchored at the current time.
      if (timeBaseRT == 0) { // reset real-time base at first necessity
        timeBaseRT = System.currentTimeMillis();
        timeBaseVT = time;
      }
      // Example: with base VT 10, base RT 1000000, scale 1000 and timeVT 10.5, the next point is
      // 1000500. If the clock reads 1000200, the thread sleeps 300 ms.
      timeNextPointRT = (long)((timeVT - timeBaseVT) * Engine.engine.varRealTimeScale) + timeBaseRT;
      long delay = timeNextPointRT - System.currentTimeMillis();
      if (delay >= 0) {
        try {
          Thread.sleep(delay);
        }
        catch (InterruptedException e) {
        }
        traces = 0;
      } else {
        // tracing real-time violation
        if (delay < 0) Engine.engine.notifyRTViolation(-delay);
        // More than 50 ms late rebases at once, so the model does not rush to catch up. Smaller
        // lags are counted in traces, and the fifth consecutive late step (traces already 4) also
        // rebases.
        if (delay < -50) {
          // traceTime is at least 50 ms expired; reset real-time base
          Engine.debugTrace("Warning: Real-time violation " + (-delay) + " ms");
          timeBaseRT = System.currentTimeMillis();
          timeBaseVT = timeVT;
          traces = 0;
        } else if (traces > 3) {
          // traceTime was expired at least previous three times; update real-time base
          timeBaseRT = System.currentTimeMillis();
          timeBaseVT = timeVT;
          traces = 0;
        } else traces++;
      }
    }
    // Model time moves only after any real-time wait has finished.
    time = timeVT;
  }

  //=== discrete-continuous interface implementation

  public boolean timeGap() {
    // With no equations at all, only the animation is refreshed and no solver is created.
    if (mathAL.size() + mathDL.size() + mathFL.size() == 0) { // no variables
      Engine.engine.updateAnimation(false);
      return true;
    }
    ensureSolver();
    int res = solver.run();
    // Owners of all variables are stamped as modified before the animation refresh, so views read
    // the new values.
    setObjectsModified();
    Engine.engine.updateAnimation(false);
    // solver result codes rcOK, rcSwitchPoint and nmSwitchingError are not errors
    boolean ok = (res == ContinuousEngine.rcOK || res == ContinuousEngine.rcSwitchPoint || res == ScalarEquationsSolver.nmSwitchingError);
    if (!ok) Engine.setError("Numerical methods solver error code = " + res);
    return ok;
  }

  public double nextEvent(double stopTime) {
    // With nothing to integrate, not timed and not interactive, stopTime is returned without
    // consulting the solver.
    if (mathDL.size() == 0 && !timed && !Engine.engine.isInteractive())
      return stopTime; // no continuous variables
    ensureSolver();
    // The buffers are reallocated only when a list size changes. They receive the solver state at
    // the event for a later restoreState.
    if (storedD == null || storedD.length != mathDL.size()) storedD = new double[mathDL.size()];
    if (storedA == null || storedA.length != mathAL.size()) storedA = new double[mathAL.size()];
    setObjectsModified();

    // The look-ahead is limited to one step, so an event later than time + step is not reported
    // beyond that point.
    double stepPointTime = getStepTimePoint(stopTime);
    solveWatchDog = System.currentTimeMillis() + watchDogTimeout;

    // calling nextEvent in the solver
    storedT = solver.nextEvent(stepPointTime, storedD, storedA);
    return storedT;
  }

  public void restoreState() {
    if (mathDL.size() == 0 && !timed && !Engine.engine.isInteractive())
      return; // no continuous variables
    ensureSolver();
    // Writes back the phase vector saved by the last nextEvent, so nextEvent must have run first;
    // before that storedD is null.
    solver.setPhaseVector(storedT, storedD, storedA);
  }

  public double getStepTimePoint(double stopTime) {
    double dt = varDefaultTimeStep;
    if (Engine.engine.varRealTimeMode)
      dt = Math.min(dt, Engine.engine.varMaxRealTimeStep / Engine.engine.varRealTimeScale);
    return Math.min(stopTime, time + dt);
  }

  public boolean timeStep(double stopTime) {
    boolean readyToStop = false;

    try {
      int res;

      if (mathDL.size() == 0 && !timed && !Engine.engine.isInteractive()) { // no differential variables
        // With an infinite stop and nothing to integrate, false is returned and time does not
        // move.
        if (Double.isInfinite(stopTime)) return false;
        if (Engine.engine.varRealTimeMode)
          stopTime = Math.min(stopTime, (time + 50.0 / Engine.engine.varRealTimeScale));
        advanceRTime(stopTime);
        timeGap(); // needed to set the animation related to continuous variables
        return true;
      }
      ensureSolver();
      setObjectsModified();
      // Arms a 50 ms budget. The loop returns true when it runs out, even if time is still below
      // stopTime, and the caller resumes later.
      solveWatchDog = System.currentTimeMillis() + watchDogTimeout;
      while (time < stopTime) {
        if (solveWatchDog <= System.currentTimeMillis()) return true; // there is a step-by-step delay needed
        double stepPointTime = getStepTimePoint(stopTime);
        res = 0;
        double prevTimeVT = time;
        // Only timed or differential systems call the solver. Algebraic-only systems just move
        // time to the step point.
        if (timed || mathDL.size() > 0) {
          double dt = stepPointTime - this.time;
          // The test adds 1% of the step. A step whose hundredth vanishes in floating-point
          // addition, such as dt 1 at time 1e16, counts as too small.
          if (this.time + dt * 0.01 == time)
          // step too small to change time: jump straight to the step point
          time = stepPointTime;
          else
            res = solver.run(stepPointTime);
        }
        else time = stepPointTime;
        boolean ok = (res == ContinuousEngine.rcOK || res == ContinuousEngine.rcSwitchPoint || res == ScalarEquationsSolver.nmSwitchingError);
        if (res == ScalarEquationsSolver.nmSwitchingError) {
          writeMessage("Warning: Unable to satisfy requested tolerance at switchpoint at time = " + time +
                       ". Probably some of the variables have a gap at the switchpoint.");
        }
        if (!ok) Engine.setError("Numerical methods solver error code = " + res);
        autoDataSets(false);
        double nextTimeVT = time;
        // time is put back to its pre-step value so that advanceRTime, if it must set a new
        // real-time base, anchors it at the start of the step. advanceRTime then sets time to
        // nextTimeVT after any wait.
        time = prevTimeVT;
        advanceRTime(nextTimeVT);
        Engine.engine.updateAnimation(false);
        // A switch point, a switching error, any error and a pending engine message end the call.
        // Otherwise the loop continues to stopTime.
        readyToStop = (res == ContinuousEngine.rcSwitchPoint || res == ScalarEquationsSolver.nmSwitchingError || !ok ||
                       Engine.engine.message != null);
        if (readyToStop) return true;
      }
    }
    catch (Exception e) {
      // An exception is logged and reported as an engine error, and the method still returns true.
      Engine.traceException(e);
      Engine.setError("Exception during numerical calculations: " + e.toString());
    }
    return true;
  }

  //=== internal methods

  public void reset() {
    // Clears time and pacing state only. The solver, the equation lists and the stored phase
    // vector are kept.
    time = 0;
    timeBaseRT = 0;
    traces = 0;
    timeLastCollect = 0;
  }

  void autoDataSets(boolean force) {
    // An infinite precision turns off periodic collection, so only forced calls collect.
    if (!force && Double.isInfinite(Engine.engine.datasetPrecision)) return;
    double treshold = timeLastCollect + Engine.engine.datasetPrecision;
    // Example: with a last collection at 10 and precision 0.5, the next unforced collection
    // happens at time 10.5 or later.
    if (!force && time < treshold) return;
    timeLastCollect = time;
    for (Iterator i = mathDL.iterator(); i.hasNext(); ) {
      Equation eq = (Equation) i.next();
      VariableRef varRef = (VariableRef) eq.getVar();
      varRef.autoDataSet();
    }
    int sizeAL = mathAL != null ? mathAL.size() : 0;
    for (int i = 0; i < sizeAL; i++) {
      Equation eq = (Equation) mathAL.get(i);
      VariableRef varRef = (VariableRef) eq.getVar();
      varRef.autoDataSet();
    }
    int sizeFL = mathFL != null ? mathFL.size() : 0;
    for (int i = 0; i < sizeFL; i++) {
      Equation eq = (Equation) mathFL.get(i);
      VariableRef varRef = (VariableRef) eq.getVar();
      varRef.autoDataSet();
    }
  }

  private void setObjectsModified() {
    int sizeDL = mathDL != null ? mathDL.size() : 0;
    int sizeAL = mathAL != null ? mathAL.size() : 0;
    int sizeFL = mathFL != null ? mathFL.size() : 0;
    if (sizeDL > 0 || sizeAL > 0 || sizeFL > 0) {
      // The global stamp rises once per call, before the owners are flagged, and only when some
      // equation exists.
      Engine.increaseStamp();
      for (int i = 0; i < sizeDL; i++) {
        Equation eq = (Equation) mathDL.get(i);
        VariableRef varRef = (VariableRef) eq.getVar();
        varRef.getOwner().setModified();
      }
      for (int i = 0; i < sizeAL; i++) {
        Equation eq = (Equation) mathAL.get(i);
        VariableRef varRef = (VariableRef) eq.getVar();
        varRef.getOwner().setModified();
      }
      for (int i = 0; i < sizeFL; i++) {
        Equation eq = (Equation) mathFL.get(i);
        VariableRef varRef = (VariableRef) eq.getVar();
        varRef.getOwner().setModified();
      }
    }
  }

  public int getSystemType() {
    // Returns 1 when only differential equations exist, 2 when only algebraic ones exist, 3 when
    // both exist, and 0 when neither does. The third list is not counted.
    return (((mathDL != null) && mathDL.size() > 0) ? 1 : 0) +
        (((mathAL != null) && mathAL.size() > 0) ? 2 : 0);
  }

  //=== data members

  private double varDefaultTimeStep = 1000;
  /**
   * The lists start empty so that size checks work before setEquations is called.
   */
  private List mathDL = new ArrayList(0);
  private List mathAL = new ArrayList(0);
  private List mathFL = new ArrayList(0);
  private double time = 0;
  private double timeLastCollect = 0;
  private boolean timed = false;
  /**
   * Counts consecutive late steps that were within 50 ms.
   */
  private int traces = 0;
  private long timeNextPointRT = 0;
  /**
   * Wall-clock base in ms, where 0 means not yet set.
   */
  long timeBaseRT = 0;
  private double timeBaseVT = 0;
  private double storedD[]; // used to store intermediate solution
  private double storedA[]; // used to store intermediate solution
  private double storedT;

  /**
   * Wall-clock deadline in ms. Until it is first armed, -1 makes checkBreakpoint ask for a break
   * immediately.
   */
  private long solveWatchDog = -1;
  private static final int watchDogTimeout = 50;

  volatile ContinuousEngine solver = null;

  /**
   * Most recently constructed instance, cleared by finalize.
   */
  static IntegratorManager This = null;

}
