/*
 * Backs a variable whose value is a HyperArray, read and written through get and set. Copies to
 * and from solver arrays use the array's flat storage. Delayed values are rebuilt from a flat
 * sample with the current value's dimensions.
 */
package com.xj.anylogic;

import com.xj.solvers.BaseFunction;

public abstract class VariableRefHyper extends VariableRefObject
{
  static int copyMatrixToArray( HyperArray x, Object z, int row )
  {
    // The count sizes the copy and is returned so the caller can move its index past this
    // variable.
    int elements = x.getElements();
    System.arraycopy( x.getArray(), 0, z, row, elements );
    return elements;
  }

  public int copyToArray( Object z, int row )
  {
    return copyMatrixToArray( ( HyperArray ) get(), z, row );
  }

  public int copyFromArray( Object z, int row )
  {
    HyperArray x = ( HyperArray ) get();
    int elements = x.getElements();
    // Copies into the storage taken from the current value; set is not called, so the value object
    // stays the same.
    System.arraycopy( z, row, x.getArray(), 0, elements );
    return elements;
  }

  public void assign( BaseFunction x )
  {
    set( ( ( HyperFunction ) x ).value() );
  }

  public int getElements()
  {
    return ( ( HyperArray ) get() ).getElements();
  }

  public HyperArray delay( double delay )
  {
    HyperArray x = ( HyperArray ) get();
    // The buffer is sized from the current value, and the result reuses that value's dimensions.
    double[] v = new double[ x.getElements() ];
    super.getDelayedPoint( v, delay );
    return new HyperArray( x.getDimensions(), v );
  }

  public HyperArray delay( double delay, HyperArray _default )
  {
    HyperArray x = ( HyperArray ) get();
    double[] v = new double[ x.getElements() ];

    if ( !getDelayedPoint( v, delay ) )
      return _default;
    return new HyperArray( x.getDimensions(), v );
  }

  public HyperArray delay( double delay, double _default )
  {
    HyperArray x = ( HyperArray ) get();
    double[] v = new double[ x.getElements() ];

    // With no sample, a new array of the current dimensions is built from the scalar default.
    if ( !getDelayedPoint( v, delay ) )
      return new HyperArray( x.getDimensions(), _default );
    return new HyperArray( x.getDimensions(), v );
  }

  public void saveDelayPoint()
  {
    if ( delayFunction != null )
    {
      HyperArray x = ( HyperArray ) get();
      double[] v = new double[ x.getElements() ];
      copyMatrixToArray( x, v, 0 );
      super.saveDelayPoint( v );
    }
  }

  public String getInspect()
  {
    if ( get() == null )
      return super.getInspect();
    return ( ( HyperArray ) get() ).getInspect();
  }
}
