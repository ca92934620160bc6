/*
 * Runs the EulerNtn integrator with fixed step h as a plain ODE solver, with DAE mode off and no
 * Newton object.
 */
package com.xj.jnumeric.ODE;

import com.xj.jnumeric.DAE.EulerNtn;
import com.xj.jnumeric.nmCallBackFunctions;

public class EulerExp extends EulerNtn {

  public EulerExp(nmCallBackFunctions mCBF, int NX, int NPAR, double h) {
    super(mCBF,NX,NPAR,h);
    this.isDAE  = false;
    this.Newton = null;
  }

}
