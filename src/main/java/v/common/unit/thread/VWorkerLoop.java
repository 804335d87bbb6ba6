/*
 * Single thread that takes objects of type T from a concurrent deque and processes each one,
 * through the VWorkerHandler if one was given, else through the overridable executeObj. Producers
 * add at either end and wake the thread with the same isWait/waitable handshake on the deque
 * monitor that VThreadLoop uses. When the deque is empty, the thread sleeps up to 25 ms.
 */
package v.common.unit.thread;

import java.util.concurrent.ConcurrentLinkedDeque;

import v.Shutdownable;
import v.VObject;

public class VWorkerLoop<T> extends VThread implements VObject,Shutdownable {

	static final synchronized int nextNumId(){
		return incNumId++;
	}
	
	private static int incNumId = 0;
	private final ConcurrentLinkedDeque<T> tasks;
	private final VWorkerHandler<T> handler;
	private boolean isInit = false;
	private boolean isRun = false;
	private boolean isLoop = false;
	private volatile boolean isWait = false;
	private volatile boolean waitable = false;

	public VWorkerLoop() {
		this(false);
	}

	public VWorkerLoop(VWorkerHandler<T> handler) {
		this(false,handler);
	}
	
	public VWorkerLoop(boolean daemon) {
		this(daemon,null);
	}
	
	public VWorkerLoop(boolean daemon,VWorkerHandler<T> handler) {
		this("VWorkerLoop-" + VWorkerLoop.nextNumId(), daemon,handler);
	}
	
	public VWorkerLoop(String name, boolean daemon) {
		this(name,daemon,null);
	}

	public VWorkerLoop(String name, boolean daemon,VWorkerHandler<T> handler) {
		super(name, daemon);
		this.tasks = new ConcurrentLinkedDeque<T>();
		this.handler = handler;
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
	public final boolean isInit() {
		return isInit;
	}

	@Override
	public final boolean isDestory() {
		return isInit && !isRun ;
	}

	@Override
	public final void destory() {
		// There is no wake-up here, so the thread notices within one 25 ms wait, processes items
		// already queued, then exits.
		isRun = false;
	}

	@Override
	public final void destoryNow() {
		destory();
		// Ends the loop at its next pass, leaving queued items unprocessed.
		isLoop = false;
	}
	
	public final void execute(T t) {
		if (addLast(t)) {
			_notify();
		}
	}
	
	public final void executeFirst(T t) {
		if (addFirst(t)) {
			_notify();
		}
	}
	
	private final boolean addLast(T t) {
		if (isRun) {
			tasks.addLast(t);
			return true;
		}
		return false;
	}

	private final boolean addFirst(T t) {
		if (isRun) {
			tasks.addFirst(t);
			return true;
		}
		return false;
	}
	
	private final void _notify() {
		if (isWait) {
			synchronized (tasks) {
				if (isWait){
					tasks.notify();
				}else{
					// The thread has just left its wait, so its next _wait skips sleeping once.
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
		// The handler is final, so the choice is made once for the thread's life.
		if(handler==null){
			execute0(tasks);
		}else{
			execute1(tasks, handler);
		}
	}
	
	private final void execute0(final ConcurrentLinkedDeque<T> tasks){
		while (isLoop) {
			T t = tasks.pollFirst();
			if(t!=null){
				try {
					executeObj(t);
				} catch (Throwable e) {
					// A failing item is reported, and the loop moves on to the next.
					handleException(e);
				}
				continue;
			}
			if(!isRun){
				break;
			}
			_wait(25);
		}
	}
	
	private final void execute1(final ConcurrentLinkedDeque<T> tasks,final VWorkerHandler<T> handler){
		while (isLoop) {
			T t = tasks.pollFirst();
			if(t!=null){
				try {
					handler.executeObj(t);
				} catch (Throwable e) {
					handleException(e);
				}
				continue;
			}
			if(!isRun){
				break;
			}
			_wait(25);
		}
	}
	
	/**
	 * Without a handler or an override, items are taken and dropped.
	 */
	protected void executeObj(T obj){
	}
	
	protected void handleException(Throwable e){
		e.printStackTrace();
	}
	
	public static interface VWorkerHandler<T>{
		
		void executeObj(T obj);
		
	}
}
