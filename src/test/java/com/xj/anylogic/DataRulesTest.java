/*
 * Unit tests with hand-worked expected values for lookup tables in each interpolation and
 * out-of-range mode, a custom distribution drawn from a stepped table, matrix and hyper-array
 * arithmetic, field aggregates over replicated objects, parameter setting and variable listing,
 * and the chart tail. Each test builds its own objects; only the parameter test hands an object to
 * the engine, as its root.
 */
package com.xj.anylogic;

import static com.xj.anylogic.LookupTable.*;
import static org.junit.jupiter.api.Assertions.*;

import Jama.Matrix;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/** Lookup tables, a custom distribution, matrix and hyper-array operations, aggregates, the chart tail, and parameters and variables as the viewer sets and lists them. */
class DataRulesTest {
	/**
	 * The custom out-of-range value is -1.0, which every USE_CUSTOM case expects back.
	 */
	static LookupTable table(int type, int range, double[] x, double[] y) {
		return new LookupTable(type, range, -1.0, x, y);
	}

	@Test
	void lookupInterpolations() {
		double[] x = { 0, 1, 2 }, y = { 0, 1, 0 };
		// 1.5 lies halfway between (1,1) and (2,0), so linear gives 0.5.
		assertEquals(0.5, table(LINEAR, RAISE_ERROR, x, y).lookup(1.5), 1e-12);
		// Stepped keeps the value of the argument on the left: at 1.5 that is y(1) = 1, and at the
		// last argument 2.0 it is y(2) = 0.
		assertEquals(1.0, table(STEPPED, RAISE_ERROR, x, y).lookup(1.5), 1e-12);
		assertEquals(0.0, table(STEPPED, RAISE_ERROR, x, y).lookup(2.0), 1e-12);
		// With zero curvature at both ends, the middle second derivative is -3, so at 0.5 the
		// linear 0.5 gains 0.25 * 1.5 * 3 / 6 = 0.1875.
		assertEquals(0.6875, table(SPLINE, RAISE_ERROR, x, y).lookup(0.5), 1e-12); // natural spline
		// 0.6 is not an argument; the nearest one is 1, so y = 1.
		assertEquals(1.0, table(DISCRETE, USE_NEAREST, x, y).lookup(0.6), 1e-12);
		// 0.5 is not an argument, so the custom value is returned.
		assertEquals(-1.0, table(DISCRETE, USE_CUSTOM, x, y).lookup(0.5), 1e-12);
		// least-squares line through (0,0) (1,1) (2,1) (3,3) is 0.9x - 0.1
		LookupTable fit = table(APPROXIMATE, RAISE_ERROR, new double[] { 0, 1, 2, 3 }, new double[] { 0, 1, 1, 3 });
		// 0.9 * 2 - 0.1 = 1.7.
		assertEquals(1.7, fit.lookup(2), 1e-9);
		// A matrix argument is looked up element by element: 0 gives -0.1 and 3 gives 2.6.
		Matrix m = fit.lookup(new Matrix(new double[][] { { 0, 3 } }));
		assertArrayEquals(new double[] { -0.1, 2.6 }, m.getArray()[0], 1e-9);

		// stepped objects: the last argument gives the last value
		LookupTable obj = new LookupTable(STEPPED, RAISE_ERROR, null, x, new String[] { "a", "b", "c" });
		assertEquals("b", obj.getObject(1.5));
		assertEquals("c", obj.getObject(2.0));
	}

	@Test
	void lookupOutOfRange() {
		double[] x = { 0, 1, 2 }, y = { 0, 1, 3 };
		// 2.5 is past the last argument 2, and RAISE_ERROR throws instead of returning a value.
		assertThrows(IllegalArgumentException.class, () -> table(LINEAR, RAISE_ERROR, x, y).lookup(2.5));
		assertEquals(-1.0, table(LINEAR, USE_CUSTOM, x, y).lookup(-1), 1e-12);
		// Past the end, the nearest point is (2,3).
		assertEquals(3.0, table(LINEAR, USE_NEAREST, x, y).lookup(5), 1e-12);
		assertEquals(5.0, table(LINEAR, EXTRAPOLATE, x, y).lookup(3), 1e-12); // end segment slope 2
		// 4.5 minus two periods is 0.5, which on the first segment gives 0.5.
		assertEquals(0.5, table(LINEAR, REPEAT, x, y).lookup(4.5), 1e-12); // period 2
	}

