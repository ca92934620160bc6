/*
 * Integrates y with fixed steps of H0 from the current Time toward tout, and shortens the last
 * step so it lands exactly on tout. SOLVE repeats DoStep and, when IOUT is 1, hands each result to
 * SOLOUT; a nonzero SOLOUT return stops the loop and is returned. DoStep runs the Newton solver on
 * x before calling FEX and again after advancing y. Time, the Continue flag and the derivative
 * buffers RY and RX are shared between the loop and the step routine.
 */
package com.xj.jnumeric.DAE;

import com.xj.jnumeric.NAE.Newton_NAE;
import com.xj.jnumeric.NAE.Newton_NAE_F;
import com.xj.jnumeric.NumMethod;
import com.xj.jnumeric.nmCallBackFunctions;

/**
 * Fixed-step explicit Euler for y, with the algebraic x re-solved by Newton before and after each
 * step when NX > 0.
 */
public class EulerNtn extends NumMethod {
	private boolean Continue = false;
	private double H0 = 0.0D;
	private int NY = 0, NX = 0;
	protected boolean isDAE = true;
	protected Newton_NAE Newton = null;
	private double[] RY = null, RX = null;
	public int NFCN = 0, NSTEP = 0, NACCPT = 0, NREJCT = 0;
	protected String ExpStr = "";

	public EulerNtn(nmCallBackFunctions callBack, int NY, int NX, double H0) {
		super(callBack, NY, NX);
		this.NY = NY;
		this.NX = NX;
		this.H0 = H0;
		if(NY > 0) RY = new double[NY];
		if(NX > 0)
		{
			RX = new double[NX];
			if(isDAE) Newton = new Newton_NAE_F(callBack, NY, NX);
		}
	}
	public int SOLVE(double tin, double tout, double[] y_ini, double[] x_ini,
			final int ISTART, final int IOUT, final double RTOL, final double ATOL)
	{
		int ier = 0;
		if(NY <= 0) return nmInputError;
		Time = tin;
		Continue = true;
		try {
			do {
				// StepEvaluation clears Continue when it returns the final step, so the loop ends
				// right after that step's output.
				if(!Continue) return ier;
				ier = DoStep(StepEvaluation(tout), y_ini, x_ini, RTOL, ATOL);
				if(ier != nmSuccess) return ier;
				ier = (IOUT == 1) ? nmCallBack.SOLOUT(Time, y_ini, x_ini) : nmSuccess;
			} while(ier == nmSuccess);
		}
		catch(Exception e) {
			ExpStr = "EXCEPTION:  " + e.toString();
			return nmUnnamedError;
		}
		return ier;
	}

	private double StepEvaluation(double tout)
	{
		double hh = 0.0; 
		// Example: with Time 0.9, H0 0.25 and tout 1.0, hh becomes 0.1 and this is marked as the
		// last step.
		if(tout >= Time + H0)
			hh = H0;
		else {
			hh = tout - Time;
			Continue = false;
		}
		return hh;
	}
	private int DoStep(double hh, double y[], double x[], final double RTOL, final double ATOL) 
	{
		// The Newton tolerances are a tenth of the integration tolerances.
		double e1 = 0.1 * RTOL, e2 = 0.1 * ATOL;
		int k = 0, mode = NumMethod.Beginning, solout = NumMethod.nmSuccess, ier = NumMethod.nmSuccess;
		if(isDAE && Newton != null){
			  k = Newton.SOLVE(Time, Time, y, x, mode, solout, e1, e2);  // make the algebraic variables consistent at the start of the step
			  if(k != NumMethod.nmSuccess) return k;
			  else k = 0;
		}
		ier = nmCallBack.FEX(Time, y, x, RY, RX);
		if(ier != NumMethod.nmSuccess) return ier;
		// This is the explicit Euler update; the derivatives come from the state at the start of
		// the step.
		for(k = 0; k < NY; k++) y[k] += hh * RY[k];
		NFCN++;
		Time += hh;
		// and again at its end, so that SOLOUT and the caller see x consistent with the new y
		if(isDAE && Newton != null) ier = Newton.SOLVE(Time, Time, y, x, mode, solout, e1, e2);
		return ier;
	}
	public String MethodTitle() {
		String gt = "EulerNtn";
		if(isDAE && Newton != null) gt = gt + "_plus_" + Newton.MethodTitle();
		return gt;
	}
	/**
	 * Maps the shared NumMethod codes to messages; for an unnamed error it returns the exception
	 * text that SOLVE saved.
	 */
	public String ErrorToString(int err) {
		String iError = "IER = " + err + ":  Internal error";
		switch(err) {
			case nmUnnamedError:
				iError = ExpStr;
				break;
			case nmInputError:
				iError = "Input is not consistent";
				break;
			case nmSuccess:
				iError = "COMPUTATION SUCCESSFUL";
				break;
			case nmPredicatesTrue:
				iError = "COMPUTATION SUCCESSFUL, INTERRUPTED by SOLOUT";
				break;
			case nmPredicatesError:
				iError = "Error in predicates";
				break;
			case nmFormulaError:
				iError = "Error in formulas";
				break;
			case nmEquationError:
				iError = "Error in equations";
				break;
		}
		return iError;
	}	
}
