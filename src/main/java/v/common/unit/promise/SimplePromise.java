/*
 * One-shot promise that ends in either success with a value or failure with a `Throwable`.
 * `finish` takes the first transition under the lock, wakes `sync` waiters, then runs the
 * registered callbacks outside the lock. Any later `succ` or `fail` call is ignored.
 */
package v.common.unit.promise;

import v.Promiseable;

/**
 * 成功或失败状态均不可回退，当成功或失败状态产生后之后的请求此对象的状态改变的地方都会失败无效.
 * <p>
 * 错误信息和结果对象只在取值时不做同步控制，如果有多线程需求则按需进行二次加工处理控制
 * <p>
 * 该对象是一个线程安全对象。
 */
public final class SimplePromise<T> extends AbsPromise<SimplePromise<T>> {
	
	/**
	 * `status` only moves from `WAIT` to `SUCC` or `FAIL`, never back.
	 */
	private static final byte WAIT = 0;
	private static final byte SUCC = 1;
	private static final byte FAIL = 2;
	
	private volatile byte status = WAIT;
	
	private T hr;
	private Throwable error;
	
	public SimplePromise() {}
	
	@SafeVarargs
	public SimplePromise(Promiseable.PromiseCallback<SimplePromise<T>>... callbacks) {
		super(callbacks);
	}
	
	public final void succ() {
		succ(null);
	}
	
	public final void succ(T hr) {
		finish(hr, null, SUCC);
	}
	
	public final void fail() {
		fail(null);
	}
	
	public final void fail(Throwable e) {
		finish(null, e, FAIL);
	}
	
	/**
	 * Unlocked fast path, then a recheck under the lock. Only the first of several racing
	 * `succ`/`fail` calls stores its result.
	 */
	private final void finish(T hr, Throwable error, byte status) {
		if (isFinish())
			return;
		synchronized (this) {
			if (isFinish())
				return;
			//结果优先于状态线程可见
			this.error = error;
			// The result fields are written before the volatile `status`, so a thread that sees a
			// finished status also sees `hr` and `error`.
			this.hr = hr;
			this.status = status;
			_notifyAll();
		}
		// Callbacks run after the lock is released, so a callback that blocks does not hold this
		// promise's monitor.
		callback();// 这里回调可以释放非死锁线程锁，而不是在同步代码中阻塞锁
	}
	
	public final T hr() {
		return hr;
	}
	
	public final Throwable error() {
		return error;
	}
	
	@Override
	public final boolean isFinish() {
		// True for both `SUCC` and `FAIL`; use `isSucc` to tell them apart. `succ()` with no value
		// still finishes, with `hr()` returning null.
		return status > WAIT;
	}
	
	public final boolean isSucc() {
		return status == SUCC;
	}
	
}
