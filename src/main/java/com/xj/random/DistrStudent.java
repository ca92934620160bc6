/*
 * Samples Student's t with num degrees of freedom as a standard normal divided by sqrt(chi2/num),
 * redrawing zero chi-square values.
 */
package com.xj.random;

public class DistrStudent extends Distr {
	int num;

	public DistrStudent(int num) {
		this.num = num;
	}

	public double get() {
		return sample(num);
	}

	public static double sample(int num) {
		if (num == 0) {
			return 0.0;
		} else {
			double x = 0;

			do {
				x = DistrChi2.sample(num);
			} while (x == 0);

			return DistrNormal.sample() / Math.sqrt(x / num);
		}
	}

}
