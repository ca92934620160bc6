/*
 * Adapts StatechartBase to the engine, delegating names, readiness and wake-ups to a
 * ThreadStatechart peer when one is set, or else to the enclosing statechart. Node data and
 * per-state equation flags are cached in static maps keyed by the concrete class and shared by all
 * its instances. collectEquations attaches the three equation lists and then runs the eEquations
 * action for the active states, whose code calls addDE, addAE and addFE. During a step,
 * onStateChange marks whether an entered state carries equations, and postStepActions then tells
 * the engine the equation set changed.
 */
package com.xj.anylogic;

import com.xj.random.Distr;
import com.xj.solvers.BaseFunction;
import com.xj.statechart.ChangeEventDescr;
import com.xj.statechart.EventDescr;
import com.xj.statechart.SignalEventDescr;
import com.xj.statechart.StatechartBase;
import com.xj.statechart.TauEventDescr;
import com.xj.statechart.TimeEventDescr;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Statechart threads base class.
 */
public abstract class Statechart extends StatechartBase
{
	void setPeer(ThreadStatechart peer)
	{
		this.peer = peer;
	}

	protected Node[] getNodes()
	{
		return null;
	}

	public String getFullName()
	{
		// Without a peer, this chart is taken to be a submachine, and the name comes from the
		// parent, which must be a Statechart.
		return peer != null ? peer.getFullName() : ((Statechart)getParent()).getFullName();
	}

	public String getName()
	{
		return peer != null ? peer.getName() : ((Statechart)getParent()).getName();
	}

	/**
	 * The method is synchronized because the static map is shared. The first instance of a class
	 * builds Data from getNodes and stores it, later instances reuse it, and each instance also
	 * memoizes it in m_staticData.
	 */
	protected synchronized StatechartBase.Data getData()
	{
		if(m_staticData != null)
			return m_staticData;
		Class clazz = getClass();
		m_staticData = (StatechartBase.Data)_statechartsStaticData.get(clazz);
		if(m_staticData == null)
		{
			m_staticData = new StatechartBase.Data(getNodes());
			_statechartsStaticData.put(clazz, m_staticData);
		}
		return m_staticData;
	}

	/**
	 * eNoError does nothing, while each error code reports through Engine.setError with the
	 * chart's full name and current node name.
	 */
	protected void actionError(int errCode)
	{
		switch(errCode)
		{
		case eNoError:
			break;

		case eError_DynamicChoiceClosed:
			// The two known error codes have dedicated messages, and any other code gets a
			// generic one.
			com.xj.anylogic.Engine.setError("All exits are closed at dynamic choice point '"
							+ getFullName() + "." + getNodeName(getCurrentState()) + "'");
			break;

		case eError_NegativeDelay:
			com.xj.anylogic.Engine.setError("A negative delay detected at statechart node '"
							+ getFullName() + "." + getNodeName(getCurrentState()) + "'");
			break;

		default:
			com.xj.anylogic.Engine.setError("An error with code " + errCode + " has occurred at statechart node '"
							+ getFullName() + "." + getNodeName(getCurrentState()) + "'");
			break;
		}
	}

	public void setThreadInspect(String s)
	{
		inspect = s;
	}

	public double getTime()
	{
		return com.xj.anylogic.Engine.getTime();
	}

	public String getThreadInspect()
	{
		// A string set through setThreadInspect replaces the generated description.
		if(inspect != null)
			return inspect;
		int nState = getCurrentState();
		// The generated text dereferences peer, so it needs a peer to be set.
		String s = "Activity: Statechart\r\nName:     " + peer.getName() + "\r\nClass:    " + getClass().getName() + "\r\nInstance: " + hashCode() + "\r\nState:    " + nState;
		String node = getNodeName(nState);
		if(node.length() > 0)
			s = s + " (" + node + ")";
		s = s + "\r\nEvent Queue [" + String.valueOf(getEventsQueue().size()) + "]:\r\n";
		for(int i = 0; i < getEventsQueue().size(); i++)
			s = s + getEventsQueue().elementAt(i).toString() + "\r\n";

		return s;
	}

