/*
 * Samples a logistic variate by inversion as scale*ln(x/(1-x))+location; get() uses beta as the
 * scale with location 0.
 */
package com.xj.random;

import java.util.Random;

public class DistrLogistic extends Distr {

	private double beta;

	public DistrLogistic(double beta) {
		this.beta = beta;
	}

	public double get() {
		return sample(beta);
	}

	public static double sample(double scale) {
		return sample(scale, 0.0);
	}

	public static double sample(double scale, double location) {
		return sample(scale, location, Distr.getDefaultRandomGenerator());
	}

	public static double sample(double scale, double location, Random r) {

		double x;

		// An x of 1 is redrawn because 1-x would be zero; e.g. x=0.5 gives exactly the location.
		do {
			x = uniform_pos(r);
		} while (x == 1.0);

		return scale * Math.log(x / (1 - x)) + location;
	}

}
