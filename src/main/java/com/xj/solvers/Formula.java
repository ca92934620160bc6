/*
 * Equation that can also assign its result and switch into equation mode.
 */
package com.xj.solvers;

public interface Formula extends Equation
{
        public abstract void assign() throws Exception;
        public abstract void asEquation(boolean isEqFlag);
}
