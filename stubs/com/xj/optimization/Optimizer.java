// Stand-in for the licensed third-party optimizer; it cannot be had, so no licence is granted and it never optimizes.
package com.xj.optimization;

public class Optimizer
{
    public Optimizer(String name, OptimizationCallback callback, OptimizationMonitor monitor)
    {
    }

    /** No licence level unlocks the optimizer. */
    public static void setLicense(int licenseType)
    {
    }

    public double bestObjective()
    {
        return Double.NaN;
    }

    public boolean isBestFeasible()
    {
        return false;
    }

    public boolean inProgress()
    {
        return false;
    }

    public boolean isFinished()
    {
        return false;
    }

    /** Without a licence the optimizer cannot run: an error has occurred. */
    public boolean errorOccured()
    {
        return true;
    }

    public double[] bestSolution()
    {
        return null;
    }

    public int getVariablesNumber()
    {
        return 0;
    }
}
