package com.xj.anylogic;

import com.xj.statechart.Activity;

/**
 * Common part of every engine thread. A thread sits in one of the engine's lists: ready, delayed
 * (suspended with a finite ready time, ordered by that time) or suspended (infinite ready time).
 * suspend, resume and setReadyTime move it between them.
 */
public abstract class ThreadBaseImpl implements ThreadBase, Activity
{
  /**
   * Stops the thread. Ends in unregister, so the owner loses it.
   */
  public void stop()
  {
    unregister();
  }

  public void setOwner( ActiveObject owner )
  {
    this.owner = owner;
  }

  /**
   * Takes the thread off the engine's lists and off its owner. An unregistered thread is no
   * longer suspended, so a later resume does not put it back.
   */
  public void unregister()
  {
    Engine.engine.removeThread( this );

    // Cleared after the removal: resume then does nothing, so an unregistered thread is never put
    // back in the ready list.
    suspended = false;

    // A thread without an owner only leaves the engine's lists.
    if( owner != null )
    {
      owner.unregister( this );
    }
  }

  public abstract boolean step();

  public double getReadyTime()
  {
    return readyTime;
  }

  /**
   * A suspended thread is taken out and put back, so it lands in the delayed or the suspended list
   * according to the new time.
   */
  public void setReadyTime( double time )
  {
    if( suspended )
    {
      // Out and back in, because the delayed list is ordered by time: a thread moved from 10 to 3
      // goes ahead of one waiting until 5.
      Engine.engine.delSuspendedThread( this );

      readyTime = time;

      Engine.engine.addSuspendedThread( this );
    }
    else
    {
      readyTime = time;
    }
  }

  public void setSelectedEvent( int i )
  {
    selectedEvent = i;
  }

  public int getSelectedEvent()
  {
    return selectedEvent;
  }

  public boolean isSuspended()
  {
    return suspended;
  }

  public void suspend()
  {
    if( !suspended )
    {
      // Leaving the ready list is harmless when the thread is not in it; ThreadsList.remove
      // ignores such threads.
      Engine.engine.threadsReady.remove( this );

      suspended = true;

      Engine.engine.addSuspendedThread( this );
    }
  }

  public void resume()
  {
    if( suspended )
    {
      Engine.engine.delSuspendedThread( this );

      suspended = false;

      // A resumed thread joins the tail of the ready list, behind the threads already ready.
      Engine.engine.threadsReady.addTail( this );
    }
  }

  public ActiveObject getThreadOwner()
  {
    return owner;
  }

  public void setName( String name )
  {
    this.name = name;
  }

  public String getName()
  {
    return name;
  }

  public String getFullName()
  {
    // For example, owner "root" and name "gen" give "root.gen".
    return owner != null ? owner.getFullName() + "." + name : name;
  }

  public void notifyChangeEvent()
  {
  }

  public void notifyStaticEvent()
  {
  }

  public void notifyEvent()
  {
    // Any event wakes the thread.
    resume();
  }

  public long getStamp()
  {
    return stamp;
  }

  public void onActivated()
  {
    // The stamp is taken from the engine each time the thread is activated.
    stamp = Engine.getStamp();
  }

  public boolean isReady()
  {
    return getReadyEvents() > 0;
  }

  public boolean checkChangeEvents()
  {
    return false;
  }

  public void bpClearAll()
  {
    breakpoint = false;
  }

  public boolean bpSet( String id )
  {
    breakpoint = true;
    return true;
  }

  public boolean bpReset( String id )
  {
    breakpoint = false;
    return true;
  }

  /**
   * A thread without events of its own stops only before its step.
   */
  public boolean bpCheck( boolean before )
  {
    // The check after the step is always false here.
    return before && breakpoint;
  }

  /**
   * These links belong to ThreadsList and are never touched elsewhere.
   */
  ThreadBaseImpl next = null;
  ThreadBaseImpl prev = null;
  /**
   * An infinite ready time puts a suspended thread in the suspended list rather than the delayed
   * one.
   */
  double readyTime = Double.POSITIVE_INFINITY;

  private ActiveObject owner = null;
  private String name = null;
  private boolean suspended = false;
  /**
   * -1 means no event is selected.
   */
  private int selectedEvent = -1;
  private long stamp = 0;
  private boolean breakpoint = false;
}
