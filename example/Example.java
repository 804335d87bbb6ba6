/*
 * Runs three demos in order: a computation submitted to a VExecutor created with 2, whose future's
 * result is printed; a SimplePromise completed from a new thread while main calls sync; and a
 * TrieTree value stored and read back under the same three-element key path. The executor is shut
 * down only after all three demos.
 */
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import v.common.unit.promise.SimplePromise;
import v.common.unit.thread.VExecutor;
import v.common.unit.thread.VFuture;
import v.common.util.TrieTree;

public class Example {
	
	public static void main(String[] args) throws Exception {
		VExecutor executor = new VExecutor(2);
		VFuture<Integer> future = executor.submit(() -> 6 * 7);
		System.out.println("VExecutor submit: " + future.get());
		
		SimplePromise<String> promise = new SimplePromise<>();
		new Thread(() -> promise.succ("finished in another thread")).start();
		System.out.println("SimplePromise: " + promise.sync().hr());
		
		TrieTree<String> tree = new TrieTree<>();
		tree.put(Arrays.asList("v", "common", "util")).setValue("TrieTree");
		System.out.println("TrieTree v/common/util: " + tree.get(Arrays.asList("v", "common", "util")).getValue());
		
		// Shutdown is followed by a bounded wait of up to five seconds before main returns.
		executor.shutdown();
		executor.awaitTermination(5, TimeUnit.SECONDS);
	}
}
