package com.xj.anylogic;

/**
 * An interface that allows collaboration with external simulation schedulers 
 */
public interface StepHook
{
    /**
     * Called by engine when next scheduled event is known
     * @param time scheduled event time
     * @return Actual event time
     */
    double nextEvent(double time);
    
    /**
     * Called by engine when a time step is done
     */
    void timeStepDone();
}
