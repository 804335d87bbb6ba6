/*
 * Base thread that runs the subclass's run0, passes escaped throwables to the uncaught-exception
 * handler, and on exit releases each value stored through VThreadLocal. A VThreadLocal takes a
 * small integer id, reused after the instance is finalized. It stores its value at that index of
 * an AutoArray kept on the VThread itself, or, for other threads, in a map held by a standard
 * ThreadLocal. Because ids are reused, each slot keeps a weak reference to its owner so that a
 * stale value is released on the next access.
 */
package v.common.unit.thread;

import java.io.Closeable;

import java.lang.ref.WeakReference;
import java.util.PriorityQueue;

import v.Destoryable;
import v.Releasable;
import v.VRunnable;
import v.common.util.AutoArray;

public abstract class VThread extends Thread implements VRunnable {
	private static int incIdx = 0;// 自增数
	protected AutoArray<TLValue> tlMap;
	private static final ThreadLocal<NormalTLMap> NORMAL_TL = new ThreadLocal<NormalTLMap>() {
		@Override
		protected NormalTLMap initialValue() {
			return new NormalTLMap();
		}

	};

	/**
	 * Synchronized so concurrent constructors get distinct numbers.
	 */
	protected final static synchronized String getThreadName() {
		return "VThread-" + incIdx++;
	}

	public VThread() {
		this(false);
	}

	public VThread(boolean daemon) {
		this(getThreadName(), daemon);
	}

	public VThread(long stackSize) {
		this(getThreadName(),false,stackSize);
	}
	
	public VThread(String name, boolean daemon) {
		this(name,daemon,0);
	}
	
	public VThread(boolean daemon, long stackSize) {
		this(getThreadName(), daemon,stackSize);
	}
	
	public VThread(String name, boolean daemon,long stackSize) {
		this(null,name,daemon,stackSize);
	}
	
	public VThread(ThreadGroup group,String name, boolean daemon,long stackSize) {
		super(group,null,name,stackSize);
		setDaemon(daemon);
	}

	@Override
	public final void run() {
		// The finally block releases thread-local values even when run0 throws.
		try {
			run0();
		} catch (Throwable e) {
			cause(e);
		}finally{
			recycleTLMap(tlMap);
			onExit();
		}
	}

	@Override
	public void cause(Throwable e) {
		// Falls back to the default handler; with neither set, the throwable is dropped.
		UncaughtExceptionHandler ueHandler = getUncaughtExceptionHandler();
		if (ueHandler == null) {
			ueHandler = Thread.getDefaultUncaughtExceptionHandler();
		}
		if (ueHandler != null) {
			ueHandler.uncaughtException(this, e);
		}
	}

	protected abstract void run0();

	protected void onExit() {

	}

	private static final void recycleTLMap(AutoArray<TLValue> tlMap){
		if (tlMap == null)
			return;
		int lth = tlMap.length();
		TLValue value;
		for (int i = 0; i < lth; i++) {
			value = tlMap.get(i);
			if (value == null){
				continue;
			}
			// The owner may already be collected, leaving null; recycleRes then falls back to the
			// value's own interface.
			recycleRes(value.tl.get(),value.value);
		}
	}
	
	private static final void recycleRes(VThreadLocal vtl,Object obj){
		if (obj == null)
			return;
		// The owner's destory comes first, else close, destory or release; failures are swallowed
		// so one value cannot stop the rest.
		try {
			if (vtl != null) {
				vtl.destory(obj);
			} else if (obj instanceof Closeable) {
				((Closeable) obj).close();
			} else if (obj instanceof Destoryable) {
				((Destoryable) obj).destory();
			} else if (obj instanceof Releasable) {
				((Releasable) obj).release();
			}
		} catch (Throwable e) {
		}
	}

	private static final class NormalTLMap {
		protected final AutoArray<TLValue> tlMap = new AutoArray<TLValue>(16, 16);

		public NormalTLMap() {

		}

		/**
		 * For threads that are not VThreads, values are released only when this map is finalized.
		 */
		@Override
		protected void finalize() throws Throwable {
			recycleTLMap(tlMap);
		}
	}

	protected static final class TLValue{
		protected final WeakReference<VThreadLocal> tl;
		protected Object value;

		public TLValue(final VThreadLocal tl, final Object obj) {
			this.tl = new WeakReference<VThreadLocal>(tl);
			this.value = obj;
		}

		public Object setValue(final Object obj) {
			Object old = this.value;
			this.value = obj;
			return old;
		}
	}

	public static class VThreadLocal<T> {
		private static int incNumId = 0;// 自增数
		/**
		 * A min-heap, so the smallest freed id is reused first, e.g. with 0 to 2 issued and 1
		 * freed, the next instance gets 1.
		 */
		private static final PriorityQueue<Integer> ids = new PriorityQueue<Integer>();
		private final int id;// 唯一数字id

		private static final int incNum() {
			synchronized (ids) {
				Integer num = ids.poll();
				if (num == null) {
					num = incNumId++;
				}
				return num;
			}
		}

		private static final void recycleId(int num) {
			synchronized (ids) {
				ids.add(num);
			}
		}

		public VThreadLocal() {
			this.id = incNum();
		}

		public final T get() {
			final AutoArray<TLValue> tlMap = currentTLMap();
			TLValue value = getValue(tlMap);
			if (value == null) {
				T obj = initialValue();
				tlMap.set(id, new TLValue(this, obj));
				return obj;
			}
			return (T) value.value;
		}

		public final T set(T obj) {
			final AutoArray<TLValue> tlMap = currentTLMap();
			TLValue value = getValue(tlMap);
			if (value == null) {
				tlMap.set(id, new TLValue(this, obj));
				return null;
			}
			return (T) value.setValue(obj);
		}

		public final T remove() {
			final AutoArray<TLValue> tlMap = currentTLMap();
			TLValue value = getValue(tlMap);
			if (value == null)
				return null;
			// Keeps the slot and clears its value without calling destory.
			return (T) value.setValue(null);
		}

		private final TLValue getValue(final AutoArray<TLValue> tlMap) {
			TLValue valueObj = tlMap.opt(id);
			if (valueObj == null) {
				return null;
			}
			// A different or collected owner means the id was reused; the old value is released
			// and the slot cleared.
			if (valueObj.tl.get() == this) {
				return valueObj;
			}
			// valueObj recycle....
			recycleRes(null,valueObj.value);
			tlMap.set(id, null);
			return null;
		}

		protected T initialValue() {
			return null;
		}

		protected void destory(T t) {

		}

		@Override
		public final int hashCode() {
			return id;
		}

		@Override
		protected final void finalize() throws Throwable {
			recycleId(id);
		}
	}

	private final static AutoArray<TLValue> currentTLMap() {
		Thread t = Thread.currentThread();
		if (t instanceof VThread) {
			VThread vt = (VThread) t;
			if (vt.tlMap == null) {
				vt.tlMap = new AutoArray<TLValue>(16, 16);
			}
			return vt.tlMap;
		}
		return NORMAL_TL.get().tlMap;
	}
}
