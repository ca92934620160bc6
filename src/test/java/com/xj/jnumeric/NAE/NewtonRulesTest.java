/*
 * Checks the nonlinear solvers on a two-equation system with a known root. The classic Newton must
 * reach it from (0,0), dgeco must give the LINPACK reciprocal condition, and Powell must converge
 * where the fast Newton fails.
 */
package com.xj.jnumeric.NAE;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.xj.jnumeric.nmCallBackFunctions;

/**
 * x0^3 + x0 = 10, e^x1 = 1 + x0^2: solution (2, ln 5).
 */
class NewtonRulesTest {
	static final nmCallBackFunctions SYSTEM = new nmCallBackFunctions() {
		public int FEX(double t, double[] y, double[] z, double[] fy, double[] fz) {
			fz[0] = z[0] * z[0] * z[0] + z[0] - 10;
			// At (2, ln 5) both residuals vanish: 8 + 2 - 10 = 0 and 5 - 1 - 4 = 0.
			fz[1] = Math.exp(z[1]) - 1 - z[0] * z[0];
			return 0;
		}
		public int SOLOUT(double t, double[] y, double[] z) {
			return 0;
		}
	};

	@Test
	void classicNewtonStepsWithTheFunctionValueAtTheIterate() {
		// the step after each Jacobian refresh must use f(z), not the last perturbed column's value
		double[] x = { 0, 0 };
		assertEquals(0, new Newton_NAE_G(SYSTEM, 0, 2).SOLVE(0, 0, null, x, 1, 0, 1e-12, 1e-12));
		assertEquals(2, x[0], 1e-11);
		assertEquals(Math.log(5), x[1], 1e-11);
	}

	@Test
	void conditionEstimateFollowsLinpack() {
		// reciprocal condition of [[1,1e8],[0,1]] is 1e-16: numerically singular
		double[][] a = { { 1, 1e8 }, { 0, 1 } };
		// dgeco returns the reciprocal condition number; here the 1-norm is about 1e8 and so is
		// the norm of the inverse, giving about 1e-16.
		double rcond = new Newton_NAE(SYSTEM, 0, 2).dgeco(a, 2, 2, new int[2]);
		assertEquals(1e-16, rcond, 1e-17);
	}

	@Test
	void powellConvergesWhereFastNewtonDiverges() {
		double[] x = { 0, 0 };
		// From (0,0) the fast Newton returns a nonzero failure code; the same start is then given
		// to Powell.
		assertNotEquals(0, new Newton_NAE_F(SYSTEM, 0, 2).SOLVE(0, 0, null, x, 1, 0, 1e-10, 1e-10));
		x = new double[] { 0, 0 };
		Powell p = new Powell(SYSTEM, 0, 2);
		assertEquals(0, p.SOLVE(0, 3, null, x, 1, 0, 1e-10, 1e-10));
		// Powell reports tout 3 as its reached time.
		assertEquals(3, p.Time);
		assertEquals(2, x[0], 1e-9);
		assertEquals(Math.log(5), x[1], 1e-9);
	}
}
