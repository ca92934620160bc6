package com.xj.jnumeric.DAE;

import com.xj.jnumeric.nmCallBackFunctions;

/**
 * Variable-step, variable-order BDF method (backward differentiation formulas of orders 1 to 5,
 * as the ODEPACK solver it names) for the semi-explicit DAE A z' = F(t,z), z = [y; x],
 * A = diag(I, 0): each step solves a0 A z + A b = F(t,z) for z = [y; x] by simplified Newton with
 * the finite-difference Jacobian, where a0 and b are the variable-step BDF coefficients
 * (derivatives of the Lagrange polynomial through the new and the last k points).
 * It starts at order 1 with the predictor z + h [fy; 0]; the local error is estimated from the
 * predictor-corrector difference, and the order moves by one when divided differences of the
 * solution promise a larger step. The driving loop, FCN, JACFD and DEC/SOL come from Radau5Dae.
 */
public class LSODI extends Radau5Dae {
	protected static final int KMAX = 5;
	protected int KORD = 1, KSTEPS = 0, NH = 0, NSJ = 0;
	protected double CRATE = 0.7;
	protected double[] TH = new double[KMAX + 2], ZP, ZN, B, DEL;
	protected double[][] ZH, DD;

	public LSODI(nmCallBackFunctions callBack, int NY, int NX) {
		super(callBack, NY, NX);
		// With no unknowns the arrays stay null.
		if (N <= 0) return;
		ZP = new double[N]; ZN = new double[N]; B = new double[N]; DEL = new double[N];
		ZH = new double[KMAX + 2][N]; DD = new double[KMAX + 2][N];
	}

	protected int START(double tout, double[] Y, double[] X, int ISTART, double RTOL, double ATOL) {
		// Cleared before super.START so the check below resets the history; on the first call NH
		// is already 0.
		if (ISTART == Beginning) NH = 0;
		int ier = super.START(tout, Y, X, ISTART, RTOL, ATOL);
		if (NH == 0) {
			NH = 1; KORD = 1; KSTEPS = 0; CRATE = 0.7; NSJ = 0;
			TH[0] = Time;
			for (int i = 0; i < N; i++) ZH[0][i] = Z[i];
		}
		return ier;
	}

	protected void SETTOL(double RTOL, double ATOL) {
		// The tolerances are used as given, without RADAU5's transformation.
		RTOLR = RTOL;
		ATOLR = ATOL;
	}

	/** RMS norm of v in the SCAL weights. */
	protected double WNORM(double[] v) {
		double s = 0;
		for (int i = 0; i < N; i++) s += (v[i] / SCAL[i]) * (v[i] / SCAL[i]);
		return Math.sqrt(s / N);
	}

