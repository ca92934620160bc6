/*
 * Samples uniform values and maps them into a range as uniform*(max-min)+min; the default range
 * runs from 0 to 1, and the one-argument forms fix min at 0.
 */
package com.xj.random;

import java.util.Random;

public class DistrUniform extends Distr {

	private double min;
	private double max;

	public DistrUniform() {
		this.min = 0;
		this.max = 1.0;
	}

	public DistrUniform(double max) {
		this.min = 0;
		this.max = max;
	}

	public DistrUniform(double min, double max) {
		this.min = min;
		this.max = max;
	}

	public double get() {
		return sample(min, max);
	}

	public static double sample() {
		return uniform();
	}

	public static double sample(Random r) {
		return uniform(r);
	}

	public static double sample(double max) {
		// This form builds on the no-argument sample, so it always uses the default generator.
		return sample() * max;
	}

	public static double sample(double min, double max) {
		return sample(min, max, getDefaultRandomGenerator());
	}

	public static double sample(double min, double max, Random r) {
		// E.g. min=2, max=6 and a draw of 0.25 give 3.
		return uniform(r) * (max - min) + min;
	}

}
