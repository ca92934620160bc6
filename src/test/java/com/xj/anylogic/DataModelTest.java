package com.xj.anylogic;

import static org.junit.jupiter.api.Assertions.*;

import Jama.Matrix;
import java.util.Random;

import org.junit.jupiter.api.Test;

/**
 * One model run: a timer feeds every kind of data set once per time unit (value k at time k,
 * k = 1..10), another feeds 1.1 every 0.7; x' = 1 and M' = C give a variable with an auto data set and delays.
 */
class DataModelTest {
	/**
	 * C is the constant derivative of M. From M = 0 at time 0, M(t) = t*C, so M(6) = 6*C.
	 */
	static final double[][] C = { { 1, 2, 3 }, { 4, 5, 6 } };

	public static class Model extends ActiveObject {
		public double x;
		Matrix m;
		VariableRefDouble xRef = new VariableRefDouble() {
			public double getDoubleValue() { return x; }
			public void setDoubleValue(double v) { x = v; }
		};
		VariableRefVector mRef = new VariableRefVector() {
			public Object get() { return m; }
			public void set(Object v) { m = (Matrix) v; }
		};
		DataSet ds; TimedDataSet ts, constant; PhaseDataSet ps; SlidingWindowDataSet sw; SlidingWindowDataSetT swt;
		int k;
		// read at t = 10
		double tsMean, xDelayed, xAtEnd, constSpread; Matrix mDelayed; double[] draws1, draws2; double firstUniform;
		Object autoInResults;

		public void create() {
			x = 0; m = new Matrix(2, 3); k = 0;
			xRef.setup(this, "x", false);
			mRef.setup(this, "m", false);
			// The auto data set samples x over the whole run and is registered in the run results
			// as "root.x".
			xRef.setAutoDataSet(true);
			xRef.delay(2); mRef.delay(4); // a delay keeps history from its first use
			(ds = new DataSet()).setup(this, "ds");
			// Five intervals of width 2 over [0,10). Value 1 alone falls in [0,2), and 10 lies
			// past the last interval.
			ds.setIntervals(0, 10, 5);
			(ts = new TimedDataSet()).setup(this, "ts");
			(ps = new PhaseDataSet()).setup(this, "ps");
			(sw = new SlidingWindowDataSet(10)).setup(this, "sw");
			(swt = new SlidingWindowDataSetT(10)).setup(this, "swt");
			StaticTimer t = new StaticTimer(this) {
				public void action() {
					k++;
					ds.add(k); ts.add(k); ps.add(k, k * k); sw.add(k); swt.add(k);
					// Without an argument, restart re-arms with the last delay of 1, so tick k
					// falls at time k. The tenth tick reads the results instead of re-arming.
					if (k < 10) { restart(); return; }
					tsMean = ts.mean();
					xAtEnd = x;
					xDelayed = xRef.delay(2);
					mDelayed = mRef.delay(4);
					autoInResults = Engine.getCurrentRunResults().datasets.get("root.x");
					// Resetting the seed before each set of draws makes both arrays equal. With
					// seed 42 the first uniform is new Random(42).nextDouble().
					Engine.setSysVar("seed", "42");
					draws1 = new double[] { Func.uniform(), Func.normal(1, 4), Func.exponential(2), Func.triangular(0, 1, 3) };
					Engine.setSysVar("seed", "42");
					draws2 = new double[] { Func.uniform(), Func.normal(1, 4), Func.exponential(2), Func.triangular(0, 1, 3) };
					firstUniform = new Random(42).nextDouble();
				}
			};
			t.restart(1);
			(constant = new TimedDataSet()).setup(this, "constant");
			new StaticTimer(this) {
				// The deviation is taken before each add. A run of equal values must give exactly
				// 0 each time, so the sum stays 0 rather than turning NaN.
				public void action() { constSpread += constant.deviation(); constant.add(1.1); restart(0.7); }
			}.restart(0.7);
		}

		protected void getEquations() {
			addDE(xRef, new DoubleFunction() { public double value() { return 1; } });
			addDE(mRef, new VectorFunction() { public Matrix value() { return new Matrix(C); } });
		}
	}

