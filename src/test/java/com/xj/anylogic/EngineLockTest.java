package com.xj.anylogic;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class EngineLockTest
{
  /** While a model runs in real time, a control or mouse thread gets the engine lock after a step or two,
   *  though the solver sleeps under the lock to keep real time. */
  @Test
  void lockIsNotStarvedByTheEngineThread() throws Exception
  {
    Thread model = new Thread( () -> {
      Engine.setRoot( new ActiveObject()
      {
        double x = 1;
        VariableRefDouble xRef = new VariableRefDouble()
        {
          public double getDoubleValue() { return x; }
          public void setDoubleValue( double v ) { x = v; }
        };
        public void create() { xRef.setup( this, "x", false ); }
        protected void getEquations() { addDE( xRef, new DoubleFunction() { public double value() { return -x; } } ); }
      } );
      Engine.setStopConditionTime( 10 );
      Engine.setRealTimeMode( true );
      Engine.start( new String[0] );
    } );
    // A daemon thread, so a run still going at the end does not keep the Java VM alive.
    model.setDaemon( true );
    model.start();
    // Gives the model time to get into its real-time loop before the lock is measured.
    Thread.sleep( 500 );
    for( int i = 0; i < 3; i++ )
    {
      long t0 = System.currentTimeMillis();
      Engine.get().lockUpdates();
      Engine.get().unlockUpdates();
      // A wait of 500 ms or more means the engine thread kept the lock through its sleeps.
      assertTrue( System.currentTimeMillis() - t0 < 500, "waited " + ( System.currentTimeMillis() - t0 ) + " ms" );
      Thread.sleep( 200 );
    }
    Engine.terminate();
  }
}
