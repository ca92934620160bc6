package com.xj.jnumeric.NAE;

import com.xj.jnumeric.Floating.FloatChar;
import com.xj.jnumeric.Mathadd;
import com.xj.jnumeric.NumMethod;
import com.xj.jnumeric.nmCallBackFunctions;

/**
	* Newton method for non-linear algebraic equations.
	* <P>
	* The system is given in the form f(x,y,z) = 0,
	* where y is nY dimensional and can contain parameters
	* because it may happen some variables to have known values and others not,
	* and z is the nX dimensional vector of unknowns.
	* On entry z holds the initial estimation, on exit the solution.
	* <hr>
	* Algorithm description.
	* The Jacobian of f with respect to z is computed by finite differences,
	* factored by Gaussian elimination with partial pivoting and reused
	* for nJc iterations before it is recomputed.
**/

public class Newton_NAE extends NumMethod {

	/**
	 * Scaled by NX in the constructor. For example, 100 with 3 unknowns allows 300 iterations.
	 */
	protected int NMAX = 100;      //maximal number of iterations (multiplied by NX)
	public double UROUND = FloatChar.EPS;      //rounding unit of computer arithmetic
	protected int NX     = 0;

	protected int NY     = 0;

	protected double[] DY = null;

	//-----------statistics
	/** statistics after last computations **/
	public int nfcn = 0; 			//the number of the calls of FEX
	public int njac = 0; 			//number of evaluation of the Jacobian matrix
	public int nit  = 0; 			//number of iterations performed
	//-----------values
	protected int   ipr = 0; 		//if (ipr!=0) then FJACx is accepted as Jacobian
	protected int   inorm = 1; 		//1 - test with Euclidean norms, otherwise componentwise test
	protected int   nJc  = 1;       //switch for degree of simplifying or omitting Jacobian calculations
	protected double[] w1 = null, w2=null;    //         working arrays
	protected double[][] FJACx = null; //memory for Jacobian
	protected int[] ipvt = null;   //memory for indexes after LU decomposition
	//----------- tests
	protected String ExpStr = "";
	//---------------------------------------------------------
	public Newton_NAE(nmCallBackFunctions fY_Handler, int nY, int nX) //===========================================
	{
		super(fY_Handler, nY, nX);

		NX = nX; NY = nY;
		// With nX <= 0 no work arrays are allocated. SOLVE_COMMON returns -1 before it reaches
		// them.
		if (nX > 0) {
				w1 = new double[nX];
				w2 = new double[nX];

		    FJACx = new double[nX][nX];
			ipvt = new int[nX];
			NMAX = NMAX * nX;
		}
		// DY is handed to FEX on every call. It stays null when nY is 0.
		if (nY > 0) {
			DY = new double[nY];
		}
	}
	//-------------------------------------------------------------------

	protected int SOLVE_COMMON(double tin, double tout, double[] in_y, double[] out_z, int ISTART, int options, double RTOL, double ATOL)
	//=================================
	{
		int ip1 = 0;
  if (NX <= 0)
	{
		return nmInputError;
	}

	// Time is set before solving, so SOLOUT receives the same value that FEX was given.
	Time = tout;
	try  {
		// Any exception thrown from the callbacks becomes code -8, with its text kept in ExpStr.
		ip1 = NTDF8( Time, in_y, out_z, RTOL, ATOL);

	   if ( ip1 == 0)
		{
			// NORMAL RETURN FROM NTDF8, COMPUTATION SUCCESSFUL TEST WHETHER SOLVER IS INTERRUPTED BY SOLOUT
			if (options == 1)
			ip1 = nmCallBack.SOLOUT(Time, in_y, out_z);
		}
	 } catch (Exception e) {
		ExpStr = "EXCEPTION:  " + e.toString();
	    ip1  = nmUnnamedError;
	}
	return ip1;
}
	//---------------------------------------------------------------------
	public String MethodTitle()   //==========================
	{
		return "Classic_Newton";
	}
	//---------------------------------------------------------------
	public String ErrorToString(int __errval)
	//=======================================
	{
		switch (__errval)	{
			case nmSuccess:	return "COMPUTATION SUCCESSFUL";
			case nmPredicatesTrue:	return "COMPUTATION SUCCESSFUL, INTERRUPTED by SOLOUT";
			case nmNMAXExceeded: return "The number of calculated right-hand side function greater then NMAX = " + NMAX;
			case nmSingularMatrix: return "Matrix of solved linear system is numerically singular";
			case nmSlowConvergence: return "The convergence is too slow";
			case nmHighTolerance: return "Requested tolerance is raised too high";
			// ExpStr holds either the last caught exception or the divergence message set in
			// NTDF8.
			case nmUnnamedError:   return  ExpStr;
			case nmInputError:   return "Input is not consistent";
			case nmEquationError:   return "Error in equations";
			case nmFormulaError:   return "Error in formulas";
			case nmPredicatesError:   return "Error in predicates";

			default:	return "IER = "+__errval + ":  Something wrong";
		}
	}
	//--------------------------------------------------------------------------------------M METHOD

