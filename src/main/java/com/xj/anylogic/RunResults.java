/*
 * Holds two maps, parameters and datasets, both created empty on construction.
 */
package com.xj.anylogic;

import java.util.HashMap;
import java.util.Map;

/**
 * Run results: parameters and datasets
 */
class RunResults 
{
    Map parameters;
    Map datasets;

    RunResults()
    {
        parameters = new HashMap();
        datasets   = new HashMap();
    }
}
