package com.xj.anylogic;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * How suspend, resume and setReadyTime move threads between the engine's ready, delayed and
 * suspended lists.
 */
class ThreadListsTest {
	/**
	 * Steps always succeed and never have ready events, so only list placement is tested.
	 */
	static class T extends ThreadBaseImpl {
		T(String name) {
			setName(name);
		}

		public boolean step() {
			return true;
		}

		public int getReadyEvents() {
			return 0;
		}
	}

	static String names(Iterator it) {
		List<String> l = new ArrayList<>();
		while (it.hasNext())
			l.add(((ThreadBase) it.next()).getName());
		return String.join(",", l);
	}

	@Test
	void equalReadyTimesStayFirstInFirstOut() {
		ThreadsSorted s = new ThreadsSorted();
		// Sorted by time: 0 (t4), then 1 (t1, t3 in add order), then 2 (t0, t2).
		double[] times = { 2, 1, 2, 1, 0 };
		for (int i = 0; i < times.length; i++) {
			T t = new T("t" + i);
			t.readyTime = times[i];
			s.add(t);
		}
		assertEquals("t4,t1,t3,t0,t2", names(s.iterator()));
	}

	@Test
	void suspendResumeAndReadyTimeMoveThreadsBetweenLists() {
		Engine.deleteEngine();
		Engine e = Engine.get();
		T a = new T("a"), b = new T("b"), c = new T("c");
		e.startThread(a);
		e.startThread(b);
		e.startThread(c);
		// Given a ready time before suspend, a stays in the delayed list, unlike b.
		a.setReadyTime(5);
		a.suspend();
		b.suspend();
		assertEquals("c", names(e.threadsReady.iterator()));
		assertEquals("a", names(e.threadsDelayed.iterator()));
		assertEquals("b", names(e.threadsSuspended.iterator()));

		b.setReadyTime(4); // suspended -> delayed, ahead of a
		assertEquals("", names(e.threadsSuspended.iterator()));
		assertEquals("b,a", names(e.threadsDelayed.iterator()));

		a.resume(); // resumed threads queue at the tail, in resume order
		b.resume();
		assertEquals("c,a,b", names(e.threadsReady.iterator()));
		assertTrue(e.threadsDelayed.isEmpty());

		// the lists are cleared before the threads are stopped: stale links must not survive
		e.threadsReady.clear();
		// c goes into the cleared list again.
		e.startThread(c);
		a.unregister();
		// Unregistering a, whose links still point into the old list, must leave c alone.
		assertEquals("c", names(e.threadsReady.iterator()));
		assertEquals(1, e.threadsReady.size());
		// Drops the engine so later tests start clean.
		Engine.deleteEngine();
	}
}
