package com.xj.jnumeric.NAE;

import com.xj.jnumeric.nmCallBackFunctions;

/**
	* Modified Newton method.
	* <P>
	* The system is given in the form f(x,y,z) = 0,
	* where y is nY dimensional and can contain parameters
	* because it may happen some variables to have known values and others not,
	* and z is the nX dimensional vector of unknowns.
	* The Jacobian is recomputed every 5 iterations.
**/


//---------------------------------------------------------------


public class Newton_NAE_M extends Newton_NAE {

	public Newton_NAE_M(nmCallBackFunctions fY_Handler, int nY, int nX) //===========================================
	{
		super(fY_Handler, nY, nX);
	}

 /**
	 * Find solutions
	 * @param tin       not used
	 * @param tout      value of the independent variable
	 * @param in_y      values passed to the equations
	 * @param out_z     entry estimation, on return the solution
	 * @param ISTART    not used
	 * @param options   1 - call SOLOUT after a successful computation
	 * @param RTOL      relative tolerance
	 * @param ATOL      absolute tolerance
	 * @return error flag
	 **/
	public int SOLVE(double tin, double tout, double[] in_y, double[] out_z,
									 int ISTART, int options, double RTOL, double ATOL)
	{
		// A new Jacobian is computed on every call, so ISTART has no effect.
		ipr = 0;    //0 - compute Jacobian
		inorm = 1;   //vector norm select
		// The Jacobian is refreshed after 5 steps have reused it.
		nJc = 5;    //switch for degree of simplifying or omitting Jacobian calculations
		// A NX-dimensional z must hold the start estimate, and it receives the result.
		return SOLVE_COMMON(  tin,   tout,   in_y,   out_z,   ISTART,   options,   RTOL,   ATOL);
	}
	//-------------------------------------------------------------------
	public String MethodTitle()
	{
		return "Modified_Newton";
	}
}
