/*
 * Samples Student's t with real-valued degrees of freedom nu: nu at most 2 uses
 * normal/sqrt(chi2/nu), and larger nu uses a rejection loop.
 */
package com.xj.random;

public class DistrT extends Distr {

	private double nu;

	public DistrT(double nu) {
		this.nu = nu;
	}

	public double get() {
		return sample(nu);
	}

	public static double sample(double nu) {
		double Y1, Y2, y, v;

		if (nu <= 2) {
			return DistrGaussian.sample() / Math.sqrt(DistrChi2.sample(nu) / nu);
		}

		do {
			Y1 = DistrGaussian.sample();
			Y2 = DistrExponential.sample(1 / (nu / 2 - 1));

			y = Y1 * Y1 / (nu - 2);
			v = 1 - y;

			// A pair is rejected when v is negative or exp(-Y2-y) exceeds v; accepted values are
			// rescaled by sqrt(v(1-2/nu)).
			if (v < 0 || Math.exp(-Y2 - y) > v) {
				continue;
			}
			return Y1 / Math.sqrt(v * (1.0 - 2.0 / nu));
		} while (true);
	}
}
