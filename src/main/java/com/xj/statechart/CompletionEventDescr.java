package com.xj.statechart;

/**
 * Completion of a state: ready once the state's activity (a final state reached, a submachine
 * finished) is complete.
 */
class CompletionEventDescr extends EventDescr {
	public CompletionEventDescr(boolean ready) {
		this.ready = ready;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	public boolean isReady() {
		return ready;
	}

	/**
	 * Changes only through the constructor and setReady; nothing here resets it.
	 */
	private boolean ready;
}
