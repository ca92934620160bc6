/*
 * Samples a normal value by scaling Random.nextGaussian by sigma and adding mean; the constructors
 * default to sigma 1 and mean 0.
 */
package com.xj.random;

import java.util.Random;

@SuppressWarnings("serial")
public class DistrNormal extends Distr {

	/**
	 * Every constructor and sample overload takes sigma before mean.
	 */
	double sigma;
	double mean;

	public DistrNormal() {
		sigma = 1.0;
		mean = 0.0;
	}

	public DistrNormal(double sigma) {
		this.sigma = sigma;
		this.mean = 0.0;
	}

	public DistrNormal(double sigma, double mean) {
		this.sigma = sigma;
		this.mean = mean;
	}

	public double get() {
		return sample(sigma, mean);
	}

	public static double sample() {
		return sample(1.0, 0.0);
	}

	public static double sample(double sigma) {
		return sample(sigma, 0.0);
	}

	public static double sample(double sigma, double mean) {
		return sample(sigma, mean, getDefaultRandomGenerator());
	}

	public static double sample(double sigma, double mean, Random r) {
		// E.g. sigma=2, mean=5 and a standard draw of 1 give 7.
		return r.nextGaussian() * sigma + mean;
	}
}
