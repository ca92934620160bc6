package com.xj.jnumeric.DAE;

import org.apache.commons.math3.ode.nonstiff.DormandPrince853Integrator;
import org.apache.commons.math3.ode.nonstiff.EmbeddedRungeKuttaIntegrator;

import com.xj.jnumeric.nmCallBackFunctions;

/**
 * Dormand-Prince 8(5,3) with step size control for y, with the algebraic x solved by Newton as in
 * DprNtn.
 */
public class Dpr853Ntn extends DprNtn {

	/**
	 * Only the integrator differs from DprNtn; step handling, the solving of x and the error codes
	 * are inherited.
	 */
	public Dpr853Ntn(nmCallBackFunctions callBack, int NY, int NX) {
		super(callBack, NY, NX);
	}

	protected EmbeddedRungeKuttaIntegrator createIntegrator(double minStep, double maxStep,
			double atol, double rtol) {
		return new DormandPrince853Integrator(minStep, maxStep, atol, rtol) {
			// An error that is not a number (the step overflowed) rejects the step like a too-large one.
			protected double estimateError(double[][] yDotK, double[] y0, double[] y1, double h) {
				double e = super.estimateError(yDotK, y0, y1, h);
				return Double.isNaN(e) ? Double.POSITIVE_INFINITY : e;
			}
		};
	}

	public String MethodTitle() {
		String gt = "DOP853";
		// For example "DOP853_plus_" followed by the Newton title, and only when there are
		// algebraic variables.
		if(isDAE && Newton != null) gt = gt + "_plus_" + Newton.MethodTitle();
		return gt;
	}
}
