package com.xj.anylogic;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * A stiff model run to time 2 with the implicit and automatic methods chosen through
 * Engine.setNumericalMethod. ODE: y' = -1000 (y - cos t), y(0) = 1. DAE: the same with cos t as the
 * algebraic variable c of 0 = cos^3 t + cos t - c^3 - c. A statechart leaves its state when y < 0.5,
 * at t = pi/3 + 1e-3 (the switch-point search). Robertson's reaction is run to time 40 with RK853,
 * whose first trial step overflows.
 */
class StiffMethodsTest {

	public static class Model extends ActiveObject {
		final boolean dae;
		double y, c, switchTime = -1;

		Model(boolean dae) {
			this.dae = dae;
		}

		VariableRefDouble yRef = new VariableRefDouble() {
			public double getDoubleValue() { return y; }
			public void setDoubleValue(double v) { y = v; } };
		VariableRefDouble cRef = new VariableRefDouble() {
			public double getDoubleValue() { return c; }
			public void setDoubleValue(double v) { c = v; } };

		public void create() {
			// c starts at 0.5, away from cos 0 = 1, so the algebraic solve has to move it.
			y = 1; c = 0.5;
			yRef.setup(this, "y", false);
			cRef.setup(this, "c", false);
			startThread(new Chart(), "chart");
		}

		protected void getEquations() {
			if (dae) {
				addDE(yRef, new DoubleFunction() { public double value() { return -1000 * (y - c); } });
				addAE(cRef, new DoubleFunction() { public double value() {
					// k^3 + k is strictly increasing, so c = cos t is its only root.
					double k = Math.cos(getTime()); return k * k * k + k - c * c * c - c; } });
			} else
				addDE(yRef, new DoubleFunction() { public double value() { return -1000 * (y - Math.cos(getTime())); } });
		}

		class Chart extends Statechart {
			protected Node[] getNodes() {
				return new Node[] { new Node(0, eInitialMarker, "init", eRoot, -1, 1),
						new Node(1, eState, "High", eRoot), new Node(2, eState, "Low", eRoot),
						new Node(3, eTransition, "drop", eRoot, 1, 2) };
			}

			protected void calculate(int node, int kind) {
				if (kind == eTrigger && node == 3)
					nodeTrigger(y < 0.5);
				if (kind == eEntryAction && node == 2)
					switchTime = getTime();
			}
		}
	}

	public static class Robertson extends ActiveObject {
		/**
		 * Rates 0.04, 1e4 and 3e7 span nine orders of magnitude.
		 */
		double[] y = { 1, 0, 0 };
		VariableRefDouble[] r = { ref(0), ref(1), ref(2) };

		VariableRefDouble ref(int i) {
			return new VariableRefDouble() {
				public double getDoubleValue() { return y[i]; }
				public void setDoubleValue(double v) { y[i] = v; } };
		}

		public void create() {
			for (int i = 0; i < 3; i++)
				r[i].setup(this, "y" + (i + 1), false);
		}

		protected void getEquations() {
			addDE(r[0], new DoubleFunction() { public double value() { return -0.04 * y[0] + 1e4 * y[1] * y[2]; } });
			// The three derivatives sum to zero, so y1 + y2 + y3 stays 1.
			addDE(r[1], new DoubleFunction() { public double value() { return 0.04 * y[0] - 1e4 * y[1] * y[2] - 3e7 * y[1] * y[1]; } });
			addDE(r[2], new DoubleFunction() { public double value() { return 3e7 * y[1] * y[1]; } });
		}
	}

	@Test
	void explicitMethodRejectsOverflowingStep() {
		Robertson m = new Robertson();
		Engine.deleteEngine();
		Engine.setRoot(m);
		// An explicit method. Per the class comment its first trial step overflows and must be
		// rejected, not taken.
		Engine.setNumericalMethod("ODE.RK853");
		Engine.setStopConditionTime(40);
		Engine.start(new String[0]);
		// y1(40) = 0.715827; an explicit method at the default tolerances is off by about 1e-3
		assertEquals(0.715827, m.y[0], 2e-3);
	}

	@ParameterizedTest
	@ValueSource(strings = { "ODE.Auto", "ODE.RADAU5", "ODE.Debug", "DAE.Auto", "DAE.RADAU5", "DAE.LSODI" })
	void stiffModelReachesExactSolution(String method) {
		Model m = new Model(method.startsWith("DAE"));
		Engine.deleteEngine();
		Engine.setRoot(m);
		// The time manager must accept the name before the run is set to use it.
		assertTrue(Engine.engine.timeManager.setMethod(method), method);
		Engine.setNumericalMethod(method);
		Engine.setStopConditionTime(2);
		Engine.start(new String[0]);
		// Exact: y = (1e6 cos t + 1e3 sin t)/(1e6 + 1), plus a transient e^-1000t that is gone by
		// t = 2. This is about cos(t - 1e-3), so y < 0.5 at pi/3 + 1e-3 ≈ 1.0482.
		assertEquals((1e6 * Math.cos(2) + 1e3 * Math.sin(2)) / (1e6 + 1), m.y, 1e-5, method);
		if (m.dae)
			assertEquals(Math.cos(2), m.c, 1e-5);
		// found within TTOL = 1e-3 after the true switch point
		assertEquals(Math.PI / 3 + 1e-3 + 0.5e-3, m.switchTime, 0.6e-3, method);
	}
}
