package com.xj.jnumeric.ODE;

import com.xj.jnumeric.DAE.Radau5Dae;
import com.xj.jnumeric.nmCallBackFunctions;

public class Radau5 extends Radau5Dae {

  public Radau5(nmCallBackFunctions mCBF, int NX, int NPAR) {
    super(mCBF,NX,NPAR);
    // With no parameters the mass-matrix flag is cleared, so the problem is treated as having the
    // identity mass matrix.
    if (NPAR == 0) this.IMAS  = 0;
  }

  public String MethodTitle() { return "Radau5"; }
}
