/*
 * Single-thread event loop: any thread may post Runnables to either end of a concurrent deque or
 * schedule one-shot and periodic timer tasks, and the loop thread runs them. Timer nodes sit in a
 * queue sorted by expire time that only the loop thread touches, so other threads hand a node over
 * by posting an AddTaskRunner to the front of the deque. Each pass runs at most one posted task
 * and then every due timer. When nothing was posted, the loop sleeps on the deque monitor until
 * the nearest timer is due, or 25 ms when there is none. Static helpers let the running task
 * re-post or cancel itself.
 */
package v.common.unit.thread;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.Executor;

import v.Shutdownable;
import v.VObject;
import v.VRunnable;
import v.common.util.SimpleNodeQueue;
import v.common.util.VNode;

public final class VThreadLoop extends VThread implements VObject,Shutdownable,Executor {

	static final synchronized int nextNumId(){
		return incNumId++;
	}
	
	/**
	 * Re-appends the task now running to the back of the deque; returns false off the loop thread,
	 * outside a task, or after destory.
	 */
	public static final boolean runAgain(){
		final VThreadLoop loop = curLoop();
		if(loop==null){
			return false;
		}
		final Runnable run = loop.curRun;
		if(run==null){
			return false;
		}
		return loop.addLast(run);
	}
	
	public static final VTimerTask curTimerTask(){
		final VThreadLoop loop = curLoop();
		return loop==null?null:loop.curNode;
	}
	
	/**
	 * Works only inside a timer task; for a periodic one it stops further runs.
	 */
	public static final boolean cancelTask(){
		final VTimerTask node = curTimerTask();
		if(node==null){
			return false;
		}
		return node.cancel();
	}
	
	public static final VThreadLoop curLoop(){
		Thread t = Thread.currentThread();
		return t.getClass()==VThreadLoop.class?(VThreadLoop) t:null;
	}
	
	private static int incNumId = 0;
	protected final ConcurrentLinkedDeque<Runnable> tasks;
	protected final TimerTaskQueue timerTasks;
	private boolean isInit = false;
	private boolean isRun = false;
	private boolean isLoop = false;
	/**
	 * Handshake with _notify: isWait is true while the loop sits in _wait. A notifier that finds
	 * it cleared under the lock sets waitable false, so the loop skips its next sleep and sees the
	 * new task.
	 */
	private volatile boolean isWait = false;
	private volatile boolean waitable = false;
	
	private Runnable curRun;
	private TaskNode curNode;

	public VThreadLoop() {
		this(false);
	}

	public VThreadLoop(boolean daemon) {
		this("VThreadLoop-" + VThreadLoop.nextNumId(), daemon);
	}

	public VThreadLoop(String name, boolean daemon) {
		super(name, daemon);
		tasks = new ConcurrentLinkedDeque<Runnable>();
		timerTasks = new TimerTaskQueue();
	}
	
	@Override
	public final synchronized void start() {
		isLoop = true;
		isRun = true;
		isInit = true;
		isWait = false;
		waitable = true;
		super.start();
	}

	@Override
	public boolean isInit() {
		return isInit;
	}

	@Override
	public boolean isDestory() {
		return isInit && !isRun ;
	}

	/**
	 * Stops accepting tasks and timers; the loop still runs tasks already queued, runs no more
	 * timers, and exits once the deque is empty.
	 */
	@Override
	public final void destory() {
		isRun = false;
		_notify();
	}

	@Override
	public void destoryNow() {
		destory();
		isLoop = false;
	}
	
	@Override
	public final void execute(Runnable cmd) {
		if (addLast(cmd)) {
			_notify();
		}
	}
	
	public final void executeFirst(Runnable cmd) {
		if (addFirst(cmd)) {
			_notify();
		}
	}
	
	public final <T> VFuture<T> execute(Callable<T> call){
		VFutureCallable<T> future = new VFutureCallable<T>(call);
		execute(future);
		return future;
	}
	
	public final <T> VFuture<T> executeFirst(Callable<T> call){
		VFutureCallable<T> future = new VFutureCallable<T>(call);
		executeFirst(future);
		return future;
	}
	
	public final <T> VFuture<T> execute(Runnable run,T result){
		VFutureRunner<T> future = new VFutureRunner<T>(run, result);
		execute(future);
		return future;
	}
	
	public final <T> VFuture<T> executeFirst(Runnable run,T result){
		VFutureRunner<T> future = new VFutureRunner<T>(run, result);
		executeFirst(future);
		return future;
	}
	
	private final boolean addLast(final Runnable run) {
		if (isRun) {
			tasks.addLast(run);
			return true;
		}
		return false;
	}

	private final boolean addFirst(final Runnable run) {
		if (isRun) {
			tasks.addFirst(run);
			return true;
		}
		return false;
	}
	
	public final VTimerTask schedule(final Runnable task,final long time){
		return schedule(task, time, 0);
	}
	
	public final boolean isCurLoop(){
		return Thread.currentThread()==this;
	}
	