	protected final void nodeTrigger(Distr distr)
	{
		// The distribution is sampled once per call to obtain the delay.
		nodeTriggerDelay(distr.get());
	}

	protected final void nodeTriggerSignalEvent(Class eventClass)
	{
		nodeTriggerSignalEventClass(eventClass);
	}

	protected final void nodeTriggerSignalEvent(Object event)
	{
		nodeTriggerSignalEventDescr(event);
	}

	protected final void nodeTrigger(com.xj.anylogic.PortQueuing queue)
	{
		nodeTrigger(queue.hasMessages());
	}

	protected final void addDE(com.xj.anylogic.VariableRef var, BaseFunction expr)
	{
		// A formula is appended only while a list is attached, but the flag is always set, so
		// updateEquationsForState can detect equations in a state.
		if(mathDL != null)
			mathDL.add(new com.xj.anylogic.EquationFormula(var, expr));
		hasEquations = true;
	}

	protected final void addAE(com.xj.anylogic.VariableRef var, BaseFunction expr)
	{
		if(mathAL != null)
			mathAL.add(new com.xj.anylogic.EquationFormula(var, expr));
		hasEquations = true;
	}

	protected final void addFE(com.xj.anylogic.VariableRef var, BaseFunction expr, boolean isBoolean, com.xj.anylogic.VariableRef varmin[])
	{
		if(mathFL != null)
			mathFL.add(new com.xj.anylogic.EquationFormula(var, expr, isBoolean, varmin));
		hasEquations = true;
	}

	protected void getEquations()
	{
	}

	/**
	 * Builds the per-class table with one entry per node, all starting as unknown, and shares it
	 * among instances of the same class.
	 */
	private void initEquationCounts()
	{
		hasEquationsInStates = (byte[])statechartsEquations.get(getClass());
		if(hasEquationsInStates == null)
		{
			hasEquationsInStates = new byte[getNodeCount()];
			for(int i = 0; i < hasEquationsInStates.length; i++)
				hasEquationsInStates[i] = eEquationsUnknown;

			statechartsEquations.put(getClass(), hasEquationsInStates);
		}
	}

	void collectEquations(List mathDL, List mathAL, List mathFL)
	{
		if(hasEquationsInStates == null)
			initEquationCounts();
		// The lists must be attached before getEquations and the state actions run, so that their
		// add calls land in these lists.
		this.mathDL = mathDL;
		this.mathAL = mathAL;
		this.mathFL = mathFL;
		getEquations();
		executeForActiveStates(eEquations);
	}

	protected void onStateChange(int state)
	{
		if(hasEquationsInStates == null)
			initEquationCounts();
		// An absent state needs nothing, a present one marks the change, and an unknown one is
		// probed first.
		if(hasEquationsInStates[state] == eEquationsAbsent)
			return;
		if(hasEquationsInStates[state] == eEquationsPresent)
			m_bEquationsChanged = true;
		else
			updateEquationsForState(state);
	}

    /**
     * Runs the state's eEquations action through calculate and records whether any add call
     * happened, so each state of a class is probed only once.
     */
    private void updateEquationsForState(int state)
    {
		hasEquations = false;
		calculate(state, eEquations);
		if(hasEquations)
		{
			hasEquationsInStates[state] = eEquationsPresent;
			m_bEquationsChanged = true;
		} else
		{
			hasEquationsInStates[state] = eEquationsAbsent;
		}
    }

	public boolean step()
	{
		// The flag is cleared before each step so postStepActions reports only changes made during
		// this step.
		m_bEquationsChanged = false;
		return super.step(selectedEvent);
	}

	protected void postStepActions()
	{
		super.postStepActions();
		if(m_bEquationsChanged)
			com.xj.anylogic.Engine.engine.setEquationsChanged();
	}

