package com.xj.anylogic;

import java.util.LinkedList;

/**
 * Port that keeps the received messages, first in first out.
 */
public class PortQueuing extends Port
{
  public PortQueuing( ActiveObject owner, String name )
  {
    super( owner, name );
  }

  protected void receive( Object msg )
  {
    // The message is queued before the owner is woken, so a change event already sees it.
    queue.addLast( msg );

    super.receive( msg );
  }

  /**
   * Removes and returns the oldest message, or null when there is none.
   */
  public Object get()
  {
    // An empty queue returns null, so a null message cannot be told from none; use hasMessages.
    if( queue.isEmpty() )
    {
      return null;
    }

    Object msg = queue.removeFirst();

    // Removal also marks the owner, so change events see the queue shrink.
    getOwner().setModified();

    return msg;
  }

  public int size()
  {
    return queue.size();
  }

  public boolean hasMessages()
  {
    return !queue.isEmpty();
  }

  public String toString()
  {
    return "PortQueuing: " + getName() + " " + queue;
  }

  private LinkedList queue = new LinkedList();
}
