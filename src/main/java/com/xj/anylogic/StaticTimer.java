/*
 * A timer that stores its timeout on restart(timeout) and schedules readiness at current time plus
 * timeout; restart() reuses the last timeout. step clears the active flag, runs action, and
 * reports any throwable through Engine.setError instead of propagating it. Both restart and step
 * notify the engine's object-change breakpoints when any exist.
 */
package com.xj.anylogic;

/**
 * Timer that remembers its timeout and can be restarted with it.
 */
abstract public class StaticTimer extends com.xj.anylogic.TimerBase
{
	public StaticTimer(com.xj.anylogic.ActiveObject owner)
	{
		super(owner);
		active = false;
		reset();
	}

	public void restart(double timeout)
	{
		defaultTimeout = timeout;
		setReadyTime(com.xj.anylogic.Engine.getTime() + timeout);
		active = true;
		if(com.xj.anylogic.Engine.engine.hasBreakObjects())
			com.xj.anylogic.Engine.engine.breakSetObjectChange(getFullName());
	}

	public void restart()
	{
		restart(defaultTimeout);
	}

	public void reset()
	{
		active = false;
		super.reset();
	}

	public boolean isActive()
    {
        return active;
    }

	/**
	 * Executes timer action
	 * 
	 * @return Always true
	 */
	public boolean step()
    {
        // Resetting before running the action lets the action call restart and leave the timer
        // active.
        reset();
        try
        {
            action();
        }
        catch(Throwable t)
        {
            com.xj.anylogic.Engine.traceException(t);
            com.xj.anylogic.Engine.setError("Exception during static timer '" + getFullName() + "' action: " + t.toString());
        }
        if(com.xj.anylogic.Engine.engine.hasBreakObjects())
            com.xj.anylogic.Engine.engine.breakSetObjectChange(getFullName());
        return true;
    }

	private boolean active = false;
	/**
	 * Stays 0 until restart(timeout) is called, so an earlier restart() schedules at the current
	 * time.
	 */
	private double defaultTimeout = 0.0D;
}
