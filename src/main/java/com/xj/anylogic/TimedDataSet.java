package com.xj.anylogic;

public class TimedDataSet extends DataSetBase
{
   public TimedDataSet()
   {
      this(1000);
   }
   
   public TimedDataSet(int tailLength)
   {
	   // Statistics are continuous, unlike the discrete ones of PhaseDataSet.
	   super(new Tail(tailLength), new Histogram(), new ContStatistics());
   }

   /** Adds value to the dataset at the current model time. */
   public void add(double value)
   {
	  if (Double.isNaN(value))
	  {
		  errorNaN();
	  };

      // The point is stamped with the model time at the call, so two adds at one time share an x
      // value.
      tail.add(Engine.getTime(), value);
      hist.add(value);
      stat.add(value);

      setModified();
   }
}
