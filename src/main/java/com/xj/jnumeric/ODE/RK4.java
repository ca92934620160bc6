/*
 * Integrates an ODE system with the classical fourth-order Runge-Kutta method at fixed step H0.
 * SOLVE loops from tStart: StepEvaluation picks each step and clears Cycle on the last one, DoStep
 * overwrites Y in place and advances Time by h, and, when iSolOut is 1, a nonzero SOLOUT result
 * ends the loop early. FEX fills DY with derivatives and also receives RA.
 */
package com.xj.jnumeric.ODE;

import com.xj.jnumeric.NumMethod;
import com.xj.jnumeric.nmCallBackFunctions;

public class RK4 extends NumMethod {

  private boolean Cycle = false;
  private double H0 = 0.0d;
  private int NY  = 0;
  /**
   * Holds NPAR_, not the number of states; it only sizes RA.
   */
  private int NX  = 0;
// metoda mora voditi svoj racun
  private double[] DY = null;
  private double[] RA = null;
  protected String ExpStr = "";

  /**
   * Per-state scratch for one step: the start value and the first three stage increments.
   */
  private class rk4App {
    double Y0 = 0.0d;
    double K1 = 0.0d;
    double K2 = 0.0d;
    double K3 = 0.0d;
  }
  private rk4App[] App = null;

  public RK4(nmCallBackFunctions mCBF, int NX_, int NPAR_, double h0) {
    super(mCBF, NX_, NPAR_);
    NY = NX_;
    NX = NPAR_;
    H0 = h0;
// metoda mora voditi svoj racun
    if (NY > 0) {
      DY  = new double[NY];
      App = new rk4App[NY];
      for (int no=0; no<NY; no++) {
        App[no] = new rk4App(); // Notice: This class is an inner (non static nested) class
      }
    }
    if (NX > 0) {
      RA = new double[NX];
    }
  }

  public int SOLVE(double tStart,   double tEnd, double[] Y, double[] PAR,
                   int ISTART,  int iSolOut, double RTOL, double ATOL) {
    int ret = 0;
    double h = 0.0d;
    if (NY <= 0) return nmInputError; // NY ne moze biti 0 !
    Time  = tStart;
    Cycle = true;
    try {
      while (Cycle) {
        h   = StepEvaluation(tEnd);
        ret = DoStep(h, Y, PAR);
        // A failed FEX call returns at once, skipping SOLOUT, with Time possibly left part-way
        // through the step.
        if (ret != 0) return ret;
        ret = (iSolOut == 1) ? nmCallBack.SOLOUT(Time, Y, PAR): 0;
        if (ret != 0) break;
      }
    } catch (Exception evex) {
      ret = nmUnnamedError;
      ExpStr = "EXCEPTION:  " + evex.toString();
    }
    return ret;
  }

  /**
   * Example: Time 0, H0 0.1, tEnd 0.25 gives steps 0.1, 0.1, then 0.05 with Cycle cleared; a
   * remainder not above DeltaT gives h 0, which still runs one DoStep.
   */
  private double StepEvaluation(double tEnd) {
    double h = 0.0d;
    if (tEnd > (Time+H0)) h = H0;
    else if (tEnd > (Time+DeltaT)) {h = tEnd-Time; Cycle = false;}
    else {h = 0.0d; Cycle = false;}
    return h;
  }

  private int DoStep(double h, double[] Y, double[] PAR) {
    int ret     = 0;

    // Y is overwritten with each stage point, so the start values are saved for all stages and the
    // final sum.
    for (int no=0; no<NY; no++) App[no].Y0 = Y[no];   // RK4

    ret = nmCallBack.FEX(Time, Y, PAR, DY, RA);
    if (ret != 0) return ret;

    for (int no=0; no<NY; no++) {
      double K1 = h*DY[no];
      Y[no]  = App[no].Y0 + 0.5d*K1;
      App[no].K1 = K1;
    }

    // Stages two and three are both evaluated at the midpoint; the second half-step brings Time to
    // t+h.
    Time += 0.5d*h;
    ret = nmCallBack.FEX(Time, Y, PAR, DY, RA);
    if (ret != 0) return ret;

    for (int no=0; no<NY; no++) {
      double K2 = h*DY[no];
      Y[no]  = App[no].Y0 + 0.5d*K2;
      App[no].K2 = K2;
    }

    ret = nmCallBack.FEX(Time, Y, PAR, DY, RA);
    if (ret != 0) return ret;

    for (int no=0; no<NY; no++) {
      double K3 = h*DY[no];
      Y[no]  = App[no].Y0 + K3;
      App[no].K3 = K3;
    }

    Time += 0.5d*h;
    ret = nmCallBack.FEX(Time, Y, PAR, DY, RA);
    if (ret != 0) return ret;

    for (int no=0; no<NY; no++) {
      double K4 = h*DY[no];
      // Weights the four slopes 1, 2, 2, 1 over 6.
      Y[no] = App[no].Y0 + (App[no].K1+2.0d*App[no].K2+2.0d*App[no].K3+K4)/6.0d;
    }

    return ret;
  }

  public String MethodTitle() { return "RK4"; }

  public String ErrorToString(int ER) {
    switch (ER) {
      case nmUnnamedError : return ExpStr;
      case nmInputError : return "Input is not consistent";
      case nmSuccess : return "COMPUTATION SUCCESSFUL";
      case nmPredicatesTrue : return "COMPUTATION SUCCESSFUL, INTERRUPTED by SOLOUT";
      case nmEquationError : return "Error in equations";
      case nmFormulaError : return "Error in formulas";
      case nmPredicatesError : return "Error in predicates";
      default : return "IER = "+ER+":  Something wrong";
    }
  }
}
