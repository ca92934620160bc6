/*
 * One model runs on its own thread for the whole class and is terminated after it; each test sends
 * it a ModelStub command. The timer re-arms every time unit, so the run never ends by itself, and
 * start waits until model time reaches 1.
 */
package com.xj.anylogic;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Commands through ModelStub on a model left running on its own thread: restart, stop and the
 * parameter list of a child object.
 */
class ModelStubControlTest {
	static Thread main;

	public static class Model extends ActiveObject {
		static int creates;

		public double get_rate() {
			return 1;
		}

		public void create() {
			creates++;
			register(new Child(), "child");
			new StaticTimer(this) {
				public void action() {
					restart();
				}
			}.restart(1);
		}
	}

	public static class Child extends ActiveObject {
		public double get_speed() {
			return 2;
		}
	}

	@BeforeAll
	static void start() throws Exception {
		Engine.deleteEngine();
		Engine.setRoot(new Model());
		main = new Thread(() -> Engine.start(new String[0]));
		main.start();
		// This polls until the first tick has moved the model time to 1.
		while (Engine.getTime() < 1)
			Thread.sleep(10);
	}

	@AfterAll
	static void end() throws Exception {
		Engine.terminate();
		main.join(10000);
	}

	@Test
	void restartReturnsWithTheModelRecreated() {
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> ModelStub.get().restart());
		// The first create ran at start, and restart makes the second in replication 2.
		assertEquals(2, Model.creates);
		assertEquals(2, Engine.getReplication());
	}

	@Test
	void stopWaitsForTheUpdateLockInsteadOfReleasingIt() throws Exception {
		// While this thread holds the lock, stop must block rather than take it away.
		Engine.engine.lockUpdates();
		Thread stop = new Thread(() -> ModelStub.get().stop());
		stop.start();
		stop.join(300);
		assertTrue(stop.isAlive());
		assertTrue(Engine.engine.updateMutex.inuse);
		Engine.engine.unlockUpdates();
		stop.join(5000);
		assertFalse(stop.isAlive());
	}

	@Test
	void eachObjectListsItsOwnParameters() {
		// Each line is the digit 2 followed by a parameter's path; the child's speed is listed
		// under root.child.
		assertEquals("2root.rate\r\n2root.child.speed\r\n", ModelStub.get().getDataSetsString());
	}
}
