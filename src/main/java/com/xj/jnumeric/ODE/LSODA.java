package com.xj.jnumeric.ODE;

import com.xj.jnumeric.nmCallBackFunctions;

/**
 * Automatic method for stiff and non-stiff ODEs: it starts with the explicit Dormand-Prince 5(4)
 * pair (with step-size stabilisation and Hairer's stiffness test, here h*|lambda| > 2.6, from two
 * stage values) and switches to the Radau IIA core of Radau5 after 15 suspicious steps; it goes
 * back when h*rho(J), rho by power iteration on the Radau Jacobian, stays below 1.6 for 15 steps.
 * Options as in ODEPACK (0-based): with IOPT = 1, IWORK[5] > 0 is the maximal number of steps per
 * call, IWORK[7] = 1 prints a line per method switch and IWORK[8] = 1 a line per step.
 * Outputs: IWORK[10] steps, IWORK[11] FEX calls, IWORK[12] Jacobians, IWORK[18] method of the last
 * step and IWORK[19] method of the next one (1 non-stiff, 2 stiff).
 */
public class LSODA extends Radau5 {
  protected int IOPT = 0;
  protected int[] IWORK = null;
  protected int METH = 1, IASTI = 0, NONSTI = 0;
  protected double RTOLD = 0, ATOLD = 0, FACOLD = 1e-4;
  private double[] YSTI = null, Y1 = null;

  private static final double CD2 = 0.2, CD3 = 0.3, CD4 = 0.8, CD5 = 8.0 / 9.0,
    A21 = 0.2, A31 = 3.0 / 40.0, A32 = 9.0 / 40.0,
    A41 = 44.0 / 45.0, A42 = -56.0 / 15.0, A43 = 32.0 / 9.0,
    A51 = 19372.0 / 6561.0, A52 = -25360.0 / 2187.0, A53 = 64448.0 / 6561.0, A54 = -212.0 / 729.0,
    A61 = 9017.0 / 3168.0, A62 = -355.0 / 33.0, A63 = 46732.0 / 5247.0, A64 = 49.0 / 176.0,
    A65 = -5103.0 / 18656.0,
    A71 = 35.0 / 384.0, A73 = 500.0 / 1113.0, A74 = 125.0 / 192.0, A75 = -2187.0 / 6784.0, A76 = 11.0 / 84.0,
    ER1 = 71.0 / 57600.0, ER3 = -71.0 / 16695.0, ER4 = 71.0 / 1920.0, ER5 = -17253.0 / 339200.0,
    ER6 = 22.0 / 525.0, ER7 = -1.0 / 40.0;

  public LSODA(nmCallBackFunctions mCBF, int NX, int NPAR) {
    super(mCBF, NX, NPAR);
    // Options and outputs use indices up to 19.
    IWORK = new int[20 + NX];
    if (NX > 0) { YSTI = new double[NX]; Y1 = new double[NX]; }
  }

  protected int START(double tout, double[] Y, double[] X, int ISTART, double RTOL, double ATOL) {
    // A fresh start always begins non-stiff, with the switching counters cleared.
    if (ISTART == Beginning || !INIT) { METH = 1; IASTI = 0; NONSTI = 0; FACOLD = 1e-4; }
    NMAX = (IOPT == 1 && IWORK[5] > 0) ? IWORK[5] : 100000;
    return super.START(tout, Y, X, ISTART, RTOL, ATOL);
  }

  protected void SETTOL(double RTOL, double ATOL) {
    super.SETTOL(RTOL, ATOL);
    // The Dormand-Prince error norm uses these scalars directly.
    RTOLD = RTOL;
    ATOLD = ATOL;
  }

  protected int STEP(double tout) {
    // used is captured before any switch, so IWORK[18] reports the method that made this step.
    int used = METH, ier = (METH == 1) ? DOPSTP(tout) : RADSTP(tout);
    if (ier != nmSuccess) return ier;
    if (METH == 1 && IASTI >= 15) {
      // The Radau flags are reset as for a first step, and the scaling is taken from the current
      // Z.
      METH = 2; NONSTI = 0; FIRST = true; REJECT = false; JACOK = false; HLU = 0;
      SETSCAL(Z);
    } else if (METH == 2) {
      // Counts consecutive steps. RHO uses FJAC from the latest Radau Jacobian.
      NONSTI = (H * RHO() < 1.6) ? NONSTI + 1 : 0;
      // FACOLD is reset so the step-size stabilisation starts afresh.
      if (NONSTI >= 15) { METH = 1; IASTI = 0; NONSTI = 0; FACOLD = 1e-4; REJECT = false; }
    }
    IWORK[10] = NACCPT; IWORK[11] = NFCN; IWORK[12] = NJAC; IWORK[18] = used; IWORK[19] = METH;
    if (IOPT == 1 && IWORK[8] == 1)
      System.out.println(MethodTitle() + ": t = " + Time + ", h = " + HOLD + ", " + METHNAME(used));
    if (IOPT == 1 && IWORK[7] == 1 && METH != used)
      System.out.println(MethodTitle() + ": t = " + Time + ", switched to " + METHNAME(METH) + ", h = " + H);
    return nmSuccess;
  }

  private static String METHNAME(int m) {
    return (m == 1) ? "non-stiff Dormand-Prince 5(4)" : "stiff Radau IIA 5";
  }

