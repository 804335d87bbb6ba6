/*
 * Shared `ExecutorService` logic for the executors here. Each instance gets a unique id. A
 * one-time destroy flag backs `shutdown` and `isShutdown`. Submitted callables and runnables are
 * wrapped in `VFuture` objects and passed to the subclass's `execute`. `invokeAll` and `invokeAny`
 * are built on those futures' `sync` and callbacks. Termination is judged by joining the threads
 * the subclass reports from `threads()`.
 */
package v.common.unit.thread;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import v.Promiseable;
import v.Shutdownable;
import v.VObject;
import v.VRunnable;
import v.common.unit.promise.SimplePromise;

public abstract class AbsExecutorService implements VObject, ExecutorService, Shutdownable {
	
	private static int INC_ID = 0;
	
	/**
	 * `synchronized` on the class, so concurrently constructed executors never share an id; the
	 * first id is 1.
	 */
	private static final synchronized int incId() {
		return ++INC_ID;
	}
	
	protected final int executorId = incId();
	
	protected Thread.UncaughtExceptionHandler exHandler;
	protected boolean isDestory = false;
	
	/**
	 * Returns true only for the single caller that flips `isDestory`, letting subclasses run their
	 * teardown once.
	 */
	protected final boolean destory0() {
		if (isDestory)
			return false;
		synchronized (this) {
			if (isDestory)
				return false;
			isDestory = true;
		}
		return true;
	}
	
	@Override
	public final boolean isInit() {
		return true;
	}
	
	@Override
	public final boolean isDestory() {
		return isDestory;
	}
	
	public final Thread.UncaughtExceptionHandler getExceptionHandler() {
		return exHandler;
	}
	
	public void setExceptionHandler(Thread.UncaughtExceptionHandler exHandler) {
		this.exHandler = exHandler;
	}
	
	/**
	 * A `VRunnable` receives its own failure through `cause`. Other tasks go to the executor's
	 * handler, falling back to the thread's own handler when none is set.
	 */
	protected final void handleException(Thread t, Runnable r, Throwable e) {
		if (r instanceof VRunnable)
			((VRunnable) r).cause(e);
		else {
			Thread.UncaughtExceptionHandler handler = this.exHandler;
			if (handler == null)
				handler = t.getUncaughtExceptionHandler();
			handler.uncaughtException(t, e);
		}
	}
	
	@Override
	public final boolean isTerminated() {
		for (Thread t : threads())
			if (t.isAlive())
				return false;
		return true;
	}
	
	@Override
	public final boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
		// One time budget is shared across all joins. With 3 threads and 100 ms, if the first join
		// takes 60 ms, only 40 ms remain for the rest.
		long timeoutMs = unit.toMillis(timeout);
		long sTime;
		
