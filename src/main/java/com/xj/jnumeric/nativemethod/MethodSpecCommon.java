/*
 * Adds to MethodSpecBase the details of a common-wrapper native call: target library and
 * procedure, and for the main call, callback and SOLOUT a parameter list, return value, calling
 * convention and return-code table. The only constructor is protected and sets nothing beyond
 * nulls, so subclasses fill every field. getWrapperType reports WRAPPER_TYPE_COMMON.
 */
package com.xj.jnumeric.nativemethod;

public abstract class MethodSpecCommon extends MethodSpecBase {
  public static final int CONV_UNKNOWN = 0;
  public static final int CONV_STDCALL = 1;
  public static final int CONV_C       = 2;

  protected String libName;
  protected String procName;
  protected Param[] params           = null;
  protected Param[] callbackParams   = null;
  protected Param[] soloutParams     = null;
  protected Param retVal             = null;
  protected Param callbackRetVal     = null;
  protected Param soloutRetVal       = null;
  /**
   * Int fields start at 0, which is CONV_UNKNOWN, until a subclass sets them.
   */
  protected int callConv;
  protected int callbackCallConv;
  protected int soloutCallConv;
  protected ReturnCode[] returnCodes = null;
  protected ReturnCode[] callbackCodes = null;
  protected ReturnCode[] soloutCodes = null;

  protected MethodSpecCommon() {
    retVal           = null;
    callbackRetVal   = null;
    soloutRetVal     = null;
  }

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
   * Case is ignored, so "StdCall" gives CONV_STDCALL; unmatched text gives CONV_UNKNOWN and null
   * throws NullPointerException.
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

  /**
   * Inverse of getCallConvForString: 1 gives "STDCALL", 2 gives "C", and any other code, such as 0
   * or 7, gives "UNKNOWN".
   */
  public static String getCallConvStringForInt(int iCallConv) {
    switch (iCallConv) {
      case CONV_STDCALL: return "STDCALL";
      case CONV_C      : return "C";
    }
    return "UNKNOWN";
  }

  public int getWrapperType() { return WRAPPER_TYPE_COMMON; }
}
