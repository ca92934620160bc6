/*
 * Holds the settings of a custom native wrapper: library, main, init and close procedure names and
 * a list of name/value params, reporting WRAPPER_TYPE_CUSTOM. There are no setters here, so
 * subclasses such as MethodSpecCustomStr fill the protected fields.
 */
package com.xj.jnumeric.nativemethod;

public class MethodSpecCustom extends MethodSpecBase {

        public static class ParamsPair {
                public String name;
                public String value;
        }

        protected String libName;
        protected String procName;
        protected String initProcName;
        protected String closeProcName;

        /**
         * getParams returns this array itself, so callers share it.
         */
        protected ParamsPair[] params;

        protected MethodSpecCustom() {

        }

        public int getWrapperType() {
                return WRAPPER_TYPE_CUSTOM;
        }

        public String getLibName() {
                return libName;
        }

        public String getProcName() {
                return procName;
        }
        public String getInitProcName() {
                return initProcName;
        }

        public String getCloseProcName() {
                return closeProcName;
        }

        public ParamsPair[] getParams() {
                return params;
        }
}
