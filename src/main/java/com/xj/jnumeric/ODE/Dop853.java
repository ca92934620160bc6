/*
 * Runs the Dpr853Ntn integrator as a plain ODE solver, with DAE mode off and no Newton object.
 */
package com.xj.jnumeric.ODE;

import com.xj.jnumeric.DAE.Dpr853Ntn;
import com.xj.jnumeric.nmCallBackFunctions;

public class Dop853 extends Dpr853Ntn {

  public Dop853(nmCallBackFunctions mCBF, int NX, int NPAR) {
    super(mCBF,NX,NPAR);
    this.isDAE  = false;
    this.Newton = null;
  }

}