		Collection<? extends Thread> threads = threads();
		int threadSize = threads.size(), count = 0;
		for (Thread t : threads) {
			if (timeoutMs < 1)
				break;
			if (t.isAlive()) {
				sTime = System.currentTimeMillis();
				t.join(timeoutMs);
				timeoutMs -= (System.currentTimeMillis() - sTime);
				if (t.isAlive())
					return false;
			}
			count++;
		}
		// False when the budget ran out before every thread was checked.
		return count == threadSize;
	}
	
	protected abstract <T extends Thread> Collection<T> threads();
	
	@Override
	public final void shutdown() {
		this.destory();
	}
	
	@Override
	public final boolean isShutdown() {
		return this.isDestory();
	}
	
	@Override
	public final List<Runnable> shutdownNow() {
		destoryNow();
		return remainTasks();
	}
	
	protected abstract List<Runnable> remainTasks();
	
	@Override
	public final <T> VFuture<T> submit(Callable<T> callable) {
		// The wrapper is both the task and the returned future; its `hashCode` is the callable's,
		// which `VExecutor` uses to pick a worker.
		VFutureCallable<T> vfc = new VFutureCallable<>(callable);
		execute(vfc);
		return vfc;
	}
	
	@Override
	public final <T> VFuture<T> submit(Runnable run, T result) {
		VFutureRunner<T> vfr = new VFutureRunner<>(run, result);
		execute(vfr);
		return vfr;
	}
	
	@Override
	public final Future<?> submit(Runnable run) {
		return this.submit(run, null);
	}
	
	@Override
	public final <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks) throws InterruptedException {
		return invokeAll(tasks, 0);
	}
	
	@Override
	public final <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit)
			throws InterruptedException {
		// Clamped to at least 1 ms so a timed call never reaches the unlimited path taken for 0.
		return invokeAll(tasks, Math.max(1L, unit.toMillis(timeout)));
	}
	
	private final <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks, long timeoutMs) throws InterruptedException {
		// A timeout of 0 means wait for each future without limit.
		boolean useLess = timeoutMs < 1;
		if (useLess)
			timeoutMs = 1L;
		long sTime;
		List<Future<T>> futures = new LinkedList<>();
		for (Callable<T> call : tasks)
			futures.add(submit(call));
		for (Future<T> future : futures) {
			if (timeoutMs < 1)
				break;
			if (useLess) {
				((VFuture<T>) future).sync();
				continue;
			}
			sTime = System.currentTimeMillis();
			((VFuture<T>) future).sync(timeoutMs);
			timeoutMs -= (System.currentTimeMillis() - sTime);
		}
		// Cancels every future after waiting. Finished ones are unaffected, because cancel only
		// succeeds from `WAIT`; running ones get interrupted.
		for (Future<T> future : futures)
			future.cancel(true);
		return futures;
	}
	
	@Override
	public final <T> T invokeAny(Collection<? extends Callable<T>> tasks) throws InterruptedException, ExecutionException {
		try {
			// The untimed form passes 0, so `sync` waits without limit; a `TimeoutException` is
			// turned into a null result.
			return invokeAny(tasks, 0);
		} catch (TimeoutException e) {
			return null;
		}
	}
	
	@Override
	public final <T> T invokeAny(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit)
			throws InterruptedException, ExecutionException, TimeoutException {
		return invokeAny(tasks, Math.max(1L, unit.toMillis(timeout)));
	}
	
	private final <T> T invokeAny(Collection<? extends Callable<T>> tasks, long timeoutMs)
			throws InterruptedException, ExecutionException, TimeoutException {
		
		// `remain` starts at the task count, so the callback can tell when every task has failed.
		InvokeAnyCallback<T> cb = new InvokeAnyCallback<T>(tasks.size());
		List<Future<T>> futures = new LinkedList<>();
		for (Callable<T> call : tasks) {
			// Stops submitting once a task has already succeeded.
			if (cb.isFinish())
				break;
			futures.add(submit(call).addCallback(cb));
		}
		
		try {
			cb.sync(timeoutMs);
			
			if (!cb.isFinish() && timeoutMs > 0)
				throw new TimeoutException();
			
			// `hr()` holds the first successful future, or the last failed one. For a failure,
			// `get` rethrows its error as an `ExecutionException`.
			return cb.hr().get(); // only one self finish
		} finally {
			for (Future<T> future : futures)
				future.cancel(true);
		}
	}
	
	private static final class InvokeAnyCallback<T> implements Promiseable.PromiseCallback<VFuture<T>> {
		
		protected final SimplePromise<Future<T>> p;
		private int remain;
		
		public InvokeAnyCallback(int remain) {
			p = new SimplePromise<>();
			this.remain = remain;
		}
		
		@Override
		public synchronized void onResult(VFuture<T> future) {
			// Succeeds on the first error-free result, or when the failure count exhausts
			// `remain`. `succ` ignores later calls, so only the first outcome is kept.
			if (future.error() == null || --remain < 1)
				p.succ(future);
		}
		
		public final boolean isFinish() {
			return p.isFinish();
		}
		
		public final boolean sync(long timeoutMs) throws InterruptedException {
			return p.sync(timeoutMs).isFinish();
		}
		
		public final Future<T> hr() {
			return p.hr();
		}
		
	}
	
}
