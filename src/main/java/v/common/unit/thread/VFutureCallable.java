/*
 * Adapts a `Callable` to `VFuture`: the future's computation is a direct call to the wrapped
 * callable.
 */
package v.common.unit.thread;

import java.util.concurrent.Callable;

import v.Promiseable;

/**
 * 封装任务{@link Callable}的线程任务回调对象
 */
public final class VFutureCallable<T> extends VFuture<T> {
	
	private final Callable<T> callable;
	
	public VFutureCallable(Callable<T> call) {
		callable = call;
	}
	
	@SafeVarargs
	public VFutureCallable(Callable<T> call, Promiseable.PromiseCallback<VFuture<T>>... callbacks) {
		super(callbacks);
		callable = call;
	}
	
	@Override
	protected T call() throws Throwable {
		return callable.call();
	}
	
	@Override
	public int hashCode() {
		// Delegates to the callable so that `VExecutor` routes by the wrapped task.
		return callable.hashCode();
	}
	
}
