/*
 * Samples a negative binomial count as a gamma-Poisson mixture: a gamma draw of shape n, scaled by
 * (1-p)/p, becomes the Poisson mean.
 */
package com.xj.random;

import java.util.Random;

public class DistrNegativeBinomial extends Distr {

	private double p;
	private double n;

	public DistrNegativeBinomial(double p, double n) {
		this.p = p;
		this.n = n;
	}

	public double get() {
		return sample(p, n);
	}

	public static int sample(double p, double n) {
		return sample(p, n, getDefaultRandomGenerator());
	}

	public static int sample(double p, double n, Random r) {

		// Passing r keeps both the gamma and the Poisson draw on the caller's generator.
		double mu = DistrGamma.sample(n, 1.0, 0.0, r) * (1 - p) / p;
		
		return DistrPoisson.sample(mu, r);
	}

}
