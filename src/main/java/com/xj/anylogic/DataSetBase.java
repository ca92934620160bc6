/*
 * Holds a sample tail, a histogram and a statistics object that a subclass supplies, and forwards
 * summary queries to the statistics and interval setup to the histogram. Each change increments a
 * stamp and reports the dataset's full name to the engine. setup names the dataset, registers it
 * with its owner and publishes it in the current run results.
 */
package com.xj.anylogic;

import java.awt.Color;
import java.util.Map;

public class DataSetBase
{
	protected DataSetBase(Tail newTail, HistogramBase newHist, Statistics newStat)
	{
		tail = newTail; stat = newStat; hist = newHist;
	}

	/** Resets counters. */
	public void reset()
	{
	    tail.reset(); stat.reset(); hist.reset();
	    setModified();
	}

	/** Inserts the dataset into a specific context. */
	public void setup(ActiveObject owner, String name)
	{
		 this.name = name;
		 this.owner = owner;
		 this.owner.register(this);
	  setModified();

	  // Only the first dataset with a given full name goes into the map; a later one with the same
	  // name is left out.
	  Map dataSets = Engine.getCurrentRunResults().datasets;
	  String fullName = getFullName();
	  if( !dataSets.containsKey(fullName) )
	  {
		dataSets.put(fullName, this);
	  }
	}

	  /** Returns main statistic information as a string. */
	  public String toString()
	  {
	     return stat.toString();
	  }

	  /** Adds a new interval. */
	  public void addInterval(double minValue, double maxValue, Color color)
	  {
	     hist.addInterval(minValue, maxValue, color);
	     setModified();
	  }

	  /** Adds a new interval. */
	  public void addInterval(double value, Color color)
	  {
	     hist.addInterval(value, value, color);
	     setModified();
	  }

	  /** Sets histogram intervals as an equal set between value boundaries. */
	  public void setIntervals(double minValue, double maxValue, int count)
	  {
		 hist.intervals.clear();
		 double min = minValue;
		 for(int i = 1; i <= count; i++)
		 {
			// Each upper bound is computed from minValue rather than accumulated, so the last one
			// is maxValue. For 0 to 10 with count 4 the bounds are 2.5, 5, 7.5 and 10. A count of
			// zero or less leaves the histogram with no intervals.
			double max = minValue + (maxValue - minValue)*i/count;
		    hist.addInterval(min, max, Color.blue);
		    min = max;
		 }
	     setModified();
	  }

	  /** Returns a unique name of this object. */
	  public String getName()
	  {
	     return name != null ? name : "dataset-" + Integer.toHexString(this.hashCode());
	  }
	  public String getFullName()
	  {
	     // Without an owner the full name still starts with a dot.
	     return owner != null ? owner.getFullName() + "." + getName() : "." + getName();
	  }

	 public Statistics getStatistics()
	 {
		return stat;
	 }
	 
	 public HistogramBase getHistogram()
	 {
		return hist;
	 }
	 
	 public Tail getSamples()
	 {
		return tail;
	 }
	 
	  protected void setModified()
	  {
	     stamp++;
	     Engine.engine.breakSetObjectChange(getFullName());
	  }

	  public double mean()
	  {
	     return stat.mean();
	  }

	  public double min()
	  {
	     return stat.min();
	  }

	  public double max()
	  {
	     return stat.max();
	  }

	  public double variance()
	  {
	     return stat.variance();
	  }

	  public double deviation()
	  {
	     return stat.deviation();
	  }

	  public double meanConfidence()
	  {
	     return stat.meanConfidence();
	  }

	  public int count()
	  {
	     return stat.count();
	  }

	  void errorNaN()
	  {
		  Engine.error("NaN is added to the dataset " + getFullName());
	  }
	  
	  ActiveObject owner = null;
	  String name = null;
	  Tail tail;
	  HistogramBase hist;
	  Statistics stat;
	  long stamp = 0;
}
