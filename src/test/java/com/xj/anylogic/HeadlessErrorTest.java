/*
 * Each test runs a model that fails, in a JVM without a display, and returns the engine's error
 * message. run checks the error status and bounds Engine.start by 20 seconds, so a hang fails the
 * test.
 */
package com.xj.anylogic;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * A model's error on a machine without a display (a JVM of its own: headless is fixed before AWT
 * loads) ends the run with the error status and message, and nothing escapes the error path.
 */
class HeadlessErrorTest {
	static {
		// This is set in a static initializer so that it is in place before any AWT class loads.
		System.setProperty("java.awt.headless", "true");
	}

	static String run(ActiveObject root) {
		Engine.deleteEngine();
		Engine.setRoot(root);
		assertTimeoutPreemptively(Duration.ofSeconds(20), () -> Engine.start(new String[0]));
		assertEquals(Engine.STATUS_ERROR, Engine.engine.status);
		return Engine.engine.message;
	}

	@Test
	void errorEndsTheRunWithStatusAndMessage() {
		List<Throwable> uncaught = new Vector<>();
		// This collects throwables from any thread, and the list must stay empty.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
		assertEquals("Exception during creation: java.lang.IllegalStateException: boom", run(new ActiveObject() {
			public void create() {
				throw new IllegalStateException("boom");
			}
		}));
		assertEquals(List.of(), uncaught);
	}

	static class Sub extends Statechart {
		protected Node[] getNodes() {
			// After the initial marker the chart enters S, whose transition t back to S has a
			// timeout of -1.0.
			return new Node[] { new Node(0, eInitialMarker, "init", eRoot, -1, 1), new Node(1, eState, "S", eRoot),
					new Node(2, eTransition, "t", eRoot, 1, 1) };
		}

		protected void calculate(int node, int kind) {
			if (kind == eTrigger)
				nodeTrigger(-1.0);
		}
	}

	@Test
	void submachineErrorNamesItsNode() {
		// The path joins the thread name sc with the submachine's state S, not the outer state
		// Run.
		assertEquals("A negative delay detected at statechart node 'root.sc.S'", run(new ActiveObject() {
			public void create() {
				startThread(new Statechart() {
					protected Node[] getNodes() {
						return new Node[] { new Node(0, eInitialMarker, "init", eRoot, -1, 1),
								new Node(1, eState, "Run", eRoot) };
					}

					protected void calculate(int node, int kind) {
						if (kind == eSubmachine)
							nodeSubmachine(new Sub());
					}
				}, "sc");
			}
		}));
	}
}
