/*
 * Runs the DprNtn integrator as a plain ODE solver, with DAE mode off and no Newton object.
 */
package com.xj.jnumeric.ODE;

import com.xj.jnumeric.DAE.DprNtn;
import com.xj.jnumeric.nmCallBackFunctions;

public class DOPRI5 extends DprNtn {

  public DOPRI5(nmCallBackFunctions mCBF, int NX, int NPAR) {
    super(mCBF,NX,NPAR);
    this.isDAE  = false;
    this.Newton = null;
  }
}
