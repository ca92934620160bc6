/*
 * Samples a Weibull value by inversion as scale*(-ln u)^(1/shape)+shift, for one uniform_pos draw
 * u.
 */
package com.xj.random;

import java.util.Random;

public class DistrWeibull extends Distr {

	private double alpha;
	private double beta;

	/**
	 * The constructor and the two-argument sample take scale before shape, while the longer
	 * overloads take shape first.
	 */
	public DistrWeibull(double beta, double alpha) {
		this.alpha = alpha;
		this.beta = beta;
	}

	public double get() {
		return sample(beta, alpha);
	}

	public static double sample(double scale, double shape) {
		return sample(shape, scale, 0.0);
	}

	public static double sample(double shape, double scale, double shift) {
		return sample(shape, scale, shift, getDefaultRandomGenerator());
	}

	public static double sample(double shape, double scale, double shift, Random r) {

		// E.g. shape=1, scale=2, u=e^-1 gives 2.
		return scale * Math.pow(-Math.log(uniform_pos(r)), 1 / shape) + shift;
	}
}
