/*
 * Pool of `coreNum` worker threads sharing one `ConcurrentLinkedQueue`. `execute` enqueues a task
 * and wakes a worker only when the queue was empty. Idle workers back off in steps: yield, brief
 * park, then a 25 ms timed wait on the queue's monitor. The `waitable` counter lets one notify
 * release up to `coreNum` workers. `destory` lets workers drain the queue before exiting;
 * `destoryNow` stops them at their next loop check.
 */
package v.common.unit.thread;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import v.Destoryable;
import v.Shutdownable;
import v.VContext;
import v.VObject;

/**
 * 适合不需要对线程池进行特殊状态处理的简单执行器，即：线程池状态不用分为创建、死亡、睡眠、活跃等状态的线程池使用。<br>
 * 它更加适合N个线程不太忙和不太频繁线程小任务通知使用，当并发量较大或任务执行耗时比较久的情况下，请使用其他的线程池方案。<br>
 * 注意：一般创建的线程池，在使用完成后一定要调用其销毁方法才能被GC回收。<br>
 */
public class VSimpleExecutor extends AbsExecutorService implements VObject, Shutdownable {
	
	/**
	 * `isRun` is cleared only by `destoryNow` through `destory`; a plain executor `destory` leaves
	 * it set.
	 */
	private static final class Worker extends VThread implements Destoryable {
		
		final VSimpleExecutor executor;
		boolean isRun = true;
		
		Worker(VSimpleExecutor executor, String name) {
			super(name, true);
			this.executor = executor;
		}
		
		@Override
		public void destory() {
			isRun = false;
		}
		
		@Override
		public void run0() {
			VSimpleExecutor executor = this.executor;
			Runnable task;
			int spinCount = 0;
			while (isRun) {
				if ((task = executor.popTask()) != null) {
					try {
						spinCount = 0;//每次获取到任务就重置自旋表示
						task.run();
					} catch (Throwable e) {
						executor.handleException(this, task, e);
					}
				} else if (executor.isDestory)
					break;
				else
					spinCount = executor._workerWait(spinCount);
			}
		}
	}
	
	/**
	 * Backoff thresholds on `spinCount`: above 2 yield, above 100 park, above 600 wait `WAIT_MS`
	 * on the queue.
	 */
	private static final int YIELD_COUNT = 100;
	private static final int STOP_COUNT = 600;
	private static final int WAIT_MS = 25;
	
	protected final ConcurrentLinkedQueue<Runnable> tasks;
	protected final AtomicInteger taskSize;
	
	protected final List<Worker> workers;
	protected final int coreNum;
	
	/**
	 * Wake credit: set to `coreNum` on notify. Each worker that returns -1 from `_workerWait`
	 * decrements it on its next idle pass, and new notifies are sent only once it has dropped
	 * below 1.
	 */
	protected int waitable;
	
	public VSimpleExecutor() {
		this(VContext.CORE_NUM);
	}
	
	public VSimpleExecutor(int coreNum) {
		if (coreNum < 1) coreNum = 1;
		tasks = new ConcurrentLinkedQueue<>();
		waitable = 0;
		taskSize = new AtomicInteger(0);
		workers = new LinkedList<>();
		this.coreNum = coreNum;
		String name = "VSimpleExecutor-";
		for (int i = 0; i < coreNum; i++)
			workers.add(new Worker(this, name + executorId + '-' + i));
		for (Thread worker : workers)
			worker.start();
	}
	
	@Override
	public void execute(Runnable task) {
		if (isDestory)
			throw new RuntimeException("executor destoryed.");
		// `addTask` returns the size before the add, so only the task that found the queue empty
		// (0) triggers a wakeup; a second queued task returns 1 and does not.
		if (addTask(task) < 1) _notifyWorker();
	}
	
	private int addTask(Runnable task) {
		tasks.add(task);
		return taskSize.getAndIncrement();
	}
	
	protected Runnable popTask() {
		Runnable task = tasks.poll();
		if (task != null)
			taskSize.getAndDecrement();
		return task;
	}
	
	@Override
	public void destory() {
		// Only marks the executor destroyed; `execute` then throws, and workers exit once the
		// queue is empty.
		destory0();
	}
	
	@Override
	public void destoryNow() {
		// Stops each worker's loop and wakes all waiters, so sleeping threads see the flag
		// promptly.
		if (destory0()) {
			for (Worker worker : workers)
				worker.destory();
			_notifyAllWorker();
		}
	}
	
	public final int taskSize() {
		return taskSize.get();
	}
	
	public final int coreNum() {
		return coreNum;
	}
	
	@Override
	protected Collection<Worker> threads() {
		return workers;
	}
	
	@Override
	protected final List<Runnable> remainTasks() {
		// A copy of the still-queued tasks; the queue itself is not drained.
		return new LinkedList<>(tasks);
	}
	
	private void _notifyWorker() {
		synchronized (tasks) {
			if (waitable < 1) {
				tasks.notify();
				waitable = coreNum;
			}
		}
	}
	
	private void _notifyAllWorker() {
		synchronized (tasks) {
			waitable = coreNum;
			tasks.notifyAll();
		}
	}
	
	private boolean _wait() {
		if (waitable > 0)
			return true;
		synchronized (tasks) {
			if (waitable > 0)
				return true;
			try {
				// An interrupt is ignored and returns false, so the worker just keeps its backoff
				// going.
				tasks.wait(WAIT_MS);
			} catch (InterruptedException e) {
				;// ignore
			}
			return false;
		}
	}
	
	/**
	 * 按自旋次数逐级退避：先让出CPU，再短暂停顿，最后在任务队列上等待；返回-1表示已被唤醒。
	 */
	protected int _workerWait(int spinCount) {
		// Trace: counts 0–2 only increment, 3–100 yield, 101–600 park about 10 µs, and above 600
		// wait up to 25 ms. A return of -1 resets the count to 0 after the credit is consumed on
		// the next call.
		if (spinCount > STOP_COUNT) {
			if (_wait())
				return -1;
		} else if (spinCount > YIELD_COUNT) {
			LockSupport.parkNanos(10_000);
			if (waitable > 0)
				return -1;
		} else if (spinCount > 2)
			Thread.yield();
		else if (spinCount == -1)
			waitable--;
		// Caps the count so repeated idle passes cannot overflow into negative values.
		if (spinCount < Integer.MAX_VALUE)
			spinCount++;
		return spinCount;
	}
	
}
