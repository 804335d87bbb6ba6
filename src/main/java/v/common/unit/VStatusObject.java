/*
 * Guards one-time initialisation and destruction with one lock and two volatile flags. A subclass
 * calls initing, and only when it returns true runs its setup and then inited, which sets the flag
 * and releases the lock. destorying and destoryed pair the same way and succeed only after
 * initialisation and before any earlier destruction.
 */
package v.common.unit;

import java.util.concurrent.locks.ReentrantLock;

import v.VObject;

/**
 * 带初始化和销毁状态的对象，初始化和销毁过程在同一把锁中进行，且各自只会成功一次。
 */
public abstract class VStatusObject implements VObject {
	
	private final ReentrantLock lock = new ReentrantLock();
	/**
	 * Volatile so isInit and isDestory can be read without taking the lock.
	 */
	private volatile boolean isInit = false;
	private volatile boolean isDestory = false;
	
	@Override
	public final boolean isInit() {
		return isInit;
	}
	
	@Override
	public final boolean isDestory() {
		return isDestory;
	}
	
	/**
	 * 获取锁并判断是否可以初始化，返回true时持有锁，必须在之后调用{@link #inited(VStatusObject)}释放。
	 */
	protected static final boolean initing(VStatusObject o) {
		o.lock.lock();
		if (o.isInit) {
			// The lock is released on a false return, so callers must not call inited afterwards.
			o.lock.unlock();
			return false;
		}
		return true;
	}
	
	protected static final void inited(VStatusObject o) {
		o.isInit = true;
		o.lock.unlock();
	}
	
	/**
	 * 获取锁并判断是否可以销毁（已初始化且未销毁），返回true时持有锁，必须在之后调用{@link #destoryed(VStatusObject)}释放。
	 */
	protected static final boolean destorying(VStatusObject o) {
		o.lock.lock();
		if (!o.isInit || o.isDestory) {
			o.lock.unlock();
			return false;
		}
		return true;
	}
	
	protected static final void destoryed(VStatusObject o) {
		o.isDestory = true;
		o.lock.unlock();
	}
}
