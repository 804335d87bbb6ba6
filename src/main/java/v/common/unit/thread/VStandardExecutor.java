/*
 * Runs submitted Runnables on a pool of worker threads that share one lock-free queue. execute
 * enqueues a task and adds a worker when the queued count exceeds a threshold that grows with the
 * square of the pool size. Idle workers back off in stages, and they retire after idleTime while
 * the pool is above minIdle. The tasks queue doubles as the lock that guards workerSize,
 * taskThreshold and worker creation, and as the monitor that idle workers wait on.
 */
package v.common.unit.thread;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import v.Destoryable;

public class VStandardExecutor extends AbsExecutorService {
	private static final int YIELD_COUNT = 100, STOP_COUNT = 600;
	private static final int WAIT_MS = 25;
	
	private static final long MIN_IDLE_TIME = 500;
	private static final long MAX_IDLE_TIME = 1800000;
	/**
	 * E.g. 2 workers with factor 8 give 2*2*8 = 32 queued tasks before a third worker is added.
	 */
	private static final int caculateThreshold(final int workerCount,final int taskFactor){
		return workerCount * workerCount * taskFactor;
	}
	protected final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<Runnable>();
	protected final AtomicInteger taskSize = new AtomicInteger(0);
	protected final ConcurrentLinkedQueue<Worker> workers = new ConcurrentLinkedQueue<Worker>();
	protected int incWorkerId = 0;
	protected int workerSize = 0;

	protected final int minIdle;
	protected final int maxTotal;
	protected final long idleTime;
	protected final int workerTaskFactor;

	protected int taskThreshold;
	/**
	 * Set to 16 on a wake-up; each worker that sees it positive stops waiting and decrements it on
	 * its next idle pass.
	 */
	protected volatile int waitable;

	public VStandardExecutor(final int minIdle, final int maxTotal) {
		this(minIdle,minIdle, maxTotal, 3000);
	}
	
	public VStandardExecutor(final int initCount,final int minIdle, final int maxTotal) {
		this(initCount,minIdle, maxTotal, 3000);
	}
	
	public VStandardExecutor(final int initCount,final int minIdle, final int maxTotal, final long idleTime) {
		this(initCount,minIdle, maxTotal, idleTime,8);
	}

	// clamps minIdle>=0, maxTotal>=1, 500<=idleTime<=1800000, taskFactor>=1
	public VStandardExecutor(final int initCount,int minIdle, int maxTotal, long idleTime,final int taskFactor) {
		minIdle = minIdle > 0 ? minIdle : 0;
		maxTotal = maxTotal > 1 ? maxTotal : 1;
		// E.g. idleTime 100 becomes 500, and 3600000 becomes 1800000.
		idleTime = idleTime > MIN_IDLE_TIME ? (idleTime < MAX_IDLE_TIME ? idleTime : MAX_IDLE_TIME) : MIN_IDLE_TIME;
		
		this.minIdle = minIdle;
		this.maxTotal = maxTotal;
		this.idleTime = idleTime;
		this.workerTaskFactor = taskFactor>1?taskFactor:1;
		this.taskThreshold = 0;
		this.waitable = 0;
		init(initCount);
	}
	
	private void init(final int initCount){
		if(initCount<=0){
			return;
		}
		synchronized(tasks){
			for(int i=0;i<initCount;i++){
				addWorker();
			}
		}
	}

	@Override
	public void destory() {
		destory0();
	}

	@Override
	public void destoryNow() {
		// Only then are workers flagged to stop and woken.
		if(destory0()){
			for(Worker w:workers){
				w.destory();
			}
			_notifyAllWorker();
		}
	}

	@Override
	public void execute(Runnable runnable) {
		if(isDestory){
			return;
		}
		int tSize = addTask(runnable);
		// Unlocked fast path. A count of 1 means the queue was empty, so a worker may be waiting,
		// and checkWorkers wakes one or creates the first.
		if(taskSize.get()<=taskThreshold||workerSize>=maxTotal){
			if(tSize<2){
				checkWorkers();
			}
			return;
		}
		synchronized(tasks){
			// Rechecked under the lock so racing callers add no more workers than the threshold
			// allows.
			if(taskSize.get()<=taskThreshold||workerSize>=maxTotal){
				return;
			}
			addWorker();
		}
	}
	