  /** Spectral radius of FJAC by power iteration. */
  private double RHO() {
    double r = 0, nv;
    // Fixed start vector. CONT and YSTI serve as scratch and are overwritten.
    for (int i = 0; i < N; i++) CONT[i] = 1.0 + 0.1 * i;
    for (int it = 0; it < 10; it++) {
      nv = 0; r = 0;
      for (int i = 0; i < N; i++) {
        double s = 0;
        for (int j = 0; j < N; j++) s += FJAC[i][j] * CONT[j];
        YSTI[i] = s;
        nv += CONT[i] * CONT[i]; r += s * s;
      }
      if (r == 0) return 0;
      r = Math.sqrt(r); nv = Math.sqrt(nv);
      for (int i = 0; i < N; i++) CONT[i] = YSTI[i] / r;
      // This is |Av|/|v|; after the first pass v has unit norm. A zero product returns 0.
      r = r / nv;
    }
    return r;
  }

  /** One accepted Dormand-Prince 5(4) step of at most tout - Time (DOPCOR of DOPRI5); Y0 holds f(Time, Z). */
  private int DOPSTP(double tout) {
    int ier;
    // The stages alias Radau work arrays, which get overwritten. k1 is Y0, and the last stage
    // becomes the next k1.
    double[] k1 = Y0, k2 = Z1, k3 = Z2, k4 = Z3, k5 = F1, k6 = F2, k7 = F3;
    if (!Y0OK) { ier = FCN(Time, Z, Y0); if (ier != nmSuccess) return ier; Y0OK = true; }
    while (true) {
      // A step that would end within 0.01% of H before tout is stretched to hit tout exactly,
      // avoiding a tiny final step.
      boolean last = Time + 1.0001 * H >= tout;
      double h = last ? tout - Time : H, xph = last ? tout : Time + h, err = 0;
      // NSTEP counts rejected attempts too.
      if (++NSTEP > NMAX) return nmNMAXExceeded;
      if (0.1 * h <= Math.abs(Time) * UROUND) return nmSmallStep;
      for (int i = 0; i < N; i++) Y1[i] = Z[i] + h * A21 * k1[i];
      if ((ier = FCN(Time + CD2 * h, Y1, k2)) != nmSuccess) return ier;
      for (int i = 0; i < N; i++) Y1[i] = Z[i] + h * (A31 * k1[i] + A32 * k2[i]);
      if ((ier = FCN(Time + CD3 * h, Y1, k3)) != nmSuccess) return ier;
      for (int i = 0; i < N; i++) Y1[i] = Z[i] + h * (A41 * k1[i] + A42 * k2[i] + A43 * k3[i]);
      if ((ier = FCN(Time + CD4 * h, Y1, k4)) != nmSuccess) return ier;
      for (int i = 0; i < N; i++) Y1[i] = Z[i] + h * (A51 * k1[i] + A52 * k2[i] + A53 * k3[i] + A54 * k4[i]);
      if ((ier = FCN(Time + CD5 * h, Y1, k5)) != nmSuccess) return ier;
      for (int i = 0; i < N; i++)
        YSTI[i] = Z[i] + h * (A61 * k1[i] + A62 * k2[i] + A63 * k3[i] + A64 * k4[i] + A65 * k5[i]);
      // YSTI keeps the sixth-stage point for the stiffness test.
      if ((ier = FCN(xph, YSTI, k6)) != nmSuccess) return ier;
      for (int i = 0; i < N; i++)
        Y1[i] = Z[i] + h * (A71 * k1[i] + A73 * k3[i] + A74 * k4[i] + A75 * k5[i] + A76 * k6[i]);
      if ((ier = FCN(xph, Y1, k7)) != nmSuccess) return ier;
      for (int i = 0; i < N; i++) {
        // Difference between the fifth and fourth order solutions.
        double e = h * (ER1 * k1[i] + ER3 * k3[i] + ER4 * k4[i] + ER5 * k5[i] + ER6 * k6[i] + ER7 * k7[i]);
        double sk = ATOLD + RTOLD * Math.max(Math.abs(Z[i]), Math.abs(Y1[i]));
        err += (e / sk) * (e / sk);
      }
      // RMS of the scaled error; err <= 1 accepts the step.
      err = Math.sqrt(err / N);
      // fac is clamped to [0.1, 5], so hnew = h/fac lies between h/5 and 10h. Example: err = 1 and
      // FACOLD = 1 give fac = 1/0.9, so hnew = 0.9h.
      double fac11 = Math.pow(err, 0.2), fac = Math.max(0.1, Math.min(5.0, fac11 / Math.pow(FACOLD, 0.04) / 0.9));
      if (err <= 1.0) {
        // The floor keeps FACOLD^0.04 away from 0.
        FACOLD = Math.max(err, 1e-4);
        NACCPT++;
        // stiffness detection
        double stnum = 0, stden = 0;
        for (int i = 0; i < N; i++) {
          stnum += (k7[i] - k6[i]) * (k7[i] - k6[i]);
          stden += (Y1[i] - YSTI[i]) * (Y1[i] - YSTI[i]);
        }
        // k7 and k6 are both taken at xph, so the quotient estimates |lambda|. IASTI counts
        // stiff-looking steps, and six non-stiff steps in a row clear it.
        if (stden > 0 && h * Math.sqrt(stnum / stden) > 2.6) { NONSTI = 0; IASTI++; }
        else if (++NONSTI == 6) IASTI = 0;
        for (int i = 0; i < N; i++) { Z[i] = Y1[i]; k1[i] = k7[i]; }
        Time = xph;
        HOLD = h;
        double hnew = h / fac;
        // No growth right after a rejection.
        if (REJECT) hnew = Math.min(hnew, h);
        REJECT = false;
        H = hnew;
        return nmSuccess;
      }
      REJECT = true;
      NREJCT++;
      // err > 1 makes the divisor exceed 1/0.9, so h shrinks by a factor between about 1.11 and 5.
      H = h / Math.min(5.0, fac11 / 0.9);
    }
  }

  public String MethodTitle() { return "LSODA"; }
}
