package com.xj.statechart;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Базовый класс, прародитель всех state-chart.
 */
public abstract class StatechartBase implements Activity {
	public static final int eCreated 		= 0;
	public static final int eWorking 		= 1;
	public static final int eFinished 		= 2;
	public static final int eErrorOccurred	= 3;
	
	public static final int eNoError = 0;
	public static final int eError_DynamicChoiceClosed = 2;
	public static final int eError_NegativeDelay = 3;
	public static final int eErrorLast			= 4;
	
	public static final int eInitialMarker		= 0;
	public static final int eDefaultTransition	= 1;
	public static final int eTransition 		= 2;
	public static final int eState 				= 3;
	public static final int eFinalState 		= 4;
	public static final int eDynamicChoice 		= 5;
	public static final int eHistory 			= 6;
	public static final int eDeepHistory 		= 7;
	public static final int eCompletionTransition = 8;
	
	/**
	 * Kinds passed to calculate(node, kind). eEntryAction and eAction share the value 4, and
	 * ChangeEventDescr uses kind 2.
	 */
	public static final int eGuard 				= 1;
	public static final int eTrigger 			= 2;
	public static final int eSubmachine 		= 3;
	public static final int eEntryAction 		= 4;
	public static final int eAction 			= 4;
	public static final int eExitAction 		= 5;
	public static final int eDeferredEvents 	= 6;
		
	/**
	 * eNone and eRoot are both -1. A parent of -1 means a top-level node.
	 */
	public static final int eNone	= -1;
	public static final int eRoot	= -1;

	/**
	 * Flag bits. eReversePriorities and eUpperPriority are the same bit, which makes a machine
	 * scan its own signals before its submachine's.
	 */
	public static final int eReversePriorities	= 1;
	public static final int eUpperPriority 		= 1;
	
	/**
	 * Written by nodeGuard and nodeTriggerChangeEvent during calculate(). ChangeEventDescr reads
	 * it right after.
	 */
	boolean m_bGuard;
	/**
	 * nodeTriggerDelay and nodeTriggerRateEvent reuse an existing descriptor through a cast, so it
	 * must already be of the matching type.
	 */
	EventDescr m_pEventDescriptor;

	Object[] m_pDeferredRoot = null;
	Object[] m_pDeferred = null;
	protected Object[] getDeferredEvents() {
		return null;
	}
	
	private Object m_pSignalEvent = null;
	/** Очередь событий. */
	private List m_queueEvents = new ArrayList(0);

	/** Дочерняя подмашина, null если дочери нет. */
	StatechartBase m_pSubmachine = null;
	/** Object that makes step. In particular, calculates transition choice. */
	StatechartEngine m_pEngine;
	
	private final void createEngine() {
		m_pEngine = new StatechartEngine(this);	
	}
	public StatechartBase() {
		createEngine();	
	}

	/**
	 * Indexed by node id and allocated on the first bpSet. Null means no breakpoints.
	 */
	private boolean[] breakpoints = null;

	/** The number of ready events. */
	private short m_nTotalReadyEvents 	= 0;
	/** Кол-во событий зависящих от изменений */
	private short m_nLocalChangeEvents 	= 0;
	/** Кол-во скорострельных событий */
	private short m_nLocalRateEvents	= 0;
	/** the quantity of static events. */
	private short m_nLocalStaticEvents 	= 0;
	/** Кол-во динамических событий */
	private short m_nLocalDynamicEvents = 0;
	/**
	 * The number of local ready events. If an index is greater than this counter, 
	 * the real index is calculated as index - m_nLocalReadyEvents
	 * and a submachine recursively performs its step */ 
	short m_nLocalReadyEvents	= 0;
	private double readyTime = 0;
	/** Не все подлежащие подсчету готовые события рассчитаны */
	private boolean eventOccurred = true;
	
	/**
	 * Maps a ready-event index to a position in the engine's wait arrays.
	 */
	StatechartEngine.ArrayShort mapReadyEvents = new StatechartEngine.ArrayShort();

	/**
	 * Null for the root machine. All queue operations go to the root.
	 */
	protected StatechartBase parent = null;

