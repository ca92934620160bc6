// Stand-in for the licensed third-party optimizer's MIPOptimizer; it cannot be had, so no licence is granted.
package com.xj.optimization;

public class MIPOptimizer
{
    /** No licence level unlocks the optimizer. */
    public static void setLicense(int licenseType)
    {
    }
}
