/*
 * Drives a VThreadLoop through queued tasks, executeFirst priority, repeating and cancelled
 * timers, and runAgain re-queueing. It also covers three shutdown paths: destory runs work already
 * queued and drops later work, destory wakes a loop waiting on a far timer, and destoryNow ends
 * without running queued tasks. The await helper blocks a loop task on a latch, so the test
 * decides what is queued at each point.
 */
package v.common.unit.thread;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class VThreadLoopTest {
	
	/**
	 * Swallows interruption, so the blocked loop task simply returns.
	 */
	static void await(CountDownLatch latch) {
		try {
			latch.await();
		} catch (InterruptedException e) {
		}
	}
	
	@Test
	public void runsQueuedTasksAndTimersThenDrainsOnDestory() throws Exception {
		VThreadLoop loop = new VThreadLoop(true);
		loop.start();
		List<String> order = Collections.synchronizedList(new ArrayList<>());
		CountDownLatch gate = new CountDownLatch(1);
		// While gate holds the loop busy, executeFirst must move ahead of the task queued before
		// it.
		loop.execute(() -> await(gate));
		loop.execute(() -> order.add("last"));
		loop.executeFirst(() -> order.add("first"));
		gate.countDown();
		// Run on the loop, curLoop is that loop; on the test thread it is null and runAgain
		// returns false.
		assertTrue(loop.execute(() -> VThreadLoop.curLoop() == loop).get(5, SECONDS));
		assertEquals(Arrays.asList("first", "last"), order);
		assertNull(VThreadLoop.curLoop());
		assertFalse(VThreadLoop.runAgain());
		
		AtomicInteger ticks = new AtomicInteger();
		CountDownLatch cancelled = new CountDownLatch(1);
		// The task cancels itself from inside on its third run, so ticks must stop at 3.
		loop.schedule(() -> {
			if (ticks.incrementAndGet() == 3) {
				VThreadLoop.cancelTask();
				cancelled.countDown();
			}
		}, 0, 10);
		assertTrue(cancelled.await(5, SECONDS));
		VThreadLoop.VTimerTask never = loop.schedule(() -> order.add("cancelled timer"), 20);
		// Cancelled before it fires, so "cancelled timer" must never appear in order.
		assertTrue(never.cancel());
		VFuture<Integer> later = new VFutureCallable<>(ticks::get);
		// Runs after the repeating timer has cancelled itself and must still read 3, showing that
		// no further ticks happened.
		loop.schedule(later, 60);
		assertEquals(Integer.valueOf(3), later.get(5, SECONDS));
		
		CountDownLatch again = new CountDownLatch(3);
		// runAgain re-queues the running task until the latch hits zero, which makes three runs in
		// all.
		loop.execute(() -> {
			again.countDown();
			if (again.getCount() > 0)
				VThreadLoop.runAgain();
		});
		assertTrue(again.await(5, SECONDS));
		
		CountDownLatch busy = new CountDownLatch(1);
		loop.execute(() -> await(busy));
		loop.execute(() -> order.add("drained"));
		// Destory while busy: the queued "drained" task still runs, but the task executed after
		// destory is dropped.
		loop.destory();
		loop.execute(() -> order.add("after destory"));
		busy.countDown();
		loop.join(5000);
		assertFalse(loop.isAlive());
		assertTrue(loop.isDestory());
		assertEquals(Arrays.asList("first", "last", "drained"), order);
	}
	
	@Test
	public void destoryWakesALoopWaitingForAFarTimer() throws Exception {
		VThreadLoop loop = new VThreadLoop(true);
		loop.start();
		// A timer far in the future leaves the loop waiting, and destory must end that wait.
		loop.schedule(() -> {}, 3600000);
		loop.execute(() -> 1).get(5, SECONDS);
		Thread.sleep(50);
		loop.destory();
		loop.join(5000);
		assertFalse(loop.isAlive());
	}
	
	@Test
	public void destoryNowLeavesQueuedTasks() throws Exception {
		VThreadLoop loop = new VThreadLoop(true);
		loop.start();
		CountDownLatch gate = new CountDownLatch(1);
		AtomicInteger ran = new AtomicInteger();
		loop.execute(() -> await(gate));
		loop.execute(ran::incrementAndGet);
		// destoryNow while the first task blocks, so the second task never runs.
		loop.destoryNow();
		gate.countDown();
		loop.join(5000);
		assertFalse(loop.isAlive());
		assertEquals(0, ran.get());
	}
}