	/** Описание графа состояний и переходов. */
	public static final class Node {
		/**
		 * The id argument is not stored. Nodes are addressed by their position in the array given
		 * to Data.
		 */
		public Node(int id, int type, String name, int parent) {
			m_nType = type;
			m_sName = name;
			m_nParentState = parent;
			// -1 marks the auxiliary values as unused.
			m_nAux1 = m_nAux2 = -1;
		}
		public Node(int id, int type, String name, int parent, int aux1, int aux2) {
			m_nType = type;
			m_sName = name;
			m_nParentState = parent;
			m_nAux1 = aux1;
			m_nAux2 = aux2;
		}
		public Node(int id, int type, String name, int parent, int[] graphics) {
			m_nType = type;
			m_sName = name;
			m_nParentState = parent;
			m_nAux1 = m_nAux2 = -1;
			m_pGraphics = graphics;
		}
		public Node(int id, int type, String name, int parent, int aux1, int aux2, int[] graphics) {
			m_nType = type;
			m_sName = name;
			m_nParentState = parent;
			m_nAux1 = aux1;
			m_nAux2 = aux2;
			m_pGraphics = graphics;
		}
		public String m_sName;
		/** defaultTransition/transition/state/finalState */
		public int m_nType;
		/** Идентификатор состояния-родителя, -1 если вышестоящего нет. */
		public int m_nParentState;
		/** Вспомогательное значение для каждого вида нода. */
		int m_nAux1;
		int m_nAux2;
		/**
		 * Bit set built from the constants below, each of which is a distinct bit.
		 */
		byte bFlags = 0;
		static final byte SUBMACHINE_CHECKED = 1;
		static final byte SUBMACHINE_PRESENT = 2;
		static final byte DEFERRED_CHECKED = 4;
		static final byte HAS_HISTORY = 8;
		
		public Object[] m_pDeferred;
		int m_nTransitions = -1;

		public int[] m_pGraphics = null;

	}
	
	/** Описание "структуры" графа */
	public static final class Data {
		/**
		 * The node count is fixed here, and m_pStateTransitions gets one slot per node.
		 */
		public Data(Node[] nodes) {
			this.m_pNodes = nodes;
			m_nNodes = nodes.length;
			m_pStateTransitions = new int[m_nNodes];
		}
		public Node[] getNodes() {
			return m_pNodes;
		}
		boolean m_bInitialized = false;
		/** Начальный переход.  */
		int m_nInitialMarker = -1;
		/** Индексы переходов состояний. */
		int[] m_pStateTransitions;
		/** Кол-во узлов. */
		int 	m_nNodes;
		/** Описания узлов. */
		Node[] m_pNodes;
	}

	/** Статические данные графа. */
	protected abstract Data getData();

	protected abstract void calculate(int node, int kind);

	public abstract double getTime();

	public void setDefaultFlags() {
        m_pEngine.setFlags(0);
	}

	/**
	 * Adds bits to the current flags. For example, flags 0 followed by
	 * setFlags(eReversePriorities) gives 1.
	 */
	public void setFlags(int value) {
        m_pEngine.setFlags(getFlags() | value);
	}

	/**
	 * Clears only the given bits and leaves the others.
	 */
	public void resetFlags(int value) {
		m_pEngine.setFlags(getFlags() & ~value);
	}

	/**
	 * Получить флаги, определяющие параметры выполнения машины.
	 */
	public int getFlags() {
		return m_pEngine.getFlags();
	}

	public final Vector getEventsQueue() {
		// Submachines delegate to the root. The root returns a copy, so changes to the Vector do
		// not reach the queue.
		return parent != null ? getRoot().getEventsQueue() : new Vector(m_queueEvents);
	}

	public final List getEvents() {
		// Returns the live root queue, unlike getEventsQueue().
		return parent != null ? getRoot().getEvents() : m_queueEvents;
	}

	public void setEventsQueue(List eventsNew) {
	  // Replaces the contents in place, so holders of getEvents() see the new events.
	  List events = getEvents();
	  events.clear();
	  events.addAll(eventsNew);
	}

	public final void setError(int nError) {
		m_pEngine.setError(nError);
	}

