/*
 * Checks the DAE integrators on a small system whose callback records the largest t it was called
 * with, asserts the algebraic equation at each output and returns fexCode. Each Dormand-Prince
 * variant is run from the start, then continued until SOLOUT stops it, then made to fail through
 * FEX. A separate case wraps EulerNtn's Newton solver to record the tolerances it receives.
 */
package com.xj.jnumeric.DAE;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.xj.jnumeric.NumMethod;
import com.xj.jnumeric.nmCallBackFunctions;
import com.xj.jnumeric.NAE.Newton_NAE_F;

/**
 * y' = -x, 0 = x^3 + x - y^3 - y (so x = y = e^-t), integrated over [0, 1].
 */
class StepContractTest {
	/**
	 * maxT shows whether FEX was evaluated past tout; with stopBelow -1 SOLOUT never stops the
	 * run, since y stays positive.
	 */
	double maxT, stopBelow = -1;
	int fexCode;

	final nmCallBackFunctions dae = new nmCallBackFunctions() {
		public int FEX(double t, double[] y, double[] x, double[] fy, double[] fx) {
			maxT = Math.max(maxT, t);
			// fy is checked for null so that calls asking only for the algebraic residual still
			// work.
			if (fy != null) fy[0] = -x[0];
			fx[0] = x[0] * x[0] * x[0] + x[0] - y[0] * y[0] * y[0] - y[0];
			return fexCode;
		}
		public int SOLOUT(double t, double[] y, double[] x) {
			// Every output point must satisfy the algebraic equation to within 1e-9.
			assertEquals(0, x[0] * x[0] * x[0] + x[0] - y[0] * y[0] * y[0] - y[0], 1e-9);
			return y[0] < stopBelow ? 1 : 0;
		}
	};

	@Test
	void dormandPrinceKeepsTheSolverContract() {
		for (DprNtn m : new DprNtn[] { new DprNtn(dae, 1, 1), new Dpr853Ntn(dae, 1, 1) }) {
			maxT = 0; stopBelow = -1; fexCode = 0;
			double[] y = { 1 }, x = { 1 };
			assertEquals(0, m.SOLVE(0, 1, y, x, NumMethod.Beginning, 1, 1e-8, 1e-8));
			assertEquals(1.0, m.Time);
			assertEquals(1.0, maxT, "FEX called beyond tout");
			assertEquals(Math.exp(-1), y[0], 1e-7);
			assertEquals(y[0], x[0], 1e-9);
			// continuation from that state, stopped by SOLOUT at the first step with y < 0.3
			stopBelow = 0.3;
			assertEquals(1, m.SOLVE(1, 2, y, x, NumMethod.Continuation, 1, 1e-8, 1e-8));
			assertTrue(m.Time > 1 && m.Time < 2 && y[0] < 0.3);
			assertEquals(Math.exp(-m.Time), y[0], 1e-7);
			// an equation error stops the method with its code
			fexCode = 22;
			// FEX returning 22 makes SOLVE stop and return that same code.
			assertEquals(22, m.SOLVE(0, 1, y, x, NumMethod.Beginning, 1, 1e-8, 1e-8));
		}
	}

	@Test
	void eulerPassesRtolAndAtolToNewtonInOrder() {
		double[] got = new double[2];
		EulerNtn e = new EulerNtn(dae, 1, 1, 0.1);
		e.Newton = new Newton_NAE_F(dae, 1, 1) {
			public int SOLVE(double t, double tout, double[] y, double[] x, int beg, int out, double rtol, double atol) {
				got[0] = rtol;
				got[1] = atol;
				return super.SOLVE(t, tout, y, x, beg, out, rtol, atol);
			}
		};
		assertEquals(0, e.SOLVE(0, 0.1, new double[] { 1 }, new double[] { 1 }, 1, 0, 1e-3, 1e-6));
		// Newton receives each tolerance divided by ten, in order: 1e-3 becomes 1e-4 and 1e-6
		// becomes 1e-7.
		assertArrayEquals(new double[] { 1e-4, 1e-7 }, got, 1e-20);
	}
}
