package com.xj.jnumeric.DAE;

import com.xj.jnumeric.NAE.Newton_NAE;
import com.xj.jnumeric.NAE.Newton_NAE_G;
import com.xj.jnumeric.NumMethod;
import com.xj.jnumeric.nmCallBackFunctions;

/**
 * Implicit Runge-Kutta method Radau IIA of order 5 (three stages) for M z' = F(t,z), z = [y; x],
 * F = [fy; fx], after the RADAU5 code of Hairer and Wanner: simplified Newton iteration on the
 * transformed stage system (one real and one complex LU), finite-difference Jacobian, embedded
 * error estimate and predictive (Gustafsson) step-size control.
 * M = diag(I, 0) when IMAS = 1 (index-1 DAE: the algebraic equations fx = 0 are solved with the
 * step), M = I when IMAS = 0 (plain ODE, as Radau5 sets it).
 * The driving loop, the stage function FCN, the Jacobian JACFD and the LU routines DEC/SOL/DECC/SOLC
 * are shared with LSODI and with LSODA, whose stiff core this is.
 */
public class Radau5Dae extends NumMethod {
	protected int IMAS = 1;
	protected int NY = 0, NX = 0, N = 0;
	protected int NMAX = 100000, NIT = 7;
	public int NFCN = 0, NJAC = 0, NSTEP = 0, NACCPT = 0, NREJCT = 0, NSING = 0;
	protected double UROUND = DeltaT, RTOLR = 0, ATOLR = 0;
	protected double H = 0, HLU = 0, HOLD = 0, HACC = 0, ERRACC = 0, FACCON = 1, THETA = 0;
	protected boolean FIRST = true, REJECT = false, JACOK = false, Y0OK = false, INIT = false;
	protected double[] Z = null, Y0 = null, SCAL = null, FMAS = null, CONT = null;
	protected double[] Z1, Z2, Z3, F1, F2, F3, C1, C2, C3, WY, WX, WFY, WFX;
	protected double[][] FJAC = null, E1 = null, E2R = null, E2I = null;
	protected int[] IP1 = null, IP2 = null;
	protected Newton_NAE Newton = null;
	protected String ExpStr = "";

	/**
	 * C1R and C2R are the Radau IIA nodes (4-√6)/10 and (4+√6)/10; the third node is 1.
	 */
	protected static final double SQ6 = Math.sqrt(6.0), C1R = (4.0 - SQ6) / 10.0, C2R = (4.0 + SQ6) / 10.0,
		C1M1 = C1R - 1.0, C2M1 = C2R - 1.0, C1MC2 = C1R - C2R,
		DD1 = -(13.0 + 7.0 * SQ6) / 3.0, DD2 = (-13.0 + 7.0 * SQ6) / 3.0, DD3 = -1.0 / 3.0,
		U1 = 3.6378342527444962, ALPH = 2.6810828736277523, BETA = 3.0504301992474105,
		T11 = 9.1232394870892942792e-02, T12 = -0.14125529502095420843, T13 = -3.0029194105147424492e-02,
		T21 = 0.24171793270710701896, T22 = 0.20412935229379993199, T23 = 0.38294211275726193779,
		T31 = 0.96604818261509293619,
		TI11 = 4.3255798900631553510, TI12 = 0.33919925181580986954, TI13 = 0.54177053993587487119,
		TI21 = -4.1787185915519047273, TI22 = -0.32768282076106238708, TI23 = 0.47662355450055045196,
		TI31 = -0.50287263494578687595, TI32 = 2.5719269498556054292, TI33 = -0.59603920482822492497,
		THET = 0.001, SAFE = 0.9, FACL = 5.0, FACR = 0.125;

