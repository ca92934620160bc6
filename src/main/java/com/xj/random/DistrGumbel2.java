/*
 * Samples a type-2 Gumbel variate with parameters a and b by inverting one uniform_pos draw.
 */
package com.xj.random;

import java.util.Random;

public class DistrGumbel2 extends Distr {

	private double a;
	private double b;

	public DistrGumbel2(double a, double b) {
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
		// Computes (-b/ln u)^(1/a); e.g. a=1, b=1, u=e^-1 gives 1.
		return Math.pow(-b / Math.log(uniform_pos(r)), 1 / a);
	}

}
