package v.common.unit.thread;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import v.Promiseable;
import v.common.unit.promise.AbsPromise;

/**
 * 仅包含一次回调，其回调一定是在本任务处于完成状态调用，除非直接调用{@link #sync()}线程等待方法。<br>
 * 线程回调的{@link #isFinish()}判断是当前任务执行已经完成还是已经取消。<br>
 * <p>
 */
public abstract class VFuture<T> extends AbsPromise<VFuture<T>> implements Runnable, Future<T>, Promiseable<VFuture<T>> {
	
	private static final byte WAIT = 0;
	private static final byte RUNNING = 1;
	private static final byte DONE = 2;
	private static final byte CANCELLED = 3;
	
	/**
	 * Status only moves WAIT to RUNNING to DONE, or WAIT to CANCELLED. Both DONE and CANCELLED
	 * count as finished.
	 */
	private volatile byte status = WAIT;
	
	private T result;
	private Throwable error;
	
	private Thread exeThread;
	
	public VFuture() {
		
	}
	
	@SafeVarargs
	public VFuture(Promiseable.PromiseCallback<VFuture<T>>... callbacks) {
		super(callbacks);
	}
	
	@Override
	public final void run() {
		// Only one thread can move the status from WAIT to RUNNING, so call() runs at most once
		// and never after a cancel.
		if (setRunning(Thread.currentThread())) {
			T result = null;
			Throwable error = null;
			try {
				// Any Throwable from call() is stored as the error instead of reaching the
				// executing thread.
				result = call();
			} catch (Throwable e) {
				error = e;
			}
			finish(result, error, RUNNING, DONE);
		}
	}
	
	private final boolean setRunning(Thread thread) {
		if (status == WAIT) {
			synchronized (this) {
				if (status != WAIT)
					return false;
				this.exeThread = thread;
				status = RUNNING;
			}
			return true;
		} else
			return false;
	}
	
	/**
	 * Computes a result, or throws an exception if unable to do so.
	 *
	 * @return computed result
	 * @throws Throwable
	 *             if unable to compute a result
	 */
	protected abstract T call() throws Throwable;
	
	/**
	 * A running task is never cancelled. It may only be interrupted, false is returned, and it
	 * still ends as DONE. Otherwise only a task still in WAIT can be cancelled.
	 */
	@Override
	public final boolean cancel(boolean mayInterruptIfRunning) {
		if (status == RUNNING) {
			if (mayInterruptIfRunning)
				exeThread.interrupt();
			return false;// failure
		} else
			return finish(null, null, WAIT, CANCELLED);// may others thread to
														// setRunning.
	}
	
	/**
	 * Compare-and-set on status: only a caller whose expect matches the current status stores its
	 * result. Callbacks then run outside the lock.
	 */
	private boolean finish(T result, Throwable error, byte expect, byte dst) {
		if (status != expect)
			return false;
		
		synchronized (this) {
			if (status != expect)
				return false;
			
			this.result = result;
			this.error = error;
			this.status = dst;
			
			_notifyAll();// succ
		}
		
		callback();
		
		return true;
	}
	
	@Override
	public final boolean isCancelled() {
		return status == CANCELLED;
	}
	
	@Override
	public final boolean isDone() {
		return status == DONE;
	}
	
	@Override
	public final boolean isFinish() {
		return status > RUNNING;
	}
	
	public final Throwable error() {
		return error;
	}
	
	/**
	 * 该方法会阻塞本线程直到当前任务执行完毕或取消，当前任务未执行都或执行完成都会抛出执行异常
	 * 的异常或者正常地拿到计算后的结果对象。
	 *
	 * @return
	 * @throws InterruptedException
	 * @throws ExecutionException
	 *             futrue失败后的异常
	 */
	@Override
	public final T get() throws InterruptedException, ExecutionException {
		sync();
		return get0();
	}
	
	/**
	 * 该方法会阻塞本线程直到当前任务执行完毕或取消，当前任务未执行都或执行完成都会抛出执行异常
	 * 的异常或者正常地拿到计算后的结果对象。
	 *
	 * @param timeout
	 * @param unit
	 * @return
	 * @throws InterruptedException
	 * @throws ExecutionException
	 * @throws TimeoutException
	 */
	@Override
	public final T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		// The timeout is raised to at least 1 ms, so a zero timeout waits briefly rather than
		// forever.
		if (isFinish())
			return get0();
		else if (sync(Math.max(1L, unit.toMillis(timeout))).isFinish())
			return get0();
		throw new TimeoutException();
	}
	
	/**
	 * 该方法不能同步调用，必须在完成或取消状态调用
	 *
	 * @return
	 * @throws ExecutionException
	 */
	private final T get0() throws ExecutionException {
		// cancel is sync result, if run ,it's will have error.
		if (error == null)
			return result;
		// Only reached when an error is stored. A cancelled future returns a null result instead.
		throw new ExecutionException(error);
	}
	
}
