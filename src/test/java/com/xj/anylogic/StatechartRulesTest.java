package com.xj.anylogic;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * One model with several statecharts: one whose state runs a submachine that ends in a final state
 * (the completion transition then fires, and the state is re-entered a unit later), one restored
 * at t=2 into a state with 5 left on its timeout, and the charts below for deep history, local
 * time, nested restore, events inside a submachine and history over a submachine or a finished nested
 * state. The last case drives one chart outside the model, with events fired from another thread.
 */
class StatechartRulesTest {
	/**
	 * Shared by every chart and filled once in run(); tests look for entries, not their order.
	 */
	static final List<String> log = new ArrayList<>();
	/**
	 * Set at 1.5; In's A -> B waits on it.
	 */
	static final StaticEvent ev = new StaticEvent();
	/**
	 * Raised to 2 at 2.5, which fires In's B -> C change event.
	 */
	static int n;

	public static class Model extends ActiveObject {
		final Restored restored = new Restored();
		final Hist hist = new Hist();
		final Fin fin = new Fin();
		final Nest nest = new Nest();

		public void create() {
			startThread(new Outer(), "outer");
			startThread(restored, "restored");
			// At 2, Restored goes back into Wait with 5 left on T, so Fired comes at 2 + 5 = 7,
			// not at 10.
			new DynamicTimer(this, 2) {
				public void action() {
					restored.beginRestoreState();
					restored.setStateHistory(Restored.WAIT);
					restored.setRestTimeout(Restored.T, 5);
					restored.endRestoreState();
				}
			};
			startThread(hist, "hist");
			startThread(fin, "fin");
			startThread(nest, "nest");
			startThread(new Host(), "host");
			startThread(new HistSub(), "histSub");
			startThread(new HistShallow(), "histShallow");
			startThread(new HistFin(), "histFin");
			new DynamicTimer(this, 2.25) {
				public void action() {
					// Node 1 is P in both charts. A hop into H at 2 or a final state at 1 stays
					// inside P, so local time still counts from 0.
					StatechartRulesTest.log.add("local " + hist.getLocalTime(1) + " " + fin.getLocalTime(1));
				}
			};
			// Puts nest into P/P2 with 1 left on OUT, so P is left for Q at 2.
			new DynamicTimer(this, 1) { public void action() { nest.restore(Nest.P, Nest.P2, Nest.OUT); } };
			// After qp at 4 and t12 at 5, puts nest into Q with 1 left on QP, so P is entered at
			// 6.5.
			new DynamicTimer(this, 5.5) { public void action() { nest.restore(Nest.Q, Nest.Q, Nest.QP); } };
			new DynamicTimer(this, 1.5) { public void action() { ev.set(); } };
			new DynamicTimer(this, 2.5) { public void action() { n = 2; } };
		}
	}

	static class Sub extends Statechart {
		protected Node[] getNodes() {
			return new Node[] { new Node(0, eInitialMarker, "init", eRoot, -1, 1), new Node(1, eState, "S", eRoot),
					new Node(2, eFinalState, "end", eRoot), new Node(3, eTransition, "t", eRoot, 1, 2) };
		}

		protected void calculate(int node, int kind) {
			if (kind == eTrigger && node == 3)
				nodeTrigger(2.0);
		}
	}

	static class Outer extends Statechart {
		protected Node[] getNodes() {
			return new Node[] { new Node(0, eInitialMarker, "init", eRoot, -1, 1), new Node(1, eState, "Run", eRoot),
					new Node(2, eState, "Done", eRoot), new Node(3, eCompletionTransition, "c", eRoot, 1, 2),
					new Node(4, eTransition, "again", eRoot, 2, 1) };
		}

		protected void calculate(int node, int kind) {
			if (kind == eTrigger && node == 4)
				nodeTrigger(1.0);
			// A new Sub on every entry of Run. Re-entry at 3 starts again from S, so end is
			// reached at 5 and Done is logged at 5.0.
			if (kind == eSubmachine && node == 1)
				nodeSubmachine(new Sub());
			if (kind == eEntryAction && node == 2)
				log.add("Done@" + getTime());
		}
	}

	static class Restored extends Statechart {
		static final int WAIT = 1, T = 3;

		protected Node[] getNodes() {
			return new Node[] { new Node(0, eInitialMarker, "init", eRoot, -1, 1), new Node(WAIT, eState, "Wait", eRoot),
					new Node(2, eState, "Fired", eRoot), new Node(T, eTransition, "t", eRoot, WAIT, 2) };
		}

		protected void calculate(int node, int kind) {
			if (kind == eTrigger && node == T)
				nodeTrigger(10.0);
			if (kind == eEntryAction && node == 2)
				log.add("Fired@" + getTime());
		}
	}

