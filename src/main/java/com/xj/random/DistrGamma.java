/*
 * Draws gamma variates by splitting the shape into its integer part and fractional remainder,
 * drawing each part separately and multiplying the sum by the scale. Integer shapes below 12 use
 * the negative log of a product of uniform_pos draws, and larger ones use a tangent-based
 * rejection loop. Fractional shapes use a two-branch rejection loop. The static overloads add a
 * shift and accept a caller-supplied Random, while get() uses alpha as the shape and beta as the
 * scale, with no shift.
 */
package com.xj.random;

import java.util.Random;

public class DistrGamma extends Distr {

	private double alpha;
	private double beta;

	public DistrGamma(double alpha, double beta) {
		this.alpha = alpha;
		this.beta = beta;
	}

	public double get() {
		return gsl_ran_gamma(alpha, beta, DistrGamma.getDefaultRandomGenerator());
	}

	public static double sample(double shape) {
		return sample(shape, 1.0);
	}

	public static double sample(double shape, double scale) {
		return sample(shape, scale, 0.0);
	}

	public static double sample(double shape, double scale, double shift) {
		return sample(shape, scale, shift, getDefaultRandomGenerator());
	}

	public static double sample(double shape, double scale, double shift, Random random) {
		return gsl_ran_gamma(shape, scale, random) + shift;
	}

	private static double gsl_ran_gamma(double a, double b, Random e) {
		// Example: a=2.5 gives ia=2, so the result is b*(gamma_int(2)+gamma_frac(0.5)); a=0 takes
		// the first branch and yields zero.
		int ia = (int) Math.floor(a);

		if (a == ia) {
			return b * gamma_int(ia, e);
		} else if (ia == 0) {
			return b * gamma_frac(a, e);
		} else {
			return b * (gamma_int(ia, e) + gamma_frac(a - ia, e));
		}
	}

	static double gamma_int(int a, Random e) {

		if (a < 12) {

			double prod = 1.0;

			for (int i = 0; i < a; i++) {
				prod *= uniform_pos(e);
			}

			// The negative log of a product of a uniforms is a sum of a unit exponentials; with
			// a=0 the product stays 1 and the result is zero.
			return -Math.log(prod);
		} else {
			return gamma_large(a, e);
		}
	}

	private static double gamma_large(double a, Random e) {

		double sqa, x, y, v;

		sqa = Math.sqrt(2 * a - 1);
		do {
			do {
				y = Math.tan(Math.PI * uniform(e));
				x = sqa * y + a - 1;
			} while (x <= 0);

			v = uniform(e);
		} while (v > (1 + y * y) * Math.exp((a - 1) * Math.log(x / (a - 1)) - sqa * y));

		return x;
	}

	public static double gamma_frac(double a, Random e) {
		double p, q, x, u, v;

		p = Math.E / (a + Math.E);

		do {

			u = uniform(e);
			v = uniform_pos(e);

			if (u < p) {
				x = Math.exp((1 / a) * Math.log(v));
				q = Math.exp(-x);
			} else {
				x = 1 - Math.log(v);
				q = Math.exp((a - 1) * Math.log(x));
			}

			u = uniform(e);

		} while (u >= q);

		return x;
	}
}
