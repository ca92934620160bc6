package com.xj.jnumeric.NAE;

import com.xj.jnumeric.nmCallBackFunctions;

/**
	* Classic Newton method.
	* <P>
	* The system is given in the form f(x,y,z) = 0,
	* where y is nY dimensional and can contain parameters
	* because it may happen some variables to have known values and others not,
	* and z is the nX dimensional vector of unknowns.
	* <hr>
	* Algorithm description.
	* The Jacobian is recomputed in every iteration.
*/


//---------------------------------------------------------------


public class Newton_NAE_G extends Newton_NAE {


	//-------------------------------------------------------------------

	public Newton_NAE_G(nmCallBackFunctions fY_Handler, int nY, int nX) //===========================================
	{
		super(fY_Handler, nY, nX);
	}

 /**
	 * Find solutions
	 * @return error flag
	 * @param tin       not used
	 * @param tout      value of the independent variable
	 * @param in_y      values passed to the equations
	 * @param out_z     entry estimation, on return the solution
	 * @param ISTART    not used
	 * @param options   1 - call SOLOUT after a successful computation
	 * @param RTOL      relative tolerance
	 * @param ATOL      absolute tolerance
	 **/
	public int SOLVE(double tin, double tout, double[] in_y, double[] out_z,
									 int ISTART, int options, double RTOL, double ATOL)
	{
		// A new Jacobian is computed on every call, whatever ISTART says.
		ipr = 0;    //0 - compute Jacobian
		inorm = 1;  //vector norm select
		// nJc 1 refreshes the Jacobian after every step once the first plain step is done.
		nJc = 1;   //switch for degree of simplifying or omitting Jacobian calculations
		// ISTART is passed on but takes no part in the solve here.
		return SOLVE_COMMON(  tin,   tout,   in_y,   out_z,   ISTART,   options,   RTOL,   ATOL);
	}
	//-------------------------------------------------------------------

}
