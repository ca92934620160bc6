package com.xj.jnumeric.DAE;

import org.apache.commons.math3.exception.MaxCountExceededException;
import org.apache.commons.math3.exception.NumberIsTooSmallException;
import org.apache.commons.math3.ode.FirstOrderDifferentialEquations;
import org.apache.commons.math3.ode.nonstiff.DormandPrince54Integrator;
import org.apache.commons.math3.ode.nonstiff.EmbeddedRungeKuttaIntegrator;
import org.apache.commons.math3.ode.sampling.StepHandler;
import org.apache.commons.math3.ode.sampling.StepInterpolator;

import com.xj.jnumeric.NAE.Newton_NAE;
import com.xj.jnumeric.NAE.Newton_NAE_F;
import com.xj.jnumeric.NumMethod;
import com.xj.jnumeric.nmCallBackFunctions;

/**
 * Dormand-Prince 5(4) with step size control for y; when NX > 0 the algebraic x are solved by
 * Newton before each right-hand side evaluation and after each accepted step.
 */
public class DprNtn extends NumMethod {
	protected int NY = 0, NX = 0;
	protected boolean isDAE = true;
	protected Newton_NAE Newton = null;
	/**
	 * Maximal number of right-hand side evaluations in one SOLVE call.
	 */
	protected int NMAX = 1000000;
	private double[] RX = null;
	private double[] Xc = null, XS = null;
	private double H = 0.0D;
	private boolean NewtonStart = true;
	private double NewtonRTOL = 0.0D, NewtonATOL = 0.0D;
	public int NFCN = 0, NACCPT = 0;
	protected String ExpStr = "";

	/**
	 * Carries a non-zero code out of the integrator.
	 */
	private static class StopSolve extends RuntimeException {
		final int code;
		StopSolve(int code) {
			// No cause, no suppression and no stack trace, so throwing it to leave the integrator
			// is cheap.
			super(null, null, false, false);
			this.code = code;
		}
	}

	public DprNtn(nmCallBackFunctions callBack, int NY, int NX) {
		super(callBack, NY, NX);
		this.NY = NY;
		this.NX = NX;
		if(NX > 0)
		{
			RX = new double[NX];
			XS = new double[NX];
			if(isDAE) Newton = new Newton_NAE_F(callBack, NY, NX);
		}
	}

	/**
	 * The integrator the method hands on to.
	 */
	protected EmbeddedRungeKuttaIntegrator createIntegrator(double minStep, double maxStep,
			double atol, double rtol) {
		return new DormandPrince54Integrator(minStep, maxStep, atol, rtol) {
			// An error that is not a number (the step overflowed) rejects the step like a too-large one.
			protected double estimateError(double[][] yDotK, double[] y0, double[] y1, double h) {
				double e = super.estimateError(yDotK, y0, y1, h);
				return Double.isNaN(e) ? Double.POSITIVE_INFINITY : e;
			}
		};
	}

	@Override
	public int SOLVE(double tin, double tout, double[] Y, double[] X,
			final int ISTART, final int IOUT, final double RTOL, final double ATOL)
	{
		if(NY <= 0) return nmInputError;
		Time = tin;
		double tmax = Math.max(Math.abs(tin), Math.abs(tout));
		// An interval the integrator cannot resolve leaves the state as it is.
		if(tout - tin <= 1000.0D * Math.ulp(tmax))
		{
			Time = tout;
			return nmSuccess;
		}
		Xc = X;
		// The inner Newton solve uses tolerances ten times tighter than requested.
		NewtonRTOL = 0.1D * RTOL;
		NewtonATOL = 0.1D * ATOL;
		// A continuing call starts from the last step size; H is cleared so acceptStep measures
		// only this call's steps.
		if(ISTART == Beginning) NewtonStart = true;
		double h0 = (ISTART == Beginning) ? 0.0D : H;
		H = 0.0D;
		try {
			EmbeddedRungeKuttaIntegrator integrator =
					createIntegrator(10.0D * DeltaT * tmax, tout - tin, ATOL, RTOL);
			integrator.setMaxEvaluations(NMAX);
			if(h0 > 0.0D) integrator.setInitialStepSize(Math.min(h0, tout - tin));
			integrator.addStepHandler(new StepHandler() {
				public void init(double t0, double[] y0, double t) {
				}
				public void handleStep(StepInterpolator interpolator, boolean isLast) {
					acceptStep(interpolator, isLast, Y, IOUT);
				}
			});
			// Y is both the start and the result array of the integrator.
			integrator.integrate(new FirstOrderDifferentialEquations() {
				public int getDimension() {
					return NY;
				}
				public void computeDerivatives(double t, double[] y, double[] yDot) {
					int k = solveX(t, y);
					// Xc is the caller's X, so the x solved here land in the caller's array.
					if(k == nmSuccess) k = nmCallBack.FEX(t, y, Xc, yDot, RX);
					if(k != nmSuccess) throw new StopSolve(k);
					// Only successful evaluations are counted.
					NFCN++;
				}
			}, tin, Y, tout, Y);
		}
		catch(StopSolve e) {
			return e.code;
		}
		catch(NumberIsTooSmallException e) {
			return nmSmallStep;
		}
		catch(MaxCountExceededException e) {
			return nmNMAXExceeded;
		}
		catch(Exception e) {
			// Kept so ErrorToString(nmUnnamedError) can report the exception text.
			ExpStr = "EXCEPTION:  " + e.toString();
			return nmUnnamedError;
		}
		// Reached only when the whole interval was integrated.
		Time = tout;
		return nmSuccess;
	}

