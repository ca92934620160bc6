/*
 * Links a destination variable to a source variable. assign copies the source value across, while
 * the calculate methods return the source value or, in equation mode, the residual source minus
 * destination. Scalar, matrix and hyperarray references are handled in separate branches, and
 * getArgs reports the single source as the link's only dependency.
 */
package com.xj.anylogic;

import Jama.Matrix;
import com.xj.solvers.Link;
import com.xj.solvers.Variable;

import java.lang.reflect.Array;

class EquationLink implements Link {
    public EquationLink(Variable dest, Variable source) {
        this.dest = dest;
        this.source = source;
    }

    public void assign() {
        // Scalars go through the double accessors; every other kind passes the object returned by
        // get.
        if(this.source instanceof VariableRefDouble) {
            this.dest.setDoubleValue(this.source.getDoubleValue());
        } else {
            this.dest.set(this.source.get());
        }

    }

    public int calculateToArray(Object arr, int from) {
        if(this.source instanceof VariableRefDouble) {
            double value = this.source.getDoubleValue();
            // Example: a source of 4.0 and a destination of 1.5 give a residual of 2.5.
            if(this.asEquation) {
                value -= this.dest.getDoubleValue();
            }

            Array.setDouble(arr, from, value);
            return 1;
        } else if(this.source instanceof VariableRefVector) {
            Matrix m = (Matrix)this.source.get();
            if(this.asEquation) {
                m = m.minus((Matrix)this.dest.get());
            }

            return VariableRefVector.copyMatrixToArray(m, arr, from);
        } else if(this.source instanceof VariableRefHyper) {
            HyperArray h = (HyperArray)this.source.get();
            if(this.asEquation) {
                h = HyperArray.sub(h, (HyperArray)this.dest.get());
            }

            return VariableRefHyper.copyMatrixToArray(h, arr, from);
        } else {
            // Unrecognised reference kinds write nothing and return zero slots.
            return 0;
        }
    }

    public Variable getVar() {
        return this.dest;
    }

    public Variable[] getArgs() {
        return new Variable[]{this.source};
    }

    public boolean isTimed() {
        // A link never depends on time, unlike EquationFormula, which carries a timed flag.
        return false;
    }

    public void asEquation(boolean equation) {
        this.asEquation = equation;
    }

    public Object calculate() {
        // Equation mode casts both values to Matrix; scalar links are served by calculateDouble.
        return this.asEquation?MatrixOp.sub((Matrix)this.source.get(), (Matrix)this.dest.get()):this.source.get();
    }

    public double calculateDouble() {
        return this.asEquation?this.source.getDoubleValue() - this.dest.getDoubleValue():this.source.getDoubleValue();
    }

    public String toString() {
        return this.dest + " = " + this.source;
    }

    private Variable dest = null;
    private Variable source = null;
    private boolean asEquation = false;
}
