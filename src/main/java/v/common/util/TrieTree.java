package v.common.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import v.Clearable;

/**
 * Keys are element sequences, one element per node. Siblings are kept in ascending compareTo
 * order, the remove flag marks a path-only node, and size counts stored nodes only.
 */
public class TrieTree<K extends Comparable<K>> implements Clearable, Iterable<Map.Entry<K, Object>> {

	// ------------------------- Field
	private final Node<K> root;
	private int size = 0;

	// ------------------------- Method
	public TrieTree() {
		this.root = new Node<>(this);
		this.size = 0;
	}

	// --------Store
	public Node<K> put(Collection<K> keys) {
		if (keys.isEmpty())
			return null;
		Node<K> parent = this.root;
		Node<K> prev = null;
		K key = null;
		Iterator<K> iter = keys.iterator();
		A: for (; iter.hasNext();) {
			key = iter.next();
			prev = null;
			// start find the node
			for (Node<K> child = parent.child; child != null; prev = child, child = child.next) {
				int compare = key.compareTo(child.key);
				if (compare < 0)
					break;// not find
				if (compare == 0) {
					if (iter.hasNext()) {// next tree
						parent = child;
						continue A;
					} else {
						// A path-only node becomes stored, so it is counted now.
						if (child.remove) {
							child.remove = false;
							++size;
						}
						return child;
					}
				}
			}
			// start create the node
			break;// break all OUT
		}
		// the remaining keys of the iterator become the new branch
		return addNode(key, iter, parent, prev);
	}

	/**
	 * key is the first unmatched element. Nodes are created for it and every remaining element,
	 * and only the last is stored. For example, putting [a,b,c] into an empty tree adds three
	 * nodes but raises size by 1.
	 */
	private Node<K> addNode(K key, Iterator<K> iter, Node<K> parent, Node<K> prev) {
		// tree each to last
		Node<K> node = new Node<>(this, key, parent);
		parent.addChildNode(prev, node);
		while (iter.hasNext())
			node = (node.child = new Node<>(this, iter.next(), node));
		node.remove = false;// set to store
		++this.size;
		return node;
	}

	// --------Find
	public Node<K> get(Collection<K> keys) {
		final Node<K> node = get0(keys);
		// get0 also returns path-only nodes, and get hides them.
		return (node != null && !node.remove) ? node : null;
	}

	private Node<K> get0(Collection<K> keys) {
		if (keys.isEmpty())
			return null;
		Node<K> parent = this.root;
		K key = null;
		A: for (Iterator<K> iter = keys.iterator(); iter.hasNext();) {
			key = iter.next();
			// start find the node
			for (Node<K> child = parent.child; child != null; child = child.next) {
				int compare = key.compareTo(child.key);
				if (compare < 0)
					break;// not find
				if (compare == 0) {

					if (iter.hasNext()) {// next tree
						parent = child;
						continue A;
					} else
						return child;
				}
			}
			// not find
			break;// break all OUT
		}
		return null;
	}

	/**
	 * Returns the stored nodes along the path, shortest prefix first. It stops at the first
	 * missing element, so [a,x] with only [a] stored gives [a].
	 */
	public List<Node<K>> getLink(Collection<K> keys) {
		List<Node<K>> codes = new LinkedList<>();
		if (keys.isEmpty())
			return codes;
		Node<K> parent = this.root;
		K key = null;
		A: for (Iterator<K> iter = keys.iterator(); iter.hasNext();) {
			key = iter.next();

			// start find the node
			for (Node<K> child = parent.child; child != null; child = child.next) {
				int compare = key.compareTo(child.key);
				if (compare < 0)
					break;// not find
				if (compare == 0) {
					if (!child.remove)// 存在时存入
						codes.add(child);
					if (iter.hasNext()) {// next tree
						parent = child;
						continue A;
					} else
						break A;
				}
			}
			break;// break all OUT
		}
		return codes;
	}

	// --------Gets
	public List<Node<K>> gets(Collection<K> keys) {
		return gets(false, keys);
	}

	/**
	 * Returns null when the path is absent, but a path-only prefix still works. With full set, all
	 * descendants are listed in preorder; otherwise only direct children. Only stored nodes are
	 * listed.
	 */
	public List<Node<K>> gets(boolean full, Collection<K> keys) {
		Node<K> parent = get0(keys);
		if (parent == null)
			return null;
		// Get
		List<Node<K>> codes = new LinkedList<>();
		gets(full, parent, codes);
		return codes;
	}

