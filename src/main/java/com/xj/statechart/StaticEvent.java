/*
 * A latched signal: set() raises the flag and calls notifyStaticEvent() on each registered
 * Activity, and the flag stays raised until reset(), so isReady() reflects the last call.
 */
package com.xj.statechart;

import java.util.Vector;

/** 类StaticEvent表示静态事件，调用set()时，已登记的各个Activity的
 *  notifyStaticEvent()方法被调用。
 */

public class StaticEvent extends EventDescr {
	public StaticEvent() { }
	public StaticEvent(boolean bRaised) { m_bRaised=bRaised; } 
	public void set() {
		m_bRaised=true;
		int n=m_vActivity.size();
		for(int i=0;i<n;i++)  {	((Activity)m_vActivity.elementAt(i)).notifyStaticEvent(); }
	}
	public void reset() { m_bRaised=false; }
	/**
	 * Activities are notified while the flag is raised, then it is cleared, so later isReady()
	 * calls return false.
	 */
	public void pulse() { set(); reset(); }
	public boolean isReady() { return m_bRaised; }	
	public String toString() { return "StaticEvent: "+ (m_bRaised?"Signaled":"Non-signaled");	}
	/**
	 * Duplicates are skipped, so each Activity is notified once per set().
	 */
	public void addActivity(Activity activity) {if( !m_vActivity.contains(activity) )m_vActivity.addElement(activity); }
	public void removeActivity(Activity activity) {m_vActivity.removeElement(activity); }
	private boolean m_bRaised=false;
	private Vector m_vActivity=new Vector();
}
