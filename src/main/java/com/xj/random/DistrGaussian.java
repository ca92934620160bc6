/*
 * Gaussian alias of DistrNormal whose constructors pass sigma and then mean straight to the
 * parent.
 */
package com.xj.random;

@SuppressWarnings("serial")
public class DistrGaussian extends DistrNormal {

	public DistrGaussian() {
		super();
	}

	public DistrGaussian(double sigma) {
		super(sigma);
	}

	public DistrGaussian(double sigma, double mean) {
		super(sigma, mean);
	}

}