	/**
	 * Takes over the accepted step: y and x of the step's end go to the caller's arrays, then
	 * SOLOUT; a non-zero code stops the integration at once.
	 */
	private void acceptStep(StepInterpolator interpolator, boolean isLast, double[] Y, int IOUT)
	{
		double t = interpolator.getCurrentTime();
		double h = t - interpolator.getPreviousTime();
		// The last step is cut to land on tout, so it is kept only if it is the largest one.
		H = isLast ? Math.max(H, h) : h;
		NACCPT++;
		interpolator.setInterpolatedTime(t);
		double[] ys = interpolator.getInterpolatedState();
		for(int k = 0; k < NY; k++) Y[k] = ys[k];
		Time = t;
		// x is solved again at the step's end, because the last derivative evaluation may have
		// been at another time.
		int k = solveX(t, Y);
		if(k == nmSuccess && IOUT == 1) k = nmCallBack.SOLOUT(Time, Y, Xc);
		if(k != nmSuccess) throw new StopSolve(k);
	}

	/**
	 * Makes the algebraic variables consistent with (t, y); the Jacobian is computed afresh on the
	 * first solve after a start and then kept by the Newton method, unless a solve with the kept
	 * one fails: that solve is repeated from the same x with a fresh Jacobian.
	 */
	private int solveX(double t, double[] y)
	{
		if(!isDAE || Newton == null) return nmSuccess;
		// Starting from an error code makes the first solve after a start go straight to a fresh
		// Jacobian.
		int k = nmInputError;
		if(!NewtonStart)
		{
			// x is saved so that a failed solve with the kept Jacobian does not leave the retry
			// starting from a diverged x.
			for(int i = 0; i < NX; i++) XS[i] = Xc[i];
			k = Newton.SOLVE(t, t, y, Xc, Continuation, 0, NewtonRTOL, NewtonATOL);
			if(k != nmSuccess) for(int i = 0; i < NX; i++) Xc[i] = XS[i];
		}
		if(k != nmSuccess) k = Newton.SOLVE(t, t, y, Xc, Beginning, 0, NewtonRTOL, NewtonATOL);
		if(k == nmSuccess) NewtonStart = false;
		else if(k == nmUnnamedError) ExpStr = Newton.ErrorToString(k);
		return k;
	}

	public String MethodTitle() {
		String gt = "DOPRI5";
		if(isDAE && Newton != null) gt = gt + "_plus_" + Newton.MethodTitle();
		return gt;
	}

	public String ErrorToString(int err) {
		switch(err) {
			case nmSuccess: return "COMPUTATION SUCCESSFUL";
			case nmPredicatesTrue: return "COMPUTATION SUCCESSFUL, INTERRUPTED by SOLOUT";
			case nmInputError: return "Input is not consistent";
			case nmNMAXExceeded: return "The number of calculated right-hand side function greater then NMAX = " + NMAX;
			case nmSmallStep: return "Step size becomes too small";
			case nmUnnamedError: return ExpStr;
			case nmEquationError: return "Error in equations";
			case nmFormulaError: return "Error in formulas";
			case nmPredicatesError: return "Error in predicates";
		}
		// Other codes come from the Newton solve of the algebraic variables.
		if(Newton != null) return Newton.ErrorToString(err);
		return "IER = " + err + ":  Something wrong";
	}
}
