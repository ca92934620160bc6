package com.xj.anylogic;

public class PhaseDataSet extends DataSetBase
{
   public PhaseDataSet()
   {
      // The default tail length is 1000.
      this(1000);
   }
   
   public PhaseDataSet(int tailLength)
   {
	   super(new Tail(tailLength), new Histogram(), new DiscrStatistics());
   }

   /** Adds the point (x, y) to the dataset; statistics and histogram are of y. */
   public void add(double x, double y)
   {
	  if (Double.isNaN(x) || Double.isNaN(y))
	  {
		  errorNaN();
	  };

      tail.add(x, y);
      // Only y reaches the histogram and the statistics; x is kept in the tail alone.
      hist.add(y);
      stat.add(y);

      // Marked modified after all three parts are updated.
      setModified();
   }
}
