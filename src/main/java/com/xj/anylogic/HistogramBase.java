package com.xj.anylogic;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * Support abstract class for AnyLogic histogram.
 *
 */

public abstract class HistogramBase {
  /** Adds an interval to the histogram */
  public synchronized void addInterval(double x1, double x2, Color color) {
    // Intervals may overlap or leave gaps. Nothing checks that x1 <= x2.
    intervals.add(new IntervalData(x1, x2, color));
  }

  /** Returns number of histogram intervals */
  public int getIntervalCount() {
    return intervals.size();
  }

  /** Returns the data accumulated in the interval */
  public double getDataFromInterval(int i) {
    return ((IntervalData)intervals.get(i)).data;
  }

  /** Returns interval color */
  public Color getIntervalColor(int i) {
    return ((IntervalData)intervals.get(i)).color;
  }

  /** Returns interval start */
  public double getIntervalStart(int i) {
    return ((IntervalData)intervals.get(i)).from;
  }

  /** Returns interval end */
  public double getIntervalEnd(int i) {
    return ((IntervalData)intervals.get(i)).to;
  }

  /**
   * Returns the index of the last interval containing the data point, or -1 if there is none.
   */
  public synchronized int getIntervalFromPoint(double x) {
    // Scans from the last interval down, so where intervals overlap the one added latest wins.
    // Intervals are half-open [from, to): for intervals [0,1) and [1,2), x = 1 lands in the
    // second.
    for (int i = intervals.size() - 1; i >= 0; i--) {
      IntervalData id = (IntervalData)intervals.get(i);
      if (x >= id.from && x < id.to)
        return i;
      else if (x == id.from && x == id.to)
        return i;
    }

    return -1;
  }

  /** Adds data to the histogram */
  public abstract void add(double x);

  /** Clears the Histogram */
  public synchronized void reset() {
    // Only the accumulated counts are cleared. The interval bounds and colours stay, so the same
    // layout can be refilled.
    for (int i = 0; i < intervals.size(); i++) {
      ((IntervalData)intervals.get(i)).data = 0.0;
    }
  }

  /** Returns the histogram as tab-separated text */
  public synchronized String toString() {
    // Rows end with CRLF. Each row holds the interval start, end and accumulated data, separated
    // by tabs.
    String s = "From\tTo\tData\r\n";
    for (int i = 0; i < intervals.size(); i++) {
      IntervalData id = (IntervalData)intervals.get(i);
      s += id.from + "\t" + id.to + "\t" + id.data + "\r\n";
    }

    return s;
  }

  /**
   * One histogram bin: its [from, to) bounds, display colour and accumulated data.
   */
  protected class IntervalData {
    public IntervalData(double from, double to, Color color) {
      this.from = from;
      this.to = to;
      this.color = color;
    }

    double from;
    double to;
    double data = 0.0D;
    Color color;
  }

  /**
   * Holds IntervalData objects in the order addInterval added them. That order sets the indices
   * used by the getters and the scan order above.
   */
  List intervals = new ArrayList();
}
