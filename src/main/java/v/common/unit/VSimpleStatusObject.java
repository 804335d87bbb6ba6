/*
 * Runs a subclass's one-time setup and teardown through `init` and `destory`. Each hook runs only
 * when the matching `initing` or `destorying` check from `VStatusObject` returns true. The
 * matching `inited` or `destoryed` call follows the hook.
 */
package v.common.unit;

import v.Initializable;

/**
 * 最简单的标准接口实现，子类只需要实现_init0()和_destory0()方法即可，注意方法不要重复进行初始化或销毁操作。<br>
 * 初始化和销毁之间拥有锁操作，故注意不要在_init0()和_destory0()方法中请求另一个相同的<tt>status</tt>对象。
 */
public abstract class VSimpleStatusObject extends VStatusObject implements Initializable {
	
	@Override
	public final void init() {
		// `_init0` runs only when `initing` returns true, so a repeated `init` call skips the
		// hook.
		if (initing(this)) {
			try {
				_init0();
			} finally {
				// In `finally`, so the status is closed out even when `_init0` throws.
				inited(this);
			}
		}
	}
	
	/**
	 * 在{@link #init()}方法处于初始化锁中执行
	 */
	protected abstract void _init0();
	
	@Override
	public final void destory() {
		// Same guard as `init`: `_destory0` runs only when `destorying` returns true, and
		// `destoryed` is always called afterwards.
		if (destorying(this)) {
			try {
				_destory0();
			} finally {
				destoryed(this);
			}
		}
	}
	
	/**
	 * 在{@link #destory()}方法处于销毁锁中执行
	 */
	protected abstract void _destory0();
}
