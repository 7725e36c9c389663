package com.miremex.libraries.material_handling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miremex.engine.Agent;
import com.miremex.engine.Engine;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The executor runs the library's events off one engine event, which first asks the licence check;
 * the stand-in engine has no licence, so the first executor event is refused and no library event
 * runs.
 */
class EventExecutorTest {

	private Engine engine;
	private EventExecutor executor;
	private final List<String> ran = new ArrayList<>();

	private EventExecutor.Event event(String name) {
		return new EventExecutor.Event() {
			@Override
			void run() {
				ran.add(name);
			}
		};
	}

	@BeforeEach
	void setUp() {
		engine = new Engine(1);
		Agent root = new Agent(engine, null, null);
		engine.start(root);
		executor = new EventExecutor(root);
	}

	@Test
	void firstExecutorEventIsRefusedByTheLicenceCheck() {
		EventExecutor.Event first = event("first");
		executor.scheduleEvent(2, first);
		executor.scheduleEvent(2, event("second"));
		executor.scheduleEvent(5, event("later"));

		assertTrue(first.isScheduled());
		assertThrows(RuntimeException.class, engine::run);
		assertEquals(2, engine.time());
		assertTrue(ran.isEmpty());
	}

	@Test
	void cancellingTheEarliestEventsMovesTheExecutorToTheNextTime() {
		EventExecutor.Event early = event("early");
		executor.scheduleEvent(2, early);
		executor.scheduleEvent(5, event("later"));
		early.cancel();
		early.cancel();

		assertFalse(early.isScheduled());
		assertThrows(RuntimeException.class, engine::run);
		assertEquals(5, engine.time());
		assertThrows(RuntimeException.class, () -> executor.scheduleEvent(-1, event("past")));
	}
}
