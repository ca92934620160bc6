/*
 * An LSODA variant that sets IOPT and IWORK entries 7 and 8 to 1 before solving, and reports its
 * own title.
 */
package com.xj.jnumeric.ODE;

import com.xj.jnumeric.nmCallBackFunctions;

public class LSODA_Debug extends LSODA {

  public LSODA_Debug(nmCallBackFunctions mCBF, int NX, int NPAR) {
    super(mCBF,NX,NPAR);
    IOPT = 1;
    IWORK[7] = 1;
    IWORK[8] = 1;
  }

  public String MethodTitle() {
    return "LSODA_Debug";
  }
}
