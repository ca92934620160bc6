/*
 * Samples a Rayleigh tail bounded below by a, by inverting one uniform_pos draw on the default
 * generator.
 */
package com.xj.random;

public class DistrRayleighTail extends Distr {

	private double a;
	private double sigma;

	public DistrRayleighTail(double a, double sigma) {
		this.a = a;
		this.sigma = sigma;
	}

	public DistrRayleighTail(double a) {
		this.a = a;
		this.sigma = 1.0;
	}

	public double get() {
		return sample(a, sigma);
	}

	public static double sample(double a) {
		return sample(a, 1.0);
	}

	public static double sample(double a, double sigma) {
		// The a*a term keeps the result at least |a| whenever ln u is at most zero.
		return Math.sqrt(a * a - 2 * sigma * sigma * Math.log(uniform_pos()));
	}

}