	private boolean doStep(int id) {
		EventDescr readyEventDescr = getReadyEventDescr(id);
    StatechartBase root = getRoot();
		List events = getEvents();

		// Clear signal event
		if (readyEventDescr instanceof SignalEventDescr)
			synchronized (events) {
				SignalEventDescr d = (SignalEventDescr)readyEventDescr;
				// Scans the shared queue in order. Non-deferred signals before the first match are
				// dropped. The first match becomes m_pSignalEvent and is removed. If nothing
				// matches, m_pSignalEvent stays null.
				m_pSignalEvent = null;
				for (Iterator it = events.iterator(); it.hasNext(); ) {
					Object signal = it.next();
					if (d.match(signal)) {
						m_pSignalEvent = signal;
						it.remove();
						break;
					} else if (!root.m_pEngine.isDeferred(signal))
						it.remove();
				}
			}

		// Translate the ready index to a wait-array position before stepping.
		m_pEngine.step(mapReadyEvents.get((short)id));
		if (m_pEngine.isStoped()) {
			// After a stop the wait arrays are emptied, so no descriptor remains waiting.
			m_pEngine.arrayWaitDescriptors.clear();
			m_pEngine.arrayWaitTransitions.clear();
			return false;
		}
		return true;
	}
	
	protected void actionAfterInitialize() {
	}
	protected void actionAfterStep() {
	}
	protected void actionBeforeStep() {
	}
	protected void actionError(int errorCode) {
	}
	protected void actionNode(int node) {
	}
	
	/**
	 * Отправить машине событие.
	 * @param signalObject
	 */
	public final void fireEvent(Object signalObject) {
		StatechartBase root = getRoot();
		// Events always go to the root queue under its lock, so every machine shares one order.
		// notifyEvent marks the ready count stale.
		synchronized (root.m_queueEvents) {
			root.m_queueEvents.add(signalObject);
			root.notifyEvent();
		}
	}
	
	public final void fireEvent(int signalId) {
		StatechartBase root = getRoot();
		synchronized (root.m_queueEvents) {
			// Ids are queued boxed and matched with equals, as nodeTriggerSignalEventDescr(int)
			// does.
			root.m_queueEvents.add(new Integer(signalId));
			root.notifyEvent();
		}
	}

	/**
	 * Определяет, входит ли указанное состояние в активную конфигурацию.
	 * @param id ID состояния
	 * @return true если состояние активно, false - иначе
	 */
	public final boolean isStateActive(int id) {
		return m_pEngine.isStateActive(id);
	}
	
	/** @return текущее состояние. */
	public final int getCurrentState() {
		return m_pEngine.getCurrentState();
	}

	/** @return имя узла <code>id</code>, либо "&lt;unknown&gt;". */
	public final String getNodeName(int id) {
		Node node = m_pEngine.getNode(id);
		return (node != null ? node.m_sName : "<unknown>");
	}

	/**
	 * Возвращает последнее принятое сигнальное событие.
	 */
	public final Object getEvent() {
		return m_pSignalEvent;
	}
  
	/**
	 * Определяет, закончил ли автомат свою работу.
	 * @return true, если автомат закончил свою работу, иначе - false
	 */
	public final boolean isFinished() {
		return getStatus() == eFinished;
	}

	/**
	 * Возвращает код ошибки.
	 */
	public final int getError() {
		return m_pEngine.getError();
	}

	public final int getStatus() {
		return m_pEngine.getStatus();
	}

	protected final void nodeTriggerDelay(double delay) {
		// Reuses the descriptor and only restarts its delay.
		if (m_pEventDescriptor != null)
			((TimeEventDescr)m_pEventDescriptor).restart(delay);
		else
			m_pEventDescriptor = new TimeEventDescr(delay, this);
	}

        protected final void nodeTriggerRateEvent(double rate) {
          if (m_pEventDescriptor != null)
             ((RateEventDescr)m_pEventDescriptor).setRate(rate);
          else
            m_pEventDescriptor = new RateEventDescr(rate, this);
        }

	protected final void nodeTriggerChangeEvent(boolean guard) {
		this.m_bGuard = guard;

                /**
                 * let EventDescriptor to be initialized
                 * in reactivate()
                 */
		if (m_pEventDescriptor == null)
			m_pEventDescriptor = new ChangeEventDescr();
	}

	protected final void nodeTriggerStaticEvent(StaticEvent orTrigger) {
		// Replaces any previous descriptor, unlike the time and rate triggers.
		m_pEventDescriptor = orTrigger;
	}
	
