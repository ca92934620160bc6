/*
 * Pascal sampler that passes p and the integer n to the negative binomial sampler on the default
 * generator.
 */
package com.xj.random;

public class DistrPascal extends Distr {

	private double p;
	private int n;

	public DistrPascal(double p, int n) {
		this.p = p;
		this.n = n;
	}

	public double get() {
		return sample(p, n);
	}

	public static int sample(double p, int n) {
		return DistrNegativeBinomial.sample(p, n);
	}

}
