package com.xj.statechart;

public class ChangeEventDescr extends EventDescr {
	private StatechartBase chart;
	private int node;

	public ChangeEventDescr() { }
	
	/**
	 * Calculate guard. Returned value is true only if the guard is true.
	 */
	public boolean isReady() {
		// Kind 2 evaluation runs first because it refreshes chart.m_bGuard, which the return
		// reads. reactivate() must have set chart before this call.
		chart.calculate(node, StatechartBase.eTrigger);
		return chart.m_bGuard && getGuard(chart, node);
	}

	public void reactivate(StatechartBase chart, int node) {
		super.reactivate(chart, node);
                this.chart = chart;
		this.node = node;
	}
}
