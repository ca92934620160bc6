/*
 * Samples a stable-type variate with scale mu and exponent a by combining a random angle s and an
 * exponential draw e through sines, cosines and powers.
 */
package com.xj.random;

public class DistrLevy extends Distr {
	private double mu;
	private double a;

	public DistrLevy(double mu, double a) {
		this.mu = mu;
		this.a = a;
	}
	
	@Override
	public double get() {
		return sample(mu, a);
	}

	public static double sample(double mu, double a) {

		double s;
		double s1;
		double s2;
		double w;
		double b;
		double e;

		// Zero values of s and e are redrawn.
		do {
			s = Math.PI * (uniform_pos() - 0.5);
		} while (s == 0);

		do {
			e = DistrExponential.sample();
		} while (e == 0);

		s1 = Math.sin(a * s) / Math.pow(Math.cos(s), 1 / a);
		b = Math.cos((1 - a) * s);

		// When a is 1 the power term is fixed at 1, so the result reduces to mu*tan(s).
		if (a == 1) {
			s2 = 1;
		} else {
			s2 = Math.pow(b / e, (1 - a) / a);
		}

		w = s1 * s2;

		return mu * w;
	}

}