	/**
	 * @param specimen is matched against incoming events
	 */
	protected final void nodeTriggerSignalEventDescr(Object specimen) {
		m_pEventDescriptor = new SignalEventDescr(specimen);
	}
	/**
	 * @param specimen is matched against incoming events
	 */
	protected final void nodeTriggerSignalEventDescr(int specimen) {
		nodeTriggerSignalEventDescr(new Integer(specimen));
	}
	protected final void nodeTriggerSignalEventClass(Class clazz) {
		m_pEventDescriptor = new SignalEventDescr(clazz);
	}
	protected final void nodeGuard(boolean guard) {
		this.m_bGuard = guard;
	}
	protected final void nodeTrigger(double delay) {
		nodeTriggerDelay(delay);
	}
	protected final void nodeTrigger(StaticEvent orTrigger) {
		nodeTriggerStaticEvent(orTrigger);
	}
	protected final void nodeTrigger(Object specimen) {
		nodeTriggerSignalEventDescr(specimen);
	}
	protected final void nodeTrigger(Class clazz) {
		nodeTriggerSignalEventClass(clazz);
	}
	protected final void nodeTrigger(boolean guard) {
		nodeTriggerChangeEvent(guard);
	}
	protected final void nodeDeferEvents(Object[] events) {
		this.m_pDeferred = events;
	}
	protected final void nodeSubmachine(StatechartBase submachine) {
		this.m_pSubmachine = submachine;
	}

	public double getLocalTime(int controlState) {
		return m_pEngine.getLocalTime(controlState);
	}

	/**
	 * Подготовить машину к выполнению. Рассчитать начальное состояние.
	 */
	public synchronized void startup() {
	  // start computes the initial configuration. postStepActions then counts waiting events and
	  // the ready time.
	  m_pEngine.start();
	  postStepActions();
	}

	/**
	 * Выполняются при старте машины и после каждого шага.
	 */
	protected void postStepActions() {
	  // Initialize local event descriptors
	  m_nLocalChangeEvents	= 0;
	  m_nLocalRateEvents = 0;
	  m_nLocalDynamicEvents = 0;
	  // Recount the map of local static events
	  m_nLocalStaticEvents = 0;
	  // Counters are rebuilt from the current wait descriptors. Static events get this machine
	  // registered, and signal events lose the previous step's ready mark.
	  for (int i = 0; i < m_pEngine.arrayWaitDescriptors.size(); i++) {
	    EventDescr pEventDescr = (EventDescr)m_pEngine.arrayWaitDescriptors.get(i);
	    if (pEventDescr instanceof StaticEvent) {
	      m_nLocalStaticEvents++;
	      ((StaticEvent)pEventDescr).addActivity(this);
	    } else
	    if (pEventDescr instanceof ChangeEventDescr) {
	      m_nLocalChangeEvents++;
	    } else
	    if (pEventDescr instanceof RateEventDescr) {
	      m_nLocalRateEvents++;
	    } else
	    if (pEventDescr instanceof SignalEventDescr) {
	      m_nLocalDynamicEvents++;
	      ((SignalEventDescr)pEventDescr).clearReady();
	    }
	  }
	  // Runs after the counting, so rate descriptors are re-armed with fresh delays.
	  recalcReadyTime();
	}
	/**
	 * Выполнить переход.
	 * Для выполнения переходов во вложенных машинах метод вызывается
	 * рекурсивно.
	 * @param readyId какой из активных переходов ведет в следующее состояние.
	 * @return false, если завершение.
	 * @see #getReadyEvents()
	 */
	public synchronized boolean step(int readyId) {
		// Static descriptors are captured before the step, which may change the wait arrays, so
		// they can be detached from this machine afterwards.
		List staticEventDescriptors = null;
		if (m_nLocalStaticEvents > 0) {
			staticEventDescriptors = new ArrayList(0);
			// Collect all static event descriptors of this machine
			for (int i = 0; i < m_pEngine.arrayWaitDescriptors.size(); i++) {
				EventDescr lstEvent = (EventDescr)m_pEngine.arrayWaitDescriptors.get(i);
				if (lstEvent instanceof StaticEvent)
					staticEventDescriptors.add(lstEvent);
			}
		}

		actionBeforeStep();

		// Submachine active?
		if (readyId >= m_nLocalReadyEvents) {
			// Indexes at or above m_nLocalReadyEvents belong to the current submachine, shifted
			// down by the local count. For example, with 3 local ready events, index 5 is child
			// index 2.
			StatechartBase child = m_pEngine.getCurrentSubmachine();
			// Recursive step within child machine
			child.step(readyId - m_nLocalReadyEvents);
			if (child.isFinished()) {
				// A finished child lets the completion transitions of the current state fire.
				m_pEngine.updateCompletionTransitions(getCurrentState(), true);
			}
		} else
			doStep(readyId);

		// Forces ready events to be recounted for the new configuration.
		notifyEvent();
		actionAfterStep();

		// Detach static events and update ready events
		if (staticEventDescriptors != null)
			for (Iterator i = staticEventDescriptors.iterator(); i.hasNext();)
				((StaticEvent)i.next()).removeActivity(this);

		postStepActions();

		onActivated();

		// stop() also makes this false, because it sets eFinished.
		return !isFinished();
	}

