/*
 * Checks that a VThread runs run0 with a VThreadLocal initialised per thread, and that the value
 * is destroyed when the thread ends even after run0 throws. It also checks that the exception
 * reaches the thread's uncaught handler.
 */
package v.common.unit.thread;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class VThreadTest {
	
	@Test
	public void threadLocalIsRecycledAndRunErrorReachesHandler() throws Exception {
		List<String> destoryed = Collections.synchronizedList(new ArrayList<>());
		VThread.VThreadLocal<String> local = new VThread.VThreadLocal<String>() {
			@Override
			protected String initialValue() {
				return Thread.currentThread().getName();
			}
			
			@Override
			protected void destory(String value) {
				destoryed.add(value);
			}
		};
		AtomicReference<String> seen = new AtomicReference<>();
		AtomicReference<Throwable> caught = new AtomicReference<>();
		VThread t = new VThread("vthread-test", false) {
			@Override
			protected void run0() {
				// The first get on this thread calls initialValue, which yields the thread's name.
				seen.set(local.get());
				throw new IllegalStateException("boom");
			}
		};
		t.setUncaughtExceptionHandler((thread, e) -> caught.set(e));
		t.start();
		t.join();
		assertEquals("vthread-test", seen.get());
		// destory received exactly the value that was created on the VThread.
		assertEquals(Arrays.asList("vthread-test"), destoryed);
		assertEquals("boom", caught.get().getMessage());
		// The test thread gets its own value, unaffected by the other thread's cleanup.
		assertEquals(Thread.currentThread().getName(), local.get());
	}
}
