/*
 * Checks the VFuture implementations. VFutureCallable returns its result or wraps a thrown
 * exception in ExecutionException, and runs its callback. VFutureRunner returns a fixed result.
 * get can time out, cancel succeeds only once, and run after cancel skips the task.
 */
package v.common.unit.thread;

import static java.util.concurrent.TimeUnit.*;
import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class VFutureTest {
	
	@Test
	public void getReturnsResultAndRunsCallback() throws Exception {
		CountDownLatch called = new CountDownLatch(1);
		VFutureCallable<Integer> call = new VFutureCallable<>(() -> 42, f -> called.countDown());
		new Thread(call).start();
		// get blocks until run on the other thread has finished.
		assertEquals(Integer.valueOf(42), call.get());
		assertTrue(called.await(5, SECONDS));
		assertTrue(call.isDone());
		
		VFutureRunner<String> runner = new VFutureRunner<>(() -> {}, "result");
		runner.run();
		assertEquals("result", runner.get(1, SECONDS));
	}
	
	@Test(timeout = 5000)
	public void errorTimeoutAndCancel() throws Exception {
		VFuture<Object> failing = new VFutureCallable<>(() -> {
			throw new IllegalStateException("boom");
		});
		failing.run();
		try {
			failing.get();
			fail();
		} catch (ExecutionException e) {
			assertEquals("boom", e.getCause().getMessage());
		}
		
		AtomicBoolean ran = new AtomicBoolean();
		VFuture<String> waiting = new VFutureRunner<>(() -> ran.set(true), "x");
		try {
			// A future that was never run must time out rather than return.
			waiting.get(0, MILLISECONDS);
			fail();
		} catch (TimeoutException e) {
		}
		// Only the first cancel reports true, and a second one returns false.
		assertTrue(waiting.cancel(false));
		assertFalse(waiting.cancel(false));
		// run on a cancelled future must not invoke the task, which ran staying false proves.
		waiting.run();
		assertTrue(waiting.isCancelled());
		assertFalse(ran.get());
	}
}
