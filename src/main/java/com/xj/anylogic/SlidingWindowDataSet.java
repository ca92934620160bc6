package com.xj.anylogic;

/**
 * A simple averaging sliding window statistics estimator
 */
public class SlidingWindowDataSet extends DataSet
{
    /**
     * Constructs averaging dataset with default averaging span of 10 points
     */
    public SlidingWindowDataSet()
    {
        this(10);
    }

    /**
     * Constructs averaging dataset
     * @param time Averaging span
     */
    public SlidingWindowDataSet(int time)
    {
        setAveragingCount(time);
        reset();
    }

    public SlidingWindowDataSet(int time, int max)
    {
        super(max);
        setAveragingCount(time);
        reset();
    }

    public void reset()
    {
        prevMean = 0;
        super.reset();
    }

    public void add(double value)
    {
        // Exponential smoothing: with count 10 the weight is about 0.741, so a value's share falls
        // to 5% after 10 further points.
        prevMean = prevMean * weight + value * (1. - weight);
        // The stored point is the smoothed mean, not the raw value.
        super.add(prevMean);
    }

    /**
     * Sets averaging count
     * 
     * @param count Number of points after which a value's weight drops to 5%
     */
    public void setAveragingCount(int count)
    {
        // A count of 0 makes the exponent infinite and the weight 0, so each point replaces the
        // mean entirely.
        weight = Math.pow(0.05, 1./count);
    }

    private double weight = 0.;
    private double prevMean = 0.;
}
