/*
 * Exercises three executor types against the shared ExecutorService contract through checkService,
 * then tests each one's own behaviour. VExecutor is checked for index routing and its error
 * handler, VSimpleExecutor for draining queued tasks after shutdown, and VStandardExecutor for
 * growing to four threads under load and then retiring idle workers. Latches hold workers busy, so
 * that states depending on timing, such as timeouts and unrun tasks, become deterministic.
 */
package v.common.unit.thread;

import static java.util.concurrent.TimeUnit.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class ExecutorsTest {
	
	/**
	 * 对只有一个工作线程的线程池检查{@link AbsExecutorService}的各方法
	 */
	private static void checkService(AbsExecutorService ex) throws Exception {
		assertEquals(Integer.valueOf(2), ex.submit(() -> 1 + 1).get(5, SECONDS));
		List<Future<Integer>> all = ex.invokeAll(Arrays.<Callable<Integer>> asList(() -> 1, () -> 2));
		assertEquals(Integer.valueOf(2), all.get(1).get());
		// invokeAny must pass over the callable that throws and return the other one's result.
		assertEquals(Integer.valueOf(7), ex.invokeAny(Arrays.<Callable<Integer>> asList(() -> {
			throw new IllegalStateException("first to finish");
		}, () -> 7)));
		
		CountDownLatch gate = new CountDownLatch(1), started = new CountDownLatch(1);
		// With the only worker blocked on gate, every task submitted after this one can only
		// queue.
		ex.execute(() -> {
			started.countDown();
			VThreadLoopTest.await(gate);
		});
		started.await();
		// A zero timeout returns at once, and the task is left not done because the worker cannot
		// reach it.
		all = ex.invokeAll(Arrays.<Callable<Integer>> asList(() -> 3), 0, MILLISECONDS);
		assertFalse(all.get(0).isDone());
		try {
			ex.invokeAny(Arrays.<Callable<Integer>> asList(() -> 4), 0, MILLISECONDS);
			fail();
		} catch (TimeoutException e) {
		}
		// Exactly two tasks are still queued behind the blocked worker, and each must be reported
		// as cancelled.
		List<Runnable> notRun = ex.shutdownNow();
		assertEquals(2, notRun.size());
		for (Runnable task : notRun)
			assertTrue(((VFuture<?>) task).isCancelled());
		assertTrue(ex.isShutdown());
		// Opening gate lets the running task end, so that termination can complete.
		gate.countDown();
		assertTrue(ex.awaitTermination(5, SECONDS));
		assertTrue(ex.isTerminated());
		assertFalse(all.get(0).isDone());
	}
	
	@Test(timeout = 20000)
	public void executorServiceOfEachPool() throws Exception {
		// checkService relies on the single worker its Javadoc describes for its blocking steps.
		checkService(new VExecutor(1));
		checkService(new VSimpleExecutor(1));
		checkService(new VStandardExecutor(1, 1, 1));
	}
	
	@Test
	public void vexecutorRoutesByIndexAndReportsErrors() throws Exception {
		VExecutor ex = new VExecutor(3);
		assertEquals(4, ex.coreNum());
		// Index 5 lands on worker(1), consistent with 5 mod coreNum 4 = 1.
		assertSame(ex.worker(1), ex.submit(5, () -> VThreadLoop.curLoop()).get(5, SECONDS));
		VFuture<VThreadLoop> local = new VFutureCallable<>(VThreadLoop::curLoop);
		// localExecute, called from worker 2's own thread, must run the task on that same worker.
		ex.execute(2, () -> ex.localExecute(local));
		assertSame(ex.worker(2), local.get(5, SECONDS));
		VFuture<VThreadLoop> timer = new VFutureCallable<>(VThreadLoop::curLoop);
		// A timer scheduled with index 3 must fire on worker(3).
		ex.schedule(3, timer, 10, 0);
		assertSame(ex.worker(3), timer.get(5, SECONDS));
		
		AtomicReference<Throwable> caught = new AtomicReference<>();
		CountDownLatch reported = new CountDownLatch(1);
		// Exceptions from plain execute tasks must reach this handler, and the latch lets the test
		// wait for that delivery.
		ex.setExceptionHandler((t, e) -> {
			caught.set(e);
			reported.countDown();
		});
		ex.execute(() -> {
			throw new IllegalStateException("boom");
		});
		assertTrue(reported.await(5, SECONDS));
		assertEquals("boom", caught.get().getMessage());
		ex.shutdown();
		assertTrue(ex.awaitTermination(5, SECONDS));
	}
	
	@Test
	public void simpleExecutorRunsQueuedTasksAfterShutdownAndRefusesNewOnes() throws Exception {
		VSimpleExecutor ex = new VSimpleExecutor(2);
		AtomicInteger ran = new AtomicInteger();
		for (int i = 0; i < 10; i++)
			ex.execute(ran::incrementAndGet);
		ex.shutdown();
		try {
			// execute after shutdown must throw, while the ten tasks already queued still run.
			ex.execute(ran::incrementAndGet);
			fail();
		} catch (RuntimeException e) {
		}
		assertTrue(ex.awaitTermination(5, SECONDS));
		assertEquals(10, ran.get());
	}
	
	/**
	 * Counts how many of the given threads are still alive, so that worker retirement can be
	 * observed.
	 */
	private static int alive(List<? extends Thread> threads) {
		int count = 0;
		for (Thread t : threads)
			if (t.isAlive())
				count++;
		return count;
	}
	
	@Test
	public void standardExecutorGrowsUnderLoadAndRetiresIdleWorkers() throws Exception {
		// With 200 tasks all blocked, the pool must grow to exactly 4 threads and later fall back
		// to 1 alive.
		VStandardExecutor ex = new VStandardExecutor(0, 1, 4, 600);
		CountDownLatch gate = new CountDownLatch(1);
		List<Future<?>> futures = new ArrayList<>();
		for (int i = 0; i < 200; i++)
			futures.add(ex.submit(() -> VThreadLoopTest.await(gate)));
		// Snapshot of the grown workers, so they can be polled later no matter what threads()
		// returns by then.
		List<Thread> grown = new ArrayList<>(ex.threads());
		assertEquals(4, grown.size());
		gate.countDown();
		for (Future<?> f : futures)
			f.get(30, SECONDS);
		// Polls every 50 ms, for up to 10 s, until only one of the grown workers is alive.
		long end = System.currentTimeMillis() + 10000;
		while (alive(grown) > 1 && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertEquals(1, alive(grown));
		ex.shutdown();
		assertTrue(ex.awaitTermination(5, SECONDS));
	}
}