	public Radau5Dae(nmCallBackFunctions callBack, int NY, int NX) {
		super(callBack, NY, NX);
		this.NY = NY;
		this.NX = NX;
		N = NY + NX;
		// With no unknowns no arrays are made.
		if (N <= 0) return;
		Z = new double[N]; Y0 = new double[N]; SCAL = new double[N]; FMAS = new double[N]; CONT = new double[N];
		Z1 = new double[N]; Z2 = new double[N]; Z3 = new double[N]; F1 = new double[N]; F2 = new double[N];
		F3 = new double[N]; C1 = new double[N]; C2 = new double[N]; C3 = new double[N];
		WY = new double[NY]; WFY = new double[NY];
		// Newton and the x buffers exist only with algebraic variables; FCN's x loops do not run
		// without them.
		if (NX > 0) { WX = new double[NX]; WFX = new double[NX]; Newton = new Newton_NAE_G(callBack, NY, NX); }
		FJAC = new double[N][N]; E1 = new double[N][N]; E2R = new double[N][N]; E2I = new double[N][N];
		IP1 = new int[N]; IP2 = new int[N];
	}

	/**
	 * Drives the steps from tin to tout (the last step is clipped to land on tout, FEX is never
	 * called beyond it); Y and X are updated in place after every accepted step and SOLOUT is
	 * called with them; a non-zero SOLOUT result stops at once and is returned.
	 */
	@Override
	public int SOLVE(double tin, double tout, double[] Y, double[] X,
			final int ISTART, final int IOUT, final double RTOL, final double ATOL) {
		int ier = nmSuccess;
		if (NY <= 0) return nmInputError;
		Time = tin;
		try {
			ier = START(tout, Y, X, ISTART, RTOL, ATOL);
			// The last step sets Time exactly to tout, which ends the loop.
			while (ier == nmSuccess && Time < tout) {
				ier = STEP(tout);
				if (ier != nmSuccess) break;
				for (int i = 0; i < NY; i++) Y[i] = Z[i];
				for (int i = 0; i < NX; i++) X[i] = Z[NY + i];
				// A non-zero SOLOUT code ends the loop and is returned.
				if (IOUT == 1) ier = nmCallBack.SOLOUT(Time, Y, X);
			}
		} catch (Exception e) {
			ExpStr = "EXCEPTION:  " + e.toString();
			ier = nmUnnamedError;
		}
		return ier;
	}

	/**
	 * Takes (tin,Y,X) into Z. ISTART = 1 (or a first call) makes x consistent and drops the step
	 * size, the Jacobian and the history; otherwise they are kept from the last call.
	 */
	protected int START(double tout, double[] Y, double[] X, int ISTART, double RTOL, double ATOL) {
		int ier = nmSuccess;
		if (ISTART == Beginning || !INIT) {
			if (IMAS == 1 && NX > 0) {
				// X is corrected in place before it is copied into Z.
				ier = Newton.SOLVE(Time, Time, Y, X, Beginning, 0, 0.1 * RTOL, 0.1 * ATOL);
				if (ier == nmUnnamedError) ExpStr = Newton.ErrorToString(ier);
				if (ier != nmSuccess) return ier;
			}
			FIRST = true; REJECT = false; JACOK = false; HLU = 0; FACCON = 1; THETA = 0; NSING = 0; H = 0;
			INIT = true;
		}
		// FMAS is rebuilt on every call from IMAS.
		for (int i = 0; i < N; i++) FMAS[i] = (IMAS == 1 && i >= NY) ? 0.0 : 1.0;
		for (int i = 0; i < NY; i++) Z[i] = Y[i];
		for (int i = 0; i < NX; i++) Z[NY + i] = X[i];
		SETTOL(RTOL, ATOL);
		SETSCAL(Z);
		// NMAX therefore limits the steps of one SOLVE call.
		NSTEP = 0;
		Y0OK = false;
		// With nothing to integrate, no derivative is evaluated.
		if (tout <= Time) return ier;
		ier = FCN(Time, Z, Y0);
		Y0OK = true;
		// A continuing call keeps the step size from the last call.
		if (H <= 0) H = HINIT(tout);
		return ier;
	}

