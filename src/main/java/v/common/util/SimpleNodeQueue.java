/*
 * Keeps VNodes in a singly linked list ordered by compareTo; addNodeSort walks from head to the
 * first node comparing greater, and popFirstNode detaches the head.
 */
package v.common.util;

/**
 * 由{@link VNode}组成的有序单向链表队列，非线程安全。
 */
public class SimpleNodeQueue<T> {
	
	private VNode<T> head;
	
	public final VNode<T> firstNode() {
		return head;
	}
	
	public final VNode<T> popFirstNode() {
		VNode<T> node = head;
		if (node != null) {
			head = node.next;
			// Clearing next stops the popped node referencing the rest of the queue.
			node.next = null;
		}
		return node;
	}
	
	/**
	 * 按顺序插入节点，相等的节点排在已有节点之后
	 */
	public final void addNodeSort(VNode<T> node) {
		VNode<T> prev = null, cur = head;
		while (cur != null && node.compareTo((T) cur) >= 0) {
			prev = cur;
			cur = cur.next;
		}
		node.next = cur;
		if (prev == null)
			head = node;
		else
			prev.next = node;
	}
}
