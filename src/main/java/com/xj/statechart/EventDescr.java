package com.xj.statechart;

public abstract class EventDescr {
	public EventDescr() {
            super();
            }

	/**
	 * Determine if it's time to fire event
	 */
	public abstract boolean isReady();

        /**
         * Re-initialize event descriptor.
         * Subclasses overriding this method must call super.reactivate(),
         * because it resets the isGuardCalculated flag.
         */
	public void reactivate(StatechartBase chart, int node) {
          isGuardCalculated = false;
        }
      public boolean isGuardCalculated = false;
      public boolean guardValue = false;
      
        /**
         * Evaluates the guard at most once per activation. reactivate() clears the cache, so the
         * next call after it recomputes the guard.
         */
        public boolean getGuard(StatechartBase chart, int node) {
            if (isGuardCalculated)
                return guardValue;
            else {
                guardValue = chart.m_pEngine.calculateGuard(node);
                isGuardCalculated = true;
                return guardValue;
            }
        }

}
