/*
 * Stores a growable list in an array where removing from the front only advances an offset instead
 * of shifting elements. Live elements occupy elements[zombies, zombies+size), and logical index i
 * maps to elements[zombies+i]. Appends that run past the array end either slide the live block to
 * the front or move it into a larger array, resetting the offset to zero.
 */
package com.xj.anylogic;

import java.util.Arrays;

/**
 * Simulation time efficient array
 */
public class SmartArray
{
	private Object[] elements;
	private int size;
	/**
	 * Number of dead leading slots left by removeFirst.
	 */
	private int	zombies;

	public SmartArray()
	{
		elements = new Object[32];
		size     = 0;
		zombies  = 0;
	}

	public int size()
	{
		return size;
	}

	public Object get(int i)
	{
		checkRange(i);
		return elements[zombies+i];
	}

	public void addLast(Object x)
	{
		ensureCapacity(size+1);
		elements[zombies+size] = x;
		size++;
	}

	public void removeLast(int count)
	{
        if (count < 0)
            throw new IllegalArgumentException("Illegal Count: "+count);
        if (count > size())
            throw new IllegalArgumentException("Illegal Count: "+count + " (greater than Size: " + size() + ")");
		size -= count;
		// Nulling the vacated slots releases references to the removed objects.
		Arrays.fill(elements, zombies+size, zombies+size+count, null);
	}

	public void removeFirst(int count)
	{
        if (count < 0)
            throw new IllegalArgumentException("Illegal Count: "+count);
        if (count > size())
            throw new IllegalArgumentException("Illegal Count: "+count + " (greater than Size: " + size() + ")");
		Arrays.fill(elements, zombies, zombies+count, null);
		zombies += count;
		size -= count;
	}

	public void clear()
	{
		Arrays.fill(elements, zombies, zombies+size, null);
		// Resetting the offset lets the next append start at slot 0 without compaction.
		zombies = 0;
		size    = 0;
	}

	private void ensureCapacity(int minCapacity)
	{
		if (elements.length < zombies+minCapacity)
		{
			// If the array is at least twice the needed size, the live block is slid to the front;
			// for example, length 32, zombies 20 and size 12 needing 13 compacts in place.
			// Otherwise a new array of twice the needed size is allocated.
			if (elements.length >= minCapacity*2)
			{
				System.arraycopy(elements, zombies, elements, 0, size);
				// Clears the stale copies left behind the shifted block.
				Arrays.fill(elements, size, elements.length, null);
			}
			else
			{
				Object[] oldElements = elements;
				elements = new Object[minCapacity*2];
				System.arraycopy(oldElements, zombies, elements, 0, size);
			}
			zombies = 0;
		}
	}

	private void checkRange(int index)
	{
		if (index < 0 || index >= size)
			throw new IndexOutOfBoundsException(
				"Index: " + index + ", Size: " + size
			);
	}
}
