/*
 * Keeps the last bufferSize (x, y) pairs in a ring stored as a flat double array, with x at an
 * even index and y after it. The buffer is allocated on the first add, both pointers advance by 2
 * and wrap, and count tracks every add ever made, not the pairs still stored. The getters copy
 * stored pairs out in order from oldest to newest.
 */
package com.xj.anylogic;

/**
 * A dataset that maintains a set of last n (x,y) pairs
 */ 
public class Tail
{
	public Tail(int bufferSize)
	{
		this.bufferSize = bufferSize;
		reset();
	}
    
    public synchronized void add(double x, double y)
    {
		if(buffer == null)
			allocateBuffer();
		// When full, the oldest pair is dropped. For example, with bufferSize 2 the third add
		// moves beginPtr to 2 and overwrites slot 0.
		if(isFull())
			beginPtr = nextPtr(beginPtr);
		buffer[endPtr    ] = x;
		buffer[endPtr + 1] = y;
		endPtr = nextPtr(endPtr);
        count++;
    }

    public synchronized void reset()
    { 
        buffer   = null; 
		beginPtr = endPtr = 0;
        count = 0;
	}

    public synchronized int getCount()
    {
        return count;
    }

    public synchronized double[] getPoints()
    {
        if(buffer == null)
			return dummyEmpty;
        // A full ring holds buffer.length values starting at beginPtr, and getData wraps the copy.
        int end = isFull() ? buffer.length : endPtr;
		return getData(beginPtr, end);
    }
    
    synchronized double[] getPoints(int skipCount)
    {
        if(buffer == null)
			return dummyEmpty;
        // Returns pairs added after the first skipCount, capped at the pairs still stored; none
        // when skipCount is past the count.
        skipCount = Math.max(0, Math.min(count - skipCount, (isFull() ? buffer.length : endPtr)/2));
        return getLastPoints(skipCount);
    }
    
    synchronized double[] getLastPoints(int lastCount)
    {
        if(buffer == null)
			return dummyEmpty;
        // The length is converted to doubles, two per pair, and capped at what is stored.
        lastCount = Math.min(2*lastCount, (isFull() ? buffer.length : endPtr));
        // Adding buffer.length before the modulo keeps the start index non-negative.
        int start = (endPtr + buffer.length - lastCount) % buffer.length;
        return getData(start, lastCount);
    }
    
    private double[] getData(int start, int length)
    {
        if(buffer == null)
            return dummyEmpty;
        
        double[] data = new double[length];

		if(isFull())
		{
			int maxlen = Math.min(length, buffer.length - start);
			int len = length - maxlen;
		    System.arraycopy(buffer, start, data, 0, maxlen);
		    if(len > 0)
		        System.arraycopy(buffer, 0, data, maxlen, len);			
		}
        else
            System.arraycopy(buffer, start, data, 0, length);
        
        return data;
    }

	private int nextPtr(int ptr)
	{
		ptr += 2;
		if(ptr >= buffer.length) ptr = 0;
		return ptr;
	}
    
    private boolean isFull()
    {
        // Empty and full both have equal pointers, so count > 0 tells them apart.
        return endPtr == beginPtr && count > 0;
    }

	private void allocateBuffer()
	{
		buffer = new double[bufferSize*2];
	}

    /**
     * A shared zero-length array is returned whenever nothing has been added yet.
     */
    private static double dummyEmpty[] = new double[0];
    private int bufferSize;
    private double buffer[];
    private int beginPtr;
    private int endPtr;
    private int count;
}
