package com.xj.anylogic;

import java.util.ArrayList;
import java.util.List;

/**
 * Port of an active object. Linked ports pass each other the messages sent through them.
 */
public class Port
{
  public Port( ActiveObject owner, String name )
  {
    this.owner = owner;
    this.name = name;

    // The port registers with its owner on construction.
    owner.register( this );
  }

  public String getName()
  {
    return name;
  }

  ActiveObject getOwner()
  {
    return owner;
  }

  /**
   * Links this port and the given one both ways; a port linked to itself is linked once.
   */
  public void connect( Port port )
  {
    // A second connect of the same pair changes nothing.
    if( !links.contains( port ) )
    {
      links.add( port );
      // A port linked to itself is added only once.
      if( port != this ) port.links.add( this );
    }
  }

  /**
   * Delivers the message to every linked port.
   */
  public void send( Object msg )
  {
    // Delivery runs over a snapshot, so a receiver may connect or break links while it runs.
    Object[] to = links.toArray();

    for( int i = 0; i < to.length; i ++ )
    {
      ((Port)to[ i ]).receive( msg );
    }
  }

  /**
   * A message delivered to this port. The owner is marked modified, which wakes its change
   * events.
   */
  protected void receive( Object msg )
  {
    if( breakpoint )
    {
      // The breakpoint is reported before the owner is marked modified.
      Engine.breakpointOccurred();
    }

    owner.setModified();
  }

  void breakLinks()
  {
    // Each peer forgets this port first; then this port forgets all of them.
    for( int i = 0; i < links.size(); i ++ )
    {
      ((Port)links.get( i )).links.remove( this );
    }

    links.clear();
  }

  void setBreakpoint( boolean b )
  {
    breakpoint = b;
  }

  public String toString()
  {
    return "Port: " + name;
  }

  private ActiveObject owner;
  private String name;
  private List links = new ArrayList();
  private boolean breakpoint = false;
}
