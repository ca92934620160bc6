/*
 * Callbacks a solver needs: FEX fills the derivatives fy and fz, and SOLOUT receives each result.
 */
package com.xj.jnumeric;

public interface nmCallBackFunctions {
	public int FEX(double t, double[] y, double[] z, double[] fy, double[] fz);
	public int SOLOUT(double t, double[] y, double[] z);
}