	@Test
	void matrixOps() {
		Matrix a = new Matrix(new double[][] { { 1, 0 }, { 0, 0 } });
		Matrix b = new Matrix(new double[][] { { 2, 1 }, { 0, 1 } });
		// inv(b) is [[.5,-.5],[0,1]], and the first row of a selects its first row.
		assertArrayEquals(new double[][] { { .5, -.5 }, { 0, 0 } }, Func.div(a, b).getArray()); // a * inv(b)
		assertArrayEquals(new double[][] { { .5, 0 }, { 0, 0 } }, Func.divRight(a, b).getArray()); // inv(b) * a
		assertArrayEquals(new double[][] { { 2, 1 }, { 0, 0 } }, Func.mul(a, b).getArray());
		assertArrayEquals(new double[][] { { 3, 1 }, { 0, 1 } }, Func.add(a, b).getArray());
		assertArrayEquals(new double[][] { { -1, -1 }, { 0, -1 } }, Func.sub(a, b).getArray());
		// A 1x2 row times a 2x2 inverse stays one row.
		assertEquals(1, Func.div(new Matrix(new double[][] { { 1, 2 } }), b).getRowDimension());
	}

	@Test
	void hyperArrayOps() {
		EnumIndex X = new EnumIndex(), Y = new EnumIndex();
		EnumItem x1 = new EnumItem(X), x2 = new EnumItem(X);
		new EnumItem(Y); new EnumItem(Y); new EnumItem(Y);
		HyperArray hx = new HyperArray(X, new double[] { 1, 2 });
		HyperArray hy = new HyperArray(Y, new double[] { 10, 20, 30 });
		// X is the outer dimension and Y varies fastest, so the six cells run x1y1, x1y2, x1y3,
		// x2y1 and so on.
		HyperArray hxy = Func.add(hx, hy); // spread over (X,Y)
		assertArrayEquals(new double[] { 11, 21, 31, 12, 22, 32 }, hxy.getArray());
		// Summing out Y: 11+21+31 = 63 and 12+22+32 = 66.
		assertArrayEquals(new double[] { 63, 66 }, HyperArray.sum(hxy, new EnumIndex[] { Y }).getArray());
		assertArrayEquals(new double[] { 11, 21, 31 }, HyperArray.min(hxy, new EnumIndex[] { X }).getArray());
		// x2 holds 2 and the second Y item holds 20, so their product is 40.
		assertEquals(40, Func.mul(hx, hy).getDouble(new EnumItem[] { x2, Y.first().next() }));

		// rank 0: a scalar as a hyper array, and reductions over every dimension
		HyperArray three = Func.toHyperArray(3.0);
		// The rank-0 array is spread over X: 1+3 and 2+3.
		assertArrayEquals(new double[] { 4, 5 }, Func.add(hx, three).getArray());
		assertArrayEquals(new double[] { 6 }, Func.mul(three, Func.toHyperArray(2.0)).getArray());
		assertArrayEquals(new double[] { 1 }, HyperArray.min(hx, new EnumIndex[] { X }).getArray());
		assertArrayEquals(new double[] { 32 }, HyperArray.max(hxy, new EnumIndex[] { X, Y }).getArray());
		// 63 + 66 = 129.
		assertArrayEquals(new double[] { 129 }, HyperArray.sum(hxy, new EnumIndex[] { X, Y }).getArray());
		assertEquals(1, hx.getDouble(new EnumItem[] { x1 }));
		// The mean is 21.5, the squared deviations sum to 401.5, and 401.5 / 5 = 80.3.
		assertEquals(Math.sqrt(80.3), hxy.stddev(), 1e-12); // sample standard deviation
	}

