package com.xj.anylogic;

/**
 * Base thread interface. A thread action is specified
 * either by a state chart or a process.
 */
public interface ThreadBase
{
	/**
	 * Forces active object thread termination
	 */
	public void stop();
    
    /**
     * Initializes the thread with the enclosing active object
     */
    void setOwner(com.xj.anylogic.ActiveObject owner);
    
    /**
     * Unregisters the thread from the variables and states
     */
    void unregister();
    
    /**
     * Executes step
     * @return true if the thread has actually changed state
     */
	boolean step();

	public int getReadyEvents();

	public double getReadyTime();

	public void setReadyTime(double d);

	public void setSelectedEvent(int i);

	public int getSelectedEvent();

	public boolean isSuspended();

	public void suspend();

	public void resume();

	public com.xj.anylogic.ActiveObject getThreadOwner();

	public void setName(String s);

	public String getName();
	
	public String getFullName();

	public void notifyChangeEvent();

	public void notifyStaticEvent();

	public long getStamp();

	public void onActivated();

	/**
	 * Ready state, together with the ready time and ready events, is what the engine uses to
	 * choose the next thread to step.
	 */
	public boolean isReady();

    boolean checkChangeEvents();

    public void bpClearAll();
 
    public boolean bpSet(String id);
 
    public boolean bpReset(String id);
 
    /**
     * Breakpoint calls take string ids; bpSet and bpReset return a boolean result.
     */
    public boolean bpCheck(boolean flag);   
}