	/** RADAU5's transformed tolerances. */
	protected void SETTOL(double RTOL, double ATOL) {
		// For example, RTOL 1e-6 gives RTOLR 1e-5 and ATOLR 10 ATOL. RTOL must be positive.
		RTOLR = 0.1 * Math.pow(RTOL, 2.0 / 3.0);
		ATOLR = RTOLR * ATOL / RTOL;
	}

	protected void SETSCAL(double[] z) {
		// A zero component with ATOL 0 gives a zero weight and divides by zero in the norms.
		for (int i = 0; i < N; i++) SCAL[i] = ATOLR + RTOLR * Math.abs(z[i]);
	}

	/** Initial step from the sizes of y and y' (Y0) in the SCAL norm, at most tout - Time. */
	protected double HINIT(double tout) {
		double d0 = 0, d1 = 0, h;
		for (int i = 0; i < NY; i++) {
			d0 += (Z[i] / SCAL[i]) * (Z[i] / SCAL[i]);
			d1 += (Y0[i] / SCAL[i]) * (Y0[i] / SCAL[i]);
		}
		d0 = Math.sqrt(d0 / NY); d1 = Math.sqrt(d1 / NY);
		// Only the y part is used. With d0 1 and d1 100, h = 1e-4; a near-zero size falls back to
		// 1e-6.
		h = (d0 < 1e-5 || d1 < 1e-5) ? 1e-6 : 0.01 * d0 / d1;
		return Math.min(h, tout - Time);
	}

	/** The method's step: one accepted Radau IIA step. */
	protected int STEP(double tout) {
		return RADSTP(tout);
	}

	/** F(t,z) = [fy; fx] into f. */
	protected int FCN(double t, double[] z, double[] f) {
		for (int i = 0; i < NY; i++) WY[i] = z[i];
		for (int i = 0; i < NX; i++) WX[i] = z[NY + i];
		int ier = nmCallBack.FEX(t, WY, WX, WFY, WFX);
		NFCN++;
		for (int i = 0; i < NY; i++) f[i] = WFY[i];
		for (int i = 0; i < NX; i++) f[NY + i] = WFX[i];
		return ier;
	}

	/** Forward-difference Jacobian dF/dz at (t,z) into FJAC; f0 = F(t,z). */
	protected int JACFD(double t, double[] z, double[] f0) {
		for (int j = 0; j < N; j++) {
			// z[j] is restored before any return, so a failing FEX leaves z unchanged.
			double zsafe = z[j], delt = Math.sqrt(UROUND * Math.max(1e-5, Math.abs(zsafe)));
			z[j] = zsafe + delt;
			int ier = FCN(t, z, CONT);
			z[j] = zsafe;
			if (ier != nmSuccess) return ier;
			for (int i = 0; i < N; i++) FJAC[i][j] = (CONT[i] - f0[i]) / delt;
		}
		NJAC++;
		JACOK = true;
		return nmSuccess;
	}