	/** P holds R (R1, R2) and deep history H: R2 hops to H at 2, P goes to Q at 2.5, Q back to H at 3.5. */
	static class Hist extends Statechart {
		protected Node[] getNodes() {
			return new Node[] { new Node(0, eInitialMarker, "i", eRoot, -1, 1), new Node(1, eState, "P", eRoot),
					new Node(2, eInitialMarker, "iP", 1, -1, 3), new Node(3, eState, "R", 1),
					new Node(4, eInitialMarker, "iR", 3, -1, 5), new Node(5, eState, "R1", 3), new Node(6, eState, "R2", 3),
					new Node(7, eTransition, "t12", 3, 5, 6), new Node(8, eDeepHistory, "H", 1),
					new Node(9, eTransition, "hop", 1, 6, 8), new Node(10, eState, "Q", eRoot),
					new Node(11, eTransition, "out", eRoot, 1, 10), new Node(12, eTransition, "back", eRoot, 10, 8) };
		}

		protected void calculate(int node, int kind) {
			if (kind == eTrigger)
				nodeTrigger(node == 11 ? 2.5 : 1.0);
			if (kind == eEntryAction && node == 6)
				log.add("R2@" + getTime());
		}
	}

	/** P's inner state A reaches P's final state at 1; P stays. */
	static class Fin extends Statechart {
		protected Node[] getNodes() {
			return new Node[] { new Node(0, eInitialMarker, "i", eRoot, -1, 1), new Node(1, eState, "P", eRoot),
					new Node(2, eInitialMarker, "iP", 1, -1, 3), new Node(3, eState, "A", 1),
					new Node(4, eFinalState, "F", 1), new Node(5, eTransition, "t", 1, 3, 4) };
		}

		protected void calculate(int node, int kind) {
			if (kind == eTrigger)
				nodeTrigger(1.0);
		}
	}

	/** Starts in Q; restored into P/P2 at 1 (leaves P at 2), and into Q at 5.5 after P1 -> P2 at 5. */
	static class Nest extends Statechart {
		static final int P = 1, P2 = 4, Q = 6, OUT = 7, QP = 8;

		protected Node[] getNodes() {
			return new Node[] { new Node(0, eInitialMarker, "i", eRoot, -1, Q), new Node(P, eState, "P", eRoot),
					new Node(2, eInitialMarker, "iP", P, -1, 3), new Node(3, eState, "P1", P), new Node(P2, eState, "P2", P),
					new Node(5, eTransition, "t12", P, 3, P2), new Node(Q, eState, "Q", eRoot),
					new Node(OUT, eTransition, "out", eRoot, P, Q), new Node(QP, eTransition, "qp", eRoot, Q, P) };
		}

		protected void calculate(int node, int kind) {
			if (kind == eTrigger)
				nodeTrigger(node == QP ? 2.0 : node == OUT ? 3.0 : 1.0);
			if (kind == eEntryAction && (node == P || node == Q))
				log.add("nest " + getNodeName(node) + "@" + getTime());
		}

		void restore(int top, int state, int transition) {
			// The top-level state is set first, then the nested one, then the rest on the
			// transition, all between begin and end.
			beginRestoreState();
			setStateHistory(top);
			setStateHistory(state);
			setRestTimeout(transition, 1);
			endRestoreState();
		}
	}

	/** Submachine: A goes to B on the static event ev, B to C when n >= 2. */
	static class In extends Statechart {
		protected Node[] getNodes() {
			return new Node[] { new Node(0, eInitialMarker, "i", eRoot, -1, 1), new Node(1, eState, "A", eRoot),
					new Node(2, eState, "B", eRoot), new Node(3, eState, "C", eRoot),
					new Node(4, eTransition, "ab", eRoot, 1, 2), new Node(5, eTransition, "bc", eRoot, 2, 3) };
		}

		protected void calculate(int node, int kind) {
			if (kind == eTrigger && node == 4)
				nodeTrigger(ev);
			if (kind == eTrigger && node == 5)
				nodeTrigger(n >= 2);
			// Logs B and C only.
			if (kind == eEntryAction && node > 1)
				log.add(getNodeName(node) + "@" + getTime());
		}
	}

	static class Host extends Statechart {
		protected Node[] getNodes() {
			return new Node[] { new Node(0, eInitialMarker, "i", eRoot, -1, 1), new Node(1, eState, "S", eRoot) };
		}

		protected void calculate(int node, int kind) {
			if (kind == eSubmachine && node == 1)
				nodeSubmachine(new In());
		}
	}

	/** Submachine: R holds R1 and R2, R1 -> R2 at 1. */
	static class Deep extends Statechart {
		protected Node[] getNodes() {
			return new Node[] { new Node(0, eInitialMarker, "i", eRoot, -1, 1), new Node(1, eState, "R", eRoot),
					new Node(2, eInitialMarker, "iR", 1, -1, 3), new Node(3, eState, "R1", 1), new Node(4, eState, "R2", 1),
					new Node(5, eTransition, "t12", 1, 3, 4) };
		}

