/*
 * Samples a Rayleigh value by inversion as sigma*sqrt(-2 ln u)+shift, for one uniform_pos draw u;
 * the forms that omit sigma use 1.
 */
package com.xj.random;

import java.util.Random;

public class DistrRayleigh extends Distr {

	private double sigma;

	public DistrRayleigh(double sigma) {
		this.sigma = sigma;
	}

	public DistrRayleigh() {
		this.sigma = 1.0;
	}

	public double get() {
		return sample(sigma);
	}

	public static double sample() {
		return sample(1.0);
	}

	public static double sample(double sigma) {
		return sample(sigma, 0.0);
	}

	public static double sample(double sigma, double shift) {
		return sample(sigma, shift, getDefaultRandomGenerator());
	}

	public static double sample(double sigma, double shift, Random r) {
		// E.g. sigma=1, u=e^-2 gives sqrt(4)=2.
		return sigma * Math.sqrt(-2 * Math.log(uniform_pos(r))) + shift;
	}

}
