/*
 * Base for one-shot promises. Callbacks sit in a singly linked list until a subclass finishes the
 * promise and calls `callback()`. Threads in `sync` wait on this object's monitor in slices of at
 * most one second, and they rely on `_notifyAll` to wake them early. Subclasses supply `isFinish`.
 * They must set their result fields and the finished state under this monitor before calling
 * `_notifyAll` and `callback`, so that `addCallback`'s locked check cannot miss the transition.
 */
package v.common.unit.promise;

import v.Promiseable;

/**
 * 每个该对象实例的回调只会执行成功或失败的其中一个，不会一起执行或多次执行。
 */
public abstract class AbsPromise<T extends AbsPromise> implements Promiseable<T> {
	
	/**
	 * Callback list in registration order; `head` and `tail` are only changed under this monitor
	 * or during construction.
	 */
	private Promiseable.CallbackNode head;
	private Promiseable.CallbackNode tail;
	/**
	 * 当前等待者线程数，该值只是确保最大努力释放所有线程，并不保证释放到的线程就是永真等待的线程。
	 */
	private volatile byte waiterCount = 0;
	
	public AbsPromise() {
		
	}
	
	@SafeVarargs
	public AbsPromise(Promiseable.PromiseCallback<T>... callbacks) {
		this();
		for (Promiseable.PromiseCallback callback : callbacks)
			addCallback0(callback);
	}
	
	@Override
	public final T sync() throws InterruptedException {
		return sync(0L);
	}
	
	@Override
	public final T sync(long timeout) throws InterruptedException {
		if (isFinish())
			return (T) this;
		// A non-positive timeout means wait without limit.
		if (timeout < 1) timeout = Long.MAX_VALUE;
		
		long wait_unit, startLock;
		do {
			// Waits in slices of at most 1000 ms, rechecking `isFinish` between slices. With a
			// 2500 ms timeout and no notify, the slices are about 1000, 1000 and 500 ms.
			wait_unit = timeout < 1000 ? timeout : 1000;
			synchronized (this) {
				if (isFinish())
					return (T) this;
				startLock = System.currentTimeMillis();
				_wait(wait_unit);
				// Subtracts the real time spent, so early wakeups shorten the next slice instead
				// of restarting the budget.
				timeout -= (System.currentTimeMillis() - startLock);
			}
		} while (!isFinish() && timeout > 0);
		
		return (T) this;
	}
	
	/**
	 * 唤醒所有等待的线程
	 */
	protected final void _notifyAll() {
		// `notifyAll` requires holding this monitor, so callers must be inside `synchronized
		// (this)`. The call is skipped when no thread is counted as waiting.
		if (waiterCount != 0)
			notifyAll();
	}
	
	/**
	 * 等待指定时间或直到线程被唤醒。该方法是对{@link Object#wait()}方法的一个封装，
	 * 使得自己对等待线程有一定控制权。
	 * 
	 * @param timeoutMs
	 * @throws InterruptedException
	 */
	private final void _wait(long timeoutMs) throws InterruptedException {
		// The counter brackets `wait` so that `_notifyAll` can skip `notifyAll` when nobody is
		// waiting.
		waiterCount++;
		this.wait(timeoutMs);
		waiterCount--;
	}
	
	@Override
	public final T addCallback(PromiseCallback<T> callback) {
		// Double-checked under the lock. A callback added before the finish is queued and run by
		// `callback()`; once finished, the callback runs immediately in the calling thread.
		if (!isFinish())
			synchronized (this) {
				if (!isFinish())
					return addCallback0(callback);
			}
		((Promiseable.PromiseCallback) callback).onResult(this);
		return (T) this;
	}
	
	private final T addCallback0(PromiseCallback callback) {
		Promiseable.CallbackNode node = new Promiseable.CallbackNode(callback);
		if (this.head == null) {
			this.tail = node;
			this.head = node;
		} else {
			this.tail.setNext(node);
			this.tail = node;
		}
		return (T) this;
	}
	
	/**
	 * 依次执行所有已注册的回调，结果描述属性必须在调用该方法之前就设置好。
	 */
	protected final void callback() {
		// Reads the list only after the subclass has published the finished state, so no callback
		// added by `addCallback` can be left out.
		CallbackNode head = this.head;
		while (head != null) {
			try {
				head.callback.onResult(this);
			} catch (Throwable e) {
				//回调内发生的异常交给当前线程的异常处理器，后续回调照常执行
				Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
			}
			
			head = head.next();
		}
	}
}
