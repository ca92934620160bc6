// Stand-in for the licensed third-party optimizer's progress monitor; it cannot be had.
package com.xj.optimization;

public interface OptimizationMonitor
{
    boolean monitor(int stepsDone, boolean feasible, double[] x, double objective);
}
