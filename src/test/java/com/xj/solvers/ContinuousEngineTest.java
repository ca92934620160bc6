/*
 * Drives CContinuousEngine and CFormulaAnalyser with minimal variables and formulas. Var keeps its
 * values in a double array, and F records its target and argument variables and counts assign()
 * calls. The shared model callback hands time to the engine and turns x < below into its switch
 * predicate. Cases cover replacing formula lists, picking the formula in an algebraic loop,
 * re-sorting once a loop is broken, and searching for a switch after the state array grew.
 */
package com.xj.solvers;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The continuous engine and its formula analyser on plain variables and formulas. Loop cases:
 * a reads b, b reads c and p, c reads b (the loop is b-c; a only reads it).
 */
class ContinuousEngineTest {
	/** A variable of v.length doubles. */
	static class Var implements Variable {
		final String name;
		double[] v;
		Var(String name, double... v) { this.name = name; this.v = v; }
		public void set(Object value) {}
		public void setDoubleValue(double value) { v[0] = value; }
		public Object get() { return v; }
		public double getDoubleValue() { return v[0]; }
		/**
		 * Copies v.length doubles and returns that count, so the engine's state size follows the
		 * current array, which grows later on.
		 */
		public int copyToArray(Object p, int start) { System.arraycopy(v, 0, p, start, v.length); return v.length; }
		public int copyFromArray(Object p, int start) { System.arraycopy(p, start, v, 0, v.length); return v.length; }
		public int getElements() { return v.length; }
		public void assign(BaseFunction action) {}
		public void saveDelayPoint() {}
		public String toString() { return name; }
	}

	/** var = f(args); as an equation x' = -x. */
	static class F implements Formula {
		final Var var;
		final Var[] args;
		int runs;
		F(Var var, Var... args) { this.var = var; this.args = args; }
		public void assign() { runs++; }
		public void asEquation(boolean isEqFlag) {}
		public Object calculate() { return null; }
		public double calculateDouble() { return 0; }
		public Variable[] getArgs() { return args; }
		public Variable getVar() { return var; }
		public boolean isTimed() { return false; }
		public int calculateToArray(Object a, int from) {
			for (int i = 0; i < var.v.length; i++) ((double[]) a)[from + i] = -var.v[i];
			return var.v.length;
		}
	}

	/**
	 * A formula marked as a Link, so BreakAlgebraicLoop can break the loop at it.
	 */
	static class L extends F implements Link {
		L(Var var, Var source) { super(var, source); }
	}

	double time, below = 0.5;
	Var x = new Var("x", 1);
	final EngineCallback model = new EngineCallback() {
		public double getTime() { return time; }
		public void setTime(double t) { time = t; }
		public boolean hasPredicates() { return true; }
		// The engine's switch condition: run(t) returns rcSwitchPoint once x drops below the
		// threshold.
		public boolean checkPredicates() { return x.v[0] < below; }
		public boolean checkBreakpoint() { return false; }
		public boolean checkInteraction() { return false; }
		public boolean checkIfStatement() { return false; }
		public void writeMessage(String mssg) {}
		public void showError(String mssgType, String mssg) {}
		public void traceException(Throwable e) {}
	};
	final CContinuousEngine engine = new CContinuousEngine(model);

	Var a = new Var("a", 0), b = new Var("b", 0), c = new Var("c", 0), p = new Var("p", 0);
	F fa = new F(a, b), fb = new F(b, c, p);

	@Test
	void replacedModelDropsItsFormulasWithoutVariable() throws Exception {
		F code = new F(null);
		engine.setEquations(null, null, Arrays.asList(code));
		engine.setEquations(null, null, new ArrayList());
		engine.formulasExecute();
		// The first list held a formula with no variable; after the empty list replaces it,
		// formulasExecute must not run it.
		assertEquals(0, code.runs);
	}

	@Test
	void nullMethodNameOnlyReloadsTheList() {
		assertTrue(engine.setMethod(null));
	}

	@Test
	void onlyAFormulaOfTheLoopBecomesAnEquation() {
		// a has the fewest arguments but is outside the loop
		engine.addEquations(null, null, new ArrayList(Arrays.asList(fa, fb, new F(c, b, p))));
		// fb and F(c, b, p) make up the b-c loop; exactly one of them becomes an algebraic
		// equation.
		assertEquals(1, engine.getAEN());
	}

	@Test
	void analyserSortsAgainAfterBreakingALoop() {
		F fc = new F(c, b);
		CFormulaAnalyser fan = new CFormulaAnalyser(Arrays.asList(fa, fb, fc));
		List C = new LinkedList(), sorted = new ArrayList();
		// isValid fails and fills C with the cycle b -> c -> b.
		assertFalse(fan.isValid(C));
		assertEquals("b -> c -> b", fan.FormulaCycleToStr(C));
		// BreakLocalAlgebraicLoop returns fc, the formula it took out of the loop, after which the
		// rest is valid.
		assertSame(fc, fan.BreakLocalAlgebraicLoop(C));
		assertTrue(fan.isValid(C));
		fan.SortOver(sorted);
		// Since a reads b, fb is sorted before fa.
		assertEquals(Arrays.asList(fb, fa), sorted);
	}

	@Test
	void analyserSortsAgainAfterBreakingALoopAtALink() {
		L lc = new L(c, b);
		List sorted = new ArrayList(Arrays.asList(fa, fb, lc)), alg = new ArrayList();
		CFormulaAnalyser fan = new CFormulaAnalyser(sorted);
		List C = new LinkedList();
		assertFalse(fan.isValid(C));
		// Breaking at the link lc returns the variable it writes, c.
		assertSame(c, fan.BreakAlgebraicLoop(C, sorted, alg));
		assertTrue(fan.isValid(C));
		fan.SortOver(sorted);
		assertEquals(Arrays.asList(fb, fa), sorted);
	}

	@Test
	void switchSearchAfterTheStateGrew() {
		// x' = -x; the predicate x < 0.5 switches at ln 2, then with a second element x < 0.25 at ln 4
		engine.setEquations(Arrays.asList(new F(x)), null, null);
		// x starts at 1, so x < 0.5 is reached at ln 2 (about 0.69), before t = 1.
		assertEquals(ContinuousEngine.rcOK, engine.run());
		assertEquals(ContinuousEngine.rcSwitchPoint, engine.run(1));
		// The state now has two elements, so copyToArray moves two doubles; the predicate still
		// reads only the first.
		x.v = new double[] { x.v[0], 1 };
		below = 0.25;
		assertEquals(ContinuousEngine.rcOK, engine.run());
		assertEquals(ContinuousEngine.rcSwitchPoint, engine.run(3));
		// The switch at ln 4 is located to within 1e-3, just past the crossing.
		assertEquals(Math.log(4) + 0.5e-3, time, 1e-3);
	}
}
