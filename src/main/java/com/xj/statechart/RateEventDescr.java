/*
 * Times an event with a delay sampled by DistrExponential from 1/rate, or a delay of positive
 * infinity when rate is zero or negative.
 */
package com.xj.statechart;

import com.xj.random.DistrExponential;

public class RateEventDescr extends TimeEventDescr {
	private double rate;

	public RateEventDescr(double rate, StatechartBase chart) {
		super(rate > 0 ? DistrExponential.sample(1/rate) : Double.POSITIVE_INFINITY, chart);
		this.rate = rate;
	}
	/**
	 * Re-initialize event descriptor.
	 */
	public void reactivate(StatechartBase chart, int node) {
		super.reactivate(chart, node);
		// Each reactivation draws a new delay sample from the stored rate.
		setRate(rate);
	}
	public void setRate(double rate) {
		this.rate = rate;
		restart(rate > 0 ? DistrExponential.sample(1/rate) : Double.POSITIVE_INFINITY);
	}
}
