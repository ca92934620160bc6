package com.xj.anylogic;

import java.lang.reflect.InvocationTargetException;

/**
 * Process: the owner's public method without arguments, named when the process is started, runs
 * on its own Java thread and takes turns with the engine. step() hands control to it and waits
 * until it delays, waits for an event or returns.
 */
public class ThreadNative extends ThreadBaseImpl
{
  public ThreadNative( String name )
  {
    methodName = name;
  }

  /**
   * @return false when the method has returned
   */
  public boolean step()
  {
    if( process == null )
    {
      // The Java thread is created at the first step, so the method does not start until the
      // engine gives its first turn.
      process = new Thread()
      {
        public void run()
        {
          runProcess();
        }
      };

      // Daemon, so a process that never returns does not keep the JVM alive.
      process.setDaemon( true );
      process.setName( getFullName() );
      process.start();
    }

    // The engine thread blocks here until the process delays, waits for an event or ends.
    handOver();

    return !finished;
  }

  /**
   * Ready when its time has come, or when the event it waits for came.
   */
  public int getReadyEvents()
  {
    // delay(2) at time 5 sets the ready time to 7; the process is ready from 7 on, or earlier if
    // the awaited event comes.
    return ( event != null && eventCame ) || readyTime <= Engine.getTime() ? 1 : 0;
  }

  public void notifyStaticEvent()
  {
    if( event != null )
    {
      eventCame = true;

      resume();
    }
  }

  /**
   * A process waiting in delay or waitEvent is ended there before the thread is unregistered.
   */
  public void stop()
  {
    // A process stopping itself only unregisters; handing over to itself would wait forever.
    if( process != null && !finished && Thread.currentThread() != process )
    {
      // Set before the hand-over, so the woken process throws Stopped out of handBack and its
      // finally gives control back.
      stopping = true;

      handOver();
    }

    super.stop();
  }

  /**
   * Called on the process thread: waits dt model time units.
   */
  void delay( double dt )
  {
    setReadyTime( Engine.getTime() + dt );

    handBack();
  }

  int waitEvent( StaticEvent event )
  {
    return waitEvent( event, Double.POSITIVE_INFINITY );
  }

  /**
   * Called on the process thread: waits until the event is set or the timeout has passed.
   *
   * @return 1 when the event came (or was already set), 0 on timeout
   */
  int waitEvent( StaticEvent event, double timeout )
  {
    // An event that is already set counts as having come.
    eventCame = event.isReady();
    this.event = event;

    event.addActivity( this );

    // With no timeout the ready time is infinite, so only the event can wake the thread.
    setReadyTime( Engine.getTime() + timeout );

    try
    {
      handBack();
    }
    finally
    {
      // Runs on timeout, on the event, and when Stopped is thrown.
      event.removeActivity( this );

      this.event = null;
    }

    return eventCame ? 1 : 0;
  }

  private void runProcess()
  {
    // The process waits for the engine's first hand-over.
    waitTurn();

    try
    {
      // A process stopped before its first turn never runs its method.
      if( !stopping )
      {
        getThreadOwner().getClass().getMethod( methodName ).invoke( getThreadOwner() );
      }
    }
    catch( InvocationTargetException e )
    {
      // Stopped only unwinds the method; it is not reported as an error.
      if( !( e.getCause() instanceof Stopped ) )
      {
        Engine.traceException( e.getCause() );
        Engine.setError( "Exception in process '" + getFullName() + "': " + e.getCause() );
      }
    }
    catch( Throwable e )
    {
      Engine.traceException( e );
      Engine.setError( "Exception in process '" + getFullName() + "': " + e );
    }
    finally
    {
      // Both flags change under the lock, so the engine's wait in handOver ends when the method
      // ends.
      synchronized( lock )
      {
        finished = true;
        running = false;

        lock.notifyAll();
      }
    }
  }

  /**
   * Engine side: lets the process run and waits until it gives control back.
   */
  private void handOver()
  {
    synchronized( lock )
    {
      running = true;

      lock.notifyAll();

      // Waits in a loop on the flag: spurious wakeups are absorbed and interrupts ignored.
      while( running )
      {
        try
        {
          lock.wait();
        }
        catch( InterruptedException e )
        {
        }
      }
    }
  }

  /**
   * Process side: gives control back to the engine and waits for the next turn.
   */
  private void handBack()
  {
    synchronized( lock )
    {
      // Clearing running is what lets the engine's handOver return.
      running = false;

      lock.notifyAll();
    }

    waitTurn();

    if( stopping )
    {
      // Stopped extends Error, so a catch of Exception in the model's method does not stop it.
      throw new Stopped();
    }
  }

  private void waitTurn()
  {
    synchronized( lock )
    {
      while( !running )
      {
        try
        {
          lock.wait();
        }
        catch( InterruptedException e )
        {
        }
      }
    }
  }

  /**
   * Thrown out of delay or waitEvent when the process is stopped.
   */
  private static class Stopped extends Error
  {
  }

  private final String methodName;
  private final Object lock = new Object();
  private Thread process = null;
  private boolean running = false;
  private boolean finished = false;
  private boolean stopping = false;
  private StaticEvent event = null;
  private boolean eventCame = false;
}
