package com.xj.anylogic;

 /** Accumulates continuous values with time weights */ 
public class ContStatistics extends Statistics
{
   private double lastValue = 0.0; // Last added value
   private double lastTime = Engine.getTime(); // Time the last value was added
   // Mean counters
   private double resetTime = Engine.getTime();
   private double integral = 0.0;
   private double integralSquares = 0.0;

   /** Resets this time aware member. */
   public synchronized void reset()
   {
      super.reset();
	  lastValue = 0.0;
	  lastTime = Engine.getTime();
	  resetTime = Engine.getTime();
	  integral = 0.0;
	  integralSquares = 0.0;
   }

   /** Adds a sample. */
   public synchronized void add(double x)
   {
      double time = Engine.getTime();
	  // The first sample after a reset restarts the averaging window at its own time, so time
	  // before any value was added does not count as zero. lastValue is still 0 here, so this step
	  // adds nothing.
	  if( count++ == 0 ) { lastTime = resetTime = time; }
	  // The previous value was held from lastTime until now. For example, value 4 held for 2.5
	  // time units adds 10 to integral and 40 to integralSquares.
	  double integral0 = lastValue*(time - lastTime);
	  integral += integral0;
	  integralSquares += integral0*lastValue;
	  lastTime = time; lastValue = x;
      if( x < min ) { min = x; }
      if( x > max ) { max = x; }
   }

   /** Returns time weighted mean value. The value is actual for the current simulation time. */
   public synchronized double mean()
   {
      double time = Engine.getTime();
      // This includes the still-open segment of lastValue up to now. With no elapsed time since
      // the reset it returns 0 instead of dividing by zero.
      return time > resetTime ? (integral + lastValue*(time - lastTime))/(time - resetTime) : 0.0;
   }

   public double integral()
   {
      double time = Engine.getTime();
      return integral + lastValue*(time - lastTime);
   }

   /** Returns time weighted variance value. The value is actual for the current simulation time. */
   public synchronized double variance()
   {
      double mean = mean();
	  double time = Engine.getTime();
      // This is the time-weighted mean of squares minus the squared mean, both over the same
      // window, clamped at zero against rounding errors.
      double d = time > resetTime ? (integralSquares + lastValue*lastValue*(time - lastTime))/(time - resetTime) - mean*mean : 0.0;
      return d > 0.0 ? d : 0.0;
   }

   /** Returns time weighted standard deviation value. The value is actual for the current simulation time. */
   public double deviation()
   {
      return Math.sqrt(variance());
   }

   /** Returns confidence interval for mean value. Confidence is 95%. */
   public double meanConfidence()
   {
      // ToDo: implement time weighted confidence interval
	  if (count < 2)
	  {
		  return Double.POSITIVE_INFINITY;
	  }
      return 1.96 * deviation() / Math.sqrt(Engine.getTime() - resetTime);
   }
}
