/*
 * Samples a logarithmic-series count with parameter theta, returning 1 at once when the first
 * uniform_pos draw reaches theta.
 */
package com.xj.random;

import java.util.Random;

public class DistrLogarithmic extends Distr {

	private double theta;

	public DistrLogarithmic(double theta) {
		this.theta = theta;
	}

	public double get() {
		return sample(theta);
	}

	public static int sample(double theta) {
		return sample(theta, DistrLogarithmic.getDefaultRandomGenerator());
	}

	public static int sample(double theta, Random r) {
		double q, u, v;

		q = Math.log(1 - theta);
		u = uniform_pos(r);

		if (u >= theta) {
			return 1;
		}

		v = 1 - Math.exp(q * uniform_pos(r));

		// Otherwise, v = 1-(1-theta)^u2, and comparing u with v^2 and then with v selects 1+ln
		// u/ln v, 2 or 1.
		if (u <= v * v) {
			return (int) (1 + (Math.log(u) / Math.log(v)));
		} else if (u <= v) {
			return 2;
		} else {
			return 1;
		}
	}

}
