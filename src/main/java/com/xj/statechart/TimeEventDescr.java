/*
 * A timed event: restart() sets the ready time to the statechart's clock plus the delay and
 * activates the event. isReady() becomes true once the clock reaches that time and the node's
 * guard holds. A failed guard deactivates the event, and getReadyTime() then reports infinity.
 */
package com.xj.statechart;

/** 类TimeEventDescr表示时间事件：当状态图时间到达或超过设定的就绪时间，
 *  且对应节点的守卫条件成立时，事件处于就绪状态。
 *  使用restart()方法开始或重新开始定时。
 */

public class TimeEventDescr extends EventDescr
{
	/**
	 * The statechart is assigned before restart() because restart() reads its clock.
	 */
	public TimeEventDescr(double dDelay, StatechartBase pStatechart) { m_pStatechart=pStatechart; restart(dDelay); }
	public void reactivate(StatechartBase pStatechart, int nNewActivatedNode)
	{
		super.reactivate(pStatechart, nNewActivatedNode);
		m_nNode=nNewActivatedNode;
		m_pStatechart=pStatechart;
		// The statechart records this descriptor as the current one before calculation starts from
		// the new node.
		pStatechart.m_pEventDescriptor=this;
		pStatechart.calculate(nNewActivatedNode, StatechartBase.eTrigger);
	}
	public void restart(double dDelay)
	{
		if( dDelay<0 ) m_pStatechart.setError(StatechartBase.eError_NegativeDelay);
		m_dReadyTime=m_pStatechart.getTime()+dDelay;
		m_bActive=true; // 当事件被重新开启后，只要这个事件没有在isReady()中处理过，它总是处于激活状态
	}
	public double getReadyTime() { return (m_bActive)?m_dReadyTime:Double.POSITIVE_INFINITY; }
	public boolean isReady()
	{
		if( !m_bActive || m_dReadyTime>m_pStatechart.getTime() )
			{ return false; }
		// The guard is checked only after the ready time has passed.
		if( !m_pStatechart.m_pEngine.calculateGuard(m_nNode) ) { m_bActive=false; } // 守卫条件不成立时事件失效
		return m_bActive;
	}
	private boolean m_bActive=false;
	private double m_dReadyTime=0.;
	private int m_nNode;
	private StatechartBase m_pStatechart;
}