	/**
	 * A chart with a peer resumes the peer; a submachine wakes its parent through notifyEvent.
	 */
	public void resume()
	{
		if(peer != null)
			peer.resume();
		else if(parent != null) // a submachine wakes the chart that contains it
			parent.notifyEvent();
	}

	public void setSelectedEvent(int eventNum)
	{
		selectedEvent = eventNum;
	}

	public int getSelectedEvent()
	{
		return selectedEvent;
	}

	void traceState(PrintWriter writer)
	{
		String state[] = getStringArrayForState();
		for(int i = 0; i < state.length; i++)
			writer.println(state[i]);
	}

	/**
	 * Builds one line per waiting event: a type code, a readiness code (both numeric codes cast to
	 * char), owner.node, and an event description.
	 */
	String[] getStringArrayForState()
	{
		String owner = peer.getFullName();
		int events = getWaitEvents();
		String state[] = new String[events];
		for(int i = 0; i < events; i++)
		{
			EventDescr event = getWaitEventDescr(i);
			int ready = areEventAndGuardReady(i) ? 82 : 83;
			int eventType = 63;
			String eventDescription = "";
			if(event instanceof SignalEventDescr)
			{
				eventType = 68;
				eventDescription = event.toString();
			} else
			if(event instanceof TimeEventDescr)
			{
				eventType = 84;
				eventDescription = "" + ((TimeEventDescr)event).getReadyTime();
			} else
			if(event instanceof TauEventDescr)
			{
				eventType = 48;
			} else
			if(event instanceof com.xj.anylogic.StaticEvent)
			{
				eventType = 83;
				eventDescription = ((com.xj.anylogic.StaticEvent)event).getName();
			} else
			if(event instanceof ChangeEventDescr)
				eventType = 67;
			// The event selected for the thread the engine has chosen gets its own readiness code.
			if(com.xj.anylogic.Engine.engine.chosenThread == peer && getReadyEventDescr(getSelectedEvent()) == event)
				ready = 67;
			String node = getNodeName(getWaitEventNode(i));
			// Spaces in node names become '+', which keeps the line's tokens space-separated.
			state[i] = (char)eventType + " " + (char)ready + " " + owner + "." + node.replace(' ', '+') + " " + eventDescription;
		}

		return state;
	}

	/**
	 * Keeps the peer's ready time equal to this chart's ready time.
	 */
	public void setReadyTime(double time)
	{
		super.setReadyTime(time);
		if(peer != null)
			peer.setReadyTime(time);
	}

	protected void onActivated()
	{
		if(peer != null)
			peer.onActivated();
	}

	/**
	 * Returns false if the table was never built. Otherwise it probes active states whose status
	 * is unknown and returns true at the first active state that has equations.
	 */
	boolean hasActiveEquations()
	{
		if(hasEquationsInStates == null)
			return false;
		for(int i = 0; i < hasEquationsInStates.length; i++)
			if(isStateActive(i))
			{
				if(hasEquationsInStates[i] == eEquationsUnknown)
                    updateEquationsForState(i);
				if(hasEquationsInStates[i] == eEquationsPresent)
                    return true;
			}

		return false;
	}
	public static final int eEquations = 100;
    /**
     * Three-valued status of each state in hasEquationsInStates.
     */
    private static byte eEquationsUnknown = 0;
    private static byte eEquationsPresent = 1;
    private static byte eEquationsAbsent = 2;
	/**
	 * Maps each concrete class to its shared StatechartBase.Data.
	 */
	private static Map _statechartsStaticData = new HashMap();
	private StatechartBase.Data m_staticData = null;
	private List mathDL = null;
	private List mathAL = null;
	private List mathFL = null;
	private boolean m_bEquationsChanged = false;
	private String inspect = null;
	/**
	 * Stays -1 until setSelectedEvent is called.
	 */
	private int selectedEvent = -1;
	private ThreadStatechart peer = null;
	private static Map statechartsEquations = new HashMap();
    private byte hasEquationsInStates[] = null;
	private boolean hasEquations = false;
}
