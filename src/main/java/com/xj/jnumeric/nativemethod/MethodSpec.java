/*
 * Describes one native procedure call: the wrapper library, the target library and procedure, and,
 * for the main call, the callback and the SOLOUT routine, a parameter list, a return value, a
 * calling-convention code and a table of return codes. The public constructor sets every field at
 * once, while the protected one leaves the parameters, return values and code tables null for
 * subclasses to fill. Getters return the stored arrays themselves, so callers share them with this
 * object.
 */
package com.xj.jnumeric.nativemethod;

public class MethodSpec {
  /**
   * Codes produced by getCallConvForString and kept in the three calling-convention fields.
   */
  public static final int CONV_UNKNOWN = 0;
  public static final int CONV_STDCALL = 1;
  public static final int CONV_C       = 2;

  protected String name;
  protected String wrapperLibName;
  protected String libName;
  protected String procName;
  protected Param[] params;
  protected Param[] callbackParams;
  protected Param[] soloutParams;
  protected Param retVal;
  protected Param callbackRetVal;
  protected Param soloutRetVal;
  protected int callConv;
  protected int callbackCallConv;
  protected int soloutCallConv;
  protected ReturnCode[] returnCodes;
  protected ReturnCode[] callbackCodes;
  protected ReturnCode[] soloutCodes;

  public MethodSpec(String sName, String sWrapperLibName,
                    String sLibName, String sProcName,
                    Param[] oParams, Param RetVal, int sCallConv,
                    Param[] oCallbackParams, Param CallbackRetVal, int sCallbackCallConv,
                    Param[] oSoloutParams, Param SoloutRetVal, int sSoloutCallConv,
                    ReturnCode[] oReturnCodes, ReturnCode[] oCallbackCodes, ReturnCode[] oSoloutCodes) {
    name            = sName;
    wrapperLibName  = sWrapperLibName;
    libName         = sLibName;
    procName        = sProcName;
    params          = oParams;
    retVal          = RetVal;
    callConv        = sCallConv;
    callbackParams  = oCallbackParams;
    callbackRetVal  = CallbackRetVal;
    callbackCallConv= sCallbackCallConv;
    soloutParams    = oSoloutParams;
    soloutRetVal    = SoloutRetVal;
    soloutCallConv  = sSoloutCallConv;
    returnCodes     = oReturnCodes;
    callbackCodes   = oCallbackCodes;
    soloutCodes     = oSoloutCodes;
  }

  /**
   * Strings stay null and the three conventions stay 0, which is CONV_UNKNOWN, until a subclass
   * sets them.
   */
  protected MethodSpec() {
    params           = null;
    callbackParams   = null;
    soloutParams     = null;
    returnCodes      = null;
    callbackCodes    = null;
    soloutCodes      = null;
    retVal           = null;
    callbackRetVal   = null;
    soloutRetVal     = null;
  }

  public String getName() { return name; }
  public String getWrapperLibName() { return wrapperLibName; }
  public String getLibName() { return libName; }
  public String getProcName() { return procName; }
  public Param[] getParams() { return params; }
  public Param getRetVal() { return retVal; }
  public int getCallConv() { return callConv; }
  public Param[] getCallbackParams() { return callbackParams; }
  public Param getCallbackRetVal() { return callbackRetVal; }
  public int getCallbackCallConv() { return callbackCallConv; }
  public Param[] getSoloutParams() { return soloutParams; }
  public Param getSoloutRetVal() { return soloutRetVal; }
  public int getSoloutCallConv() { return soloutCallConv; }
  public ReturnCode[] getReturnCodes() { return returnCodes; }
  public ReturnCode[] getCallbackCodes() { return callbackCodes; }
  public ReturnCode[] getSoloutCodes() { return soloutCodes; }

  /**
   * Matching ignores case: "stdcall" gives 1, "C" gives 2, any other text gives 0, and null throws
   * NullPointerException.
   */
  public static int getCallConvForString(String stCallConv) {
    if (stCallConv.equalsIgnoreCase("STDCALL")) {
      return CONV_STDCALL;
    }
    if (stCallConv.equalsIgnoreCase("C")) {
      return CONV_C;
    }
    return CONV_UNKNOWN;
  }

}
