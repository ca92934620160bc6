/*
 * Samples a Laplace variate with scale phi around mu from one value lambda = 2*uniform-1.
 */
package com.xj.random;

import java.util.Random;

public class DistrLaplace extends Distr {

	private double phi;

	public DistrLaplace() {
		this.phi = 1.0;
	}

	public DistrLaplace(double phi) {
		this.phi = phi;
	}

	public double get() {
		return sample(phi);
	}

	public static double sample() {
		return sample(1.0);
	}

	public static double sample(double phi) {
		return sample(phi, 0.0);
	}

	public static double sample(double phi, double mu) {
		return sample(phi, mu, Distr.getDefaultRandomGenerator());
	}

	public static double sample(double phi, double mu, Random r) {
		double lambda;
		// A lambda of zero is redrawn, because log(0) is infinite.
		do {
			lambda = 2 * uniform(r) - 1;
		} while (lambda == 0);

		// The sign picks the side: with phi=1, lambda=-0.5 gives ln 0.5 ≈ -0.693, and lambda=0.5
		// gives +0.693.
		if (lambda < 0) {
			lambda = phi * Math.log(-lambda);
		} else {
			lambda = -phi * Math.log(lambda);
		}

		return lambda + mu;
	}
}