	/** One accepted BDF step of at most tout - Time. */
	protected int STEP(double tout) {
		int nfail = 0, ier;
		while (true) {
			// A step that reaches within 0.01% of tout is stretched to land on it, so no tiny last
			// step remains.
			boolean last = Time + 1.0001 * H >= tout;
			double h = last ? tout - Time : H, t1 = last ? tout : Time + h, efac, a0 = 0;
			if (++NSTEP > NMAX) return nmNMAXExceeded;
			if (0.1 * h <= Math.abs(Time) * UROUND) return nmSmallStep;
			// The order is limited by the history: with NH 2, k is 1.
			int k = Math.min(KORD, Math.max(1, NH - 1));
			// predictor: z + h [fy; 0] at the start, else the polynomial through the last k+1 points
			if (NH == 1) {
				// FMAS is 0 on the algebraic rows, so x is predicted as its last value.
				for (int i = 0; i < N; i++) ZP[i] = Z[i] + h * FMAS[i] * Y0[i];
				efac = 0.5;
			} else {
				for (int i = 0; i < N; i++) ZP[i] = 0;
				for (int j = 0; j <= k; j++) {
					double l = 1;
					for (int m = 0; m <= k; m++) if (m != j) l *= (t1 - TH[m]) / (TH[j] - TH[m]);
					for (int i = 0; i < N; i++) ZP[i] += l * ZH[j][i];
				}
				efac = -1;
			}
			// corrector coefficients: nodes t1, TH[0..k-1]
			for (int i = 0; i < N; i++) B[i] = 0;
			for (int j = 0; j < k; j++) {
				double a = 1 / (TH[j] - t1);
				a0 += 1 / (t1 - TH[j]);
				for (int m = 0; m < k; m++) if (m != j) a *= (t1 - TH[m]) / (TH[j] - TH[m]);
				for (int i = 0; i < N; i++) B[i] += a * ZH[j][i];
			}
			// For k 1 and a constant step h: a0 = 1/h and t1 - TH[1] = 2h, so efac = 1/3.
			if (efac < 0) efac = 1 / (1 + a0 * (t1 - TH[k]));
			// Newton iteration on a0 A z + A b - F(t1,z) = 0
			boolean jacnew = false, conv = false;
			for (int i = 0; i < N; i++) ZN[i] = ZP[i];
			ier = FCN(t1, ZN, F1);
			if (ier != nmSuccess) return ier;
			// The Jacobian is renewed after 20 accepted steps with the same one.
			if (!JACOK || NSJ >= 20) {
				ier = JACFD(t1, ZN, F1);
				if (ier != nmSuccess) return ier;
				jacnew = true; NSJ = 0; HLU = 0; CRATE = 0.7;
			}
			// HLU holds the a0 of the current LU; factoring is repeated only when a0 changes, and
			// a failed factorization leaves 0.
			if (a0 != HLU) {
				for (int i = 0; i < N; i++) for (int j = 0; j < N; j++) E1[i][j] = -FJAC[i][j];
				for (int i = 0; i < N; i++) E1[i][i] += a0 * FMAS[i];
				HLU = (DEC(N, E1, IP1) == 0) ? a0 : 0;
			}
			if (HLU != 0) {
				double dold = 0;
				for (int m = 0; m < 4; m++) {
					if (m > 0) { ier = FCN(t1, ZN, F1); if (ier != nmSuccess) return ier; }
					for (int i = 0; i < N; i++) DEL[i] = F1[i] - FMAS[i] * (a0 * ZN[i] + B[i]);
					SOL(N, E1, DEL, IP1);
					for (int i = 0; i < N; i++) ZN[i] += DEL[i];
					double dnorm = WNORM(DEL);
					if (m > 0) CRATE = Math.max(0.2 * CRATE, dnorm / dold);
					// The first iterate must be small on its own; later ones may be scaled down by
					// the contraction rate.
					if (dnorm * ((m == 0) ? 1.0 : Math.min(1.0, 1.5 * CRATE)) <= 0.1) { conv = true; break; }
					// Growth beyond twice the last correction counts as divergence.
					if (m > 0 && dnorm > 2 * dold) break;
					dold = dnorm;
				}
			} else if (++NSING >= 5) return nmSingularMatrix;
			if (!conv) {
				// A fresh Jacobian that fails quarters the step; otherwise the same step is tried
				// with a fresh Jacobian.
				if (jacnew) H = 0.25 * h;
				else JACOK = false;
				REJECT = true;
				continue;
			}
			for (int i = 0; i < N; i++) DEL[i] = ZN[i] - ZP[i];
			// The floor keeps pow from overflowing on a zero error.
			double err = Math.max(efac * WNORM(DEL), 1e-10), hfac = 0.9 * Math.pow(err, -1.0 / (k + 1));
			if (err > 1) {
				NREJCT++;
				// The third rejection of one step falls back to order 1 with a quartered step.
				if (++nfail >= 3) { KORD = 1; KSTEPS = 0; hfac = 0.25; }
				H = h * Math.max(0.2, Math.min(0.9, hfac));
				REJECT = true;
				continue;
			}
			// accepted: the new point enters the history
			NACCPT++; NSJ++; KSTEPS++;
			// The oldest row is reused for the new point, so the history needs no new arrays.
			double[] r = ZH[KMAX + 1];
			for (int j = KMAX + 1; j > 0; j--) { ZH[j] = ZH[j - 1]; TH[j] = TH[j - 1]; }
			ZH[0] = r;
			for (int i = 0; i < N; i++) { r[i] = ZN[i]; Z[i] = ZN[i]; }
			TH[0] = t1;
			NH = Math.min(NH + 1, KMAX + 2);
			Time = t1;
			SETSCAL(Z);
			// order change after k+1 steps at order k, by the divided-difference estimates
			if (KSTEPS > k && k == KORD && NH >= k + 2) {
				// With k 1, em is MAX_VALUE, so order 1 is never lowered.
				double ek = ESTORD(k, h), em = (k > 1) ? ESTORD(k - 1, h) : Double.MAX_VALUE;
				double ep = (k < KMAX && NH >= k + 3) ? ESTORD(k + 1, h) : Double.MAX_VALUE;
				if (em <= ek) { KORD = k - 1; KSTEPS = 0; hfac = 0.9 * Math.pow(Math.max(em, 1e-10), -1.0 / k); }
				else if (ep < ek) { KORD = k + 1; KSTEPS = 0; hfac = 0.9 * Math.pow(Math.max(ep, 1e-10), -1.0 / (k + 2)); }
			}
			// The next step changes by a factor of 0.2 to 2, and cannot grow right after a
			// rejection.
			hfac = Math.max(0.2, Math.min(REJECT ? 1.0 : 2.0, hfac));
			REJECT = false;
			// After a clipped last step the larger of the proposal and h is kept.
			H = (last ? Math.max(H, h) : h) * hfac;
			return nmSuccess;
		}
	}

	/** LTE estimate of order q for step h: h^(q+1) q! times the (q+1)-th divided difference of the last q+2 points. */
	private double ESTORD(int q, double h) {
		for (int j = 0; j <= q + 1; j++) for (int i = 0; i < N; i++) DD[j][i] = ZH[j][i];
		for (int l = 1; l <= q + 1; l++)
			for (int j = 0; j <= q + 1 - l; j++)
				for (int i = 0; i < N; i++) DD[j][i] = (DD[j][i] - DD[j + 1][i]) / (TH[j] - TH[j + l]);
		double f = Math.pow(h, q + 1);
		// For example, q 3 gives f = 6 h^4; for q 1 the loop does not run and f = h^2.
		for (int j = 2; j <= q; j++) f *= j;
		for (int i = 0; i < N; i++) DEL[i] = f * DD[0][i];
		return WNORM(DEL);
	}

	public String MethodTitle() { return "LSODI"; }
}