		protected void calculate(int node, int kind) {
			// R1 -> R2 at 1, so a return to R2 through deep history is logged at 3.5 with no wait.
			if (kind == eTrigger)
				nodeTrigger(1.0);
			if (kind == eEntryAction && node == 4)
				log.add("sub R2@" + getTime());
		}
	}

	/** P runs Deep and holds deep history H: P goes to Q at 2.5, Q back to H at 3.5. */
	static class HistSub extends Statechart {
		protected Node[] getNodes() {
			return new Node[] { new Node(0, eInitialMarker, "i", eRoot, -1, 1), new Node(1, eState, "P", eRoot),
					new Node(2, eDeepHistory, "H", 1), new Node(3, eState, "Q", eRoot),
					new Node(4, eTransition, "out", eRoot, 1, 3), new Node(5, eTransition, "back", eRoot, 3, 2) };
		}

		protected void calculate(int node, int kind) {
			if (kind == eTrigger)
				nodeTrigger(node == 4 ? 2.5 : 1.0);
			// Deep runs as P's submachine, so history has to reach into it.
			if (kind == eSubmachine && node == 1)
				nodeSubmachine(new Deep());
		}
	}

	/** The same with shallow history: back at 3.5 starts R again from R1, so R2 follows at 4.5. */
	static class HistShallow extends HistSub {
		protected Node[] getNodes() {
			Node[] nodes = super.getNodes();
			// Only the history kind changes; id 2 is kept so back still targets it.
			nodes[2] = new Node(2, eHistory, "H", 1);
			return nodes;
		}
	}

	/** P holds R (R1 reaches R's final state at 1) and deep history H: P goes to Q at 2, Q back to H at 3. */
	static class HistFin extends Statechart {
		protected Node[] getNodes() {
			return new Node[] { new Node(0, eInitialMarker, "i", eRoot, -1, 1), new Node(1, eState, "P", eRoot),
					new Node(2, eInitialMarker, "iP", 1, -1, 3), new Node(3, eState, "R", 1),
					new Node(4, eInitialMarker, "iR", 3, -1, 5), new Node(5, eState, "R1", 3), new Node(6, eFinalState, "F", 3),
					new Node(7, eTransition, "t1f", 3, 5, 6), new Node(8, eDeepHistory, "H", 1), new Node(9, eState, "Q", eRoot),
					new Node(10, eTransition, "out", eRoot, 1, 9), new Node(11, eTransition, "back", eRoot, 9, 8) };
		}

		protected void calculate(int node, int kind) {
			if (kind == eTrigger)
				nodeTrigger(node == 10 ? 2.0 : 1.0);
			if (kind == eEntryAction && node == 5)
				log.add("fin R1@" + getTime());
		}
	}

	@BeforeAll
	static void run() {
		Engine.deleteEngine();
		Engine.setRoot(new Model());
		Engine.setStopConditionTime(20);
		// Wall-clock limit on the whole run to model time 20.
		assertTimeoutPreemptively(Duration.ofSeconds(20), () -> Engine.start(new String[0]));
	}

	@Test
	void submachineFinalStateFiresCompletionTransition() {
		// A null message means the run reported no error.
		assertNull(Engine.engine.message);
		assertTrue(log.contains("Done@2.0"), log.toString());
	}

	@Test
	void restoredTimeoutFiresAfterTheRestLeft() {
		assertTrue(log.contains("Fired@7.0"), log.toString());
	}

	@Test
	void reEnteredSubmachineStartsAgain() {
		assertTrue(log.contains("Done@5.0"), log.toString());
	}

	@Test
	void deepHistoryReturnsToTheNestedState() {
		assertTrue(log.contains("R2@3.5"), log.toString());
	}

	@Test
	void localTimeAfterHistoryAndInnerFinalState() {
		assertTrue(log.contains("local 2.25 2.25"), log.toString());
	}

	@Test
	void restoreIntoNestedStateAndAfterInnerStep() {
		assertTrue(log.containsAll(List.of("nest Q@2.0", "nest P@6.5")), log.toString());
	}

	@Test
	void staticAndChangeEventsReachSubmachine() {
		assertTrue(log.containsAll(List.of("B@1.5", "C@2.5")), log.toString());
	}

	@Test
	void historyReturnsIntoSubmachineAndRestartsFinishedState() {
		assertTrue(log.containsAll(List.of("sub R2@3.5", "sub R2@4.5", "fin R1@3.0")), log.toString());
	}

	@Test
	void eventsFiredByAnotherThreadWhileNothingIsReady() {
		Restored chart = new Restored();
		// Started with no model, so only this chart and the two threads touch its queue.
		chart.startup();
		Thread sender = new Thread(() -> {
			// Passes if both threads finish firing and recounting with no exception.
			for (int i = 0; i < 200000; i++)
				chart.fireEvent("x");
		});
		sender.start();
		while (sender.isAlive()) {
			for (int i = 0; i < 1000; i++)
				chart.fireEvent("x");
			chart.getReadyEvents(); // nothing is ready, so the recount flushes the queue
		}
	}
}