	public final int taskSize(){
		return taskSize.get();
	}

	@Override
	protected List<Runnable> remainTasks() {
		return new LinkedList<Runnable>(tasks);
	}

	@Override
	protected Collection<Worker> threads() {
		return workers;
	}

	private final void checkWorkers() {// 检测线程
			synchronized (tasks) {
				if(workerSize<1){
					addWorker();
				}else if(waitable<1){
					waitable = 16;
					tasks.notify();
				}
			}
	}

	private final void addWorker() {
		final String name = "VStandardExecutor-"+ executorId +"-"+ incWorkerId++;
		Worker worker = new Worker(this, name);
		workers.add(worker);
		workerSize++;
		taskThreshold = caculateThreshold(workerSize, workerTaskFactor);
		worker.start();
	}
	
	/**
	 * The pool shrinks only above minIdle. The count drops under the lock, then the worker is
	 * removed and flagged to leave its loop.
	 */
	protected void handleIdleWorker(final Worker worker) {
		if(workerSize<=minIdle){
			return;
		}
		synchronized(tasks){
			if(workerSize<=minIdle){
				return;
			}
			workerSize--;
			taskThreshold = caculateThreshold(workerSize, workerTaskFactor);
		}
		if(workers.remove(worker)){
			worker.destory();
		}
	}

	private int addTask(final Runnable t) {
		tasks.add(t);
		return taskSize.incrementAndGet();
	}

	protected Runnable popTask() {
		Runnable task = tasks.poll();
		if (task != null)
			taskSize.getAndDecrement();
		return task;
	}

	private void _notifyAllWorker() {
		synchronized (tasks) {
			waitable = 16;
			tasks.notifyAll();
		}
	}

	private boolean _wait() {
		if (waitable > 0){
			return true;
		}else{
			synchronized (tasks) {
				if (waitable > 0)
					return true;
				try {
					tasks.wait(WAIT_MS);
				} catch (InterruptedException e) {
				}
			}
			return false;
		}
	}

	/**
	 * Idle passes 0 to 2 retry at once, then yield until 100, park 10 us until 600, then wait up
	 * to WAIT_MS. Returns -1 on a pending wake-up; the next call decrements waitable and restarts
	 * the count from 0.
	 */
	protected int _workerWait(int idleCount) {
		if (idleCount > STOP_COUNT) {
			if (_wait()) {
				return -1;
			}
		} else if (idleCount > YIELD_COUNT) {
			LockSupport.parkNanos(10000/* 10us */);
			if (waitable > 0)
				return -1;
		} else if (idleCount > 2) {
			Thread.yield();
		} else if (idleCount == -1) {
			waitable--;
		}
		if (idleCount < Integer.MAX_VALUE) {
			idleCount++;
		}
		return idleCount;
	}

	private static final class Worker extends VThread implements Destoryable {
		protected final VStandardExecutor executor;
		protected boolean isRun;

		public Worker(VStandardExecutor executor, String name) {
			super(name, true);
			this.executor = executor;
			this.isRun = true;
		}

		@Override
		public void destory() {
			this.isRun = false;
		}

		@Override
		public void run0() {
			final VStandardExecutor executor = this.executor;
			final long idleTime = executor.idleTime;
			long currentTime = 0;
			long idleTime0 = 0;
			int idleCount = 0;
			Runnable run;
			while (isRun) {
				run = executor.popTask();
				if (run == null) {
					// After destroy a worker leaves only once the queue is empty.
					if (executor.isDestory) {
						break;
					}
					currentTime = System.currentTimeMillis();
					idleCount = executor._workerWait(idleCount);
					// Wait time since the last task; past idleTime the worker asks to retire, and
					// asks again on each later pass if refused.
					idleTime0 += System.currentTimeMillis() - currentTime;
					if (idleTime0 > idleTime) {
						executor.handleIdleWorker(this);
					}
				} else {
					idleCount = 0;
					idleTime0 = 0;
					try {
						run.run();
					} catch (Throwable e) {
						executor.handleException(this, run, e);
					}
				}
			}
		}
	}
}