	/**
	 * One accepted Radau IIA step of at most tout - Time (RADCOR of RADAU5): rejected trials are
	 * repeated with a smaller step. Time and Z are advanced; H is the proposal for the next step.
	 */
	protected int RADSTP(double tout) {
		boolean caljac = false;
		// With NIT 7, cfac = 13.5. With RTOLR 1e-5, the min term of fnewt is about 3.2e-3.
		double cfac = SAFE * (1 + 2 * NIT), fnewt = Math.max(10 * UROUND / RTOLR, Math.min(0.03, Math.sqrt(RTOLR)));
		// Y0 = F(Time, Z) serves both the Jacobian and the error estimate.
		if (!Y0OK) { int ier = FCN(Time, Z, Y0); if (ier != nmSuccess) return ier; Y0OK = true; }
		while (true) {
			int ier;
			if (!JACOK) {
				ier = JACFD(Time, Z, Y0);
				if (ier != nmSuccess) return ier;
				caljac = true;
				HLU = 0;
			}
			boolean last = Time + 1.0001 * H >= tout;
			double h = last ? tout - Time : H;
			if (++NSTEP > NMAX) return nmNMAXExceeded;
			if (0.1 * h <= Math.abs(Time) * UROUND) return nmSmallStep;
			// The LU factors are reused while the step equals HLU; a new Jacobian sets HLU to 0 to
			// force refactoring.
			if (h != HLU) {
				double fac1 = U1 / h, alphn = ALPH / h, betan = BETA / h;
				for (int i = 0; i < N; i++) for (int j = 0; j < N; j++) {
					E1[i][j] = -FJAC[i][j]; E2R[i][j] = -FJAC[i][j]; E2I[i][j] = 0;
				}
				for (int i = 0; i < N; i++) {
					E1[i][i] += fac1 * FMAS[i]; E2R[i][i] += alphn * FMAS[i]; E2I[i][i] = betan * FMAS[i];
				}
				ier = DEC(N, E1, IP1);
				if (ier == 0) ier = DECC(N, E2R, E2I, IP2);
				// A singular matrix halves the step. NSING is reset only by a start, so the fifth
				// one ends the solve.
				if (ier != 0) {
					if (++NSING >= 5) return nmSingularMatrix;
					H = 0.5 * h; REJECT = true; HLU = 0;
					// A Jacobian kept from earlier is renewed before the retry.
					if (!caljac) JACOK = false;
					continue;
				}
				HLU = h;
			}
			double fac1 = U1 / h, alphn = ALPH / h, betan = BETA / h;
			// starting values of the Newton iteration from the collocation polynomial of the last step
			if (FIRST) {
				for (int i = 0; i < N; i++) { Z1[i] = Z2[i] = Z3[i] = 0; F1[i] = F2[i] = F3[i] = 0; }
			} else {
				// The last step's collocation polynomial is extrapolated to the new stage times,
				// scaled by h/HOLD.
				double c3q = h / HOLD, c1q = C1R * c3q, c2q = C2R * c3q;
				for (int i = 0; i < N; i++) {
					double ak1 = C1[i], ak2 = C2[i], ak3 = C3[i];
					Z1[i] = c1q * (ak1 + (c1q - C2M1) * (ak2 + (c1q - C1M1) * ak3));
					Z2[i] = c2q * (ak1 + (c2q - C2M1) * (ak2 + (c2q - C1M1) * ak3));
					Z3[i] = c3q * (ak1 + (c3q - C2M1) * (ak2 + (c3q - C1M1) * ak3));
					F1[i] = TI11 * Z1[i] + TI12 * Z2[i] + TI13 * Z3[i];
					F2[i] = TI21 * Z1[i] + TI22 * Z2[i] + TI23 * Z3[i];
					F3[i] = TI31 * Z1[i] + TI32 * Z2[i] + TI33 * Z3[i];
				}
			}
			// simplified Newton iteration
			int newt = 0, fail = 0;
			double dynold = 0, thqold = 0, hnew;
			// The convergence factor carries over from the last step, floored at UROUND.
			FACCON = Math.pow(Math.max(FACCON, UROUND), 0.8);
			THETA = THET;
			while (true) {
				if (newt >= NIT) { fail = 1; break; }
				for (int i = 0; i < N; i++) CONT[i] = Z[i] + Z1[i];
				ier = FCN(Time + C1R * h, CONT, Z1); if (ier != nmSuccess) return ier;
				for (int i = 0; i < N; i++) CONT[i] = Z[i] + Z2[i];
				ier = FCN(Time + C2R * h, CONT, Z2); if (ier != nmSuccess) return ier;
				for (int i = 0; i < N; i++) CONT[i] = Z[i] + Z3[i];
				ier = FCN(Time + h, CONT, Z3); if (ier != nmSuccess) return ier;
				double dyno = 0;
				for (int i = 0; i < N; i++) {
					double a1 = Z1[i], a2 = Z2[i], a3 = Z3[i];
					Z1[i] = TI11 * a1 + TI12 * a2 + TI13 * a3;
					Z2[i] = TI21 * a1 + TI22 * a2 + TI23 * a3;
					Z3[i] = TI31 * a1 + TI32 * a2 + TI33 * a3;
					double s2 = -F2[i], s3 = -F3[i];
					Z1[i] -= F1[i] * fac1 * FMAS[i];
					Z2[i] += FMAS[i] * (s2 * alphn - s3 * betan);
					Z3[i] += FMAS[i] * (s3 * alphn + s2 * betan);
				}
				SOL(N, E1, Z1, IP1);
				SOLC(N, E2R, E2I, Z2, Z3, IP2);
				newt++;
				for (int i = 0; i < N; i++)
					dyno += (Z1[i] * Z1[i] + Z2[i] * Z2[i] + Z3[i] * Z3[i]) / (SCAL[i] * SCAL[i]);
				dyno = Math.sqrt(dyno / (3 * N));
				// A contraction rate exists only from the second iteration on.
				if (newt > 1 && newt < NIT) {
					double thq = dyno / dynold;
					THETA = (newt == 2) ? thq : Math.sqrt(thq * thqold);
					thqold = thq;
					if (THETA < 0.99) {
						FACCON = THETA / (1.0 - THETA);
						// dyth predicts the error left after the remaining iterations; 1 or more
						// means no convergence in time, so the step is cut at once.
						double dyth = FACCON * dyno * Math.pow(THETA, NIT - 1 - newt) / fnewt;
						if (dyth >= 1.0) {
							double qnewt = Math.max(1e-4, Math.min(20.0, dyth));
							H = 0.8 * Math.pow(qnewt, -1.0 / (4.0 + NIT - 1 - newt)) * h;
							fail = 2;
							break;
						}
					} else { fail = 1; break; }
				}
				// The floor prevents a division by zero in the next rate.
				dynold = Math.max(dyno, UROUND);
				for (int i = 0; i < N; i++) {
					F1[i] += Z1[i]; F2[i] += Z2[i]; F3[i] += Z3[i];
					Z1[i] = T11 * F1[i] + T12 * F2[i] + T13 * F3[i];
					Z2[i] = T21 * F1[i] + T22 * F2[i] + T23 * F3[i];
					// The third row uses coefficient 1 on F2 and none on F3.
					Z3[i] = T31 * F1[i] + F2[i];
				}
				// a first iteration counts as converged only on its own size (not on a rate from earlier steps)
				if (((newt == 1) ? dyno : FACCON * dyno) <= fnewt) break;
			}
			if (fail != 0) {
				// A divergence halves the step; a predicted slow convergence has already set H.
				if (fail == 1) H = 0.5 * h;
				REJECT = true;
				if (!caljac) JACOK = false;
				continue;
			}
			// error estimate
			double err = ESTRAD(h, caljac);
			// The estimate is at least 1e-10, so a negative value can only carry a failing FEX
			// code.
			if (err < 0) return (int) -err;
			// For example, newt 2 gives 13.5/16 ≈ 0.84.
			double fac = Math.min(SAFE, cfac / (newt + 2 * NIT));
			// The new step lies between h/5 and 8h.
			double quot = Math.max(FACR, Math.min(FACL, Math.pow(err, 0.25) / fac));
			hnew = h / quot;
			if (err < 1.0) {
				// accepted
				NACCPT++;
				if (!FIRST) {
					// The predictive correction uses the last accepted step and its error.
					double facgus = (HACC / h) * Math.pow(err * err / ERRACC, 0.25) / SAFE;
					facgus = Math.max(FACR, Math.min(FACL, facgus));
					quot = Math.max(quot, facgus);
					hnew = h / quot;
				}
				HACC = h;
				// Floored so the next ratio err²/ERRACC stays bounded.
				ERRACC = Math.max(1e-2, err);
				FIRST = false;
				HOLD = h;
				Time = last ? tout : Time + h;
				for (int i = 0; i < N; i++) {
					Z[i] += Z3[i];
					// Coefficients of the collocation polynomial that gives the next step's
					// starting values.
					double z1i = Z1[i], z2i = Z2[i], ak = (z1i - z2i) / C1MC2, acont3 = (ak - z1i / C1R) / C2R;
					C1[i] = (z2i - Z3[i]) / C2M1;
					C2[i] = (ak - C1[i]) / C1M1;
					C3[i] = C2[i] - acont3;
				}
				SETSCAL(Z);
				// Y0 belongs to the old point and is recomputed at the next step.
				Y0OK = false;
				// No growth directly after a rejection.
				if (REJECT) hnew = Math.min(hnew, h);
				REJECT = false;
				double qt = hnew / h;
				// Within [1, 1.2] and with fast convergence, the step is kept so that the LU
				// factors stay valid.
				if (last || !(THETA <= THET && qt >= 1.0 && qt <= 1.2)) H = hnew;
				// Slow convergence renews the Jacobian for the next step.
				if (THETA > THET) JACOK = false;
				return nmSuccess;
			}
			// rejected
			REJECT = true;
			// A rejected first step is cut tenfold.
			H = FIRST ? 0.1 * h : hnew;
			// Rejections before the first acceptance are not counted.
			if (NACCPT >= 1) NREJCT++;
			if (!caljac) JACOK = false;
		}
	}

