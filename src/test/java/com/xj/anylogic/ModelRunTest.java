package com.xj.anylogic;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * One model run through Engine.start carrying every kind of engine thread: a statechart (timeout,
 * then port message; a port linked to itself), a re-arming StaticTimer, a one-shot DynamicTimer and a process (delay,
 * waitEvent with timeout, waitEvent set by the statechart).
 */
class ModelRunTest {
	/**
	 * Entries are "name@time". Statechart, timers and process all add to it.
	 */
	static final List<String> log = new ArrayList<>();

	static void note(String s) {
		log.add(s + "@" + Engine.getTime());
	}

	public static class Model extends ActiveObject {
		PortQueuing in, loop;
		Port out;
		StaticEvent go;

		public void create() {
			in = new PortQueuing(this, "in");
			out = new Port(this, "out");
			out.connect(in);
			loop = new PortQueuing(this, "loop");
			// A port connected to itself; the test expects one copy of each message.
			loop.connect(loop);
			go = new StaticEvent();
			go.setup(this, "go");
			startThread(new Chart(), "chart");
			StaticTimer tick = new StaticTimer(this) {
				public void action() {
					note("tick");
					// Re-arms at 3 and 6 but not at 9, so there are exactly three ticks.
					if (getTime() < 9)
						restart();
				}
			};
			tick.setName("tick");
			tick.restart(3);
			// Fires once at 7, sending msg to in through out and echo to loop.
			new DynamicTimer(this, 7, "once") {
				public void action() {
					note("once");
					out.send("msg");
					loop.send("echo");
				}
			};
			startThread("proc");
		}

		public void proc() {
			delay(1);
			note("delay");
			// No event by time 3, so the timed wait gives 0. The untimed wait gives 1 when B's
			// entry sets go at 7.
			note("wait" + waitEvent(go, 2));
			note("wait" + waitEvent(go));
		}

		class Chart extends Statechart {
			static final int INIT = 0, IDLE = 1, A = 2, B = 3, T_TIME = 4, T_MSG = 5;

			protected Node[] getNodes() {
				return new Node[] { new Node(INIT, eInitialMarker, "init", eRoot, -1, IDLE),
						new Node(IDLE, eState, "Idle", eRoot), new Node(A, eState, "A", eRoot),
						new Node(B, eState, "B", eRoot),
						new Node(T_TIME, eTransition, "timeout", eRoot, IDLE, A),
						new Node(T_MSG, eTransition, "message", eRoot, A, B) };
			}

			protected void calculate(int node, int kind) {
				// Idle is entered at 0, so this timeout fires at 5.
				if (kind == eTrigger && node == T_TIME)
					nodeTrigger(5.0);
				if (kind == eTrigger && node == T_MSG)
					nodeTrigger(in);
				// The action takes the message before B's entry action, so "got msg" is logged
				// first.
				if (kind == eAction && node == T_MSG)
					note("got " + in.get());
				if (kind == eEntryAction && (node == A || node == B))
					note(getNodeName(node));
				if (kind == eEntryAction && node == B)
					go.set();
			}
		}
	}

	static Model root;

	@BeforeAll
	static void run() {
		Engine.deleteEngine();
		Engine.setRoot(root = new Model());
		// The stop at 20 is well past the last event at 9.
		Engine.setStopConditionTime(20);
		// a thread left with a stale ready count spins at one time point: fail instead of hanging
		assertTimeoutPreemptively(Duration.ofSeconds(20), () -> Engine.start(new String[0]));
	}

	@Test
	void statechartMovesOnTimeoutThenOnPortMessage() {
		// the chart sleeps suspended from 0 while other threads run at 1 and 3; its own
		// timeout must wake it at 5
		assertTrue(log.contains("A@5.0"), log.toString());
		assertTrue(log.indexOf("got msg@7.0") < log.indexOf("B@7.0"), log.toString());
	}

	@Test
	void portLinkedToItselfGetsEachMessageOnce() {
		assertEquals(1, root.loop.size());
	}

	@Test
	void staticTimerRearmsItself() {
		assertEquals(List.of("tick@3.0", "tick@6.0", "tick@9.0"),
				log.stream().filter(s -> s.startsWith("tick")).toList());
	}

	@Test
	void dynamicTimerFiresOnce() {
		assertEquals(List.of("once@7.0"), log.stream().filter(s -> s.startsWith("once")).toList());
	}

	@Test
	void processDelaysAndWaitsForEvent() {
		assertEquals(List.of("delay@1.0", "wait0@3.0", "wait1@7.0"),
				log.stream().filter(s -> s.startsWith("delay") || s.startsWith("wait")).toList());
	}
}
