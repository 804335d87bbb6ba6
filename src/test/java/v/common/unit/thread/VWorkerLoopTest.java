/*
 * Checks both ways a VWorkerLoop processes objects, through a handler passed to the constructor or
 * an overridden executeObj. Destory must still let an object queued just before it be handled.
 */
package v.common.unit.thread;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class VWorkerLoopTest {
	
	@Test
	public void handsObjectsToHandlerOrExecuteObj() throws Exception {
		List<String> got = Collections.synchronizedList(new ArrayList<>());
		VWorkerLoop<String> handled = new VWorkerLoop<>(got::add);
		VWorkerLoop<String> overridden = new VWorkerLoop<String>(true) {
			@Override
			protected void executeObj(String obj) {
				got.add(obj.toUpperCase());
			}
		};
		handled.start();
		handled.execute("a");
		// join waits for the loop to finish, so the order in got is settled before the assertion.
		handled.destory();
		handled.join(5000);
		overridden.start();
		overridden.execute("b");
		overridden.destory();
		overridden.join(5000);
		assertEquals(Arrays.asList("a", "B"), got);
		assertTrue(handled.isDestory());
	}
}
