/*
 * Defines a result that can be awaited, with or without a timeout, polled for completion and given
 * callbacks; CallbackNode chains callbacks through next.
 */
package v;

public interface Promiseable<T> {
	
	T sync() throws InterruptedException;
	
	T sync(long timeout) throws InterruptedException;
	
	boolean isFinish();
	
	T addCallback(PromiseCallback<T> callback);
	
	public static interface PromiseCallback<T> {
		
		void onResult(T t);
		
	}
	
	/**
	 * 回调单向链表的节点
	 */
	public static final class CallbackNode {
		
		public final PromiseCallback callback;
		private CallbackNode next;
		
		public CallbackNode(PromiseCallback callback) {
			this.callback = callback;
		}
		
		public final CallbackNode next() {
			return next;
		}
		
		/**
		 * Overwrites any existing link, detaching whatever node followed before.
		 */
		public final void setNext(CallbackNode next) {
			this.next = next;
		}
	}
	
}
