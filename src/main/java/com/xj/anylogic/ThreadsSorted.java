package com.xj.anylogic;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Threads ordered by ready time, earliest first. Threads with equal times keep the order in which
 * they were added.
 */
class ThreadsSorted
{
  ThreadsSorted()
  {
  }

  void add( ThreadBaseImpl t )
  {
    int i = list.size();

    // Scans from the end with a strict comparison, so equal times go after existing ones: adding 3
    // to [1, 3, 3, 5] inserts at index 3.
    while( i > 0 && ((ThreadBaseImpl)list.get( i - 1 )).readyTime > t.readyTime )
    {
      i --;
    }

    list.add( i, t );
  }

  void remove( ThreadBaseImpl t )
  {
    for( int i = 0; i < list.size(); i ++ )
    {
      // Compared by identity, not by equals.
      if( list.get( i ) == t )
      {
        list.remove( i );
        return;
      }
    }
  }

  ThreadBaseImpl getFirst()
  {
    // Throws IndexOutOfBoundsException on an empty list; check isEmpty first.
    return (ThreadBaseImpl)list.get( 0 );
  }

  boolean isEmpty()
  {
    return list.isEmpty();
  }

  void clear()
  {
    list.clear();
  }

  /**
   * Iterates a copy, so threads may leave or join the list meanwhile.
   */
  Iterator iterator()
  {
    return new ArrayList( list ).iterator();
  }

  private ArrayList list = new ArrayList();
}
