/*
 * Checks that a VSimpleStatusObject subclass runs _init0 and _destory0 once each. It also checks
 * that destory before init changes nothing, and that a destory started during a running init waits
 * until init returns.
 */
package v.common.unit;

import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class VSimpleStatusObjectTest {
	
	@Test
	public void initAndDestoryRunOnceInOrderUnderLock() throws Exception {
		AtomicInteger inits = new AtomicInteger(), destorys = new AtomicInteger();
		CountDownLatch entered = new CountDownLatch(1), release = new CountDownLatch(1);
		VSimpleStatusObject o = new VSimpleStatusObject() {
			@Override
			protected void _init0() {
				inits.incrementAndGet();
				entered.countDown();
				try {
					release.await();
				} catch (InterruptedException e) {
				}
			}
			
			@Override
			protected void _destory0() {
				destorys.incrementAndGet();
			}
		};
		// Destory before any init must be a no-op, so the later destory still runs the hook.
		o.destory();
		assertFalse(o.isDestory());
		
		Thread init = new Thread(o::init);
		init.start();
		entered.await();
		Thread destory = new Thread(o::destory);
		destory.start();
		// A bounded 50 ms join is used here: the destory thread still being alive shows it is
		// blocked behind the running _init0.
		destory.join(50);
		assertTrue("destory waits for the init lock", destory.isAlive());
		release.countDown();
		init.join();
		destory.join();
		assertTrue(o.isInit());
		assertTrue(o.isDestory());
		
		// Repeat calls after both hooks have run must not re-enter them, so each counter stays at
		// 1.
		o.init();
		o.destory();
		assertEquals(1, inits.get());
		assertEquals(1, destorys.get());
	}
}
