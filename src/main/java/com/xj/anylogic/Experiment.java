/*
 * Base for an experiment that registers itself with Engine and starts it. runModel destroys any
 * previous model, installs and initialises the new root, records its parameters, then executes the
 * engine. createRunResults snapshots each public field that has a matching one-argument set_
 * method and clears datasets from older runs.
 */
package com.xj.anylogic;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public abstract class Experiment {
    public void run(String args[]) {
        Engine.setExperiment(this);
        Engine.start(args);
    }

    public abstract void runExperiment();

    public void runModel(ActiveObject aRoot) {
        // The previous model is destroyed first, so only the new root is active.
        if(Engine.getRoot() != null) {
            Engine.engine.doDestroyModel();
        }

        Engine.setRoot(aRoot);
        if(aRoot != null) {
            aRoot.onEngineCreate();
            aRoot.engineControl();
        }

        // The run's parameters are recorded before the model executes; with no root there is no run.
        if(aRoot != null) {
            this.createRunResults(aRoot);
        }
        Engine.executeAll();
    }

    private void createRunResults(ActiveObject aRoot) {
        RunResults rr = new RunResults();
        Method[] ms = aRoot.getClass().getMethods();

        for(int i = 0; i < ms.length; ++i) {
            Method m = ms[i];
            // Example: a public method set_speed(x) paired with a public field speed records that
            // field's current value under the key speed.
            if(m.getName().startsWith("set_") && m.getParameterTypes().length == 1) {
                try {
                    Field field = aRoot.getClass().getField(m.getName().substring(4));
                    Object value = field.get(aRoot);
                    rr.parameters.put(field.getName(), value);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }

        Engine.engine.runResults.add(rr);
        // Drop the datasets of the run that is now ten runs back
        int oldIndex = Engine.engine.runResults.size() - 10;
        // With 12 results, index 2 is cleared, leaving datasets on indices 3 to 11.
        if(oldIndex >= 0) {
            ((RunResults)Engine.engine.runResults.get(oldIndex)).datasets.clear();
        }

    }

    public void setParameters(ActiveObject root) {
    }
}
