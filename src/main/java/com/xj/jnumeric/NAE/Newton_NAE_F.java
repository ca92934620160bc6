package com.xj.jnumeric.NAE;

import com.xj.jnumeric.nmCallBackFunctions;

/**
	* Fast version of Newton method.
	* <P>
	* The system is given in the form f(x,y,z) = 0,
	* where y is nY dimensional and can contain parameters
	* because it may happen some variables to have known values and others not,
	* and z is the nX dimensional vector of unknowns.
	* <hr>
	* Algorithm description.
	* The Jacobian is recomputed only every 10 iterations and is kept
	* from the previous call unless a first iteration is requested.
**/


//---------------------------------------------------------------


public class Newton_NAE_F extends Newton_NAE {


	//-------------------------------------------------------------------

	public Newton_NAE_F(nmCallBackFunctions fY_Handler, int nY, int nX) //===========================================
	{
		super(fY_Handler, nY, nX);
	}

 /**
	 * Find solutions
	 * @param tin       not used
	 * @param tout      value of the independent variable
	 * @param in_y      values passed to the equations
	 * @param out_z     entry estimation, on return the solution
	 * @param ISTART    1 - first iter (compute Jacobian), otherwise intermediate iter
	 * @param options   1 - call SOLOUT after a successful computation
	 * @param RTOL      relative tolerance
	 * @param ATOL      absolute tolerance
	 * @return error flag
	 **/
	public int SOLVE(double tin, double tout, double[] in_y, double[] out_z,
									 int ISTART, int options, double RTOL, double ATOL)
	{
		// Passing 1 forces a fresh Jacobian. Any other value reuses FJACx and ipvt from the
		// previous call, so the first call on a new object should pass 1.
		if (ISTART == 1) // COMPUTE Jacobian
			ipr = 0;    //0 - compute Jacobian
		else
			ipr = 1;    //if (ipr!=0) then FJACx is accepted as Jacobian

			 inorm = 1;   //vector norm select
		// The Jacobian is refreshed only after 10 steps have reused it, which saves NX+1
		// evaluations each time.
		nJc = 10;    //switch for degree of simplifying or omitting Jacobian calculations
		// inorm 1 selects the Euclidean convergence test with divergence and slow-convergence
		// checks.
		return SOLVE_COMMON(  tin,   tout,   in_y,   out_z,   ISTART,   options,   RTOL,   ATOL);
	}
	//-------------------------------------------------------------------
	public String MethodTitle()
	{
		return "Fast_Newton";
	}

}
