// Stand-in for the licensed third-party optimizer's objective callback; it cannot be had.
package com.xj.optimization;

public interface OptimizationCallback
{
    double objectiveCallback(double[] p);
    double[] requirementsCallback(double[] p);
}
