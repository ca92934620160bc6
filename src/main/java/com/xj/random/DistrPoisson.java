/*
 * Samples a Poisson count with mean lambda, first shrinking a large mean with gamma draws and then
 * counting uniform products for the remainder.
 */
package com.xj.random;

import java.util.Random;

public class DistrPoisson extends Distr {

	private double lambda;

	public DistrPoisson(double lambda) {
		this.lambda = lambda;
	}

	public double get() {
		return sample(lambda);
	}

	public static int sample(double lambda) {
		return sample(lambda, DistrPoisson.getDefaultRandomGenerator());
	}

	public static int sample(double lambda, Random r) {
		double emu, p;
		int k = 0, m;
		final double mu_max = 10.0;

		p = 1.0;

		// While lambda exceeds 10, a gamma draw of integer shape m=0.875*lambda either reaches
		// lambda, which ends the sample with a binomial split, or is subtracted from lambda while
		// k gains m.
		while (lambda > mu_max) {
			{
				m = (int) (lambda * 0.875);

				double g = DistrGamma.gamma_int(m, r);

				if (g >= lambda) {
					return k + DistrBinomial.sample(lambda / g, m - 1, r);
				} else {
					k += m;
					lambda -= g;
				}
			}
		}

		emu = Math.exp(-lambda);

		// Uniforms are multiplied until the product drops to e^-lambda or below; the number of
		// factors, minus one, is added to k.
		do {
			p *= uniform(r);
			k++;
		} while (p > emu);

		return k - 1;
	}
}
