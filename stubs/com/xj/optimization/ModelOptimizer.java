// Stand-in for the licensed third-party optimizer's ModelOptimizer; it cannot be had, so no licence is granted.
package com.xj.optimization;

public class ModelOptimizer
{
    /** No licence level unlocks the optimizer. */
    public static void setLicense(int licenseType)
    {
    }
}
