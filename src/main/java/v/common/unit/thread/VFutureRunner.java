/*
 * Adapts a `Runnable` to `VFuture`: the runnable is run, then a preset result is returned.
 */
package v.common.unit.thread;

import v.Promiseable;

/**
 * 封装任务{@link Runnable}的线程任务回调对象
 */
public final class VFutureRunner<T> extends VFuture<T> {
	
	private final Runnable run;
	private final T callResult;
	
	public VFutureRunner(Runnable run, T result) {
		this.run = run;
		callResult = result;
	}
	
	@SafeVarargs
	public VFutureRunner(Runnable run, T result, Promiseable.PromiseCallback<VFuture<T>>... callbacks) {
		super(callbacks);
		this.run = run;
		callResult = result;
	}
	
	@Override
	protected T call() throws Throwable {
		// If `run` throws, the exception becomes the future's error and `callResult` is not
		// returned.
		run.run();
		return callResult;
	}
	
	@Override
	public int hashCode() {
		// Same hash as the runnable, so worker routing in `VExecutor` follows the wrapped task.
		return run.hashCode();
	}
	
}
