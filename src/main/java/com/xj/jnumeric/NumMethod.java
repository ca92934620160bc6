/*
 * Base for the solvers: holds the callback and the current Time, and defines the shared return
 * codes. Positive codes report predicate, formula or equation errors, zero means success, and
 * negative codes are solver failures.
 */
package com.xj.jnumeric;

import com.xj.jnumeric.Floating.FloatChar;

public abstract class NumMethod {

	public double Time = 0;
	/**
	 * EPS is set by FloatChar's static initializer when that class loads.
	 */
	public static final double DeltaT = FloatChar.EPS;
	
	public static final int Beginning = 1, Continuation = 0;
	public static final int  nmPredicatesError = 25, nmFormulaError = 23,
							 nmEquationError = 22, nmPredicatesTrue = 1,  nmSuccess = 0,
							 nmInputError = -1, nmNMAXExceeded = -2, nmSmallStep = -3,
							 nmStiffProblem = -4, nmSingularMatrix = -5, nmSlowConvergence = -6,
							 nmHighTolerance = -7, nmUnnamedError = -8;

	protected nmCallBackFunctions nmCallBack = null;

	/**
	 * The default implementation does nothing and reports success.
	 */
	public int SOLVE(double tin, double tout, double[] y_ini, double[] x_ini,
			final int ISTART, final int IOUT, final double RTOL, final double ATOL) {
		return NumMethod.nmSuccess;
	}

	public abstract String MethodTitle();
	public abstract String ErrorToString(int err);

	public NumMethod(nmCallBackFunctions callBack, int NY, int NX) {
		nmCallBack = callBack;
	}
	/**
	 * Always returns FloatChar.EPS.
	 */
	public static double DeltaMin() {
		new FloatChar().FloatChar();
		return FloatChar.EPS;
	}

}