	protected int NTDF8(double t, double[] y, double[] z, double rtol, double atol)
	//============================================================================================================
	{
		//-- STEP 0
		int  nit_ = 0;                   //iterations since the last Jacobian
		double theta  =  0.95;           //parameter for exiting the iteration
		int    ndiv=0, nslw=0;           //counters for divergence and slow convergence
		double  fac=1.0, dynold,tiret,thq,thqold,dyth, d,dy;   //working variables
		int    irtrn;

		// Counters are reset on every call, so the statistics describe only the last solve.
		nfcn = 0; njac = 0; nit = 0;     //init
		ndiv = 0; fac = 1.0; nslw = 0;
		irtrn = 0;  nit_ = 0;

		//-- STEP 1
		if (ipr==0) {
			// This runs only when no factored Jacobian is kept. With ipr != 0, FJACx and ipvt from
			// the previous call are reused, so they must match the current NX.
			irtrn = evaluateJacobian(t,y,z);
			if (irtrn != 0)
			   return irtrn;
			ipr = 1;              // Jacobian computed and factored
			njac = njac+1;
			// The cost is NX+1 evaluations: one at the base point plus one per column.
			nfcn = nfcn + NX + 1;
		}

	   do
		{//-- STEP 2      simplified Newton iteration
		  // nit_ counts iterations since the last Jacobian. The first pass (nit_ = 0) always takes
		  // the plain step, and the Jacobian is refreshed once nJc steps have used it.
		  if (nit_==nJc)   //-- STEP 3
			{

			  nit_ = 0;
			  irtrn =evaluateJacobian(t,y,z);  //new Jacobian only here
			  if (irtrn != 0)
			     return irtrn;
			  njac = njac+1;
				nfcn = nfcn + NX + 1;
				nslw = 0;

			   // evaluateJacobian leaves f at the base point in w2 (w1 holds a perturbed value).
			   for (int i = 0; i < NX; i++)
					w1[i] = w2[i];
			   dgesl(FJACx, NX, NX, ipvt, w1, 0);  // using LU decomposition
			}
			  else   //-- STEP 4
				 {       //--STEP 5    system solving
					irtrn = nmCallBack.FEX(t,y,z, DY, w1);  //input (t,y,z) output w1
					if (irtrn != 0)  return irtrn;

					nfcn = nfcn+1;
					dgesl(FJACx, NX, NX, ipvt, w1, 0);  // using LU decomposition

			 }
	   nit_++;
	   nit++;

			// w1 holds the correction solved from the factored Jacobian, so subtracting it gives
			// the Newton step.
			for (int i = 0;  i <NX; i++)
					z[i]-=w1[i];   //z=out_z   y=in_y

			if (inorm==1)
				 {
					dy = dnrm2(NX,w1);
					dyth = dnrm2(NX,z);
					if (dyth<=0) thq = dy/dyth;
						else  thq = dy;
					// This is a mixed tolerance. For example, rtol 1e-6, norm of z 100 and atol
					// 1e-8 give d = 1.0001e-4.
					d = rtol*dyth+atol;
					// A tolerance below the rounding unit cannot be reached, so the call stops
					// with -7.
					if ( d < UROUND ) return nmHighTolerance;
					if (dy<=d)   {return 0;}

					//----------------
					dynold = dy;
					thqold = dy/(fac*fac);
					fac = dy;
					thq = thqold * dynold;    //describes the convergence rate
					// ndiv resets whenever the rate drops below 1. Three growing steps in a row
					// end the call with -8.
					if (thq>=1.0)  ndiv++;
						else  ndiv=0;
					if (ndiv>=3)
						{ ExpStr = "No convergence";
					   return nmUnnamedError;
					}
					// nslw is reset only when the Jacobian is refreshed. Three slow steps end the
					// call with -6.
					if  ((thq>=theta)&&(thq<1))     nslw++;
				  if (nslw>=3) return nmSlowConvergence;
				}
			  else   // componentwise test
				 {
					   int i=0;
					   boolean aa = true;
					   // d here serves only the -7 check. Acceptance is decided per component
					   // below.
					   d = Math.max(rtol*dnrm2(NX,z),atol);
					   if ( d < UROUND ) return nmHighTolerance;

					   // The scan stops at the first component that is still too large. The call
					   // returns 0 only if all components pass.
					   while ((i<NX)&&(aa==true))
							{
							 tiret=rtol*Math.abs(z[i]);
							if (Math.abs(w1[i])> tiret+atol) {
								aa = false;
							}
							i++;
						  }
						if (aa==true)	  {
							return 0;
						}

				 }
			//-- STEP 2      simplified Newton iteration
		} while (nit<=NMAX);

		//nit > NMAX
	return  nmNMAXExceeded;    //No convergence
	}   //----------------------------------------------------------------------
// ===================================================================
	private int evaluateJacobian(double t, double[] y, double[] z)    // irtrn=0,-5 or error of FEX
	// ===============================
		{
		int irtrn = 0;
		double delta=0, yt=0;
		//compute function value in point z
		irtrn = nmCallBack.FEX(t,y,z, DY, w2);
		if (irtrn != 0)  return irtrn;

		//compute Jacobian matrix by finite differences
		for (int ii = 0; ii < NX; ii++) {

		   yt = z[ii];                    //store the element
			// delta = sqrt(UROUND*max(1e-5,|z_i|)). For example, UROUND 2.2e-16 and |z_i| = 4 give
			// about 3e-8. The 1e-5 floor keeps the step from shrinking near zero.
			delta = Math.sqrt(UROUND*Math.max(1e-5,Math.abs(yt)));   //rounding error
		   z[ii] = yt + delta;            //make disturbance
		   irtrn = nmCallBack.FEX(t,y,z, DY, w1);    //compute a column of Jacobian matrix
		   if (irtrn != 0)  return irtrn;

		   for (int jj = 0; jj < NX; jj++) {
				FJACx[jj][ii] = (w1[jj]-w2[jj])/delta;
		   }
		   // z_i is restored, so each column perturbs one component only and the caller's z comes
		   // back unchanged.
		   z[ii] = yt;
	   }
	  // LU decomposition and condition estimate
		if ( (1.0+dgeco(FJACx,NX,NX,ipvt)) == 1.0)  irtrn  = nmSingularMatrix;   //singular matrix

	return irtrn;
}
	//-----------------------------------------------------========================
	protected double dgeco(double[][] a, int lda, int n, int[] ipvt)  //n=NX lda=n
		//c     dgeco factors a real matrix by gaussian elimination
	//c     and estimates the condition of the matrix.
	{
		// a is overwritten by its LU factors and ipvt receives the pivots. The returned value
		// estimates the reciprocal condition number.
		double[] z=new double[n];
		int kb,l;

		double ek,t,wk,wkm;

		ek=0; t=0; wk=0; wkm=0;  //init

		//compute 1-norm of a
		double anorm = 0;
		// The 1-norm is the maximum column sum. It must be taken before dgefa overwrites a.
		for (int j=0; j<n; j++)  {
			double s = 0;
			for (int i=0; i<n; i++) {
				 s = s + Math.abs(a[i][j]);
			}
			anorm = Math.max(anorm,s);
		}
		//  factor
		dgefa(a, lda, n, ipvt);

		//  rcond=1/(norm(a)*(est. of norm(inverse(a))))

		ek = 1.0;
		for (int ii=0; ii<n; ii++) {
			z[ii] = 0.0;
		}

		//solve trans(u)*w = e
		for (int j=0; j<n; j++)  //---------------
			{
				// The sign of ek is chosen opposite to z[j] to make the growth of w as large as
				// possible.
				if (z[j] != 0.0) { ek = Mathadd.sign(ek,-z[j]); }
				// The whole vector is rescaled so the division by the pivot cannot overflow.
				if (Math.abs(ek-z[j]) > Math.abs(a[j][j]) ) {
					 double s = Math.abs(a[j][j]) / Math.abs(ek-z[j]);
					 for (int ii=0; ii<n; ii++) {
							 z[ii] = s*z[ii];
						 }
					 ek = s * ek;
					}
			wk  = ek - z[j];
			wkm = -ek - z[j];
			double s = Math.abs(wk);
			double sm = Math.abs(wkm);

			if (a[j][j] != 0.0) {
				wk /= a[j][j];
				wkm /= a[j][j];
			} else {
				  wk = 1.0;
				  wkm = 1.0;
			}

			kb=j;
			for (int ii=kb+1; ii<n; ii++)  {
				  sm += Math.abs(z[ii]+wkm*a[j][ii]);
				  z[ii] += wk*a[j][ii];
				  s += Math.abs(z[ii]);
				}
			// The sign of ek is kept whichever gives the larger sum of absolute values.
			if (s < sm)
			{
				t=wkm-wk;
				wk=wkm;
				for (int ii=kb+1; ii<n; ii++) {
						z[ii] += t*a[j][ii];
					 }
				}

			z[j]=wk;
			}
			//solve trans(l)*y = w
			double scale;
			double sum=0;
			for (int ii=0; ii<n; ii++) {
					sum += Math.abs(z[ii]);
			 }
			// z is normalised to 1-norm 1 to keep later steps in range.
			scale=1.0/sum;
			for (int ii=0; ii<n; ii++) {
					z[ii] = z[ii] * scale;
			 }

			for (int jj=n-1; jj>=0; jj--) {
				if (jj<n-1) {
					sum=0;
					for (int ii=jj+1; ii<n; ii++) {
							sum += a[ii][jj]*z[ii];
						}
					z[jj]=z[jj]+sum;
				}

				 if (Math.abs(z[jj]) > 1.0) {
					 double s = 1.0/Math.abs(z[jj]);
					 for (int ii=0; ii<n; ii++)  {
								z[ii] = z[ii] * s;
							}
				  }
			   l=ipvt[jj];
			   t=z[l];
			   z[l]=z[jj];
			   z[jj]=t;
			 }
			sum = 0;                         //dasum(n,z,1)
			for (int ii=0; ii<n; ii++) {
					sum += Math.abs(z[ii]);
			}
			scale=1.0/sum;
			for (int ii=0; ii<n; ii++) {
		 				z[ii] = z[ii] * scale;
			}

		//solve l*v = y
		ek = 1.0;
		for (int j=0; j<n; j++)
		 {
			l=ipvt[j];
			t=z[l];
			z[l]=z[j];
			z[j]=t;
			if (j<n-1) {
				for (int ii=j+1; ii<n; ii++)  {
					  z[ii]=z[ii]+t*a[ii][j];
				}
			}

			if (Math.abs(z[j]) > 1.0)  {
				  double s=1.0/Math.abs(z[j]);
				  for (int ii=0; ii<n; ii++) {
							z[ii] = z[ii] * s;
				   }
				  ek *= s;
				}
			}

		sum = 0;                         //dasum(n,z,1)
		for (int ii=0; ii<n; ii++) {
				sum += Math.abs(z[ii]);
		}
		scale=1.0/sum;
		for (int ii=0; ii<n; ii++) {
			z[ii] = z[ii] * scale;
		}
		ek = ek * scale;
		//solve u*z = v
		for (int jj=n-1; jj>=0; jj--) {
			if (Math.abs(z[jj]) > Math.abs(a[jj][jj]) ) {
				double s=Math.abs(a[jj][jj]) / Math.abs(z[jj]);
				for (int ii=0; ii<n; ii++)    {
						z[ii] = s*z[ii];
				}
				 ek = ek * s;
			}

			if (a[jj][jj] != 0.0 ) {
				 z[jj]= z[jj]/a[jj][jj];
			}
			else{
				 z[jj]= 1.0;
			}
			kb=jj;
			t =- z[jj];
			sum = 0;
			for (int ii = 0; ii <kb; ii++) {
					z[ii]=z[ii]+t*a[ii][jj];
			}
		}

		//# make znorm=1.0
		sum=0;                         //dasum(n,z,1)
		for (int ii=0; ii<n; ii++) {
			sum += Math.abs(z[ii]);
		 }
		scale=1.0/sum;
		for (int ii=0; ii<n; ii++) {
			z[ii] = z[ii] * scale;
		 }
		ek = ek * scale;

		if (anorm != 0.0)   {
			return ek/anorm;
		} else {
			return 0.0;
		}
	}
	//---------------------------------------------------------------------------
	private int dgefa(double[][] a, int lda, int n, int[] ipvt)
	// Gaussian elimination with partial pivoting
			{
			//indexes begin from the 0-th element
			  int  l;
			  double t,r,temp;
			  t=0.0; r=0.0;
			  // The return value is the index of the last zero pivot, or -1 if there is none.
			  // Multipliers are stored negated below the diagonal, since r = -1/pivot.
			  int info = -1;

			  for (int k=0; k<n-1; k++)   {
					l=0;                              //  offset of max abs value in the column
					double maxabs=Math.abs(a[k][k]);

					// The pivot search covers rows k..n-1. l is an offset from k, and ipvt stores
					// the absolute row.
					for (int ii=1; ii<n-k; ii++)
						if (Math.abs(a[ii+k][k]) > maxabs)   {
							l=ii;
							maxabs=Math.abs(a[k+ii][k]);
						}
				ipvt[k]=l+k;
				if (a[l+k][k] == 0.0 )
					info = k;
				else {
					//swap elements at k and the max-abs row
					if(l+k != k) {
					  temp = a[l+k][k];
					  a[l+k][k] = a[k][k];
					  a[k][k] = temp;
					}

					r = -1.0/a[k][k];
					for (int ii=0; ii<n-k-1; ii++)
							a[ii+k+1][k] = a[ii+k+1][k] * r;

					for (int jj=k+1; jj<n; jj++) {
								t = a[l+k][jj];
								if(l+k != k) {
									 a[l+k][jj] = a[k][jj];
									 a[k][jj] = t;
								}

								for (int ii=0; ii<n-k-1; ii++) {
									   a[k+ii+1][jj] += t*a[ii+k+1][k];
								}
							}
				}
		 }
		 // The last column has no rows left to choose from, so it pivots on itself.
		 ipvt[n-1]=n-1;
		 if (a[n-1][n-1] == 0.0) info=n-1;

		 return info;
	}
	//------------------------------------------------------------------------------------------------------
	protected void dgesl(double[][] a, int lda, int n, int[] ipvt, double[] b, int job)
	//------------------------------------------------------------------------------------------------------
	{
		int    l;
		double t = 0;
		if (n <= 0) return;

	// job 0 solves A x = b in place. The multipliers are added because dgefa stored them negated.
	if (job == 0)
		{    //b=A^(-1)*b
			for (int k = 0; k < n-1; k++)
			{
				l = ipvt[k] ;
				t = b[l];
				if(k != l) {
					//  swap elements b(l) and b(k)
					b[l] = b[k];
					b[k] = t;
				}
			for (int ii = 0; ii < n-k-1; ii++) {
						b[k+ii+1] = b[k+ii+1] + t*a[k+ii+1][k];
					 }
				}
			for (int k = n-1; k>=0; k--)	{
			  b[k] = b[k]/a[k][k];
			  t = -b[k];
			  for (int ii = 0; ii < k; ii++)
						b[ii] = b[ii] + t * a[ii][k];

				}
		} else  {   // if (job != 0)
			// Solve trans(a)*x = b
			for (int k = 0; k < n; k++) {
				double ddot = 0;
				  for (int ii = 0; ii < k; ii++) {	ddot += a[ii][k]*b[ii]; }
					b[k] = (b[k] - ddot) / a[k][k];
			}
			for (int k = n-2; k>=0; k--)
			{
			  for (int ii = 0; ii < n-k-1; ii++)	 {
								b[k] += a[k+ii+1][k] * b[k+ii+1];
			   }
				l = ipvt[k] ;
				if(k != l) {  //  swap elements b(l) and b(k)
							t = b[l];
							b[l] = b[k];
							b[k] = t;
					}
		     }
			}
   }


	/**
	 * This returns the first index of the largest absolute value. n must be at least 1.
	 */
	private int idamax(int n,double[] iarray){
		int ns=0;
		double maxabs=Math.abs(iarray[0]);
		for (int i=1;i<n;i++){
			if (Math.abs(iarray[i]) > maxabs ) {
				maxabs=Math.abs(iarray[i]);
				ns=i;
			}
		}
		return ns;
	 }

	/**
	 * The Euclidean norm is a plain sum of squares with no scaling.
	 */
	protected double dnrm2(int n, double[] dx) {
		 double ddot = 0;
		 for (int i = 0; i < n; i++) {
				ddot += dx[i]*dx[i];
			}
		return Math.sqrt(ddot);
	 }
}