	/** Embedded error estimate of RADAU5 (ESTRAD) with the diagonal M; minus the FEX code on failure. */
	private double ESTRAD(double h, boolean caljac) {
		double hee1 = DD1 / h, hee2 = DD2 / h, hee3 = DD3 / h, err = 0;
		for (int i = 0; i < N; i++) {
			F2[i] = FMAS[i] * (hee1 * Z1[i] + hee2 * Z2[i] + hee3 * Z3[i]);
			CONT[i] = F2[i] + Y0[i];
		}
		SOL(N, E1, CONT, IP1);
		for (int i = 0; i < N; i++) err += (CONT[i] / SCAL[i]) * (CONT[i] / SCAL[i]);
		err = Math.max(Math.sqrt(err / N), 1e-10);
		// On a first step or after a rejection, a large estimate is recomputed with F at the
		// perturbed point.
		if (err >= 1.0 && (FIRST || REJECT)) {
			for (int i = 0; i < N; i++) CONT[i] += Z[i];
			int ier = FCN(Time, CONT, F1);
			if (ier != nmSuccess) return -ier;
			for (int i = 0; i < N; i++) CONT[i] = F1[i] + F2[i];
			SOL(N, E1, CONT, IP1);
			err = 0;
			for (int i = 0; i < N; i++) err += (CONT[i] / SCAL[i]) * (CONT[i] / SCAL[i]);
			err = Math.max(Math.sqrt(err / N), 1e-10);
		}
		return err;
	}

