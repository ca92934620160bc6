/*
 * Samples a lognormal value as exp(mu+sigma*z)+shift, where z is a standard normal produced by the
 * polar Box-Muller method.
 */
package com.xj.random;

import java.util.Random;

public class DistrLognormal extends Distr {

	private double mu;
	private double sigma;

	public DistrLognormal(double mu, double sigma) {
		this.mu = mu;
		this.sigma = sigma;
	}

	public double get() {
		return sample(mu, sigma);
	}

	public static double sample(double mu, double sigma) {
		return sample(mu, sigma, 0.0);
	}

	public static double sample(double mu, double sigma, double shift) {
		return sample(mu, sigma, shift, getDefaultRandomGenerator());
	}

	public static double sample(double mu, double sigma, double shift, Random r) {
		double x1, x2, w, y1;

		// Points outside the unit circle, or at its centre, are rejected; w=0 would make log(w)/w
		// undefined.
		do {
			x1 = -1 + 2 * uniform(r);
			x2 = -1 + 2 * uniform(r);
			w = x1 * x1 + x2 * x2;
		} while (w > 1 || w == 0);

		// Of the two normals the polar method yields, only the one built from x1 is used.
		y1 = x1 * Math.sqrt(-2 * Math.log(w) / w);

		y1 = Math.exp(mu + sigma * y1) + shift;

		return y1;
	}

}
