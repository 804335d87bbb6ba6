/*
 * Base for nodes that SimpleNodeQueue links through the package-private next field.
 */
package v.common.util;

/**
 * 单向链表节点，节点间按{@link #compareTo(Object)}排序
 */
public abstract class VNode<T> implements Comparable<T> {
	
	VNode<T> next;
	
}