	public final VTimerTask schedule(final Runnable task,final long time,final long interval){
		if(isRun){
			// Negative delays count as 0. E.g. time 500 and interval 1000 run first 500 ms from
			// now, then at each 1000 ms step from the previous expire time.
			TaskNode node = new TaskNode(task, interval, System.currentTimeMillis()+(time>0?time:0));
			if(this==Thread.currentThread()){
				timerTasks.add(node);
			}else{
				addFirst(new AddTaskRunner(timerTasks, node));
				_notify();
			}
			return node;
		}else{
			return null;
		}
	}
	
	private final void _notify() {
		if (isWait) {
			synchronized (tasks) {
				if (isWait){
					this.tasks.notify();
				}else{
					waitable = false;
				}
			}
		}
	}

	private final void _wait(final long ms) {
		synchronized (tasks) {
			if (waitable){
				isWait = true;
				try {
					// Sleeps only if nothing was posted since the deque was last polled.
					if (tasks.isEmpty())
						tasks.wait(ms>1?ms:1);
				} catch (InterruptedException e) {
				}
				isWait = false;
			}else{
				waitable = true;
			}
		}
	}

	@Override
	public final void run0() {
		final ConcurrentLinkedDeque<Runnable> tasks = this.tasks;
		final TimerTaskQueue timerTasks = this.timerTasks;
		TaskNode node;
		long time = 25;//25ms
		while (isLoop) {
			Runnable run = tasks.pollFirst();
			if (run == null) {
				if(!isRun){
					break;
				}
				time = 25;
			}else{
				exeRun(run);
			}
			while(isRun&&(node = timerTasks.first())!=null){
				if(node.isCancel){
					timerTasks.pop();
					continue;
				}
				time = node.expireTime-System.currentTimeMillis();
				if(time<1){//exe
					timerTasks.pop();
					exeRunTask(node);
					// A periodic node behind by several periods stays due after one step and runs
					// again in the same pass until it catches up.
					if(node.newExpireTime()){
						timerTasks.add(node);
					}
					continue;
				}else{
					break;
				}
			}
			if(run==null){
				if(!isRun){
					break;
				}
				_wait(time);
			}
		}
	}

	private final void exeRun(Runnable run){
		curRun = run;
		try {
			run.run();
		} catch (Throwable e) {
			handleException(run, e);
		}
		curRun = null;
	}
	
	private final void exeRunTask(TaskNode node){
		curNode = node;
		exeRun(node.runnable);
		curNode = null;
	}
	
	private final void handleException(final Runnable run,final Throwable e){
		if(run instanceof VRunnable){
			((VRunnable) run).cause(e);
		}else{
			UncaughtExceptionHandler ueHandler = getUncaughtExceptionHandler();
			if(ueHandler==null){
				// Falls back to the thread group, which is itself an uncaught-exception handler.
				ueHandler = getThreadGroup();
			}
			ueHandler.uncaughtException(this, e);
		}
	}
	
	private static final class AddTaskRunner implements Runnable{
		
		private final TimerTaskQueue timerTasks;
		private final TaskNode node;
		
		public AddTaskRunner(TimerTaskQueue timerTasks,TaskNode node) {
			this.timerTasks = timerTasks;
			this.node = node;
		}

		@Override
		public final void run() {
			timerTasks.add(node);
		}
		
	}
	
	private static final class TimerTaskQueue extends SimpleNodeQueue<TaskNode>{
		
		
		public TimerTaskQueue() {
			super();
		}
		
		public final TaskNode first(){
			return (TaskNode) firstNode();
		}
		
		public final TaskNode pop(){
			return (TaskNode) popFirstNode();
		}
		
		public final void add(final TaskNode node){
			addNodeSort(node);
		}
	}
	
	private static final class TaskNode extends VNode<TaskNode> implements VTimerTask{
		
		
		final Runnable runnable;
		final long period;
		long expireTime;
		volatile boolean isCancel;

		public TaskNode(final Runnable runnable,final long period,final long expireTime) {
			this.runnable = runnable;
			this.period = period;
			this.expireTime = expireTime;
			this.isCancel = false;
		}
		
		@Override
		public final int compareTo(TaskNode o) {
			return expireTime<o.expireTime?-1:expireTime==o.expireTime?0:1;
		}
		
		/**
		 * True only on the first call; the volatile flag lets the loop thread see a cancel made
		 * elsewhere.
		 */
		public final boolean cancel(){
			if(isCancel){
				return false;
			}
			isCancel = true;
			return true;
		}
		
		public final boolean newExpireTime(){
			if(period>0){
				if(isCancel){
					return false;
				}
				expireTime += period;
				return true;
			}
			return false;
		}

		@Override
		public final Runnable runnable() {
			return runnable;
		}
		
		@Override
		public final boolean isCancel() {
			return isCancel;
		}
	}
	
	public static interface VTimerTask{
		
		Runnable runnable();
		
		boolean cancel();
		
		boolean isCancel();
		
	}

}
