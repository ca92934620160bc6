package com.xj.anylogic;

/**
 * Timer that runs its action after the given delay from the current model time.
 */

public abstract class DynamicTimer extends TimerBase
{
	public DynamicTimer(ActiveObject owner, double delay)
	{
		super(owner);
		// The timer fires at the model time of construction plus delay. A delay of 0 makes it
		// ready at the current time.
		setReadyTime(Engine.getTime() + delay);
	}
	public DynamicTimer(ActiveObject owner, double delay, String name)
	{
		super(owner);
		setName(name);
		setReadyTime(Engine.getTime() + delay);
	}
	
	/** Creates a timer owned by the model root. */
	public DynamicTimer(double delay)
	{
		this(Engine.getRoot(), delay);
	}
	public DynamicTimer(double delay, String name)
	{
		this(Engine.getRoot(), delay, name);
	}

	public boolean step()
	{
		try
		{
			// An exception from action is traced and recorded as a model error, not thrown to the
			// caller.
			action();
		}
		catch (Throwable e)
		{
			Engine.traceException(e);
			Engine.setError("Exception during dynamic timer '" + getFullName() + "' action: " + e.toString());
		}

		// Notify break watchers about the object change
		if (Engine.engine.hasBreakObjects())
		{
			Engine.engine.breakSetObjectChange(getFullName());
		}

		return false;
	}
	public void reset()
	{
		super.reset();
		// Besides the base reset, the timer unregisters itself.
		unregister();
	}
}
