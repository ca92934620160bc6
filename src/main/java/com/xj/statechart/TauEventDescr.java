/*
 * An event descriptor that is always ready and never waits.
 */
package com.xj.statechart;

/** 类TauEventDescr用来表示Tau事件。
 */

public class TauEventDescr extends EventDescr
{
	public boolean isReady() { return true; } // tau事件始终处于就绪状态
}
