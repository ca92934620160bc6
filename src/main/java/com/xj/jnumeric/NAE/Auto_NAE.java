/*
 * Solves the algebraic system by trying the Newton variants F, M and G and then Powell in turn,
 * stopping at the first result that is success or a callback error. The switch on method falls
 * through, so a later call starts with the solver that last finished and skips the earlier ones.
 * The copies y and x keep the caller's start values and are written back into y_ini and x_ini
 * before each fallback, so every solver begins from the same point. The counters and Time are
 * taken from the solver that ran last.
 */
package com.xj.jnumeric.NAE;

import com.xj.jnumeric.NumMethod;
import com.xj.jnumeric.nmCallBackFunctions;

public class Auto_NAE extends NumMethod {

	/**
	 * method records which solver ended the last SOLVE: 0 means none yet, 1 to 3 are the Newton
	 * variants and 4 is Powell.
	 */
	public int  nfcn = 0, njac = 0, nit = 0, method = 0;
	protected Newton_NAE_F newtonF = null;
	protected Newton_NAE_M newtonM = null;
	protected Newton_NAE_G newtonG = null;
	protected Powell powell = null;
	protected int NY = 0, NX = 0;
	protected double[] y = null, x = null;
	
	public Auto_NAE (nmCallBackFunctions callBack, int NY, int NX) {
		super(callBack, NY, NX);
		this.NY = NY;
		this.NX = NX;
		newtonF = new Newton_NAE_F(nmCallBack, NY, NX);
		newtonM = new Newton_NAE_M(nmCallBack, NY, NX);
		newtonG = new Newton_NAE_G(nmCallBack, NY, NX);
	        powell = new Powell(nmCallBack, NY, NX);
		if(NY > 0) y = new double[NY];
		if(NX > 0) x = new double[NX];
	}
	public int SOLVE(final double tin, final double tout, double[] y_ini, double[] x_ini,
			final int ISTART, final int IOUT, final double RTOL, final double ATOL) 
	{
		nfcn = 0;njac = 0;nit = 0;
		int ier = NumMethod.nmInputError, k = 0;
		// Rejects a negative RTOL or an empty algebraic part before Time or the saved copies are
		// touched.
		if(RTOL < 0.0D || NX <= 0 ) return ier;
		Time = tout;
		// Each solver writes into y_ini and x_ini, so these copies are needed for a clean retry.
		if(NY > 0) for(k = 0; k < NY; k++) y[k] = y_ini[k];
		for(k = 0; k < NX; k++) x[k] = x_ini[k];
		int start = ISTART;
		// On the first call, ISTART is replaced by 1.
		if(method == 0) start = 1;
		// start with the last successful solver and fall through to the next one on failure
		switch(method) {
		  default:
			  ier = newtonF.SOLVE(tin, tout, y_ini, x_ini, start, IOUT, RTOL, ATOL);
			  nfcn = newtonF.nfcn;
			  njac = newtonF.njac;
			  nit = newtonF.nit;
			  // Success and the predicate, formula and equation errors end the search; any other
			  // code sends control to the next solver.
			  switch(ier) {
			  	case NumMethod.nmEquationError:
			  	case NumMethod.nmFormulaError:
			  	case NumMethod.nmPredicatesError:
			  	case NumMethod.nmSuccess:
			  	case NumMethod.nmPredicatesTrue:
			  		method = 1;
			  		Time = newtonF.Time;
			  		return ier;
			  	default:
				  if(NY > 0) for(k = 0; k < NY; k++) y_ini[k] = y[k];
				  for(k = 0; k < NX; k++) x_ini[k] = x[k];
				  // Every later solver after a failure runs with ISTART 1.
				  start = 1;
			  }
			  
		  // Reached directly when method is 2, or by fall-through after F has failed.
		  case 2:
			  ier = newtonM.SOLVE(tin, tout, y_ini, x_ini, start, IOUT, RTOL, ATOL);
			  nfcn = newtonM.nfcn;
			  njac = newtonM.njac;
			  nit = newtonM.nit;
			  switch(ier) {
			  	case NumMethod.nmEquationError:
			  	case NumMethod.nmFormulaError:
			  	case NumMethod.nmPredicatesError:
			  	case NumMethod.nmSuccess:
			  	case NumMethod.nmPredicatesTrue:
			  		method = 2;
			  		Time = newtonM.Time;
			  		return ier;
			  	default:
				  if(NY > 0) for(k = 0; k < NY; k++) y_ini[k] = y[k];
				  for(k = 0; k < NX; k++) x_ini[k] = x[k];
				  start = 1;
			  }
		  case 3:
			  ier = newtonG.SOLVE(tin, tout, y_ini, x_ini, start, IOUT, RTOL, ATOL);
			  nfcn = newtonG.nfcn;
			  njac = newtonG.njac;
			  nit = newtonG.nit;
			  switch(ier) {
			  	case NumMethod.nmEquationError:
			  	case NumMethod.nmFormulaError:
			  	case NumMethod.nmPredicatesError:
			  	case NumMethod.nmSuccess:
			  	case NumMethod.nmPredicatesTrue:
			  		method = 3;
			  		Time = newtonG.Time;
			  		return ier;
			  	default:
				  if(NY > 0) for(k = 0; k < NY; k++) y_ini[k] = y[k];
				  for(k = 0; k < NX; k++) x_ini[k] = x[k];
				  start = 1;
			  }
		  case 4:
			  // Powell is the final fallback, so method stays 4 whatever it returns and later
			  // calls go straight to it.
			  method = 4;
			  ier = powell.SOLVE(tin, tout, y_ini, x_ini, start, IOUT, RTOL, ATOL);
			  nfcn = powell.nfcn;
			  njac = powell.njac;
			  nit = powell.nit;
			  Time = powell.Time;
			  switch(ier) {
			  	case NumMethod.nmEquationError:
			  	case NumMethod.nmFormulaError:
			  	case NumMethod.nmPredicatesError:
			  	case NumMethod.nmSuccess:
			  	case NumMethod.nmPredicatesTrue:
			  		break;
			  	default:
			  		;
			  }
		}
		return ier;		
	}

	public String MethodTitle() {
		return "NAE_automatic_solver";
	}
	/**
	 * The message comes from the solver recorded in method, so err must come from the latest
	 * SOLVE; before any solve the default text is returned.
	 */
	public String ErrorToString(int err) {
		String iError = "Input is not consistent";
		if(err == NumMethod.nmInputError) return iError;
		switch(method) {
			case 0:
				break;
			case 1:
				iError = newtonF.ErrorToString(err);
				break;
			case 2:
				iError = newtonM.ErrorToString(err);
				break;
			case 3:
				iError = newtonG.ErrorToString(err);
				break;
			case 4:
				iError = powell.ErrorToString(err);
				break;
			default:
		}
		return  iError;
	}
}
