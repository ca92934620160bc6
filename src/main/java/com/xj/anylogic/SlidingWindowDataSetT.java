package com.xj.anylogic;

/**
 * A simple averaging sliding window statistics estimator
 */
public class SlidingWindowDataSetT extends TimedDataSet
{
    /**
     * Constructs averaging dataset with default averaging time of 10
     */
    public SlidingWindowDataSetT()
    {
        this(10.);
    }

    /**
     * Constructs averaging dataset
     * 
     * @param time Averaging span
     */
    public SlidingWindowDataSetT(double time)
    {
        prevTime = Engine.getTime();
        prevMean = 0.;
        prevValue = 0.;
        setAveragingTime(time);
    }

    public SlidingWindowDataSetT(double time, int max)
    {
        super(max);
        prevTime = Engine.getTime();
        prevMean = 0.;
        prevValue = 0.;
        setAveragingTime(time);
    }

    public void reset()
    {
        super.reset();
        // prevValue is kept across a reset, so the value held before it still feeds the next mean.
        prevMean = 0.;
        prevTime = Engine.getTime();
    }

    public void add(double value)
    {
        double curTime = Engine.getTime();
        double dt = curTime - prevTime;
        // With time 10, lambda is about 0.3, so after dt 10 the weight is 0.05; dt 0 gives weight
        // 1 and leaves the mean unchanged.
        double weight = Math.exp(-lambda * dt);
        // The previous value is weighted by the time it was held, so the value passed now only
        // counts from the next add.
        prevMean = prevMean * weight + prevValue * (1. - weight);
        prevTime = curTime;
        prevValue = value;
        super.add(prevMean);
    }

    /**
     * Sets averaging time
     * 
     * @param time Averaging time
     */
    public void setAveragingTime(double time)
    {
        lambda = -Math.log(0.05)/time;
    }

    private double lambda = 1.;
    private double prevTime;
    private double prevMean;
    private double prevValue;
}
