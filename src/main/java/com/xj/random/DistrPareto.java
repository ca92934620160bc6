/*
 * Samples a Pareto value with shape alpha and lower bound min by inversion as min*u^(-1/alpha),
 * for one uniform_pos draw u.
 */
package com.xj.random;

import java.util.Random;

public class DistrPareto extends Distr {

	private double alpha;
	private double min;

	public DistrPareto(double alpha, double min) {
		this.alpha = alpha;
		this.min = min;
	}

	public DistrPareto(double alpha) {
		this.alpha = alpha;
		this.min = 1.0;

	}

	public double get() {
		return sample(alpha, min);
	}

	public static double sample(double alpha) {
		return sample(alpha, 1.0);
	}

	public static double sample(double alpha, double min) {
		return sample(alpha, min, getDefaultRandomGenerator());
	}

	public static double sample(double alpha, double min, Random r) {
		// E.g. alpha=1, min=1, u=0.5 gives 2; smaller u gives larger values.
		return min * Math.pow(uniform_pos(r), -1 / alpha);
	}
}
