/*
 * Runs an optimizer that evaluates the model once per candidate parameter vector. getOptimizer
 * builds the optimizer on first call and wires in a callback and a monitor: the objective callback
 * runs the model through runModel and keeps the returned Agent, and the requirements callback
 * reads from that same Agent, so it depends on the objective having been evaluated first for the
 * same point. The monitor copies the latest step count, feasibility, objective and parameters into
 * the fields behind the accessors, and appends the optimizer's best result so far to
 * bestObjectives. Parameter names are kept in a separate list.
 */
package com.xj.anylogic;

import com.xj.optimization.OptimizationCallback;
import com.xj.optimization.OptimizationMonitor;
import com.xj.optimization.Optimizer;

import java.util.Vector;

public abstract class OptimizationExperiment extends Experiment
{
    /**
     * Holds one best objective value and whether it was feasible; the monitor appends one per
     * call.
     */
    class Objective
    {
        double value;
        boolean feasible;

        public Objective(double value, boolean feasible)
        {
            this.value = value;
            this.feasible = feasible;
        }
    }

    // optimizer
    private Optimizer optimizer = null;
    /**
     * Agent from the most recent runModel call, shared by both callbacks.
     */
    private Agent currentAgent;

    // monitored values
    private int stepsDone = 0;
    private boolean feasible = false;
    private double objective = 0;
    private double [] parameters = null;

    // agent interface
    public interface Agent
    {
        double getCurrentObjective();
        double [] getCurrentRequirements();
    }

    protected abstract Agent runModel(double [] parameters);

    public int stepsDone ()
    {
        return stepsDone;
    }

    public boolean feasible ()
    {
        return feasible;
    }

    public double objective ()
    {
        return objective;
    }

    public double [] parameters ()
    {
        return parameters;
    }
    
    Vector bestObjectives = new Vector();

    public Optimizer getOptimizer ()
    {
        if (optimizer == null)
        {
            optimizer = new Optimizer("OptQuest Optimizer",
            new OptimizationCallback()
            {
                public double objectiveCallback (double[] p)
                {
                    currentAgent = runModel(p);
                    return currentAgent.getCurrentObjective();
                }

                public double[] requirementsCallback (double [] p)
                {
                    // Ignores p and reads the agent saved by the last objectiveCallback; before
                    // any objective evaluation currentAgent is null.
                    return currentAgent.getCurrentRequirements();
                }
            },
            new OptimizationMonitor()
            {
                public boolean monitor (int stepsDone, boolean feasible, double [] x, double objective)
                {
                    OptimizationExperiment.this.stepsDone = stepsDone;
                    OptimizationExperiment.this.feasible = feasible;
                    OptimizationExperiment.this.objective = objective;
                    OptimizationExperiment.this.parameters = x;
                    bestObjectives.add( new Objective(optimizer.bestObjective(),optimizer.isBestFeasible()) );
                    return true;
                }
            });
        }
        return optimizer;
    }

    public Vector getParameterNames()
	{
		return parameterNames;
	}

    public void addParameterName(String name)
	{
		parameterNames.add(name);
	}
    /**
     * Adds sz indexed names; for example, name "w" with sz 2 adds "w[0]" and "w[1]", and an sz of
     * zero or less adds nothing.
     */
    public void addParameterName(String name, int sz)
	{
		for (int i = 0; i < sz; i++)
		{
			parameterNames.add(name + "[" + i + "]");
		}
	}
    private Vector parameterNames = new Vector();
}
