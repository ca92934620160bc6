/*
 * Contract for a computable relation with argument Variables, a target Variable and a timed flag,
 * evaluated as an Object, as a double or into an array.
 */
package com.xj.solvers;

public interface Equation
{
        public abstract Object calculate() throws Exception;
        public abstract double calculateDouble() throws Exception;
        public abstract Variable[] getArgs();
        public abstract Variable getVar();
        public abstract boolean isTimed();
        public abstract int calculateToArray(Object destArray, int linePos);
}
