/*
 * Samples a type-1 Gumbel variate with parameters a and b by inverting one uniform_pos draw.
 */
package com.xj.random;

import java.util.Random;

public class DistrGumbel1 extends Distr {
	private double a;
	private double b;

	public DistrGumbel1(double a, double b) {
		this.a = a;
		this.b = b;
	}

	public double get() {
		return sample(a, b);
	}

	public static double sample(double a, double b) {
		return sample(a, b, getDefaultRandomGenerator());
	}

	public static double sample(double a, double b, Random r) {
		double x = uniform_pos(r);

		// Computes (ln b - ln(-ln x))/a; e.g. a=1, b=1, x=e^-1 gives 0.
		return (Math.log(b) - Math.log(-Math.log(x))) / a;
	}

}
