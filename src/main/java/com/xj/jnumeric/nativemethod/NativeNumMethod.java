package com.xj.jnumeric.nativemethod;

import com.xj.jnumeric.NumMethod;
import com.xj.jnumeric.nmCallBackFunctions;

/**
 * Adapts a native solver to NumMethod. SOLVE and error text go to NativeNumMethodImpl, while FEX
 * and SOLOUT go to the Java callbacks.
 */
public class NativeNumMethod extends NumMethod {

	private NativeNumMethodImpl methodImpl;
	
	public NativeNumMethod(nmCallBackFunctions cb, int ysize, int rpar, MethodSpecBase methodSpec) {
		super(cb, ysize, rpar);
		// Passes this instance so the native side can call back into FEX and SOLOUT.
		methodImpl = new NativeNumMethodImpl(this, ysize, rpar, methodSpec);
	}
	
	public int SOLVE(double X, double Xend, double[] Y, double[] FY, int MAXSTEP, int MITER, double RTOL, double ATOL) {
		 return methodImpl.SOLVE(X, Xend, Y, FY, MAXSTEP, MITER, RTOL, ATOL);
	}
	
	public String MethodTitle() {
		return "Native numerical method";
	}

	public String ErrorToString(int err) {
		return methodImpl.ErrorToString(err);
	}

	public int FEX(double x, double[] y, double[] f, double[] coUre1, double[] coure2) {
		return nmCallBack.FEX(x, y, f, coUre1, coure2);		
	}

	public int SOLOUT(double x, double[] y, double[] f) {
		return nmCallBack.SOLOUT(x, y, f);		
	}

}
