package com.xj.anylogic;

/**
 * Support class for AnyLogic histogram.
 *
 */

public class Histogram extends HistogramBase {
  /** Adds data to the histogram */
  public void add(double x) {
    // A value outside every interval gets index -1 and is dropped without being counted.
    int idx = getIntervalFromPoint(x);
    // Intervals are matched as described in HistogramBase.getIntervalFromPoint.
    if (idx < 0) return;

    ((IntervalData)intervals.get(idx)).data += 1.0;
  }
}
