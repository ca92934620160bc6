/*
 * Base for native method descriptions: keeps the method name, wrapper library name and native
 * libraries path, and leaves subclasses to report their wrapper type, common or custom.
 */
package com.xj.jnumeric.nativemethod;

public abstract class MethodSpecBase {
  public static final int WRAPPER_TYPE_COMMON   = 1;
  public static final int WRAPPER_TYPE_CUSTOM   = 2;

  protected String name;
  protected String wrapperLibName;
  protected String nativeNumLibsPath;

  public MethodSpecBase(String sName, String sWrapperLibName, String sNativeNumLibsPath) {
    name = sName;
    wrapperLibName = sWrapperLibName;
    nativeNumLibsPath = sNativeNumLibsPath;
  }

  protected MethodSpecBase() {
  }

  public String getName() { return name; }
  public String getWrapperLibName() { return wrapperLibName; }
  public String getNativeNumLibsPath() { return nativeNumLibsPath; }

  public abstract int getWrapperType();
}
