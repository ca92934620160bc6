package com.xj.jnumeric.NAE;

import com.xj.jnumeric.nmCallBackFunctions;

/**
	* Powell's hybrid method for non-linear algebraic equations.
	* <P>
	* The system is given in the form f(x,y,z) = 0,
	* where y is nY dimensional and holds known values
	* and z is the nX dimensional vector of unknowns.
	* On entry z holds the initial estimation, on exit the solution.
	* <hr>
	* Algorithm description.
	* Each iteration takes a dogleg step inside a trust region: the Newton step when it fits,
	* otherwise a combination of it with the steepest descent step of |f|^2. The Jacobian is computed
	* by finite differences, improved by Broyden's rank-1 update after every trial step, and
	* recomputed after two poor steps in a row. The solution is accepted when a full Newton step is
	* within the tolerance, as in Newton_NAE.
**/

public class Powell extends Newton_NAE {

	protected double FACTOR = 100.0; //initial trust region radius relative to |z| (or absolute if z = 0)
	private double[][] FJ = null;    //Jacobian, kept between calls
	private double[] fv = null, fn = null, p = null, pg = null, g = null, r = null, wa = null;

	public Powell(nmCallBackFunctions fY_Handler, int nY, int nX)
	{
		super(fY_Handler, nY, nX);
		if (nX > 0) {
			FJ = new double[nX][nX];
			fv = new double[nX]; fn = new double[nX]; p = new double[nX]; pg = new double[nX];
			g = new double[nX]; r = new double[nX]; wa = new double[nX];
		}
	}

 /**
	 * Find solutions
	 * @param tin       not used
	 * @param tout      value of the independent variable
	 * @param in_y      values passed to the equations
	 * @param out_z     entry estimation, on return the solution
	 * @param ISTART    1 - compute the Jacobian, otherwise start from the one of the previous call
	 * @param options   1 - call SOLOUT after a successful computation
	 * @param RTOL      relative tolerance
	 * @param ATOL      absolute tolerance
	 * @return error flag
	 **/
	public int SOLVE(double tin, double tout, double[] in_y, double[] out_z,
									 int ISTART, int options, double RTOL, double ATOL)
	{
		// Only ISTART == 1 forces a new finite-difference Jacobian. Any other value reuses FJ as
		// the previous call left it, Broyden updates included.
		if (ISTART == 1) ipr = 0;
		return SOLVE_COMMON(tin, tout, in_y, out_z, ISTART, options, RTOL, ATOL);
	}

