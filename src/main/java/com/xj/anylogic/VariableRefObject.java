/*
 * Gives object-valued variables inert defaults that subclasses override. The double accessors
 * ignore writes and read 0, and the copy and assign hooks move nothing and report zero elements.
 */
package com.xj.anylogic;

import com.xj.solvers.BaseFunction;

public abstract class VariableRefObject extends VariableRef
{
  public abstract Object get();
  public abstract void set( Object x );

  public void setDoubleValue( double x )
  {
  }

  public double getDoubleValue()
  {
    return 0;
  }

  public String getInspect()
  {
    final Object x = get();
    return x != null ? x.toString():"null";
  }

  public int copyToArray( Object z, int row )
  {
    return 0;
  }

  public int copyFromArray( Object z, int row )
  {
    return 0;
  }

  public void assign( BaseFunction x )
  {
  }

  public int getElements()
  {
    return 0;
  }

  public void saveDelayPoint()
  {
  }
}
