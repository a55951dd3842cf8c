package org.calrania.major.mutation.operator;

import com.sun.tools.javac.code.Symbol;
import com.sun.tools.javac.code.Symtab;
import com.sun.tools.javac.util.Name;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Keeps mutation operators in a tree of nodes along flat names; the root's flat name is empty.
 * A lookup takes the deepest node on the flat name's path that says something about it.
 */
public class TreeMutationProvider implements MutationProvider {
	/* ---------- Nested Classes ---------- */
	public static class TreeNode {
		private final String name;
		/** The node names from below the root down to this node, joined with '.'. */
		private String fullname = "";
		private final Map<String, TreeNode> children = new TreeMap<>();
		private final Map<MutationOperatorType, Map<String, Set<String>>> operators = new EnumMap<>(MutationOperatorType.class);
		private final Map<MutationOperator, Boolean> enabled = new EnumMap<>(MutationOperator.class);
		/** The package or class this node's flat name denotes, once attributed. */
		private Symbol sym;

		public TreeNode(String name) {
			this.name = name;
		}
	}

	/* ---------- Instance Constructors/Data Members ---------- */
	private final TreeNode root;

	public TreeMutationProvider(TreeNode root) {
		this.root = root;
	}

	/* ---------- Public Methods ---------- */
	public TreeNode getRootNode() {
		return root;
	}

	/**
	 * Stores a copy of ops for (kind, sym) at the node of flatname, in place of what was there when
	 * replace is set, else added to it.
	 */
	public void setMutationOperators(List<String> flatname, MutationOperatorType kind, String sym, Set<String> ops, boolean replace) {
		Map<String, Set<String>> symOps = getNode(flatname).operators.computeIfAbsent(kind, k -> new TreeMap<>());
		Set<String> current = symOps.get(sym);
		if (replace || current == null)
			symOps.put(sym, new TreeSet<>(ops));
		else
			current.addAll(ops);
	}

	public Collection<String> getMutationOperators(List<String> flatname, MutationOperatorType kind, String sym) {
		Set<String> result = Collections.emptySet();
		for (TreeNode node : getPath(flatname)) {
			Map<String, Set<String>> symOps = node.operators.get(kind);
			if (symOps != null && symOps.containsKey(sym))
				result = symOps.get(sym);
		}
		return Collections.unmodifiableSet(result);
	}

	public void enableOperator(List<String> flatname, MutationOperator op, boolean enable) {
		getNode(flatname).enabled.put(op, enable);
	}

	public boolean isOperatorEnabled(List<String> flatname, MutationOperator op) {
		boolean result = true;
		for (TreeNode node : getPath(flatname)) {
			Boolean enable = node.enabled.get(op);
			if (enable != null)
				result = enable;
		}
		return result;
	}

	/**
	 * Attaches to node and each node below it the package or class its flat name denotes. Answers
	 * false where a name does not resolve.
	 */
	public boolean attributeNode(TreeNode node, Symtab tab) {
		if (node == root) {
			node.sym = tab.rootPackage;
		} else {
			Name name = tab.rootPackage.name.table.fromString(node.fullname);
			Symbol sym = tab.classes.get(name);
			node.sym = (sym != null) ? sym : tab.packages.get(name);
			if (node.sym == null)
				return false;
		}
		boolean resolved = true;
		for (TreeNode child : node.children.values())
			resolved &= attributeNode(child, tab);
		return resolved;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		append(sb, root, "");
		return sb.toString();
	}

	/* ---------- Private Methods ---------- */
	/** The nodes from the root along flatname, as far as they exist. */
	private List<TreeNode> getPath(List<String> flatname) {
		List<TreeNode> path = new ArrayList<>();
		TreeNode node = root;
		path.add(node);
		for (String part : flatname) {
			node = node.children.get(part);
			if (node == null)
				break;
			path.add(node);
		}
		return path;
	}

	/** The node of flatname, made along with the nodes before it where they are missing. */
	private TreeNode getNode(List<String> flatname) {
		TreeNode node = root;
		for (String part : flatname) {
			TreeNode parent = node;
			node = node.children.computeIfAbsent(part, TreeNode::new);
			node.fullname = (parent == root) ? part : parent.fullname + "." + part;
		}
		return node;
	}

	private void append(StringBuilder sb, TreeNode node, String indent) {
		sb.append(indent).append(node == root ? "<root>" : node.name).append('\n');
		for (Map.Entry<MutationOperatorType, Map<String, Set<String>>> kind : node.operators.entrySet()) {
			for (Map.Entry<String, Set<String>> ops : kind.getValue().entrySet())
				sb.append(indent).append("  ").append(kind.getKey()).append(' ').append(ops.getKey())
					.append(" -> ").append(ops.getValue()).append('\n');
		}
		Set<MutationOperator> off = new TreeSet<>();
		for (Map.Entry<MutationOperator, Boolean> op : node.enabled.entrySet()) {
			if (!op.getValue())
				off.add(op.getKey());
		}
		if (!off.isEmpty())
			sb.append(indent).append("  off: ").append(off).append('\n');
		for (TreeNode child : node.children.values())
			append(sb, child, indent + "  ");
	}
}
