/*
 * Rewrites a javac tree that already holds mutant guards, either keeping only mutants in a number
 * range or reducing guards to their coverage calls. Guards are recognised by shape alone. The
 * shapes are a conditional whose test is C.f == N or ends in && C.m(...), and an if whose test is
 * C.f != N && !(...). C, f and m are matched against the names of the three constructor symbols.
 * filterMutantRange and filterCoverageOnly each set the mode fields before translating, so one
 * instance can be reused for either kind of pass.
 */
package org.calrania.major.mutation.tree;

import com.sun.source.tree.Tree;
import com.sun.tools.javac.code.Symbol;
import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.JCTree.JCBinary;
import com.sun.tools.javac.tree.JCTree.JCConditional;
import com.sun.tools.javac.tree.JCTree.JCFieldAccess;
import com.sun.tools.javac.tree.JCTree.JCIdent;
import com.sun.tools.javac.tree.JCTree.JCIf;
import com.sun.tools.javac.tree.JCTree.JCLiteral;
import com.sun.tools.javac.tree.JCTree.JCMethodInvocation;
import com.sun.tools.javac.tree.JCTree.JCUnary;
import com.sun.tools.javac.tree.TreeTranslator;

public class MutantFilter extends TreeTranslator {
	/* ---------- Instance Constructors/Data Members ---------- */
	private Symbol.TypeSymbol symIdentClass;
	private Symbol symIdent;
	private Symbol symCover;
	/**
	 * Half-open range [lower, upper) of mutant numbers kept in range mode; read only when coverage
	 * is false.
	 */
	private int lower;
	private int upper;
	private boolean coverage;

	public MutantFilter(Symbol.TypeSymbol symIdentClass, Symbol symIdent, Symbol symCover) {
		this.symIdentClass = symIdentClass;
		this.symIdent = symIdent;
		this.symCover = symCover;
	}

	public void filterMutantRange(JCTree tree, int lower, int upper) {
		this.lower = lower;
		this.upper = upper;
		this.coverage = false;
		this.translate(tree);
	}

	public void filterCoverageOnly(JCTree tree) {
		this.coverage = true;
		this.translate(tree);
	}
	
	/* ---------- Public/Protected Methods ---------- */
	public void visitConditional(JCConditional tree) {
		// Children are translated first, so nested guards are filtered before this node is
		// examined; assigning result afterwards replaces this node in its parent.
		super.visitConditional(tree);
		if (tree.cond.getKind() == Tree.Kind.CONDITIONAL_AND) {
			JCBinary and = (JCBinary) tree.cond;
			// A test ending in a coverage call: coverage mode keeps only that call as the test,
			// while range mode replaces the whole conditional with its false branch.
			if (isSymCover(and.rhs)) {
				if (coverage)
					tree.cond = and.rhs;
				else
					result = tree.falsepart;
			}
		} else if (tree.cond.getKind() == Tree.Kind.EQUAL_TO) {
			JCBinary eq = (JCBinary) tree.cond;
			// Numbered guard: coverage mode always takes the false branch, and range mode keeps
			// the guard only when its number is in range; with lower 5 and upper 8, guard 7 stays
			// and guard 8 becomes the false branch.
			if (isSymIdent(eq.lhs)) {
				if (coverage)
					result = tree.falsepart;
				else {
					// The right operand must be an int literal, or the cast fails.
					int mutantNo = (Integer)((JCLiteral)eq.rhs).value;					
					if (!(mutantNo >= lower && mutantNo < upper))
						result = tree.falsepart;
				}
			}
		}
	}

	public void visitIf(JCIf tree) {
		super.visitIf(tree);
		if (tree.cond.getKind() == Tree.Kind.CONDITIONAL_AND) {
			JCBinary and = (JCBinary) tree.cond;
			if (and.lhs.getKind() == Tree.Kind.NOT_EQUAL_TO) {
				JCBinary neq = (JCBinary) and.lhs;
				if (isSymIdent(neq.lhs)) {
					if (coverage) {
						// Coverage mode requires and.rhs to be a negation of a binary expression;
						// that negation's operand becomes the binary's right side, and the
						// negation becomes the whole test, so the mutant number check is dropped.
						JCUnary neg = (JCUnary) and.rhs;
						JCBinary negInner = (JCBinary) neg.arg;
						neg.arg = negInner.rhs;
						tree.cond = neg;
					} else {
						int mutantNo = (Integer)((JCLiteral)neq.rhs).value;						
						// Range mode: an in-range mutant keeps only the != test; an out-of-range
						// one replaces the if with its then branch, which then runs
						// unconditionally.
						if (mutantNo >= lower && mutantNo < upper)
							tree.cond = neq;
						else
							result = tree.thenpart;
					}
				}
			}
		}
	}

	/* ---------- Protected/Private Methods ---------- */
	private boolean isSymIdent(JCTree tree) {
		// Matches C.f by simple names only, with f compared against symIdent and C against
		// symIdentClass; symbols themselves are not compared, so another class with the same
		// simple name also matches.
		if (tree.getKind() == Tree.Kind.MEMBER_SELECT) {
			JCFieldAccess select = (JCFieldAccess) tree;
			if (select.name.equals(symIdent.name)) {
				if (select.selected.getKind() == Tree.Kind.IDENTIFIER) {
					JCIdent ident = (JCIdent) select.selected;
					if (ident.sym.name.equals(symIdentClass.name))
						return true;
				}
			}
		}
		return false;
	}

	private boolean isSymCover(JCTree tree) {
		// Same name-based match as isSymIdent, applied to the method part of a call C.m(...).
		if (tree.getKind() == Tree.Kind.METHOD_INVOCATION) {
			JCMethodInvocation inv = (JCMethodInvocation) tree;
			if (inv.meth.getKind() == Tree.Kind.MEMBER_SELECT) {
				JCFieldAccess select = (JCFieldAccess) inv.meth;
				if (select.name.equals(symCover.name)) {
					if (select.selected.getKind() == Tree.Kind.IDENTIFIER) {
						JCIdent ident = (JCIdent) select.selected;
						if (ident.sym.name.equals(symIdentClass.name))
							return true;
					}
				}
			}
		}
		return false;
	}
}
