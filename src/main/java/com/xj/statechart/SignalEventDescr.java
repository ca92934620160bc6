/*
 * Matches incoming signals either by equality to a specimen object or by being an instance of a
 * class; the chart marks a matching descriptor ready with setReady and clears it again in
 * postStepActions.
 */
package com.xj.statechart;

public class SignalEventDescr extends EventDescr {
	public SignalEventDescr(Object specimen) {
		this.specimen = specimen;
	}
	public SignalEventDescr(Class clazz) {
		this.clazz = clazz;
	}
	
	void setReady() {
		state = true;
	}

	void clearReady() {
		state = false;
	}
	/**
	 * Signal event is ready once it has been marked by setReady().
	 */
	public boolean isReady() {
		return state;
	}

	/**
	 * The specimen takes precedence over the class; with neither set, nothing matches.
	 */
	public boolean match(Object event) {
		if (specimen != null)
			return specimen.equals(event);
		else if (clazz != null)
			return clazz.isInstance(event);
		else
			return false;
	}

        public String toString() {
          if (specimen != null)
             return specimen.toString();
          else if (clazz != null)
             return clazz.toString();
          else
             return super.toString();
        }
		
	private Object specimen = null;
	private Class clazz = null;
	private boolean state = false;
}
