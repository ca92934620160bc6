package com.xj.anylogic;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * One model with two statecharts: one whose state runs a submachine that ends in a final state
 * (the completion transition then fires), one restored at t=2 into a state with 5 left on its
 * timeout.
 */
class StatechartRulesTest {
	static final List<String> log = new ArrayList<>();

	public static class Model extends ActiveObject {
		final Restored restored = new Restored();

		public void create() {
			startThread(new Outer(), "outer");
			startThread(restored, "restored");
			new DynamicTimer(this, 2) {
				public void action() {
					restored.beginRestoreState();
					restored.setStateHistory(Restored.WAIT);
					restored.setRestTimeout(Restored.T, 5);
					restored.endRestoreState();
				}
			};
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
					new Node(2, eState, "Done", eRoot), new Node(3, eCompletionTransition, "c", eRoot, 1, 2) };
		}

		protected void calculate(int node, int kind) {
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

	@BeforeAll
	static void run() {
		Engine.deleteEngine();
		Engine.setRoot(new Model());
		Engine.setStopConditionTime(20);
		assertTimeoutPreemptively(Duration.ofSeconds(20), () -> Engine.start(new String[0]));
	}

	@Test
	void submachineFinalStateFiresCompletionTransition() {
		assertNull(Engine.engine.message);
		assertTrue(log.contains("Done@2.0"), log.toString());
	}

	@Test
	void restoredTimeoutFiresAfterTheRestLeft() {
		assertTrue(log.contains("Fired@7.0"), log.toString());
	}
}