	private void gets(boolean full, Node<K> parent, List<Node<K>> codes) {
		// start find the node
		for (Node<K> child = parent.child; child != null; child = child.next) {
			// can store
			if (!child.remove)
				codes.add(child);
			// can next
			if (full)
				gets(full, child, codes);
		}
	}

	// --------Iterator
	@Override
	public Iterator<Map.Entry<K, Object>> iterator() {
		// Iteration is post-order and starts at the deepest first child. That node is stored,
		// because remove0 unlinks childless path-only nodes.
		Node<K> node = this.root;
		// find the first
		while (node.child != null)
			node = node.child;
		// An empty tree gives an iterator whose hasNext is false.
		return new It(node == this.root ? null : node);
	}

	// --------Clear
	@Override
	public void clear() {
		this.root.child = null;// clear all
		this.size = 0;
	}

	// ------------------------- Class
	private static class It<K> implements Iterator<TrieTree.Node<K>> {

		protected TrieTree.Node<K> prev;
		protected TrieTree.Node<K> next;

		public It(TrieTree.Node<K> node) {
			this.next = node;
		}

		@Override
		public boolean hasNext() {
			return next != null;
		}

		@Override
		public TrieTree.Node<K> next() {
			this.prev = this.next;
			// After a node, go to the next sibling's deepest first descendant, else to the parent.
			// The root stays marked and has no parent, so the walk ends with null.
			do {// store
				// check is next has
				if (this.next.next != null) {
					this.next = this.next.next;
					while (this.next.child != null)
						this.next = this.next.child;
				} else
					this.next = this.next.parent;
			} while (this.next != null && this.next.remove);// skip removed nodes
			return this.prev;
		}

		@Override
		public void remove() {
			this.prev.remove();
		}

	}

	// ------------------------- Class
	/** 节点对象 **/
	static public class Node<K> implements Map.Entry<K, Object> {

		// ------------------------- Field
		private final TrieTree tree;

		// ------------------------- Field
		private final K key;
		private boolean remove;
		private Object value;
		private final Node<K> parent;// Parent
		private Node<K> child;// Child
		private Node<K> prev;// Prev
		private Node<K> next;// Next

		// ------------------------- Method
		/* public Node() root **/
		public Node(TrieTree tree) {
			this(tree, null, null);
		}

		/* public Node() child **/
		public Node(TrieTree tree, K key, Node<K> parent) {
			this.tree = tree;
			this.key = key;
			this.parent = parent;

			// The root keeps this true, which keeps it out of iteration.
			this.remove = true;// not stored until marked
		}

		/* public Node() toList **/
		public List<K> getPath() {
			LinkedList<K> path = new LinkedList<>();
			Node<K> node = this;
			while (node != null) {
				if (node.key != null)
					path.addFirst(node.key);
				node = node.parent;
			}
			return path;
		}

		// --------Entry
		@Override
		public K getKey() {
			return key;
		}

		@Override
		public Object setValue(Object value) {
			Object older = this.value;
			this.value = value;
			return older;
		}

		@Override
		public Object getValue() {
			return value;
		}

		// --------other
		/* public Node() delete **/
		public void remove() {
			// This guard stops a repeat call from lowering size twice.
			if (remove)
				return;
			this.remove = true;
			remove0();
			--this.tree.size;
		}

		/* private Node() delete **/
		private void remove0() {
			// A node with children stays linked as path-only. The cascade below prunes it once its
			// last child goes, stopping before the root.
			if (child != null)// has any child
				return;
			// reset connection
			if (prev == null) // first child
				parent.child = this.next;
			else
				prev.next = this.next;
			// no ends
			if (next != null)
				next.prev = this.prev;
			// continue del
			if (parent.child == null && parent.remove && parent.parent != null)
				parent.remove0();
		}

		/* package Node() add Child **/
		void addChildNode(Node<K> prev, Node<K> node) {
			// With prev null the node becomes the new head; otherwise it goes right after prev.
			if (this.child == null)
				this.child = node;
			else {
				if (prev == null) {// first child
					node.next = this.child;
					this.child.prev = node;
					this.child = node;
				} else {// other
					node.next = prev.next;
					node.prev = prev;
					// has next
					if (prev.next != null)
						prev.next.prev = node;
					prev.next = node;
				}
			}
		}

		@Override
		public String toString() {
			return "Node [key=" + key + ", value=" + value + "]";
		}

	}

}
