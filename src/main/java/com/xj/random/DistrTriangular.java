/*
 * Samples a triangular distribution between min and max with its peak at loc, by mapping to the
 * unit interval, inverting the unit triangle there and scaling back.
 */
package com.xj.random;

import java.util.Random;

public class DistrTriangular extends Distr {

	private double min;
	private double max;
	private double mode;

	public DistrTriangular(double min, double max) {
		this.min = min;
		this.max = max;
		this.mode = (min + max) / 2.0;
	}

	/**
	 * Arguments arrive as min, mode, max, but sample takes min, max, mode; max keeps the larger of
	 * mode and max, so a swapped pair still gives mode ≤ max.
	 */
	public DistrTriangular(double min, double mode, double max) {
		this.min = min;
		this.max = Math.max(mode, max);
		this.mode = Math.min(mode, max);
	}

	public double get() {
		return sample(min, max, mode);
	}

	public static double sample(double min, double max) {
		return sample(min, max, (min+max)/2);
	}

	public static double sample(double min, double max, double mode) {
		return sample(min, max, mode, getDefaultRandomGenerator());
	}

	public static double sample(double min, double max, double loc, Random r) {

		// A peak beyond max is handled as swapped arguments, and equal or reversed bounds return
		// min.
		if (loc > max) {
			return sample(min, loc, max, r);
		}

		if (min < max) {
			return sample((loc - min) / (max - min), r) * (max - min) + min;
		} else {
			return min;
		}

	}

	private static double sample(double loc, Random r) {

		double u = uniform(r);

		if (u < loc) {
			// E.g. loc=0.5, u=0.18 gives sqrt(0.09)=0.3; at u=loc both branches meet at loc.
			return Math.sqrt(loc * u);
		} else {
			return 1 - Math.sqrt((u - 1) * (loc - 1));
		}

	}

}