	@Test
	void customDistributionFromSteppedTable() {
		// the table holds 9 on [0,1) and 1 on [1,3), so P(x < 1) = 9/11
		com.xj.random.DistrCustom d = new com.xj.random.DistrCustom(
				table(STEPPED, RAISE_ERROR, new double[] { 0, 1, 3 }, new double[] { 9, 1, 1 }));
		int below = 0;
		for (int i = 0; i < 20000; i++)
			if (d.get() < 1)
				below++;
		// The bound 0.02 is far wider than the sampling spread of about 0.003 for 20000 draws.
		assertEquals(9.0 / 11, below / 20000.0, 0.02);
	}

	/**
	 * The aggregates read these public fields by name.
	 */
	public static class Unit {
		public double load;
		public boolean busy;
		Unit(double load, boolean busy) { this.load = load; this.busy = busy; }
	}

	@Test
	void replicatedAggregates() {
		ReplicatedObject units = new ReplicatedObject();
		units.add(new Unit(1.5, true));
		units.add(new Unit(4, false));
		units.add(new Unit(2, true));
		// 1.5 + 4 + 2 = 7.5, averaging 2.5.
		assertEquals(7.5, units.sum("load"));
		assertEquals(2.5, units.average("load"));
		assertEquals(1.5, units.min("load"));
		assertEquals(4, units.maxInt("load"));
		// sumInt gives 8, not the 7 that truncating 1.5 would give.
		assertEquals(8, units.sumInt("load"));
		// Summing a boolean field counts the true ones.
		assertEquals(2, units.sum("busy"));
		assertFalse(units.logicalAND("busy"));
		assertTrue(units.logicalOR("busy"));
		// With no elements, min gives 0.
		assertEquals(0, new ReplicatedObject().min("load"));
	}

	/**
	 * Only s and f have setters, which setObjectParams calls; m and h are reached through the
	 * variable references set up below.
	 */
	public static class Params extends ActiveObject {
		short s; float f; Matrix m; HyperArray h;
		public void set_s(short v) { s = v; }
		public void set_f(float v) { f = v; }
	}

	@Test
	void parametersAndVariableListing() {
		Params p = new Params();
		// The strings are converted to the setter types, short 3 and float 2.5.
		assertTrue(Engine.setObjectParams(p, new String[] { "s=3", "f=2.5" })); // as given at start
		assertEquals(3, p.s);
		assertEquals(2.5f, p.f);
		new VariableRefVector() {
			public Object get() { return p.m; }
			public void set(Object v) { p.m = (Matrix) v; }
		}.setup(p, "m", false);
		new VariableRefHyper() {
			public Object get() { return p.h; }
			public void set(Object v) { p.h = (HyperArray) v; }
		}.setup(p, "h", false);
		// the viewer lists and inspects the variables before their values are made
		assertArrayEquals(new String[] { "m O M null", "h O A null" }, p.getVariablesArray());
		// Inspect strings are looked up by path under the root, so p must be the root first.
		Engine.setRoot(p);
		assertEquals("null", ModelStub.get().getInspectString("root.m"));
		assertEquals("null", ModelStub.get().getInspectString("root.h"));
	}

	@Test
	void tailSkipsAndWraps() {
		// With a capacity of 3, adding four points drops (1,10).
		Tail t = new Tail(3);
		for (int i = 1; i <= 4; i++)
			t.add(i, 10 * i);
		assertArrayEquals(new double[] { 2, 20, 3, 30, 4, 40 }, t.getPoints());
		// A client that has already seen 3 points gets only the fourth.
		assertArrayEquals(new double[] { 4, 40 }, t.getPoints(3));
		assertEquals(0, t.getPoints(9).length); // a client count left over from before a reset
	}
}
