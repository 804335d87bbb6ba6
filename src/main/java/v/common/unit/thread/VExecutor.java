/*
 * Fixed pool of `VThreadLoop` workers whose count is rounded up to a power of two. Each task is
 * routed to one worker by masking an index, by default the task's `hashCode`, so tasks with the
 * same index always land on the same loop. Destroy calls are forwarded to every worker once.
 * Leftover tasks are gathered from each worker's queue.
 */
package v.common.unit.thread;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import v.VContext;

/**
 * 通过多VThreadLoop实现的线程池
 */
public final class VExecutor extends AbsExecutorService {
	
	private final VThreadLoop[] workers;
	private final List<VThreadLoop> threads;
	private final int mask;
	
	public VExecutor() {
		this(VContext.CORE_NUM_DOUBLE);
	}
	
	/**
	 * 该线程池的线程数必须是2的幂，即2,4,8,16....。 如指定num为5，则实际创建的线程数为8。<br>
	 * 该线程池可通过指定worker索引提交任务。
	 * 
	 * @param num
	 */
	public VExecutor(int num) {
		if (num < 1)
			num = VContext.CORE_NUM_DOUBLE;
		// Rounds up to a power of two. For `num` = 5: `num - 1` = 4, 4 has 29 leading zeros, 32 −
		// 29 = 3, and 1 << 3 = 8. For `num` = 1 the shift is 0, giving 1 worker.
		int workSize = 1 << (32 - Integer.numberOfLeadingZeros(num - 1));
		mask = workSize - 1;
		workers = new VThreadLoop[workSize];
		threads = new LinkedList<>();
		String name = "VExecutor-";
		for (int i = 0; i < workSize; i++) {
			// Names carry the executor id and the worker index.
			workers[i] = new VThreadLoop(name + executorId + '-' + i, true);
			threads.add(workers[i]);
		}
		// Workers are started only after the whole array is filled.
		for (VThreadLoop worker : workers)
			worker.start();
	}
	
	@Override
	public void setExceptionHandler(Thread.UncaughtExceptionHandler exHandler) {
		super.setExceptionHandler(exHandler);
		// Also installs the handler on each worker thread, not just the field used by
		// `handleException`.
		for (VThreadLoop worker : workers)
			worker.setUncaughtExceptionHandler(exHandler);
	}
	
	public final VThreadLoop hashWorker(int idx) {
		// Masking keeps any int, negative ones included, inside the array: -3 & 7 = 5.
		return workers[idx & mask];
	}
	
	public final VThreadLoop worker(int idx) {
		// No masking: `idx` must be in [0, `coreNum()`) or the array access throws.
		return workers[idx];
	}
	
	@Override
	public final void execute(Runnable run) {
		// The futures built by `submit` report the wrapped task's hash, so the same task object
		// always reaches the same worker.
		execute(run.hashCode(), run);
	}
	
	public final void execute(int idx, Runnable run) {
		hashWorker(idx).execute(run);
	}
	
	/**
	 * 优先使用当前线程的VThreadLoop来执行任务，否则转到{@link #execute(Runnable)}方法。
	 * 
	 * @param run
	 */
	public final void localExecute(Runnable run) {
		// Called from a worker loop, the task stays on that loop; from any other thread it is
		// hashed like `execute`.
		VThreadLoop vtl = VThreadLoop.curLoop();
		if (vtl == null)
			execute(run);
		else
			vtl.execute(run);
	}
	
	public final <T> VFuture<T> submit(int idx, Callable<T> call) {
		VFutureCallable<T> future = new VFutureCallable<>(call);
		execute(idx, future);
		return future;
	}
	
	public final Future<?> submit(int idx, Runnable run) {
		return submit(idx, run, null);
	}
	
	public final <T> VFuture<T> submit(int idx, Runnable run, T result) {
		VFutureRunner<T> future = new VFutureRunner<>(run, result);
		execute(idx, future);
		return future;
	}
	
	public final VThreadLoop.VTimerTask schedule(Runnable run, long delay, long period) {
		return hashWorker(run.hashCode()).schedule(run, delay, period);
	}
	
	public final VThreadLoop.VTimerTask schedule(int idx, Runnable run, long delay, long period) {
		return hashWorker(idx).schedule(run, delay, period);
	}
	
	public final VThreadLoop.VTimerTask localschedule(Runnable run, long delay, long period) {
		VThreadLoop vtl = VThreadLoop.curLoop();
		if (vtl == null)
			return schedule(run, delay, period);
		else
			return vtl.schedule(run, delay, period);
	}
	
	@Override
	public final void destory() {
		// `destory0` lets only the first call forward `destory` to the workers.
		if (destory0())
			for (VThreadLoop worker : workers)
				worker.destory();
	}
	
	@Override
	public final void destoryNow() {
		if (destory0())
			for (VThreadLoop worker : workers)
				worker.destoryNow();
	}
	
	/**
	 * 获取核心数，该值就是底层执行线程数的具体值，这个等于底层工作线程个数
	 * 
	 * @return
	 */
	public final int coreNum() {
		return workers.length;
	}
	
	public final int mask() {
		return mask;
	}
	
	@Override
	protected Collection<VThreadLoop> threads() {
		return threads;
	}
	
	@Override
	protected List<Runnable> remainTasks() {
		// Concatenates every worker's `tasks` queue, in worker-index order.
		List<Runnable> list = new LinkedList<>();
		for (VThreadLoop vtl : workers)
			list.addAll(vtl.tasks);
		return list;
	}
	
}