	/**
	 * Возвращает число событий, могущих изменить конфигурацию этой машины
	 * и её активных подмашин
	 * @return число готовых событий
	 * @see #fireEvent(Object)
	 */
	public int getReadyEvents() {
		// Recounts only after notifyEvent(). Otherwise the cached count, including submachine
		// events, is returned.
		if (eventOccurred) {
			m_nTotalReadyEvents = calcReadyEvents();
			eventOccurred = false;
		}
		return m_nTotalReadyEvents;
	}

	/**
	 * Returns true if indexed event descriptor dispatches event 
	 * and its guard calculates true.
	 * @param i index of event descriptor
	 */
	protected boolean areEventAndGuardReady(int i) {
		short targetNode = m_pEngine.arrayWaitTransitions.get((short)i);
		EventDescr descriptor = (EventDescr)m_pEngine.arrayWaitDescriptors.get((short)i);
		// The guard is evaluated only when the event is ready and is then cached in the
		// descriptor.
		return descriptor.isReady() && descriptor.getGuard(this, targetNode);
	}
	
	/**
	 * Recursively check if dynamic event <i>signalEvent</i> can be performed.
	 * If an event is acceptable, it is marked ready and set into field of this
	 * instance.
	 * @param signalEvent
	 * @return true if the statechart or its current submachine can dispatch signal <i>signalEvent</i>
	 */
	private boolean isDynamicEventAcceptable(Object signalEvent) {
		// Every matching signal descriptor is checked, not only the first. m_pSignalEvent is set
		// on a match even if the guard then fails.
		boolean rc = false;
		// Check the child first unless priorities are reversed
		if ((m_pEngine.getFlags() & eReversePriorities) == 0) {
			// check current submachine
			StatechartBase child = m_pEngine.getCurrentSubmachine();
			if (child != null && child.isDynamicEventAcceptable(signalEvent))
				rc = true;
		}
		// Scan through active set of event descriptors 
		for (int i = 0; i < m_pEngine.arrayWaitDescriptors.size(); i++) {
			EventDescr  waitEvent = (EventDescr)m_pEngine.arrayWaitDescriptors.get(i);
			if (waitEvent instanceof SignalEventDescr) {
				SignalEventDescr signal = (SignalEventDescr)waitEvent;
				if (signal.match(signalEvent)) {
					m_pSignalEvent = signalEvent;
					// This guard is computed directly rather than through the cache, once for each
					// signal checked.
					if (m_pEngine.calculateGuard(m_pEngine.arrayWaitTransitions.get((short)i))) {
						signal.setReady();
						rc = true;
					}
				}
			}
		}
		// Check the child last if priorities are reversed
		if ((m_pEngine.getFlags() & eReversePriorities) != 0) {
			// check current submachine
			StatechartBase child = m_pEngine.getCurrentSubmachine();
			if (child != null && child.isDynamicEventAcceptable(signalEvent))
				rc = true;
		}
		return rc;
	}

  /**
   * Calculate the set of ready events including submachines
   */
	private short calcReadyEvents() {
    // The queue is scanned only when this machine or a submachine can take signals. The scan stops
    // at the first acceptable signal. Earlier non-deferred signals are dropped and later ones stay
    // queued.
    if (m_nLocalDynamicEvents > 0 || m_pEngine.getCurrentSubmachine() != null)
      synchronized (m_queueEvents) {
        for (Iterator it = m_queueEvents.iterator(); it.hasNext();) {
          Object signal = it.next();
          if (isDynamicEventAcceptable(signal))
            break;
          else if (!m_pEngine.isDeferred(signal))
            it.remove();
        }
      }
		
		short readyEvents = m_pEngine.fillReadyEventsMap();
		
// With nothing ready, the next due time is recomputed and every non-deferred signal is discarded,
// so untakeable signals are not kept for later.
if (readyEvents == 0) {
  recalcReadyTime();
  // Flush non-deferred events
  synchronized (m_queueEvents) {
    for (Iterator it = m_queueEvents.iterator(); it.hasNext();) {
      Object signal = it.next();
      if (!m_pEngine.isDeferred(signal))
        it.remove();
    }
  }
}
		return readyEvents;
	}

