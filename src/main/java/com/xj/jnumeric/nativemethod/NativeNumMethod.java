/*
 * Exposes a native solver through the NumMethod interface: SOLVE and ErrorToString delegate to a
 * NativeNumMethodImpl built from this object, the sizes and the spec, while FEX and SOLOUT forward
 * to the inherited nmCallBack.
 */
package com.xj.jnumeric.nativemethod;

import com.xj.jnumeric.NumMethod;
import com.xj.jnumeric.nmCallBackFunctions;

public class NativeNumMethod extends NumMethod {

	private NativeNumMethodImpl methodImpl;
	
	public NativeNumMethod(nmCallBackFunctions cb, int ysize, int rpar, MethodSpecBase methodSpec) {
		super(cb, ysize, rpar);
		// super runs first, so base state exists before the impl receives this.
		methodImpl = new NativeNumMethodImpl(this, ysize, rpar, methodSpec);
	}
	
	public int SOLVE(double tin, double tout, double[] Y, double[] X, int ISTART, int IOUT, double RTOL, double ATOL) {
		 return methodImpl.SOLVE(tin, tout, Y, X, ISTART, IOUT, RTOL, ATOL);
	}
	
	public String MethodTitle() {
		return "Native numerical method";
	}

	public String ErrorToString(int err) {
		return methodImpl.ErrorToString(err);
	}

	public int FEX(double t, double[] y, double[] x, double[] fy, double[] fx) {
		return nmCallBack.FEX(t, y, x, fy, fx);		
	}

	public int SOLOUT(double t, double[] y, double[] x) {
		return nmCallBack.SOLOUT(t, y, x);		
	}

}