	@Test
	void modelFeedsDataSets() {
		Engine.deleteEngine();
		Model root = new Model();
		Engine.setRoot(root);
		// The stop at 12 is past the last tick at 10, so the auto data set keeps sampling to 12.
		Engine.setStopConditionTime(12);
		Engine.start(new String[0]);
		assertEquals(10, root.k);

		// DataSet: x = sample index; sample CI uses t(df 9) = 2.262
		DataSet ds = root.ds;
		assertEquals(10, ds.count());
		assertEquals(5.5, ds.mean(), 1e-12);
		// The deviations of 1..10 from 5.5 square to 82.5 in all, and 82.5 / 9 = 55/6.
		assertEquals(55.0 / 6, ds.variance(), 1e-12);
		assertEquals(2.262 * Math.sqrt(55.0 / 6) / Math.sqrt(10), ds.meanConfidence(), 1e-9);
		for (int i = 0; i < 5; i++) // [0,2) holds 1; [2,4) 2,3 ... ; 10 falls outside
			assertEquals(i == 0 ? 1 : 2, ds.getHistogram().getDataFromInterval(i), "interval " + i);
		// Points come flat as x, y pairs. x is the 0-based sample index, so value 10 sits at x =
		// 9.
		assertArrayEquals(new double[] { 8, 9, 9, 10 }, ds.getSamples().getLastPoints(2));

		// TimedDataSet: x = model time, time-weighted mean over [1,10]
		assertEquals(10, root.ts.count());
		// Value k is held on [k, k+1) for k = 1..9, so the mean is 45 / 9 = 5.
		assertEquals(5.0, root.tsMean, 1e-9);
		assertArrayEquals(new double[] { 9, 9, 10, 10 }, root.ts.getSamples().getLastPoints(2));
		assertEquals(0, root.constSpread, 1e-6); // a constant value: no spread, not NaN from rounding

		// PhaseDataSet: (x, y) pairs, statistics of y
		assertEquals(38.5, root.ps.mean(), 1e-12);
		// y = k², so the mean of y is 385 / 10 = 38.5 and the last pair is (10, 100).
		assertArrayEquals(new double[] { 10, 100 }, root.ps.getSamples().getLastPoints(1));

		// sliding windows: exponential smoothing by count, and by time (value held since the last add)
		double w = Math.pow(0.05, 0.1), byCount = 0, byTime = 0;
		// w = 0.05^(1/10), so a sample keeps 5% of its weight after ten more. By time, at time k
		// the value held is still k-1.
		for (int k = 1; k <= 10; k++) {
			byCount = byCount * w + k * (1 - w);
			byTime = byTime * w + (k - 1) * (1 - w);
		}
		assertEquals(10, root.sw.count());
		assertEquals(byCount, root.sw.getSamples().getLastPoints(1)[1], 1e-12);
		assertArrayEquals(new double[] { 10, byTime }, root.swt.getSamples().getLastPoints(1), 1e-9);

		// auto data set of x = t: every sample (t, x) has x == t; registered in the run results
		TimedDataSet auto = root.xRef.getDataSet();
		assertSame(auto, root.autoInResults);
		double[] pts = auto.getSamples().getPoints();
		// Twenty numbers make at least ten (t, x) samples.
		assertTrue(pts.length >= 20, "samples: " + pts.length / 2);
		for (int i = 0; i < pts.length; i += 2)
			assertEquals(pts[i], pts[i + 1], 1e-6);
		assertEquals(12, pts[pts.length - 2], 1e-9); // collected up to the stop time

		// delay: x(10-2) = 8; M(10-4) = 6*C, row by row
		assertEquals(10, root.xAtEnd, 1e-6);
		assertEquals(8, root.xDelayed, 1e-6);
		assertArrayEquals(new double[] { 6, 12, 18 }, root.mDelayed.getArray()[0], 1e-6);
		assertArrayEquals(new double[] { 24, 30, 36 }, root.mDelayed.getArray()[1], 1e-6);

		// distributions draw from the engine's seeded generator
		assertArrayEquals(root.draws1, root.draws2);
		assertEquals(root.firstUniform, root.draws1[0]);
		Engine.deleteEngine();
	}
}
