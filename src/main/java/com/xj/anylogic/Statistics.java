package com.xj.anylogic;

/**
 * Generic statistics report interface
 */
abstract public class Statistics
{
    /**
     * Returns data point count
     * @return Number of data points received so far
     */
    public int count()
    {
        return count;
    }

    /**
     * Returns minimum data point value received so far.
     * @return Minimum value
     */
    public double min()
    {
        return min;
    }

    /**
     * Returns maximum data point value received so far.
     * @return Maximum value
     */
    public double max()
    {
        return max;
    }

    /**
     * Adds next value to the datapoints set
     */
    public abstract void add(double value);

    public abstract double mean();

    public abstract double variance();

    public abstract double deviation();

    public abstract double meanConfidence();

    public void reset()
    {
        // After a reset min and max are the infinities until the first value is added.
        count = 0;
        min = java.lang.Double.POSITIVE_INFINITY;
        max = java.lang.Double.NEGATIVE_INFINITY;
    }

    /**
     * Synchronized so the report is built from one consistent state, provided add is synchronized
     * as well.
     */
    public synchronized String toString()
    {
        return "Count     " + count() + "\r\nMean      " + mean() + 
               "\r\nMin       " + min() + "\r\nMax       " + max() +
               "\r\nVariance  " + variance() +
               "\r\nDeviation " + deviation() +
               "\r\nMeanConf  " + meanConfidence() + "\r\n";
    }

    /**
     * Subclasses update count, min and max in add.
     */
    protected int count = 0;
    protected double min = java.lang.Double.POSITIVE_INFINITY;
    protected double max = java.lang.Double.NEGATIVE_INFINITY;
}