	/**
	 * Recalculate local ready times.
	 */
	void recalcReadyTime() {
		// Earliest due time over the child and this machine's time descriptors, with infinity
		// meaning none. For example, child 12.0 and local 15.0 and 9.5 give 9.5.
		double readyTime = Double.POSITIVE_INFINITY;
		StatechartBase child = m_pEngine.getCurrentSubmachine(); 
		if (child != null) {
			child.recalcReadyTime();
			readyTime = child.getReadyTime();
		}
		
		for (int i = 0; i < m_pEngine.arrayWaitDescriptors.size(); i++) {
			EventDescr  lstEvent = (EventDescr)m_pEngine.arrayWaitDescriptors.get(i);
			if (lstEvent instanceof RateEventDescr) {
				// Rate descriptors get a newly sampled delay on every recalculation. As
				// TimeEventDescr subclasses, they are then counted below.
				lstEvent.reactivate(this, m_pEngine.arrayWaitTransitions.get((short)i));
			}
			
			if (lstEvent instanceof TimeEventDescr) {
				double areadyTime = ((TimeEventDescr)lstEvent).getReadyTime();
				
				if (areadyTime < readyTime)
					readyTime = areadyTime;
			}
		}
		setReadyTime(readyTime);
	}
		
	
	/**
	 * Notify statechart concerning another machine changes some watched condition
	 */
	public void notifyChangeEvent() {
    // Both change and rate waits cause a recount. With both present, notifyEvent runs twice.
    if (m_nLocalChangeEvents > 0)
      notifyEvent();
		if (m_nLocalRateEvents > 0)
      notifyEvent();
		if (m_pEngine.getCurrentSubmachine() != null)
			m_pEngine.getCurrentSubmachine().notifyChangeEvent();
	}

	public void notifyStaticEvent() {
		if (m_nLocalStaticEvents > 0)
			notifyEvent();
	}

	/**
	 * Check change events
	 * @return true if there are acceptable change events and at least one of them is ready
	 */
	public boolean checkChangeEvents() {
		// Returns early without scanning when no change events are waiting.
		if (m_nLocalChangeEvents == 0)
			return false;

		int activeEvents = 0;
                for (int i = 0; i < m_pEngine.arrayWaitDescriptors.size(); i++)
                  if (m_pEngine.arrayWaitDescriptors.get(i) instanceof ChangeEventDescr &&
                      m_pEngine.isEventReady(i))
                       activeEvents++;

		if (activeEvents > 0)
			notifyChangeEvent();

		return activeEvents > 0;
	}

        /**
         * After any current state change event, clients can use this method for own lifecycle
         */
        protected void onStateChange(final int state) {}
	/**
	 * Run callback method for active states
	 */
	protected void executeForActiveStates(int nAction) {
		m_pEngine.executeForActiveStates(nAction);
	}

	// Breakpoint functions
	public final void bpClearAll() {
		breakpoints = null;
	}

	/**
	 * Returns false for null or an unknown name. The array is allocated even when the name is not
	 * found, and only the first node with that name is marked.
	 */
	public final boolean bpSet(String nodeName) {
		if (nodeName == null)
			return false;
		if (breakpoints == null)
			breakpoints = new boolean[m_pEngine.m_pData.m_nNodes];

		for (int i = 0; i < m_pEngine.m_pData.m_nNodes; i++)
			if (m_pEngine.m_pData.m_pNodes[i].m_sName.equals(nodeName)) {
				breakpoints[i] = true;
				return true;
		}
		return false;
	}

	public final boolean bpReset(String nodeName) {
		// Unlike bpSet, this returns true when no breakpoints exist.
		if (nodeName == null)
			return false;
		if (breakpoints == null) /* nothing to reset */
			return true;

		for (int i = 0; i < m_pEngine.m_pData.m_nNodes; i++)
			if (m_pEngine.m_pData.m_pNodes[i].m_sName.equals(nodeName)) {
				breakpoints[i] = false;
				return true;
		}
		return false;
	}

