/*
 * Adapts a variable holding one double to the solver's copy, assign and delay operations. Each
 * operation moves a single element through getDoubleValue and setDoubleValue.
 */
package com.xj.anylogic;

import com.xj.solvers.BaseFunction;

import java.lang.reflect.Array;

public abstract class VariableRefDouble extends VariableRef
{
  public Object get()
  {
    return null;
  }

  public void set( Object x )
  {
  }

  public String getInspect()
  {
    return getDoubleValue() + "";
  }

  void set( String s )
  {
    setDoubleValue( Double.parseDouble( s ) );
  }

  public int copyToArray( Object z, int row )
  {
    // Fills the one slot at row; returning 1 tells the caller how far to advance.
    Array.setDouble( z, row, getDoubleValue() );
    return 1;
  }

  public int copyFromArray( Object z, int row )
  {
    setDoubleValue( Array.getDouble( z, row ) );
    return 1;
  }

  public void assign( BaseFunction x )
  {
    double result = ( ( DoubleFunction ) x ).value();

    // A NaN is logged and thrown rather than stored, so the old value remains.
    if ( Double.isNaN( result ) )
    {
      String message = "NaN encountered while evaluating function: " + x;
      Engine.log.println( "Error: " + message );
      throw new ArithmeticException( message );
    }
    this.setDoubleValue( result );
  }

  public int getElements()
  {
    return 1;
  }

  public double delay( double delay )
  {
    getDelayedPoint( _delayValues, delay );
    return _delayValues[ 0 ];
  }

  public double delay( double delay, double _default )
  {
    if ( !getDelayedPoint( _delayValues, delay ) )
      return _default;
    return _delayValues[ 0 ];
  }

  public void saveDelayPoint()
  {
    // Nothing is recorded until a delay call has created delayFunction.
    if ( delayFunction != null )
    {
      _delayValues[ 0 ] = getDoubleValue();
      super.saveDelayPoint( _delayValues );
    }
  }

  /**
   * One buffer shared by all instances, read right after each fill.
   */
  private static double[] _delayValues = new double[ 1 ];

}
