package com.xj.anylogic;

import com.xj.solvers.Link;
import com.xj.solvers.Variable;

import java.util.Map;

/**
 * Base for model variables that the solver links by equations; each variable has at most one
 * source, the variable whose value it takes.
 */
public abstract class VariableRef implements Variable
{
  /**
   * Registers this variable with its owner, so the owner must be set up before this call.
   */
  public void setup(ActiveObject owner, String name, boolean isInput)
  {
    this.object = owner;
    this.name = name;
    this.isInput = isInput;
    object.register(this);
  }

  public ActiveObject getOwner() {return object;}

  /**
   * Set equality of two variables data, and also links diagram links between
   * them.
   * <br><br>The usual and recommended usage is to call this method from "this"
   * variable (receiver) while passing another variable as a parameter.
   * <code>Example: variableA.map( b )</code><br>
   * Use {@link #unmap} to break the link.
   * <br><br><b>Constraints:</b><br>
   * Both variables must go in the same direction (both "in" or both "out"),
   * otherwise an assertion fails.
   *
   * @param another
   *          The variable to link with. Both variables must be in the same
   *          direction.
   *
   * @see #unmap
   */
  public void map( VariableRef another )
  {
    Engine.assert_( another.isInput == isInput,
        "Illegal variables mapping: variables must have the same direction" );

    // For "in" variables the receiver feeds the argument; for "out" variables the argument feeds
    // the receiver, so the data flows outward.
    if ( isInput ) {
      makeLink( this, another );
    }
    else {
      makeLink( another, this );
    }
  }

  /**
   * Remove equality of two variables data, and also links diagram links between
   * them.
   * <br><br>The usual and recommended usage is to call this method from "this"
   * variable (receiver) while passing another variable as a parameter.
   * <code>Example: variableA.unmap( b )</code><br>
   * Use {@link #map} to create the link.
   * <br><br><b>Constraints:</b><br>
   * Both variables must go in the same direction (both "in" or both "out"),
   * otherwise an assertion fails.
   *
   * @param another
   *          The variable to remove the link with. Both variables must be in
   *          the same direction.
   *
   * @see #map
   */
  public void unmap( VariableRef another )
  {
    Engine.assert_( another.isInput == isInput,
        "Illegal variables mapping: variables must have the same direction" );
    // Mirrors the direction choice in map, so unmap removes exactly the link map made.
    if ( isInput ) {
      breakLink( this, another );
    }
    else {
      breakLink( another, this );
    }
  }

  /**
   * Set equality of two variables data, and also links diagram links between
   * them.
   * <br><br>The usual and recommended usage is to call this method from "this"
   * variable (receiver) while passing another variable as a parameter.
   * <code>Example: variableA.connect( outVar )</code><br>
   * Use {@link #disconnect} to break the link.
   * <br><br><b>Constraints:</b><br>
   * The variables must go in different directions (one "in" and one "out"),
   * otherwise an assertion fails.
   * <br><br><b>Restrictions:</b><br>
   * A variable can have at most one input connector.
   *
   * @param another
   *          The variable to link with. Both variables must be in different
   *          directions.
   *
   * @see #disconnect
   */

  public void connect( VariableRef another )
  {
    Engine.assert_( another.isInput != isInput,
        "Illegal variables connection: variables must have different directions" );

    // Data always flows from the "out" side to the "in" side, whichever variable is the receiver.
    if ( isInput ) {
      makeLink( another, this );
    }
    else {
      makeLink( this, another );
    }
  }

  /**
   * Remove equality of two variables data, and also links diagram links between
   * them.
   * <br><br>The usual and recommended usage is to call this method from "this"
   * variable (receiver) while passing another variable as a parameter.
   * <code>Example: variableA.disconnect( outVar )</code><br>
   * Use {@link #connect} to create the link.
   * <br><br><b>Constraints:</b><br>
   * The variables must go in different directions (one "in" and one "out"),
   * otherwise an assertion fails.
   *
   * @param another
   *          The variable to remove the link with. Both variables must be in
   *          different directions.
   *
   * @see #connect
   */
  public void disconnect( VariableRef another )
  {
    Engine.assert_( another.isInput != isInput,
        "Illegal variables connection: variables must have different directions" );
    if ( isInput ) {
      breakLink( another, this );
    }
    else {
      breakLink( this, another );
    }
  }

