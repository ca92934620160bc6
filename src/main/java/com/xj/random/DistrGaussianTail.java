/*
 * Samples the part of a zero-mean normal with spread sigma that lies above a, working in units of
 * sigma.
 */
package com.xj.random;

public class DistrGaussianTail extends Distr {


	private double a;
	private double sigma;

	public DistrGaussianTail(double a, double sigma) {
		this.a = a;
		this.sigma = sigma;
	}

	public double get() {
		return sample(a, sigma);
	}

	public static double sample(double a, double sigma) {
		double u, v, x;

		x = a / sigma;

		// Below one sigma, redrawing absolute standard normals until they reach x is cheap;
		// otherwise a square-root-of-log proposal v is accepted when u*v stays within x.
		if (x < 1) {

			do {
				u = Math.abs(DistrGaussian.sample());
			} while (u < x);

			return u * sigma;
		}

		do {
			u = uniform();
			v = Math.sqrt(x * x - 2 * Math.log(uniform_pos()));
		} while (u * v > x);

		return v * sigma;
	}
}