	/** LU decomposition with partial pivoting of A (rows swapped in place); 0 or k+1 if singular at k. */
	protected static int DEC(int n, double[][] A, int[] ip) {
		for (int k = 0; k < n; k++) {
			int m = k;
			for (int i = k + 1; i < n; i++) if (Math.abs(A[i][k]) > Math.abs(A[m][k])) m = i;
			ip[k] = m;
			// Rows are swapped by reference; ip records each pivot row.
			double[] r = A[m]; A[m] = A[k]; A[k] = r;
			// Returns the 1-based index of the zero pivot.
			if (A[k][k] == 0.0) return k + 1;
			for (int i = k + 1; i < n; i++) {
				double t = A[i][k] / A[k][k];
				A[i][k] = t;
				if (t != 0.0) for (int j = k + 1; j < n; j++) A[i][j] -= t * A[k][j];
			}
		}
		return 0;
	}

	/** Solves A x = b with the factors of DEC; b is overwritten by x. */
	protected static void SOL(int n, double[][] A, double[] b, int[] ip) {
		// The swaps must be replayed in the same order, k = 0 to n-1, as during DEC.
		for (int k = 0; k < n; k++) { int m = ip[k]; double t = b[m]; b[m] = b[k]; b[k] = t; }
		for (int k = 0; k < n; k++) for (int i = k + 1; i < n; i++) b[i] -= A[i][k] * b[k];
		for (int k = n - 1; k >= 0; k--) {
			double t = b[k];
			for (int j = k + 1; j < n; j++) t -= A[k][j] * b[j];
			b[k] = t / A[k][k];
		}
	}

