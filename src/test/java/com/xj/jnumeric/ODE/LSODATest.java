/*
 * Runs LSODA over two intervals, counting FEX calls and recording the largest t. The stiff
 * interval must end exactly at t = 1 with the stiff method in use and far fewer evaluations than
 * an explicit method would need. The continuation to 30 must be back on the non-stiff method and
 * still track cos t, and standard output is captured to find both switch messages.
 */
package com.xj.jnumeric.ODE;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import com.xj.jnumeric.nmCallBackFunctions;

/**
 * LSODA on y0' = -lambda (y0 - cos t), lambda = 1000 before t = 1 and 0.1 after, with a harmonic
 * oscillator y1'' = -y1 beside it: stiff on [0, 1], non-stiff on [1, 30].
 */
class LSODATest {
	int nfcn = 0;
	double tmax = 0;

	@Test
	void switchesToStiffMethodAndBack() {
		nmCallBackFunctions cb = new nmCallBackFunctions() {
			public int FEX(double t, double[] y, double[] x, double[] fy, double[] fx) {
				nfcn++;
				tmax = Math.max(tmax, t);
				// lambda drops from 1000 to 0.1 at t = 1, which is what ends the stiffness.
				fy[0] = -((t < 1) ? 1000 : 0.1) * (y[0] - Math.cos(t));
				fy[1] = y[2];
				fy[2] = -y[1];
				return 0;
			}
			public int SOLOUT(double t, double[] y, double[] x) { return 0; }
		};
		LSODA s = new LSODA(cb, 3, 0);
		// IOPT = 1 makes the solver read the optional input set in IWORK[7].
		s.IOPT = 1;
		s.IWORK[7] = 1;
		double[] y = { 1, 1, 0 };
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Captures the solver's printed switch messages; the finally block restores System.out
		// even if an assertion fails.
		System.setOut(new PrintStream(log, true));
		try {
			assertEquals(0, s.SOLVE(0, 1, y, null, 1, 1, 1e-6, 1e-6));
			// After the stiff interval IWORK[19] must hold 2, and after the non-stiff one 1, in
			// step with the two logged switches.
			assertEquals(2, s.IWORK[19]);
			assertEquals(1.0, s.Time);
			assertEquals(1.0, tmax);
			// Dormand-Prince alone needs about 2000 evaluations here (h * 1000 < 3.3)
			assertTrue(nfcn < 600, "nfcn = " + nfcn);
			// Begin flag 0 continues from the state at t = 1 rather than starting again.
			assertEquals(0, s.SOLVE(1, 30, y, null, 0, 1, 1e-6, 1e-6));
		} finally {
			System.setOut(out);
		}
		assertEquals(1, s.IWORK[19]);
		assertEquals(Math.cos(30), y[1], 1e-4);
		assertEquals(30.0, tmax);
		String text = log.toString();
		assertTrue(text.contains("switched to stiff") && text.contains("switched to non-stiff"), text);
	}
}