  /**
   * Determine whether the variable should be automatically saved in the run
   * results.
   *
   * @param dataset
   *          Auto dataset mode. <code>true</code> if the variable should be
   *          saved in the run results.
   *
   * @see #getDataSet
   */
  public void setAutoDataSet( boolean dataset )
  {
    // A dataset is created only once; calling again with true keeps the existing one and its
    // samples.
    if ( dataset && this.dataset == null ) {
      this.dataset = new TimedDataSet( 10000 );
      // A dataset already stored under this full name in the run results is kept, and the new one
      // is not registered there.
      Map datasets = Engine.getCurrentRunResults().datasets;
      if ( !datasets.containsKey( getFullName() ) )
        datasets.put( getFullName(), this.dataset );

      // Records the current value at once, so the dataset starts with a sample.
      autoDataSet();
    }
    else if ( !dataset )
      this.dataset = null;
  }

  void purgeDataset()
  {
    this.dataset = null;
  }

  void setPrecision( double precision )
  {
    this.datasetPrecision = precision;
  }

  public TimedDataSet getDataSet()
  {
    return dataset;
  }

  /**
   * Skips NaN and infinite values; any exception while reading the value is swallowed, so no
   * sample is added.
   */
  void autoDataSet()
  {
    if ( dataset == null )
      return;
    try
    {
      double value = getDoubleValue();
      if ( !Double.isNaN( value ) && !Double.isInfinite( value ) )
      {
        dataset.add( value );
        Engine.engine.breakSetObjectChange( getFullName() );
      }
    }
    catch ( java.lang.Exception e )
    {
    }
  }

  public String toString()
  {
    return getFullName();
  }

  public final String getName()
  {
    // Unnamed variables fall back to a name made from a unique counter, e.g. "var-3".
    return name != null ? name : "var-" + id;
  }

  public final String getFullName()
  {
    return ( getOwner() != null ? getOwner().getFullName() + "." : "" )
        + getName();
  }

  public boolean isTimed()
  {
    return false;
  }

  public boolean hasInputConnection()
  {
    return source != null;
  }

  /**
   * Builds the equation link for this variable from its source; returns null when nothing feeds
   * it.
   */
  Link makeLink()
  {
    if ( source == null )
    {
      return null;
    }
    else
    {
      return new EquationLink( this, source );
    }
  }

  private void setSource( VariableRef source )
  {
    // Clearing is always allowed, but a second source is refused while one is set.
    Engine.assert_( source == null || this.source == null,
        "Variable " + getFullName() + " already has an input connector" );
    this.source = source;
  }

  /**
   * Any change to the links marks the equations as changed so the solver rebuilds them.
   */
  private static void makeLink( VariableRef from, VariableRef to )
  {
    to.setSource( from );
    Engine.engine.setEquationsChanged();
  }

  private static void breakLink( VariableRef from, VariableRef to )
  {
    // Only the link that actually came from "from" is removed; other sources are left in place.
    if ( to.source == from ) {
      to.setSource( null );
      Engine.engine.setEquationsChanged();
    }
  }

  /**
   * Clears the source without marking the equations as changed.
   */
  void breakLinks()
  {
    source = null;
  }

  public String getInspect()
  {
    return "";
  }

  void set( String s )
  {
  }

  protected VariableRef source = null;
  protected TimedDataSet dataset;
  private ActiveObject object;
  private String name;
  boolean isInput;

  /**
   * Ids come from a static counter that is not synchronized, so they are unique only when
   * variables are created on one thread.
   */
  private long id = guid++;
  private static long guid = 0;

  double datasetPrecision = 0;

  protected void saveDelayPoint( double[] v )
  {
    if ( delayFunction != null )
      delayFunction.storeSample( v );
  }

  /**
   * The delay store is created lazily on the first delay request; saveDelayPoint records samples
   * only after that.
   */
  protected boolean getDelayedPoint( double[] v, double delay )
  {
    if ( delayFunction == null )
      delayFunction = new DelayFunction();
    return delayFunction.getSample( v, delay );
  }

  protected DelayFunction delayFunction;
}
