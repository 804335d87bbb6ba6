/*
 * Checks that a SimplePromise finishes only once and runs its callbacks in registration order even
 * when one throws. It also checks that late succ or fail calls are ignored, and that a callback
 * added after finishing runs at once.
 */
package v.common.unit.promise;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SimplePromiseTest {
	
	@Test
	public void finishesOnceAndRunsCallbacksInOrder() throws Exception {
		List<String> calls = new ArrayList<>();
		SimplePromise<String> p = new SimplePromise<>(r -> calls.add("first " + r.hr()), r -> {
			throw new IllegalStateException("failed callback");
		});
		p.addCallback(r -> calls.add("second"));
		// A bounded sync on an unfinished promise returns without finishing it.
		assertFalse(p.sync(20).isFinish());
		
		Thread finisher = new Thread(() -> p.succ("ok"));
		// The expected order puts this handler's message before "second", so the throwing callback
		// is reported here while the remaining callback still runs.
		finisher.setUncaughtExceptionHandler((t, e) -> calls.add(e.getMessage()));
		finisher.start();
		assertTrue(p.sync().isSucc());
		finisher.join();
		assertEquals(Arrays.asList("first ok", "failed callback", "second"), calls);
		
		// Late fail and succ must leave the first result, the null error and the callback count
		// unchanged.
		p.fail(new Exception("late"));
		p.succ("again");
		assertEquals("ok", p.hr());
		assertNull(p.error());
		assertEquals(3, calls.size());
		
		p.addCallback(r -> calls.add("added after finish"));
		assertEquals("added after finish", calls.get(3));
	}
}
