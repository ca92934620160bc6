/*
 * Counts how many of t items drawn without replacement from a pool of n1+n2 come from the n1
 * group, by simulating the draws one at a time.
 */
package com.xj.random;

import java.util.Random;

public class DistrHypergeometric extends Distr {
	
	private int n1;
	private int n2;
	private int t;

	public DistrHypergeometric(int n1, int n2, int t) {
		this.n1 = n1;
		this.n2 = n2;
		this.t = t;
	}

	public double get() {
		return sample(n1, n2, t);
	}

	public static int sample(int n1, int n2, int t) {
		return sample(n1, n2, t, Distr.getDefaultRandomGenerator());
	}

	public static int sample(int n1, int n2, int t, Random r) {
		int n = n1 + n2;
		int a = 0;
		int num = n1;
		int den = n1 + n2;

		// A t larger than the pool is clamped, so the whole pool is drawn.
		if (t > n) {
			t = n;
		}

		// For large t, the loop simulates the n-t items left behind and subtracts their n1 count
		// from n1; a loop stops early once every n1 item is counted.
		if (t < n / 2) {
			for (int i = 0; i < t; i++) {
				if (den * uniform(r) < num) {
					if (++a == n1) {
						break;
					} else {
						num--;
					}
				}
				den--;
			}
		} else {
			for (int i = 0; i < n - t; i++) {
				if (den * uniform(r) < num) {
					if (++a == n1) {
						break;
					} else {
						num--;
					}
				}
				den--;
			}
			a = n1 - a;
		}

		return a;
	}

}
