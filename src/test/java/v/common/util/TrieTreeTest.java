/*
 * Tests TrieTree, keyed by paths of keys. put creates nodes, get finds only nodes holding a value,
 * getLink lists the valued nodes along a path, and gets lists valued descendants. Iteration lists
 * children before their parent, and removal or clear prunes branches left empty.
 */
package v.common.util;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class TrieTreeTest {
	
	private static List<String> entries(TrieTree<String> tree) {
		List<String> list = new ArrayList<>();
		// Each iterated entry is a TrieTree.Node, so the cast gives access to its full path.
		for (Map.Entry<String, Object> e : tree)
			list.add(((TrieTree.Node<String>) e).getPath() + "=" + e.getValue());
		return list;
	}
	
	private static List<Object> keys(List<TrieTree.Node<String>> nodes) {
		List<Object> list = new ArrayList<>();
		for (TrieTree.Node<String> node : nodes)
			list.add(node.getKey());
		return list;
	}
	
	@Test
	public void putGetIterateRemoveClear() {
		TrieTree<String> t = new TrieTree<>();
		t.put(asList("a", "c")).setValue(2);
		t.put(asList("a", "b", "e")).setValue(1);
		t.put(asList("a")).setValue(0);
		t.put(asList("d")).setValue(3);
		assertEquals(2, t.get(asList("a", "c")).getValue());
		// [a, b] exists only as an intermediate node with no value, so get returns null, as it
		// does for the missing [a, x].
		assertNull(t.get(asList("a", "b")));
		assertNull(t.get(asList("a", "x")));
		// b holds no value, so getLink skips it and keeps only a and e.
		assertEquals(asList("a", "e"), keys(t.getLink(asList("a", "b", "e"))));
		// Without the flag only valued direct children are listed, and b has none; passing true
		// also reaches e below b.
		assertEquals(asList("c"), keys(t.gets(asList("a"))));
		assertEquals(asList("e", "c"), keys(t.gets(true, asList("a"))));
		// Children come before their parent: [a, b, e] and [a, c] precede [a].
		assertEquals(asList("[a, b, e]=1", "[a, c]=2", "[a]=0", "[d]=3"), entries(t));
		
		// Removing [a] drops only its value, and its descendant [a, c] stays reachable.
		t.get(asList("a")).remove();
		assertNull(t.get(asList("a")));
		assertEquals(2, t.get(asList("a", "c")).getValue());
		// Iterator.remove during the walk must delete [a, c] without disturbing the remaining
		// entries.
		for (Iterator<Map.Entry<String, Object>> it = t.iterator(); it.hasNext();)
			if ("c".equals(it.next().getKey()))
				it.remove();
		assertEquals(asList("[a, b, e]=1", "[d]=3"), entries(t));
		
		t.clear();
		assertNull(t.get(asList("d")));
		assertEquals(asList(), entries(t));
	}
	
	@Test
	public void removedPathLeavesNoBranchAndEmptyTreeIteratesNothing() {
		TrieTree<String> t = new TrieTree<>();
		assertEquals(asList(), entries(t));
		t.put(asList("x", "y")).setValue(9);
		t.put(asList("z")).setValue(1);
		t.get(asList("x", "y")).remove();
		assertEquals(asList("[z]=1"), entries(t));
		assertNull(t.get(asList("x", "y")));
		// The removed leaf was x's only child, so gets on x returns null rather than an empty
		// list.
		assertNull(t.gets(asList("x")));
		t.get(asList("z")).remove();
		assertEquals(asList(), entries(t));
	}
}