	/**
	 * @param index index of ready event
	 * @return true if node or hierarchical state associated with ready event has breakpoint
	 */
	public final boolean bpCheck(int index) {
		if (breakpoints == null)
			return false;
		// A non-negative index is a ready-event index mapped to its target node. A negative one
		// walks up the active states.
		if (index >= 0)
			return breakpoints[m_pEngine.arrayWaitTransitions.get(mapReadyEvents.get((short)index))];
		else {
			int nNode = getCurrentState();
			// Stops at -1 or at the control state, which itself is not checked.
			while (nNode >= 0 && nNode != m_pEngine.m_nControlState) {
				if (breakpoints[nNode])
					return true;
				nNode = m_pEngine._parentState(nNode);
			}
			return false;
		}
	}

	/**
	 * Notify statechart concerning another machine changes 
	 */
  public void notifyEvent() {
    // Only marks the count stale. Recounting waits for getReadyEvents().
    eventOccurred = true;
    resume();
  }

	public void resume() {
	}
	
	protected void onActivated() {
	}

	public void setReadyTime(double dReadyTime) {
		readyTime = dReadyTime;
	}
	
	public double getReadyTime() {
		return readyTime;
	}
	
	/**
	 * Возвращает дескриптор к <i>i</i>-тому активному событию.
	 * @param index индекс в множестве активных событий
	 * @return дескриптор события
	 */
	public EventDescr getReadyEventDescr(int index) {
		// index is a ready-event index, not a wait-array position.
		return (EventDescr)m_pEngine.arrayWaitDescriptors.get(mapReadyEvents.get((short)index));
	}

	/**
	 * Возвращает ID узла готового события с индексом <i>i</i>.
	 */
	public int getReadyEventNode(int index) {
		return m_pEngine.arrayWaitTransitions.get(mapReadyEvents.get((short)index));
	}

	public int getNodeCount() {
		return m_pEngine.m_pData.m_pNodes.length;
	}

	void setParent(StatechartBase parent) {
		this.parent = parent;
	}

	/**
	 * The wait accessors take raw wait-array positions, unlike the ready-event accessors.
	 */
	protected int getWaitEvents() {
		return m_pEngine.arrayWaitDescriptors.size();
	}

	protected EventDescr getWaitEventDescr(int i) {
		return (EventDescr)m_pEngine.arrayWaitDescriptors.get(i);
	}

	protected int getWaitEventNode(int i) {
		return m_pEngine.arrayWaitTransitions.get((short)i);
	}
	
	public StatechartBase getParent() {
		return parent;
	}

	StatechartBase getRoot() {
		// Returns this when there is no parent.
		StatechartBase pRoot = this;
		while (pRoot.parent != null)
			pRoot = pRoot.parent;
		return pRoot;
	}

	/**
	 * Получить историю состояния <i>controlState</i>.
	 * @param controlState состояние
	 */
	public int getStateHistory(int controlState) {
		return m_pEngine.getStateHistory(controlState);
	}

	/**
	 * Установить историю состояния машины.
	 */
	public void setStateHistory(int state) {
		m_pEngine.setStateHistory(state);
		// A history change may alter which events are ready.
		notifyEvent();
	}

	/**
	 * Возвращает ID узла с заданным именем.
	 */
	public int getNodeByName(String name) {
		return m_pEngine.getNodeByName(name);
	}
	/**
	 * Возвращает подмашину состояния, или null
	 */
	public StatechartBase getSubmachine(int controlState) {
		return m_pEngine.getSubmachine(controlState);
	}

	/**
	 * Возвращает оставшееся время таймаута.
	 * @see #getRestTimeout(int)
	 */
	public double getRest( int controlState) {
		// Same result as getRestTimeout.
		return m_pEngine.getRestTimeout( controlState);
	}

	/**
	 * Возвращает оставшееся время таймаута.
	 */
	public double getRestTimeout(int controlState) {
		return m_pEngine.getRestTimeout( controlState);
	}

	/**
	 * Устанавливает оставшееся время таймаута.
	 */
	public void setRestTimeout( int controlState, double timeout) {
		m_pEngine.setRestTimeout( controlState, timeout);
	}

	/**
	 * Остановить выполнение.
	 */
	public synchronized void stop() {
		m_pEngine.setStatus(eFinished);
	}

	/**
	 * Начать восстановление состояния машины.
	 */
	public void beginRestoreState() {
	  m_pEngine.beginRestoreState();
	}

  public void endRestoreState() {
    m_pEngine.endRestoreState();
    // Counters and ready time are rebuilt for the restored configuration, as after a step.
    postStepActions();
  }
}
