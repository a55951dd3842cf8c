/*
 * Builds the default mutation-operator table held in a TreeMutationProvider. For each operator
 * symbol it stores the set of replacements a mutant may use, plus deletion entries per STD_TYPE
 * and literal entries for numbers and booleans. The constructor writes every entry at the tree's
 * root through the empty name path flatnameRoot. It then attributes the tree against the
 * compiler's symbol table, and only after that switches off operators named in the options. The
 * public methods pass a caller's name path straight to that same tree.
 */
package org.calrania.major.mutation.operator;

import com.sun.tools.javac.code.Symtab;
import com.sun.tools.javac.util.Options;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class DefaultMutationProvider implements MutationProvider {
	/* ---------- Instance Constructors/Data Members ---------- */
	private static final String ROOT = "";
	/**
	 * Single store for all operator settings; every public method reads from it.
	 */
	private TreeMutationProvider pathTree = new TreeMutationProvider(new TreeMutationProvider.TreeNode(ROOT));
	/**
	 * Empty name path; each default entry is written under it, at the tree's root node.
	 */
	private List<String> flatnameRoot = new ArrayList<String>();

	/**
	 * Order matters: fill the root, attach static types, then disable each MutationOperator whose
	 * option "-XMutator:-<name>" is set. Every other operator stays enabled.
	 */
	public DefaultMutationProvider(Symtab tab, Options options, Map<String, String> args) {
		// Default binary and unary operators
		setMutationOperators(MutationOperatorType.BIN, OP_AOR, true);
		// Each group call maps every member symbol to the whole group, so for OP_LOR each of "&",
		// "|" and "^" gets the sorted set {&, ^, |}.
		setMutationOperators(MutationOperatorType.BIN, OP_LOR, true);
		setMutationOperators(MutationOperatorType.BIN, OP_SOR, true);
		setMutationOperators(MutationOperatorType.UNR, OP_ORU, true);
		// Single-symbol entries register an explicit list; the TreeSet sorts it, so "&&" is stored
		// as {==, FALSE, LHS, RHS}.
		setMutationOperators(MutationOperatorType.BIN, "&&", new String[] { "==", "LHS", "RHS", "FALSE" }, true);
		setMutationOperators(MutationOperatorType.BIN, "||", new String[] { "!=", "LHS", "RHS", "TRUE" }, true);
		setMutationOperators(MutationOperatorType.BIN, ">", new String[] { ">=", "!=", "FALSE" }, true);
		setMutationOperators(MutationOperatorType.BIN, "<", new String[] { "<=", "!=", "FALSE" }, true);
		setMutationOperators(MutationOperatorType.BIN, ">=", new String[] { ">", "==", "TRUE" }, true);
		setMutationOperators(MutationOperatorType.BIN, "<=", new String[] { "<", "==", "TRUE" }, true);
		setMutationOperators(MutationOperatorType.BIN, "==", new String[] { "<=", ">=", "FALSE", "LHS", "RHS" }, true);
		setMutationOperators(MutationOperatorType.BIN, "!=", new String[] { "<", ">", "TRUE", "LHS", "RHS" }, true);

		// Default delete operators
		Set<String> setOp = new TreeSet<String>();
		// One NO-OP set is registered as the DEL entry for every STD_TYPE value.
		setOp.add("NO-OP");
		for (STD_TYPE type : STD_TYPE.values())
			pathTree.setMutationOperators(flatnameRoot, MutationOperatorType.DEL, type.toString(), setOp, true);
		
		// Default literal operators
		setOp.clear();
		// The same set, cleared and refilled with the single token ALL, is registered for both
		// literal kinds.
		setOp.add("ALL");
		pathTree.setMutationOperators(flatnameRoot, MutationOperatorType.LIT, LIT_TYPE.NUMBER.toString(), setOp, true);
		pathTree.setMutationOperators(flatnameRoot, MutationOperatorType.LIT, LIT_TYPE.BOOLEAN.toString(), setOp, true);
		
		// Attach static types
		if (!pathTree.attributeNode(pathTree.getRootNode(), tab))
			throw new RuntimeException ("Error while building default mutation provider");
		
		// turn off operators
		for (MutationOperator op : MutationOperator.values())
			if (options.get("-XMutator:-" + op.name()) != null)
				pathTree.enableOperator(flatnameRoot, op, false);
	}

	/* ---------- Public Methods ---------- */
	public Collection<String> getMutationOperators(List<String> flatname, MutationOperatorType kind, String sym) {
		return pathTree.getMutationOperators(flatname, kind, sym);
	}

	public boolean isOperatorEnabled(List<String> flatname, MutationOperator op) {
		return pathTree.isOperatorEnabled(flatname, op);
	}

	public String toString() {
		return pathTree.toString();
	}

	/* ---------- Private Methods ---------- */
	private void setMutationOperators(MutationOperatorType opType, String[] ops, boolean replace) {
		// Registers one set built from the whole group under each of its symbols, so with OP_AOR
		// the symbol "-" is stored with {%, *, +, -, /}, which includes itself.
		Set<String> opSet = new TreeSet<String>();
		Collections.addAll(opSet, ops);
		for (String symbol : ops)
			pathTree.setMutationOperators(flatnameRoot, opType, symbol, opSet, replace);
		opSet.clear();
	}

	/**
	 * Registers one explicit replacement set for the single symbol sym.
	 */
	private void setMutationOperators(MutationOperatorType opType, String sym, String[] ops, boolean replace) {
		Set<String> opSet = new TreeSet<String>();
		Collections.addAll(opSet, ops);
		pathTree.setMutationOperators(flatnameRoot, opType, sym, opSet, replace);
		opSet.clear();
	}
	
	/* ---------- Operator Groups ---------- */
	private final static String[] OP_AOR = { "+", "-", "*", "/", "%" };
	private final static String[] OP_LOR = { "&", "|", "^" };
	private final static String[] OP_SOR = { "<<", ">>", ">>>" };
	private final static String[] OP_ORU = { "+++", "---", "~" };

}
