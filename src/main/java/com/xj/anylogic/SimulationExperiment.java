package com.xj.anylogic;

/**
 * A common ancestor to simulation experiments
 */
abstract public class SimulationExperiment extends Experiment
{
}
