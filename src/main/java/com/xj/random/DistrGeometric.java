/*
 * Samples the number of trials up to and including the first success with probability p, by
 * inverting one uniform_pos draw through logarithms.
 */
package com.xj.random;

import java.util.Random;

public class DistrGeometric extends Distr {

	private double p;

	public DistrGeometric(double p) {
		this.p = p;
	}

	public double get() {
		return sample(p);
	}

	public static int sample(double p) {
		return sample(p, DistrGeometric.getDefaultRandomGenerator());
	}

	public static int sample(double p, Random r) {

		// A p of 1 returns 1 without evaluating log(0).
		if (p == 1) {
			return 1;
		} else {
			return (int) (Math.log(uniform_pos(r)) / Math.log(1 - p) + 1);
		}
	}

}
