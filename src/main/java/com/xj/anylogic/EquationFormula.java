/*
 * Binds a target variable to a function and evaluates that function as a scalar, matrix or
 * hyperarray. By default the calculate methods return the function's value; in equation mode they
 * return the residual, the function value minus the variable's current value. assign writes the
 * function into the variable instead. calculateToArray packs the result into a flat primitive
 * array so several formulas can share one buffer.
 */
package com.xj.anylogic;

import Jama.Matrix;
import com.xj.solvers.BaseFunction;
import com.xj.solvers.Formula;
import com.xj.solvers.Variable;

import java.lang.reflect.Array;

class EquationFormula implements Formula {
    public EquationFormula(Variable var, BaseFunction func) {
        this.var = var;
        this.func = func;
    }

    public EquationFormula(Variable var, BaseFunction func, boolean timed, Variable[] args) {
        this.var = var;
        this.func = func;
        this.timed = timed;
        this.args = args;
    }

    public EquationFormula(Variable var, BaseFunction func, Variable[] args) {
        this.var = var;
        this.func = func;
        this.timed = false;
        this.args = args;
    }

    public boolean isTimed() {
        return this.timed;
    }

    public void assign() {
        this.var.assign(this.func);
    }

    public Variable getVar() {
        return this.var;
    }

    public Variable[] getArgs() {
        return this.args;
    }

    public Object calculate() {
        // Treats the function as vector-valued; in equation mode the result is f() minus the
        // variable's current matrix, which is zero when the equation holds.
        return this.asEquation?MatrixOp.sub(((VectorFunction)this.func).value(), (Matrix)this.var.get()):((VectorFunction)this.func).value();
    }

    public double calculateDouble() {
        // Example: a function value of 5.0 and a variable of 3.0 give 2.0 in equation mode and 5.0
        // otherwise.
        double val = this.asEquation?((DoubleFunction)this.func).value() - this.var.getDoubleValue():((DoubleFunction)this.func).value();
        // A NaN is written to the engine log and raised as an ArithmeticException, not returned.
        if(Double.isNaN(val)) {
            String mes = "NaN encountered while evaluating equation: " + this.toString();
            Engine.get().log.println("Error: " + mes);
            throw new ArithmeticException(mes);
        } else {
            return val;
        }
    }

    /**
     * Dispatches on the variable's reference kind and writes into arr through reflection, starting
     * at index from. The return value is the number of slots written, so a caller can advance its
     * offset for the next formula.
     */
    public int calculateToArray(Object arr, int from) {
        if(this.var instanceof VariableRefDouble) {
            double value = ((DoubleFunction)this.func).value();
            if(this.asEquation) {
                value -= this.var.getDoubleValue();
            }

            Array.setDouble(arr, from, value);
            return 1;
        } else if(this.var instanceof VariableRefVector) {
            Matrix m = ((VectorFunction)this.func).value();
            if(this.asEquation) {
                m = m.minus((Matrix)this.var.get());
            }

            return VariableRefVector.copyMatrixToArray(m, arr, from);
        } else if(this.var instanceof VariableRefHyper) {
            HyperArray h = ((HyperFunction)this.func).value();
            if(this.asEquation) {
                h = HyperArray.sub(h, (HyperArray)this.var.get());
            }

            return VariableRefHyper.copyMatrixToArray(h, arr, from);
        } else {
            // Variable kinds not listed above write nothing and report zero slots.
            return 0;
        }
    }

    public String toString() {
        return this.func.toString();
    }

    public void asEquation(boolean equation) {
        this.asEquation = equation;
    }

    Variable var = null;
    BaseFunction func = null;
    Variable[] args = null;
    boolean timed = false;
    /**
     * When true, the calculate methods return residuals rather than plain function values.
     */
    boolean asEquation = false;
}
