package com.xj.anylogic;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * List of threads linked through their own next and prev fields. A thread is in at most one list.
 */
class ThreadsList
{
  ThreadsList()
  {
  }

  void addTail( ThreadBaseImpl t )
  {
    // The thread must not be in any list now; its old links are overwritten.
    t.next = null;
    t.prev = tail;

    if( tail != null )
    {
      tail.next = t;
    }
    else
    {
      head = t;
    }

    tail = t;
    size ++;
  }

  /**
   * A thread that is not in the list is left alone.
   */
  void remove( ThreadBaseImpl t )
  {
    // A thread with no prev that is not the head is taken to be outside the list.
    if( t.prev == null && head != t )
    {
      return;
    }

    if( t.prev != null )
    {
      t.prev.next = t.next;
    }
    else
    {
      head = t.next;
    }

    if( t.next != null )
    {
      t.next.prev = t.prev;
    }
    else
    {
      tail = t.prev;
    }

    // Links are cleared so a later remove of the same thread is ignored.
    t.next = null;
    t.prev = null;
    size --;
  }

  ThreadBaseImpl getHead()
  {
    return head;
  }

  int size()
  {
    return size;
  }

  /**
   * Iterates a copy, so threads may leave or join the list meanwhile.
   */
  Iterator iterator()
  {
    // The copy is sized to the count kept in size.
    List copy = new ArrayList( size );

    for( ThreadBaseImpl t = head; t != null; t = t.next )
    {
      copy.add( t );
    }

    return copy.iterator();
  }

  /**
   * Every element is unlinked: threads stopped after the clear must not find stale links.
   */
  void clear()
  {
    ThreadBaseImpl t = head;

    while( t != null )
    {
      ThreadBaseImpl nextT = t.next;

      // Each element's links are cleared before moving on, so nothing points into the emptied
      // list.
      t.next = null;
      t.prev = null;
      t = nextT;
    }

    head = null;
    tail = null;
    size = 0;
  }

  private ThreadBaseImpl head = null;
  private ThreadBaseImpl tail = null;
  private int size = 0;
}
