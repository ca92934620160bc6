package com.xj.jnumeric.nativemethod;

/**
 * Java side of the native bridge; the methods are implemented by the wrapper library that
 * Engine.loadNNMWrapper loads, which calls back FEX, SOLOUT and getMethodSpec of the object set up
 * here.
 */
abstract class NativeNumMethodLib
{
 /**
  * These have no Java body, so calling any of them before the wrapper library is loaded throws
  * UnsatisfiedLinkError.
  */
 protected native void setupCallbackObject(Object callbackObject);

 protected native int initializeNativeLib(int NY, int NX, MethodSpecBase methodSpec);

 protected native int closeNativeLib();

 protected native int nativeSolve(double t, double tout, double[] Y, double[] aux,
         int ISTART, int IOUT, double rtol, double atol);
}
