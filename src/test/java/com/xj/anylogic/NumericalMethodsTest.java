package com.xj.anylogic;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * A model with equations run to time 2 with each method chosen through Engine.setNumericalMethod.
 * ODE: x' = -x, x(0) = 1. DAE: x' = -z, 0 = z^3 + z - x^3 - x (so z = x). NAE: 0 = z^3 + z - 10,
 * 0 = e^w - 1 - z^2 (so z = 2, w = ln 5). FE: the timed formula x = e^-t alone. For ODE, DAE and FE
 * a statechart leaves its state when x < 0.5, which must happen at ln 2 (the switch-point search).
 */
class NumericalMethodsTest {

	public static class Model extends ActiveObject {
		final String kind;
		/**
		 * switchTime stays -1 if the chart never leaves High.
		 */
		double x, z, w, switchTime = -1;

		Model(String kind) {
			this.kind = kind;
		}

		VariableRefDouble xRef = new VariableRefDouble() {
			public double getDoubleValue() { return x; }
			public void setDoubleValue(double v) { x = v; } };
		VariableRefDouble zRef = new VariableRefDouble() {
			public double getDoubleValue() { return z; }
			public void setDoubleValue(double v) { z = v; } };
		VariableRefDouble wRef = new VariableRefDouble() {
			public double getDoubleValue() { return w; }
			public void setDoubleValue(double v) { w = v; } };

		public void create() {
			// z and w start at 1.5, away from z = 2, w = ln 5 and the DAE's z = x = 1, so the
			// algebraic solve has to move them.
			x = 1; z = 1.5; w = 1.5;
			xRef.setup(this, "x", false);
			zRef.setup(this, "z", false);
			wRef.setup(this, "w", false);
			// NAE has no x to watch, so it gets no chart.
			if (!kind.equals("NAE"))
				startThread(new Chart(), "chart");
		}

		protected void getEquations() {
			if (kind.equals("ODE"))
				addDE(xRef, new DoubleFunction() { public double value() { return -x; } });
			if (kind.equals("DAE")) {
				addDE(xRef, new DoubleFunction() { public double value() { return -z; } });
				// z^3 + z is strictly increasing, so z = x is its only root.
				addAE(zRef, new DoubleFunction() { public double value() { return z * z * z + z - x * x * x - x; } });
			}
			if (kind.equals("NAE")) {
				addAE(zRef, new DoubleFunction() { public double value() { return z * z * z + z - 10; } });
				// With z = 2 this is e^w = 5.
				addAE(wRef, new DoubleFunction() { public double value() { return Math.exp(w) - 1 - z * z; } });
			}
			if (kind.equals("FE"))
				addFE(xRef, new DoubleFunction() { public double value() { return Math.exp(-getTime()); } }, true, null);
		}

		class Chart extends Statechart {
			protected Node[] getNodes() {
				return new Node[] { new Node(0, eInitialMarker, "init", eRoot, -1, 1),
						new Node(1, eState, "High", eRoot), new Node(2, eState, "Low", eRoot),
						new Node(3, eTransition, "drop", eRoot, 1, 2) };
			}

			protected void calculate(int node, int kind) {
				if (kind == eTrigger && node == 3)
					nodeTrigger(x < 0.5);
				if (kind == eEntryAction && node == 2)
					switchTime = getTime();
			}
		}
	}

	@ParameterizedTest
	@ValueSource(strings = { "ODE.Euler", "ODE.RK4", "ODE.RK45", "ODE.RK853", "DAE.Euler+Newton",
			"DAE.RK45+Newton", "DAE.RK853+Newton", "NAE.NewtonC", "NAE.NewtonF", "NAE.NewtonM",
			"NAE.Powell", "NAE.Auto" })
	void modelReachesExactSolution(String method) {
		// The first three characters pick the model: "ODE", "DAE", "NAE" or "FE." never; FE is
		// only built in the test below.
		Model m = new Model(method.substring(0, 3));
		Engine.deleteEngine();
		Engine.setRoot(m);
		// The time manager must accept the name before the run is set to use it.
		assertTrue(Engine.engine.timeManager.setMethod(method), method);
		Engine.setNumericalMethod(method);
		// Gives the 1e-3 step that the Euler tolerance below assumes.
		Engine.setSysVar("HTOL", "0.001");
		Engine.setStopConditionTime(2);
		Engine.start(new String[0]);
		if (m.kind.equals("NAE")) {
			assertEquals(2.0, m.z, 1e-6);
			assertEquals(Math.log(5), m.w, 1e-6);
			return;
		}
		// Euler's global error with step 1e-3 is about 1.4e-4 at t = 2
		double tol = method.contains("Euler") ? 3e-4 : 1e-5;
		// exp(-2) ≈ 0.1353.
		assertEquals(Math.exp(-2), m.x, tol);
		// the algebraic z is solved at the stop time too, so z = x to the Newton tolerance
		if (m.kind.equals("DAE"))
			assertEquals(m.x, m.z, 1e-7, method);
		// found within TTOL = 1e-3 after the true switch point (Euler's x lags by about 3.5e-4)
		assertEquals(Math.log(2) + 0.5e-3, m.switchTime, 1e-3);
	}

	@Test
	void formulaOnlyModelFindsTheSwitchPoint() {
		// predicates on at t = 1 but off at the next midpoint 0.5: the search must go on from 0.5
		Model m = new Model("FE");
		// No method is set here, so the engine's default runs the formula.
		Engine.deleteEngine();
		Engine.setRoot(m);
		Engine.setStopConditionTime(2);
		Engine.start(new String[0]);
		// The formula is exact, so only rounding separates x from e^-2.
		assertEquals(Math.exp(-2), m.x, 1e-12);
		assertEquals(Math.log(2) + 0.5e-3, m.switchTime, 1e-3);
	}
}