	protected int NTDF8(double t, double[] y, double[] z, double rtol, double atol)
	{
		int irtrn, nslow = 0, ncfail = 0;
		double fnorm, fnorm1, xnorm, delta, d, pnorm, gnorm, sd, actred, prered, ratio;
		boolean full, regular;

		nfcn = 0; njac = 0; nit = 0;
		irtrn = nmCallBack.FEX(t, y, z, DY, fv);
		if (irtrn != 0) return irtrn;
		nfcn++;
		fnorm = dnrm2(NX, fv);
		// fdjac differences against fv, so it must come after f has been evaluated at z.
		if (ipr == 0) {
			irtrn = fdjac(t, y, z);
			if (irtrn != 0) return irtrn;
			ipr = 1;
		}
		xnorm = dnrm2(NX, z);
		delta = (xnorm > 0) ? FACTOR * xnorm : FACTOR;

		while (true) {
			if (fnorm == 0.0) return 0;
			if (nit >= NMAX) return nmNMAXExceeded;
			d = rtol * xnorm + atol;
			// d bounds the length of the final Newton step. Below UROUND no step can be resolved
			// that finely.
			if (d < UROUND) return nmHighTolerance;

			// Newton step -J^(-1) f
			for (int i = 0; i < NX; i++)
				for (int j = 0; j < NX; j++)
					FJACx[i][j] = FJ[i][j];
			// dgeco factors FJACx in place, hence the copy: FJ must stay unfactored for J'f, J p
			// and the Broyden update. The matrix counts as singular when the condition estimate
			// vanishes against 1.
			regular = (1.0 + dgeco(FJACx, NX, NX, ipvt)) != 1.0;
			if (regular) {
				for (int i = 0; i < NX; i++) pg[i] = fv[i];
				dgesl(FJACx, NX, NX, ipvt, pg, 0);
				for (int i = 0; i < NX; i++) pg[i] = -pg[i];
			}
			// When J is singular pg is stale, so only the steepest descent branch may be taken.
			full = regular && dnrm2(NX, pg) <= delta;
			if (full) {
				for (int i = 0; i < NX; i++) p[i] = pg[i];
			} else {
				// steepest descent direction g = J' f and the length of the Cauchy step along -g
				for (int j = 0; j < NX; j++) {
					g[j] = 0;
					for (int i = 0; i < NX; i++) g[j] += FJ[i][j] * fv[i];
				}
				gnorm = dnrm2(NX, g);
				for (int i = 0; i < NX; i++) {
					r[i] = 0;
					for (int j = 0; j < NX; j++) r[i] += FJ[i][j] * g[j];
				}
				sd = dnrm2(NX, r);
				// With f nonzero, J'f = 0 is a stationary point of |f|^2 that a step along -g
				// cannot leave.
				if (gnorm == 0.0 || sd == 0.0) return nmSingularMatrix;
				sd = gnorm * gnorm * gnorm / (sd * sd);
				if (!regular || sd >= delta) {
					for (int i = 0; i < NX; i++) p[i] = -Math.min(sd, delta) * g[i] / gnorm;
				} else {
					// dogleg: the point of the segment from the Cauchy point to the Newton point at
					// distance delta
					double a = 0, b = 0, c = -delta * delta;
					for (int i = 0; i < NX; i++) {
						double s = -sd * g[i] / gnorm;
						a += (pg[i] - s) * (pg[i] - s);
						b += 2 * s * (pg[i] - s);
						c += s * s;
						p[i] = s;
					}
					// Positive root of a tau^2 + b tau + c = 0. Because the Cauchy point lies
					// inside the region, c < 0 and p lands exactly on the boundary.
					double tau = (-b + Math.sqrt(b * b - 4 * a * c)) / (2 * a);
					for (int i = 0; i < NX; i++) p[i] += tau * (pg[i] - p[i]);
				}
			}
			nit++;
			pnorm = dnrm2(NX, p);
			// Only a full Newton step ends the iteration, and it is applied without evaluating f
			// at the new z.
			if (full && pnorm <= d) {
				for (int i = 0; i < NX; i++) z[i] += p[i];
				return 0;
			}
			// The first step caps the initial radius, which can be far larger than any useful
			// step.
			if (nit == 1) delta = Math.min(delta, pnorm);

			for (int i = 0; i < NX; i++) wa[i] = z[i] + p[i];
			irtrn = nmCallBack.FEX(t, y, wa, DY, fn);
			if (irtrn != 0) return irtrn;
			nfcn++;
			fnorm1 = dnrm2(NX, fn);

			// actual and predicted relative reductions of |f|^2; r = f + J p
			for (int i = 0; i < NX; i++) {
				r[i] = fv[i];
				for (int j = 0; j < NX; j++) r[i] += FJ[i][j] * p[j];
			}
			// -1 marks a step that did not reduce |f|.
			actred = (fnorm1 < fnorm) ? 1.0 - (fnorm1 / fnorm) * (fnorm1 / fnorm) : -1.0;
			double temp = dnrm2(NX, r);
			prered = (temp < fnorm) ? 1.0 - (temp / fnorm) * (temp / fnorm) : 0.0;
			// No predicted reduction gives ratio 0, so the step counts as poor.
			ratio = (prered > 0) ? actred / prered : 0.0;

			if (ratio < 0.1) {
				ncfail++;
				delta = 0.5 * delta;
			} else {
				ncfail = 0;
				if (ratio >= 0.5) delta = Math.max(delta, 2.0 * pnorm);
				// Close agreement with the linear model sets the radius to twice the step, even
				// when that shrinks it.
				if (Math.abs(ratio - 1.0) <= 0.1) delta = 2.0 * pnorm;
			}

			// Broyden's rank-1 update J = J + (f(z+p) - f - J p) p' / (p' p)
			for (int i = 0; i < NX; i++) {
				// r still holds f + J p from the old J. The update also follows rejected steps,
				// since fn is still a sample of f.
				double c = (fn[i] - r[i]) / (pnorm * pnorm);
				for (int j = 0; j < NX; j++) FJ[i][j] += c * p[j];
			}

			// A rejected step leaves z and fv unchanged and consistent with each other.
			if (ratio >= 1e-4) {
				for (int i = 0; i < NX; i++) {
					z[i] = wa[i];
					fv[i] = fn[i];
				}
				fnorm = fnorm1;
				xnorm = dnrm2(NX, z);
			}

			if (actred >= 0.001) nslow = 0;
			else nslow++;
			// The search ends after ten iterations without a 0.1% reduction of |f|^2, or when the
			// radius is lost in the rounding of z.
			if (nslow >= 10 || delta <= UROUND * xnorm) return nmSlowConvergence;

			// After two ratios below 0.1 in a row, FJ is replaced by a fresh difference Jacobian
			// at the current z.
			if (ncfail == 2) {
				ncfail = 0;
				irtrn = fdjac(t, y, z);
				if (irtrn != 0) return irtrn;
			}
		}
	}

	/**
	 * Jacobian at z by forward differences from fv = f(z), with the increments of Newton_NAE.
	 */
	private int fdjac(double t, double[] y, double[] z)
	{
		int irtrn;
		double delta, yt;
		for (int ii = 0; ii < NX; ii++) {
			yt = z[ii];
			// The 1e-5 floor keeps the increment positive when z_i = 0.
			delta = Math.sqrt(UROUND * Math.max(1e-5, Math.abs(yt)));
			z[ii] = yt + delta;
			irtrn = nmCallBack.FEX(t, y, z, DY, wa);
			// z is restored before the error check, so it is unchanged on every return. wa serves
			// only as scratch here.
			z[ii] = yt;
			if (irtrn != 0) return irtrn;
			for (int jj = 0; jj < NX; jj++)
				FJ[jj][ii] = (wa[jj] - fv[jj]) / delta;
		}
		njac++;
		// One Jacobian costs NX evaluations of f.
		nfcn += NX;
		return 0;
	}

	public String MethodTitle()
	{
		return "Hybrid_Powell";
	}
}
