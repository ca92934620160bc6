package com.xj.statechart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class StatechartEngine {

	//////////////////////////////////////////////////////////////////////////
	// constructor
	public StatechartEngine(StatechartBase statechartBase) {
		m_pStatechart = statechartBase;
	}

	private StatechartBase m_pStatechart = null; 

	protected StatechartBase.Data m_pData = null;

	//////////////////////////////////////////////////////////////////////////
	// engine's internal data
	//
	private Map mapHistory = null;

	private Map mapEventDescriptors;
	private StackDouble stackTimeEntered;
	private Map mapSubmachines;

	protected List arrayWaitDescriptors = null;
	/** transitions corresponding to the entries of arrayWaitDescriptors */
	ArrayShort arrayWaitTransitions = null;

	private int m_nCurrentState = -1;
	int m_nControlState = -1;
	private int m_nHistoryState = -1;
	private int m_nError = StatechartBase.eNoError;
	private int m_nStatus = StatechartBase.eCreated;
	private int m_nFlags = 0;
	private boolean m_bRestoreState = false;

	// shortcuts
	//
	/** return the transition node describing the state's default transition */
	private final int _defaultTransition(int nStateNode) {
		return getNode(nStateNode).m_nAux1;
	}
	private final int _initialMarkerOfStatechart() {
		return m_pData.m_nInitialMarker;
	}
	private final int _historyState(int nState) {
		Short sh = (Short)mapHistory.get(new Short((short)nState));
		return (sh != null? sh.intValue(): -1);
	}
	/** use when node type is state, submachine state or "initial marker" */
	private final int _initialMarker(int nNode) {
		return m_pData.m_pNodes[nNode].m_nAux1;
	}
	/** if the parent is -1 then it is the top state */
	final int _parentState(int nNode) {
		return m_pData.m_pNodes[nNode].m_nParentState;
	}
	/** return the node describing the state which is the source of the given transition
	 * when node type is transition
	 */
	private final int _sourceState(int nNode) {
		return m_pData.m_pNodes[nNode].m_nAux1;
	}
	/** when the node type is state indicate the state level (0 for top state) */
	private final int _stateLevel(int nNode) {
		return m_pData.m_pNodes[nNode].m_nAux2;
	}
	/** return the node describing the state which is the target of the given transition
	 * when node type is transition
	 */
	private final int _targetState(int nNode) {
		return m_pData.m_pNodes[nNode].m_nAux2;
	}
	/** return the number of outgoing transitions stored in m_pStateTransitions
	 * just before the first link of the given state node
	 */
	protected final int _transitions(int nNode) {
		// The count sits in the slot just before the first link.
		return m_pData.m_pStateTransitions[m_pData.m_pNodes[nNode].m_nTransitions-1];
	}
	private final int _type(int nNode) {
		return m_pData.m_pNodes[nNode].m_nType;
	}

	//////////////////////////////////////////////////////////////////////////
	// step: basic statechart engine functions
	//
	protected final void calculateAction(int nIndex) {
		// action independent of source or target calculation
		m_pStatechart.actionNode(nIndex);
		// action dependent on source or target calculation
		m_pStatechart.calculate(nIndex, StatechartBase.eAction);
	}

	private static TauEventDescr tauEvent = new TauEventDescr();
	protected final void calculateTrigger(int nTransition) {
		m_pStatechart.m_pEventDescriptor = getEventDescriptor(nTransition);
		// trigger initialize
		m_pStatechart.calculate(nTransition, StatechartBase.eTrigger); 
		// With no trigger from calculate code 2, the transition waits on a tau descriptor.
		if(m_pStatechart.m_pEventDescriptor == null) {
			m_pStatechart.m_pEventDescriptor = new TauEventDescr();
		}
	}

	protected final boolean calculateGuard(int nTransition) {
		// A guard is true unless calculate code 1 clears it.
		m_pStatechart.m_bGuard = true;
		m_pStatechart.calculate(nTransition, StatechartBase.eGuard);
		return m_pStatechart.m_bGuard;
	}

	protected void doSaveEventDescriptors(int nControlState) 
	{
		if (nControlState == -1) {
			return;
		}
		int  nParent = _parentState(nControlState);
		// flag 1: parent transitions are taken first
		if((getFlags() & StatechartBase.eUpperPriority) != 0) {
			doSaveEventDescriptors(nParent);
			saveEventDescriptors(nControlState);
		} else {
			saveEventDescriptors(nControlState);
			doSaveEventDescriptors(nParent);
		}
	}
	
	protected void doCollectEventDescriptors(int nControlState) 
	{
		// Above the control state nothing was exited, so its descriptors are only re-listed, not
		// reactivated, and running timers there keep counting. Below it they are reactivated.
		if(nControlState == m_nControlState) {
			doSaveEventDescriptors(nControlState);
			return;
		}
		int  nParent = _parentState(nControlState);
		StatechartBase pSubmachine = getSubmachine(nControlState);
		if((getFlags() & StatechartBase.eUpperPriority) != 0) {
			doCollectEventDescriptors(nParent);
			collectEventDescriptors(nControlState);
			if(pSubmachine != null)
				pSubmachine.m_pEngine.collectEventDescriptors();
		} else {
			if(pSubmachine != null)
				pSubmachine.m_pEngine.collectEventDescriptors();
			collectEventDescriptors(nControlState);
			doCollectEventDescriptors(nParent);
		}
	}

	protected final void collectEventDescriptors()
	{
		arrayWaitTransitions.clear();
		arrayWaitDescriptors.clear();
		if (isStoped())
			return;

		// collect the descriptors of the transitions leaving the active states
		doCollectEventDescriptors(m_nCurrentState);
	}

	protected final void collectEventDescriptors(int nControlState)
	{
		int  nFirstLink = getNode(nControlState).m_nTransitions;
		int nLastIndex = getTransitions(nControlState);
		for(int n=0; n < nLastIndex; ++n) {
			int  nTransition = m_pData.m_pStateTransitions[nFirstLink+n];
			EventDescr pEventDescriptor = getEventDescriptor(nTransition);
			if(pEventDescriptor == null) {
				calculateTrigger(nTransition);
				pEventDescriptor = m_pStatechart.m_pEventDescriptor;
			}
			// Every entry restarts the trigger. During a restore, time events keep the ready time
			// given by setRestTimeout.
			if(!m_bRestoreState) {
				pEventDescriptor.reactivate(m_pStatechart, nTransition);
			} else // time events are not reactivated while restoring state
			if(!(pEventDescriptor instanceof TimeEventDescr)) {
				pEventDescriptor.reactivate(m_pStatechart, nTransition);
			}
			arrayWaitDescriptors.add(pEventDescriptor);
			arrayWaitTransitions.add((short)nTransition);
			mapEventDescriptors.put(new Short((short)nTransition), pEventDescriptor);
		}
	}

	protected final void saveEventDescriptors(int nControlState)
	{
		int  nFirstLink = getNode(nControlState).m_nTransitions;
		int nLastIndex = getTransitions(nControlState);
		for(int n=0; n < nLastIndex; ++n) {
			int  nTransition = m_pData.m_pStateTransitions[nFirstLink+n];
			EventDescr pEventDescriptor = getEventDescriptor(nTransition);
			arrayWaitDescriptors.add(pEventDescriptor);
			arrayWaitTransitions.add((short)nTransition);
		}
	}

	protected final void doInternalTransition(int nTransition)
	{
		if (isStoped()) {
			return;
		}
		calculateAction(nTransition);
		// reactivate the trigger of the transition
		getEventDescriptor(nTransition).reactivate(m_pStatechart, nTransition);
	}

	private int getHistoryState()
	{
		return m_nHistoryState;
	}

	private final int doNode(int nCurrentState)
	{
		if (isStoped()) {
			return -1;
		}
		int  nReturnState = -1;
		switch(_type(nCurrentState)) {
		// transitions
		case StatechartBase.eInitialMarker:
		case StatechartBase.eDefaultTransition:
		case StatechartBase.eTransition:
		case StatechartBase.eCompletionTransition: 
			{
				int  nControlState = _parentState(nCurrentState);
				setControlState(nControlState);
				// states on the source side up to nControlState have to be exited
				goOutStates(m_nCurrentState, nControlState);
				// execute transitionAction
				calculateAction(nCurrentState);
				// states on the target side from nControlState up to the target 
				// have to be entered
				m_nCurrentState = _targetState(nCurrentState);
				goInStates(m_nCurrentState, nControlState);
				nReturnState = m_nCurrentState;
				break;
			}
		// state, possibly backed by a submachine
		case StatechartBase.eState: 
			{
				StatechartBase pMachine =
					getSubmachine(nCurrentState);
				if(pMachine != null) {
					pMachine.setParent(m_pStatechart);
					pMachine.startup();
					if (pMachine.isFinished()) {
						// the submachine finished at once:
						// enable the completion transitions of the current state
						updateCompletionTransitions(getCurrentState(), true);
					}
					nReturnState = -1;
				} else {
					nReturnState = _initialMarker(nCurrentState);
				}
				break;
			}
		// final state
		case StatechartBase.eFinalState: 
			updateCompletionTransitions(_parentState(nCurrentState), true);
			nReturnState = -1;
			break;
		// dynamic choice
		case StatechartBase.eDynamicChoice:
			{
				int  nLastIndex = getTransitions(nCurrentState);
				int  nFirstLink = getNode(nCurrentState).m_nTransitions;
				int  nDefaultTransition = _defaultTransition(nCurrentState);
				for(int loop = 0; loop < nLastIndex; ++loop) {
					int  nTransition = 
						m_pData.m_pStateTransitions[nFirstLink+loop];

					if(nDefaultTransition != nTransition)
						// the first other transition whose guard holds is taken
						if(calculateGuard(nTransition)) {
							// A non-default transition whose guard holds is returned as the next
							// node. The default is taken only when no other guard holds, and if
							// there is no default the error status is set and the walk ends.
							return nTransition;
						}
				}
				nReturnState = nDefaultTransition;
				if(nReturnState == -1) {
					setError(StatechartBase.eError_DynamicChoiceClosed);
				}
				break;
			}
		// shallow (6) and deep (7) history
		case StatechartBase.eHistory:
		case StatechartBase.eDeepHistory:
			{
				int  nState = _parentState(nCurrentState);
				m_nCurrentState = nState;
				stackTimeEntered.pop(); // the history node's entry time
				StatechartBase pMachine = getCurrentSubmachine();
				// there is a submachine that has to be re-entered
				if(pMachine != null) {
					if (pMachine.isFinished()) {
						// re-enter the machine with initial markers
						pMachine.startup();
					}
					else {
						pMachine.m_pEngine.setControlState(-1);
						// if there is a history in the submachine than use it
						int  nSubHistory =
							pMachine.m_pEngine.getHistoryState();
						if(nSubHistory == -1) {
							return m_nCurrentState;
						}
						if(_type(nCurrentState) == StatechartBase.eDeepHistory) {
							nSubHistory =
								pMachine.m_pEngine.
								getDeepHistoryState(nSubHistory);
								pMachine.m_pEngine.
									goInStates(nSubHistory, -1);
						} else { // shallow history
							// Shallow history re-enters the remembered child and lets its initial
							// markers run from there.
							pMachine.m_pEngine.m_nCurrentState = nSubHistory;
							pMachine.m_pEngine.goInStates(nSubHistory, -1);
							for(int nSubNode = nSubHistory;
								nSubNode != -1; nSubNode = pMachine.m_pEngine.doNode(nSubNode) ) ;
							pMachine.m_pEngine.setHistoryTo(
								pMachine.m_pEngine.m_nCurrentState);
						}
					}
					nReturnState = -1;
				} else { // no submachine: re-enter the remembered state of this machine
					int  nSubNode = _historyState(nState);
					if(nSubNode == -1) {
						// With no remembered history, the history node's default transition is
						// used, or else the parent's initial marker.
						nSubNode = _initialMarker(nCurrentState);
						nReturnState = (nSubNode != -1? nSubNode: _initialMarker(nState));
					} else {
						nReturnState = nSubNode;
						if(_type(nCurrentState) == StatechartBase.eDeepHistory) {
							nReturnState = getDeepHistoryState(nState);
						}
						m_nCurrentState = nReturnState;
						setControlState(nState);
						goInStates(m_nCurrentState, nState);
					}
				}
				break;
			}
		default:
			nReturnState = 0;
			break;
		}
		return nReturnState;
	}

	protected final void step(int nEventOrd)
	{
		// process the event
		short nTransition = arrayWaitTransitions.get((short)nEventOrd);

		// An internal transition has the same parent, source and target. It runs its action
		// without exit or entry actions, and the wait arrays stay as they are.
		if(isInternal(nTransition)) {
			doInternalTransition(nTransition);
			return;
		}
		// The transition's parent is the starting control state. doNode may only raise it toward
		// the top.
		m_nControlState = _parentState(nTransition);

		// doNode returns the next node to process and -1 when the configuration has settled. A
		// transition yields its target, and a state yields its initial marker.
		for(int nCurrentNode = nTransition; 
			nCurrentNode != -1; nCurrentNode = doNode(nCurrentNode)) ;
		
		setHistoryTo(m_nCurrentState);

		// a reached final state completes its parent state
		if(_type(m_nCurrentState) == StatechartBase.eFinalState) {
			int  nParent = _parentState(m_nCurrentState);
			if(nParent == -1) {
				// currentNode is a finished node of the top node of the machine
				setStatus(StatechartBase.eFinished);
				return;
			}
			stackTimeEntered.pop();
			m_nCurrentState = nParent;
			// A finished parent forgets its history, so re-entering it through a history node
			// starts again from its initial marker.
			mapHistory.remove(new Short((short)m_nCurrentState));
		}
		// collect the event descriptors of the transitions now waiting
		collectEventDescriptors();
	}

	//////////////////////////////////////////////////////////////////////////
	// XMachineEngine

	public final boolean isStateActive( int nState ){
		for( int nNode = m_nCurrentState; nNode >= 0;
			 nNode = _parentState(nNode) )
		{
			if( nState == nNode )
			{
				return true;
			}
		}
		return false;
	}

	public final int getCurrentState() {
		return m_nCurrentState;
	}

	public final int getStateHistory(int nState) {
		return nState == -1? m_nHistoryState: _historyState(nState);
	}
	protected final int getDeepHistoryState(int nState) {
		if(!hasChildren(nState) || _historyState(nState) == -1) {
			return nState;
		}
		// Follows the recorded history down until a state without an initial marker is reached,
		// or one whose history is gone (it finished).
		return getDeepHistoryState( _historyState(nState) );
	}

	public final int getError() {
		return m_nError;
	}

	public final void setFlags(int nFlags)
	{
		m_nFlags = nFlags;
	}
	public final int getFlags() { 
		return m_nFlags; 
	}

	//////////////////////////////////////////////////////////////////////////
	// protected functions

	private final EventDescr getEventDescriptor(int nTransition)
	{
		return (EventDescr)mapEventDescriptors.get(new Short((short)nTransition));
	}
	private final int getLevel(int nNode) {
		return (nNode != -1 ? _stateLevel(nNode): -1);
	}

	protected final String getName(int  nTarget) {
		if(nTarget == -1) {
			return "<no>";
		}
		if(getNode(nTarget).m_sName == null) {
			return "<unnamed>";
		}
		return getNode(nTarget).m_sName;
	}
	protected final StatechartBase.Node getNode( int nIndex )
	{
		return (m_pData != null && nIndex >= 0) ?
			   m_pData.m_pNodes[nIndex] : null;
	}
	protected final int getNodes()  {
		return m_pData.m_nNodes;
	}
	public final int getStatus()
	{
		return m_nStatus;
	} 
	final double getLocalTime(int nState)
	{
		// Walks the active chain upward while walking the entry-time stack downward. A state that
		// is not active gives infinity.
		int nNode = m_nCurrentState;
		for(short sIndex = (short)(stackTimeEntered.size() - 1);
			sIndex >= 0 && nNode != -1; nNode = _parentState(nNode), --sIndex) {
			if(nNode == nState) {
				return m_pStatechart.getTime() - stackTimeEntered.get(sIndex);
			}
		}
		return Double.POSITIVE_INFINITY;
	}
	protected final int getTransitions(int nNode) {
		return getNode(nNode).m_nTransitions <= 0? 0: _transitions(nNode);
	}

	protected final void updateCompletionTransitions(int nNode, boolean bState)
	{
		if(nNode == -1) return;
		StatechartBase.Node pNode = getNode(nNode);
		int nLastIndex = getTransitions(nNode);
		int nFirstLink = pNode.m_nTransitions;
		for(int nLoop = 0; nLoop < nLastIndex; ++nLoop) {
			int  nTransition = m_pData.m_pStateTransitions[nFirstLink+nLoop];
			if(m_pData.m_pNodes[nTransition].m_nType == StatechartBase.eCompletionTransition) {
				EventDescr pEventDescr = (EventDescr)mapEventDescriptors.get(new Short((short)nTransition));
				if(pEventDescr instanceof CompletionEventDescr) {
					((CompletionEventDescr)pEventDescr).setReady(bState);
				} else {
					mapEventDescriptors.put(new Short((short)nTransition), new CompletionEventDescr(bState));
				}
			}
		}
	}

	protected final void goInStates(int nBottomState, int nStopState) 
	{
		if (nBottomState == nStopState) 
			return;
		int nParent;

		///////////////////////////////////
		// manage completion transitions
		updateCompletionTransitions(nBottomState, false);

		// All entry times are pushed before any entry action runs. The recursion to the parent
		// comes before the actions, so outer states are entered first.
		stackTimeEntered.push(m_pStatechart.getTime());

		nParent = _parentState(nBottomState);
		if (nParent != nStopState) {
			goInStates(nParent, nStopState);
		}
		// inState action independent part
		m_pStatechart.actionNode(nBottomState);
		// calculate inState actions
		m_pStatechart.calculate(nBottomState, StatechartBase.eEntryAction);
		calcStateStaticData(nBottomState);
		m_pStatechart.onStateChange(nBottomState);
	}
	private void calcStateStaticData(int nBottomState) {
		StatechartBase.Node pNode = m_pData.m_pNodes[nBottomState];
		// flag 4: static data (deferred events) already calculated
		if((pNode.bFlags & StatechartBase.Node.DEFERRED_CHECKED) == 0) {
			m_pStatechart.m_pDeferred = null;
			m_pStatechart.calculate(nBottomState, StatechartBase.eDeferredEvents);
			m_pData.m_pNodes[nBottomState].m_pDeferred = m_pStatechart.m_pDeferred;
			pNode.bFlags |= StatechartBase.Node.DEFERRED_CHECKED;
		}
	}

	protected final void goOutStates(int nCurrentState, int nStopState)
	{
		if (nCurrentState == nStopState) 
			return;

		// Each exited state drops one entry time, keeping the stack as deep as the active chain.
		stackTimeEntered.pop();

		// locate the sub-machine machine and exit whatever states it has
		// running
		StatechartBase pMachine = getSubmachine(nCurrentState);
		// A submachine is exited completely before this state's own exit action, so exits run
		// innermost first.
		if (pMachine != null) {
			pMachine.m_pEngine.goOutStates(pMachine.m_pEngine.m_nCurrentState, -1);
		}

		if (_type(nCurrentState) == StatechartBase.eState) 
		{
			// outState action independent part
			m_pStatechart.actionNode(nCurrentState);

			// calculate outState actions
			m_pStatechart.calculate(nCurrentState, StatechartBase.eExitAction);
			m_pStatechart.onStateChange(nCurrentState);
		}

		int  nParent = _parentState(nCurrentState);
		if (nParent != nStopState)
			goOutStates(nParent, nStopState);
	}

	protected final boolean hasChildren(int nNode) {
		return _initialMarker(nNode) != -1;
	}

	protected final int initializeDynamicChoice(int nPseudoState, int nLinks)
	{
		int nArcCounter = 0;
		for(int nTransition = 0; nTransition < getNodes(); ++nTransition) {
			if(_sourceState(nTransition) == nPseudoState &&
			   _type(nTransition) == StatechartBase.eTransition) {
				m_pData.m_pStateTransitions[nLinks+1+(nArcCounter++)] = nTransition;
			}
		}
		if(nArcCounter != 0) {
			// the count is stored just before the first link
			getNode(nPseudoState).m_nTransitions = ++nLinks;
			nLinks += (m_pData.m_pStateTransitions[(
				getNode(nPseudoState).m_nTransitions-1)] = nArcCounter);
		}
		return nLinks;
	}
	public final void initializeData()
	{
		mapEventDescriptors = new HashMap(3);
		stackTimeEntered = new StackDouble(2);
		mapHistory = new HashMap(0);
		arrayWaitDescriptors = new ArrayList(1);
		arrayWaitTransitions = new ArrayShort();
	}

	protected final int initializeState(int nStateTransition, int nLinks)
	{
		int nArcCounter = 0;
		for(int nTransition = 0; nTransition < getNodes(); ++nTransition) {
			if(_sourceState(nTransition) == nStateTransition &&
			   (_type(nTransition) == StatechartBase.eTransition ||
				_type(nTransition) == StatechartBase.eCompletionTransition)) {
				// Layout of m_pStateTransitions: each block is a count followed by that many
				// transition links, and the node stores the index of its first link. With nLinks =
				// 0 and three arcs, links go to 1..3, the count 3 goes to 0, m_nTransitions
				// becomes 1 and 4 is returned.
				m_pData.m_pStateTransitions[nLinks+1+(nArcCounter++)] = nTransition;
			}
		}
		if(nArcCounter != 0) {
			// the count is stored just before the first link
			getNode(nStateTransition).m_nTransitions = ++nLinks;
			nLinks += (m_pData.m_pStateTransitions[(
				getNode(nStateTransition).m_nTransitions-1)] = nArcCounter);
		}
		return nLinks;
	}

	public final void initializeStaticData()
	{
		int  nLinks = 0;

		for(int nNode = 0; nNode < getNodes(); ++nNode) 
			switch(_type(nNode)) {
			case StatechartBase.eInitialMarker:
				if(_parentState(nNode) == -1) 
					// top node found
					m_pData.m_nInitialMarker = nNode;
				else {
					getNode(_parentState(nNode)).m_nAux1 = nNode; //! set the parent's link to its initial marker
				}
				break;
			case StatechartBase.eDefaultTransition:
				getNode(_sourceState(nNode)).m_nAux1 = nNode; //! set link to final transition
				break;
			case StatechartBase.eTransition:
				{
					int  nRef = _sourceState(nNode);
					int  nType = _type(nRef);
					if(nType == StatechartBase.eHistory ||
					   nType == StatechartBase.eDeepHistory) {

						// A transition leaving a history pseudo-state becomes type 0, so it is
						// kept out of the state's link block and is reached only through the
						// history node's m_nAux1.
						getNode(nNode).m_nType = StatechartBase.eInitialMarker;
						getNode(nRef).m_nAux1 = nNode; //! set link to the default transition
					}
				}
				break;
			case StatechartBase.eHistory: 
				// Flag 8 asks setHistoryTo to remember the active child. Shallow history marks
				// only its parent; deep history marks every ancestor and every state nested in
				// the parent.
				getNode(_parentState(nNode)).bFlags |= StatechartBase.Node.HAS_HISTORY;
				break;
			case StatechartBase.eDeepHistory: 
				{
					int  nState = _parentState(nNode);
					while(nState != -1) {
						getNode(nState).bFlags |= StatechartBase.Node.HAS_HISTORY;
						nState = _parentState(nState);
					}
					for(int nSub = 0; nSub < getNodes(); ++nSub)
						for(nState = _parentState(nSub); nState != -1; nState = _parentState(nState))
							if(nState == _parentState(nNode))
								getNode(nSub).bFlags |= StatechartBase.Node.HAS_HISTORY;
				}
				break;
			}
		for(int nNode=0; nNode < getNodes(); ++nNode) {
			switch(_type(nNode)) {
			case StatechartBase.eInitialMarker:
			case StatechartBase.eDefaultTransition:
			case StatechartBase.eTransition:
			case StatechartBase.eCompletionTransition:
				// transitions keep their target state in m_nAux2
				continue;
			case StatechartBase.eState:
				nLinks = initializeState(nNode, nLinks);
				break;
			case StatechartBase.eDynamicChoice:
				nLinks = initializeDynamicChoice(nNode, nLinks);
				break;
			default:
				break;
			}
			// Level counts the nodes from this one up to the root, minus one: a top state gets 0
			// and its child gets 1. Transitions skip this because their m_nAux2 holds the target.
			getNode(nNode).m_nAux2 = -1; // state level
			for(int nNodeIter = nNode; nNodeIter != -1; nNodeIter = _parentState(nNodeIter))
				getNode(nNode).m_nAux2++;
		}
	}

	protected final boolean isInternal(int nTransition) {
		return _parentState(nTransition) == _sourceState(nTransition) &&	
			_parentState(nTransition) == _targetState(nTransition);
	}

	protected final boolean isStoped()
	{
		// Status 2 means finished and status 3 means error. Both stop processing.
		return getStatus() == StatechartBase.eFinished || getStatus() == StatechartBase.eErrorOccurred;
	}

	public final void init()
	{
		m_pData = m_pStatechart.getData();
		if(!m_pData.m_bInitialized) {
			// critical section
			synchronized(m_pData) {
				if(!m_pData.m_bInitialized) {
					initializeStaticData();

					m_pData.m_bInitialized = true;
				}
			}
		}
		if(mapEventDescriptors == null) {
			initializeData();
		}
	}
	public final void start()
	{
		init();

		// A restored machine keeps its restored configuration and only collects its waiting
		// transitions.
		if (!m_bRestoreState) 
		{
			// deferred events of the top level
			m_pStatechart.m_pDeferredRoot = m_pStatechart.getDeferredEvents();

			// reset the statechart and mark it as started
			setStatus(StatechartBase.eWorking);
			
			m_pStatechart.actionAfterInitialize();
			
			// collect initial reactions
			m_nCurrentState = -1;
			for(int nInitTransition = _initialMarkerOfStatechart();
				nInitTransition != -1;
				nInitTransition = doNode(nInitTransition)) ;
			
			// update the history
			setHistoryTo(m_nCurrentState);
			// A chart whose initial path ends in a final state finishes at once.
			if(_type(m_nCurrentState) == StatechartBase.eFinalState) {
				setStatus(StatechartBase.eFinished);
				return;
			}
		}
		// collect the event descriptors of the waiting transitions
		collectEventDescriptors();
	}

	//////////////////////////////////////////////////////////////////////////
	// private functions

	private final void setControlState(int nNode) {
		// Keeps the shallowest state touched during a step. getLevel(-1) is -1, so a top-level
		// transition makes the control state -1 and every active state is then collected again.
		if(getLevel(nNode) < getLevel(m_nControlState)) {
			m_nControlState = nNode;
		}
	}

	//////////////////////////////////////////////////////////////////////////
	// protected functions

	protected final void setError(int nError) {
		// A repeated error code is ignored. Status 3 keeps the first error, but actionError is
		// called for each new code.
		if(m_nError == nError) {
			return;
		}
		if(getStatus() != StatechartBase.eErrorOccurred) {
			m_nStatus = StatechartBase.eErrorOccurred;
			m_nError = nError;
		}
		m_pStatechart.actionError(nError);
	}

	private final void setHistoryTo(int nState)
	{
		m_nCurrentState = nState;
		int nHistory = nState;
		// For each ancestor marked with flag 8, remembers which child is on the active path. A
		// submachine remembers every ancestor, for a deep history node of the state that holds it.
		// m_nHistoryState ends as the top-level state.
		nState = _parentState(nHistory);
		while(nState != -1) {
			if((m_pData.m_pNodes[nState].bFlags & StatechartBase.Node.HAS_HISTORY) != 0 || m_pStatechart.parent != null) {
				// insert/replace into map
				mapHistory.put(new Short((short)nState), new Short((short)nHistory));
			}
			nHistory = nState;
			nState = _parentState(nHistory);
		}
		m_nHistoryState = nHistory;
	}

	protected final void setStatus(int nStatus)
	{
		// Status 3 is sticky. Any other status clears the error code.
		if(m_nStatus == StatechartBase.eErrorOccurred)
			return;

		if(nStatus == StatechartBase.eErrorOccurred) {
			m_nStatus = nStatus;
		} else {
			m_nStatus = nStatus;
			m_nError = StatechartBase.eNoError;
		}
	}

	//////////////////////////////////////////////////////////////////////////

	StatechartBase getCurrentSubmachine() {
		return m_nCurrentState >= 0? getSubmachine(m_nCurrentState): null;
	}

	boolean isDeferred(Object message) {
		int  nState = m_nCurrentState;
		do {
			Object[] pDeferred = nState != -1? 
								m_pData.m_pNodes[nState].m_pDeferred:
								m_pStatechart.m_pDeferredRoot;
			if(pDeferred != null) {
				for(int k = 0; k < pDeferred.length; ++k) {
					// A Class entry defers every message of that class or any subclass. Other
					// entries must be equal to the message.
					if(pDeferred[k] instanceof Class) { // special case - defer all messages of class
						if(((Class)pDeferred[k]).isAssignableFrom(message.getClass())) {
							return true;
						}
					} else
					if(pDeferred[k].equals(message)) {
						return true;
					}
				}
			}
			// After the root's deferred list, the submachine of the current state is asked as
			// well.
			if(nState == -1) {
				StatechartBase pDeep = getSubmachine(m_nCurrentState);
				if(pDeep != null)
					return pDeep.m_pEngine.isDeferred(message);
				return false;
			}
			nState = _parentState(nState);
		} while(true);
	}

	public void executeForActiveStates(int nCalcCode) {
		StatechartBase pSubmachine = getSubmachine(m_nCurrentState);
		if(pSubmachine != null) {
			pSubmachine.executeForActiveStates(nCalcCode);
		}
		for(int nNode = m_nCurrentState; nNode != -1;
				nNode = _parentState(nNode) ) {
			m_pStatechart.calculate(nNode, nCalcCode);
		}
	}

	short fillReadyEventsMap() {
		m_pStatechart.mapReadyEvents.clear();
		for(short k = 0; k < arrayWaitDescriptors.size(); ++k) {
			if(isEventReady(k))
				m_pStatechart.mapReadyEvents.add(k);
		}
		// Counts only this machine's ready events. The return value adds those of the active
		// submachines.
		m_pStatechart.m_nLocalReadyEvents = m_pStatechart.mapReadyEvents.size();
		short nReadyEvents = m_pStatechart.m_nLocalReadyEvents;
		StatechartBase pSubmachine = getCurrentSubmachine();
		if(pSubmachine != null) {
			nReadyEvents += pSubmachine.m_pEngine.fillReadyEventsMap();
		}
		return nReadyEvents;
	}

	final boolean isEventReady(int nEventIndex) {
		EventDescr pEventDescr = (EventDescr)arrayWaitDescriptors.get(nEventIndex);
		// Signal events are ready without evaluating a guard.
		return pEventDescr.isReady() &&
			(pEventDescr instanceof SignalEventDescr ||
			pEventDescr.getGuard(m_pStatechart, arrayWaitTransitions.get((short)nEventIndex)));
	}

	public final int getNodeByName(String sName) {
		StatechartBase.Node[] pNodes = m_pData.getNodes();
		for(int k = 0; k < pNodes.length; ++k) {
			if(sName.equals(pNodes[k].m_sName)) {
				return k;
			}
		}
		return -1;
	}

	public void beginRestoreState() {
		m_bRestoreState = true;
		init();
	}

	public void endRestoreState() {
		StatechartBase pSubmachine = getSubmachine(m_nCurrentState);
		if(pSubmachine != null) {
			pSubmachine.endRestoreState();
		}
		stackTimeEntered = new StackDouble(2);
		for(int nNode = m_nCurrentState; nNode != -1;
			nNode = _parentState(nNode)) {
			calcStateStaticData(nNode);
			stackTimeEntered.push(m_pStatechart.getTime());
		}
		m_nControlState = -1;
		// Descriptors are collected while m_bRestoreState is still true, so restored time events
		// are not reactivated.
		collectEventDescriptors();
		m_bRestoreState = false;
	}

	public StatechartBase getSubmachine(int nNode) {
		StatechartBase.Node  pNode = m_pStatechart.getData().getNodes()[nNode];
		// flag 1: submachine resolved, flag 2: submachine exists
		if((pNode.bFlags & StatechartBase.Node.SUBMACHINE_CHECKED) != 0 &&
			(pNode.bFlags & StatechartBase.Node.SUBMACHINE_PRESENT) == 0) {
			return null;
		}
		StatechartBase pSubmachine = null;
		Integer iState = new Integer(nNode);
		if(mapSubmachines != null) {
			pSubmachine = (StatechartBase)mapSubmachines.get(iState);
		}
		if(pSubmachine != null)
			return pSubmachine;
		m_pStatechart.calculate(nNode, StatechartBase.eSubmachine);
		pNode.bFlags |= StatechartBase.Node.SUBMACHINE_CHECKED;
		if(m_pStatechart.m_pSubmachine == null) {
			return null;
		}
		pNode.bFlags |= StatechartBase.Node.SUBMACHINE_PRESENT;
		if(mapSubmachines == null) {
			mapSubmachines = new HashMap();
		}
		mapSubmachines.put(iState, pSubmachine = m_pStatechart.m_pSubmachine);
		m_pStatechart.m_pSubmachine = null;
		// A submachine created during a restore joins the restore, so its own endRestoreState is
		// called from here.
		if(m_bRestoreState) { // the submachine is restored as well
			pSubmachine.beginRestoreState();
		}
		return pSubmachine;
	}

	public double getRestTimeout(int nTransition) {
		EventDescr pEventDescr = getEventDescriptor(nTransition);
		if(pEventDescr instanceof TimeEventDescr
			&& isStateActive(m_pData.m_pNodes[nTransition].m_nAux1)) {
			double fTimeout = ((TimeEventDescr)pEventDescr).getReadyTime() 
				- m_pStatechart.getTime();
			// The remaining time is clamped at 0, and infinity is returned when the source state
			// is not active.
			return fTimeout >= 0? fTimeout: 0;
		}
		return Double.POSITIVE_INFINITY;
	}
	final void setRestTimeout(int nTransition, double fTimeout) {
		// TimeEventDescr adds the current time itself, so the rest of the timeout is passed as is.
		mapEventDescriptors.put(new Short((short)nTransition), new TimeEventDescr(fTimeout, m_pStatechart));
	}

	/** restores a history entry and the current state following from the history */
	final void setStateHistory(int nHistoryState) {
		int nParentState = _parentState(nHistoryState);
		// Top-level history is held in m_nHistoryState and deeper history in the map. The current
		// state is then rebuilt by following history entries down from the top.
		if(nParentState == -1) {
			m_nHistoryState = nHistoryState;
		} else {
			mapHistory.put(new Short((short)nParentState), new Short((short)nHistoryState));
		}
		int nHistory = m_nHistoryState;
		while(nHistory != -1)
		{
			m_nCurrentState = nHistory;
			nHistory = _historyState(nHistory);
		}
	}
	
	//////////////////////////////////////////////////////////////////////////
	// NOTE: optimized for shallow depth stack
	static class StackDouble {
		double[] data;
		short size;

		public StackDouble(int nCapacity) { data = new double[nCapacity]; }
		public void push(double nItem) {
			ensure(size+1);
			data[size++] = nItem;
		}
		public double pop() { return data[--size]; }
		public boolean isEmpty() { return size == 0; }
		public short size() { return size; }
		public double get(short index) { return data[index]; }

		private void ensure(int nCapacity) {
			if(data == null || data.length < nCapacity) {
				int nNewCapacity = nCapacity;
				// Capacity doubles when that is larger than the request, so a full capacity of 2
				// grows to 4 on the next push. size is a short, which limits the stack to 32767
				// entries.
				if(data != null && data.length * 2 > nNewCapacity) {
					nNewCapacity = data.length * 2;
				}
				double[] newData = new double[nNewCapacity];
				if(data != null)
					System.arraycopy(data, 0, newData, 0, size);
				data = newData;
			}
		}
	}
	//////////////////////////////////////////////////////////////////////////
	static class ArrayShort {
		short[] data;
		short size;

		public ArrayShort() {}
		public short size() { return size; }
		public void add(short nItem) {
			ensure(size+1);
			data[size++] = nItem;
		}
		public void setAt(short index, short nItem) {
			ensure(index+1);
			data[index] = nItem;
			if(index >= size)
				size = (short)(index+1);
		}
		/**
		 * Keeps the array, so refilling the wait list allocates nothing.
		 */
		public void clear() { size = 0; }
		public short get(short index) { return data[index]; }

		private void ensure(int nCapacity) {
			if(data == null || data.length < nCapacity) {
				int nNewCapacity = nCapacity;
				if(data != null && data.length * 2 > nNewCapacity) {
					nNewCapacity = data.length * 2;
				}
				short[] newData = new short[nNewCapacity];
				if(data != null)
					System.arraycopy(data, 0, newData, 0, size);
				data = newData;
			}
		}
	}
}
