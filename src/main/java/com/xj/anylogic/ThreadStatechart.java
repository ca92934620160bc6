package com.xj.anylogic;

import java.util.List;

/**
 * Engine thread that runs a statechart. Steps, ready events, the selected event, change and
 * static events, equations and breakpoints are the statechart's own.
 */
public class ThreadStatechart extends ThreadBaseImpl
{
  public ThreadStatechart( Statechart sc )
  {
    this.sc = sc;

    // The statechart gets this thread as its peer.
    sc.setPeer( this );
  }

  public Statechart getStatechart()
  {
    return sc;
  }

  void start()
  {
    sc.startup();
  }

  public boolean step()
  {
    return sc.step();
  }

  public int getReadyEvents()
  {
    return sc.getReadyEvents();
  }

  public void setSelectedEvent( int i )
  {
    sc.setSelectedEvent( i );
  }

  public int getSelectedEvent()
  {
    return sc.getSelectedEvent();
  }

  /**
   * The statechart caches its ready count until notified, so a thread woken (by its timeout, or
   * by the engine) has it recounted. Only a suspended thread notifies: the statechart's own
   * resume comes back here.
   */
  public void resume()
  {
    if( isSuspended() )
    {
      // The thread is back in the ready list before the statechart recounts its events.
      super.resume();

      sc.notifyEvent();
    }
  }

  public void stop()
  {
    // The statechart stops before the thread leaves the engine's lists.
    sc.stop();

    super.stop();
  }

  boolean hasActiveEquations()
  {
    return sc.hasActiveEquations();
  }

  void collectEquations( List mathDL, List mathAL, List mathFL )
  {
    sc.collectEquations( mathDL, mathAL, mathFL );
  }

  public void notifyChangeEvent()
  {
    sc.notifyChangeEvent();
  }

  public void notifyStaticEvent()
  {
    sc.notifyStaticEvent();
  }

  public void notifyEvent()
  {
    sc.notifyEvent();
  }

  public boolean checkChangeEvents()
  {
    return sc.checkChangeEvents();
  }

  public void bpClearAll()
  {
    sc.bpClearAll();
  }

  public boolean bpSet( String id )
  {
    return sc.bpSet( id );
  }

  public boolean bpReset( String id )
  {
    return sc.bpReset( id );
  }

  public boolean bpCheck( boolean before )
  {
    // Before the step the selected event is checked; after it, -1.
    return sc.bpCheck( before ? sc.getSelectedEvent() : -1 );
  }

  private Statechart sc;
}
