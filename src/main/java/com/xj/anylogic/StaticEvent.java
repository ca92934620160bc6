package com.xj.anylogic;

/**
 * A simple generic event.
 */
public class StaticEvent extends com.xj.statechart.StaticEvent 
{
    /**
     * Initializes this static event with the specified owner and name 
     * 
     * @param owner
     *            The active object that will keep a reference to this event
     * @param name
     *            The event name, if specified
     */
    public void setup(ActiveObject owner, String name)
    {
        // The owner is used without a null check, so it must be non-null.
        this.name = name;
        this.owner = owner;
        this.owner.register(this);
    }

    /**
     * Returns event name
     * 
     * @return Event name
     */
    public final String getName()
    {
        // Without a name a hex hash is used, so unnamed events are told apart only per instance.
        return name != null ? name : "event-" + Integer.toHexString(hashCode());
    }

    protected void finalize()
    {
        // Unregistering happens only when the event is finalized, which the garbage collector may
        // delay or skip.
        if(owner != null)
            owner.unregister(this);
    }

    /**
     * An owner of this static event
     */
    public ActiveObject getOwner()
    {
        return owner;
    }

    private ActiveObject owner = null;
    private String name = null;
}
