package com.xj.anylogic;

/**
 * Base of the timers. A timer is a thread with one event: its ready time has come.
 */
public abstract class TimerBase extends ThreadBaseImpl
{
  /**
   * Starts the timer and registers it with the owner.
   */
  public TimerBase( ActiveObject owner )
  {
    // Runs before the subclass's field initializers, so the timer is registered before its own
    // fields are set.
    owner.startThread( this );
  }

  /**
   * The timer's action, run by step.
   */
  public abstract void action();

  public void reset()
  {
    // An infinite ready time keeps the timer from ever being ready.
    setReadyTime( Double.POSITIVE_INFINITY );
  }

  public int getReadyEvents()
  {
    return readyTime <= Engine.getTime() ? 1 : 0;
  }
}
