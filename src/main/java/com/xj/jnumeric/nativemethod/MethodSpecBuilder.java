/*
 * Picks the description class for a spec string of key=value pairs joined by "&", judging only by
 * the first pair.
 */
package com.xj.jnumeric.nativemethod;

import java.util.StringTokenizer;

public class MethodSpecBuilder {

  public MethodSpecBuilder() {
  }

  public static MethodSpecBase buildFromString(String str) {
    final String stAmpsPair = "&";
    final String stEqualsPair = "=";
    final String craWrapperType = "wrapperType";
    final String craWrapperTypeCustom = "custom";

    StringTokenizer st;

    st = new StringTokenizer(str, stAmpsPair);
    if (st.hasMoreTokens()) {
      String stToken = st.nextToken();
      StringTokenizer stPair = new StringTokenizer(stToken, stEqualsPair);
      // Only a pair like "wrapperType = custom" (case and surrounding spaces ignored) selects
      // MethodSpecCustomStr. Any other first pair, a pair with extra "=", or an empty string falls
      // through to MethodSpecCommonStr, and both receive the whole string.
      if (stPair.countTokens() == 2) {
        String key = stPair.nextToken().trim();
        String value = stPair.nextToken().trim();
        if (key.equalsIgnoreCase(craWrapperType)) {
          if (value.equalsIgnoreCase(craWrapperTypeCustom)) return new MethodSpecCustomStr(str); //Supports CUSTOM wrapper type
        }
      }
    }

    return new MethodSpecCommonStr(str); //CUSTOM wrapper type not found

  }

}