	/** Complex DEC on A = AR + i AI. */
	protected static int DECC(int n, double[][] AR, double[][] AI, int[] ip) {
		for (int k = 0; k < n; k++) {
			int m = k;
			for (int i = k + 1; i < n; i++)
				if (Math.abs(AR[i][k]) + Math.abs(AI[i][k]) > Math.abs(AR[m][k]) + Math.abs(AI[m][k])) m = i;
			ip[k] = m;
			double[] r = AR[m]; AR[m] = AR[k]; AR[k] = r;
			r = AI[m]; AI[m] = AI[k]; AI[k] = r;
			double pr = AR[k][k], pi = AI[k][k], den = pr * pr + pi * pi;
			if (den == 0.0) return k + 1;
			for (int i = k + 1; i < n; i++) {
				// Division by the pivot as multiplication by its conjugate over |p|².
				double tr = (AR[i][k] * pr + AI[i][k] * pi) / den, ti = (AI[i][k] * pr - AR[i][k] * pi) / den;
				AR[i][k] = tr; AI[i][k] = ti;
				if (tr != 0.0 || ti != 0.0) for (int j = k + 1; j < n; j++) {
					double ar = AR[k][j], ai = AI[k][j];
					AR[i][j] -= tr * ar - ti * ai;
					AI[i][j] -= tr * ai + ti * ar;
				}
			}
		}
		return 0;
	}

	/** Complex SOL: (AR + i AI)(xr + i xi) = br + i bi, b overwritten by x. */
	protected static void SOLC(int n, double[][] AR, double[][] AI, double[] br, double[] bi, int[] ip) {
		for (int k = 0; k < n; k++) {
			int m = ip[k]; double t = br[m]; br[m] = br[k]; br[k] = t;
			t = bi[m]; bi[m] = bi[k]; bi[k] = t;
		}
		for (int k = 0; k < n; k++) for (int i = k + 1; i < n; i++) {
			br[i] -= AR[i][k] * br[k] - AI[i][k] * bi[k];
			bi[i] -= AR[i][k] * bi[k] + AI[i][k] * br[k];
		}
		for (int k = n - 1; k >= 0; k--) {
			double tr = br[k], ti = bi[k];
			for (int j = k + 1; j < n; j++) {
				tr -= AR[k][j] * br[j] - AI[k][j] * bi[j];
				ti -= AR[k][j] * bi[j] + AI[k][j] * br[j];
			}
			double pr = AR[k][k], pi = AI[k][k], den = pr * pr + pi * pi;
			br[k] = (tr * pr + ti * pi) / den;
			bi[k] = (ti * pr - tr * pi) / den;
		}
	}

	public String MethodTitle() { return "Radau5Dae"; }

	public String ErrorToString(int err) {
		switch (err) {
			case nmUnnamedError: return ExpStr;
			case nmInputError: return "Input is not consistent";
			case nmSuccess: return "COMPUTATION SUCCESSFUL";
			case nmPredicatesTrue: return "COMPUTATION SUCCESSFUL, INTERRUPTED by SOLOUT";
			case nmNMAXExceeded: return "The number of steps is greater than NMAX = " + NMAX;
			case nmSmallStep: return "Step size too small, H = " + H;
			case nmSingularMatrix: return "Matrix is repeatedly singular";
			case nmPredicatesError: return "Error in predicates";
			case nmFormulaError: return "Error in formulas";
			case nmEquationError: return "Error in equations";
		}
		// Any other code comes from the Newton solve of x.
		return (Newton != null) ? Newton.ErrorToString(err) : "IER = " + err + ":  Internal error";
	}
}
