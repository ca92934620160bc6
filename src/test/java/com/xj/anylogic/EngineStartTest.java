/*
 * A small model with a re-arming timer records, after each replication, its tick count, rate, end
 * time and the default generator's draws into a static list. run resets those statics, makes a new
 * engine with a fresh root, sets the stop time and starts it with the given arguments, so tests
 * compare the records of whole runs. Two tests instead drive an experiment, or swap engines to
 * watch the old time manager being collected.
 */
package com.xj.anylogic;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.ref.PhantomReference;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.xj.random.Distr;

/**
 * Engine.start on a small model: replications through needRepeat, the stoptime system variable,
 * the --seed switch and name=value parameters; an experiment's runModel with no root; the time
 * manager a new engine publishes.
 */
class EngineStartTest {
	public static class Model extends ActiveObject {
		/**
		 * The counters are static so that they outlive each replication and can be read after
		 * start returns.
		 */
		static int reps;
		static int creates;
		static final List<String> runs = new ArrayList<>();
		public double rate = 1;
		int ticks;
		String draws;

		public void set_rate(double r) {
			rate = r;
		}

		public void create() {
			creates++;
			ticks = 0;
			draws = "";
			new StaticTimer(this) {
				public void action() {
					ticks++;
					// Each tick draws from the default generator, so equal seeds give equal
					// strings.
					draws += " " + Distr.getDefaultRandomGenerator().nextDouble();
					restart();
				}
			}.restart(1);
		}

		public void onAfterReplication() {
			runs.add("ticks=" + ticks + " rate=" + rate + " t=" + getTime() + draws);
		}

		/**
		 * With reps = 3 this stays true through the first two replications, giving three runs.
		 */
		public boolean needRepeat() {
			return Engine.getReplication() < reps;
		}
	}

	static String stopTime = "-1";

	static List<String> run(int reps, String... args) {
		Model.reps = reps;
		Model.creates = 0;
		Model.runs.clear();
		Engine.deleteEngine();
		Engine.setRoot(new Model());
		Engine.setSysVar("stoptime", stopTime); // as a viewer sets it; a negative one is ignored
		// Ticks at 1, 2 and 3 fall before 3.5, so a full run records ticks=3.
		Engine.setStopConditionTime(3.5);
		Engine.start(args);
		return new ArrayList<>(Model.runs);
	}

	@Test
	void replicationsEachStartFromAFreshCreate() {
		List<String> runs = run(3);
		assertEquals(3, Model.creates);
		assertEquals(3, runs.size());
		for (String r : runs)
			assertTrue(r.startsWith("ticks=3 "), runs.toString());
	}

	@Test
	void stopTimeSysVarEndsTheRunAtThatTime() {
		stopTime = "2.5"; // before the stop condition at 3.5 and the tick at 3
		String r = run(1).get(0);
		stopTime = "-1";
		assertTrue(r.startsWith("ticks=2 rate=1.0 t=2.5 "), r);
	}

	@Test
	void seedRepeatsTheRun() {
		List<String> first = run(1, "--seed", "7");
		assertEquals(first, run(1, "--seed", "7"));
		assertNotEquals(first, run(1, "--seed", "8"));
	}

	@Test
	void runModelWithNoRootOnlyDestroysTheModelBefore() {
		Model.reps = 1;
		Model.runs.clear();
		Engine.deleteEngine();
		Engine.get();
		Engine.setStopConditionTime(3.5);
		Engine.setExperiment(new SimulationExperiment() {
			public void runExperiment() {
				runModel(new Model());
				// A null model must return without error; only the first run adds a record.
				runModel(null);
			}
		});
		assertTimeoutPreemptively(Duration.ofSeconds(20), () -> Engine.start(new String[0]));
		assertNotEquals(Engine.STATUS_ERROR, Engine.engine.status, Engine.engine.message);
		assertEquals(1, Model.runs.size());
		assertNull(Engine.getRoot());
	}

	@Test
	void newEngineTimeManagerStaysCurrentWhenAnOldOneIsCollected() throws Exception {
		Engine.deleteEngine();
		ReferenceQueue<Object> collected = new ReferenceQueue<>();
		// Only a phantom reference is kept, so the first engine's time manager can be collected
		// once its engine is replaced.
		PhantomReference<Object> old = new PhantomReference<>(Engine.get().timeManager, collected);
		Engine.deleteEngine();
		IntegratorManager current = Engine.get().timeManager;
		Reference<?> r = null;
		// This forces collection for up to 50 rounds of 100 ms.
		for (int i = 0; i < 50 && r == null; i++) {
			System.gc();
			r = collected.remove(100);
		}
		assertSame(old, r);
		// Collecting the old manager must not move the static This away from the new engine's
		// manager.
		assertSame(current, IntegratorManager.This);
	}

	@Test
	void nameValueSetsParameterThroughSetter() {
		// rate=2.5 reaches the field only through set_rate.
		assertTrue(run(1, "rate=2.5").get(0).contains("rate=2.5"));
	}
}
