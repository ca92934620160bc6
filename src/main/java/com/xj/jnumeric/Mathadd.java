/*
 * Sign helpers: the signum of a, or |a| carrying the sign of sgn_src, where a zero sgn_src counts
 * as positive.
 */
package com.xj.jnumeric;

public class Mathadd {
	public static double sign(double a)
	{
		if(a > 0) return 1.0;
		else {
			if(a < 0) return -1.0;
			else return 0.0;
		}
	}
	public static double sign(double a, double sgn_src)
	{
		return sgn_src >= 0 ? Math.abs(a) : -Math.abs(a);
	}

}
