/*
 * Feeds each sample into the tail, the histogram and the discrete statistics, then marks the
 * dataset changed.
 */
package com.xj.anylogic;

public class DataSet extends DataSetBase
{
   public DataSet()
   {
      this(1000);
   }
   
   public DataSet(int tailLength)
   {
	   super(new Tail(tailLength), new Histogram(), new DiscrStatistics());
   }

   /** Adds value to the dataset. */
   public void add(double value)
   {
	  if (Double.isNaN(value))
	  {
		  errorNaN();
	  };

      // The count is read before stat.add, so the first sample is passed 0.
      tail.add(stat.count(), value);
      hist.add(value);
      stat.add(value);

      setModified();
   }
}
