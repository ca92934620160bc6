package com.xj.anylogic.animation;

import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;

import javax.media.j3d.Behavior;
import javax.media.j3d.WakeupCondition;
import javax.media.j3d.WakeupOnBehaviorPost;

class Animation3DUpdateBehavior extends Behavior 
{
	//fields
	static final int POST_ID = 777;
	/**
	 * Woken only by posts of POST_ID from this same behaviour, so other posts do not trigger it.
	 */
	WakeupCondition condition = new WakeupOnBehaviorPost(this, POST_ID);
	Object sync = new Object();
	Runnable targetCode = null;
	Throwable targetCodeError = null;
	boolean done = false;
	// Set by the panel; Java3D runs no behaviour while its window is minimized or closed.
	Animation3DPanel panel = null;
	
	public void initialize()
	{
		wakeupOn(condition);
	}
	
	public void processStimulus(Enumeration criteria)
	{
		try
		{
			if (targetCode != null)
				targetCode.run();
		}
		catch (Throwable e)
		{
			// The error is stored rather than thrown so the waiting thread can rethrow it and the
			// behaviour keeps running.
			targetCodeError = e;
		}
		finally
		{
			synchronized (sync)
			{
				done = true;
				sync.notify();
			}
		}
		
		// Re-arming is needed after every stimulus, or the behaviour would fire once and never
		// again.
		wakeupOn(condition);
	}
	
	//behavior scheduling, synchronized invocator
	public void invokeAndWait(Runnable code) throws InvocationTargetException, InterruptedException
	{
		synchronized (sync)
		{
			targetCode = code;
			done = false;

			// The post is sent while holding the lock, so the notify in processStimulus cannot
			// happen before wait starts.
			postId(POST_ID);

			try
			{
				// The wait ends when the window is minimized or closed, since the update cannot run then.
				while (!done && panel.isShown())
					sync.wait(100);
			}
			finally
			{
				// Cleared even if the wait is interrupted, so an old task is not run by a later
				// stimulus.
				targetCode = null;
				if (targetCodeError != null)
				{
					InvocationTargetException exc = new InvocationTargetException(targetCodeError);
					// Cleared before throwing so the next call does not report the same error
					// again.
					targetCodeError = null;
					throw exc;
				}
			}
		}
	}
}
