package org.calrania.major.mutation.tree;

import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.JCTree.JCAssignOp;
import com.sun.tools.javac.tree.JCTree.JCBinary;
import com.sun.tools.javac.tree.JCTree.JCBreak;
import com.sun.tools.javac.tree.JCTree.JCClassDecl;
import com.sun.tools.javac.tree.JCTree.JCContinue;
import com.sun.tools.javac.tree.JCTree.JCFieldAccess;
import com.sun.tools.javac.tree.JCTree.JCFunctionalExpression;
import com.sun.tools.javac.tree.JCTree.JCIdent;
import com.sun.tools.javac.tree.JCTree.JCLambda;
import com.sun.tools.javac.tree.JCTree.JCMemberReference;
import com.sun.tools.javac.tree.JCTree.JCMethodDecl;
import com.sun.tools.javac.tree.JCTree.JCMethodInvocation;
import com.sun.tools.javac.tree.JCTree.JCNewClass;
import com.sun.tools.javac.tree.JCTree.JCPolyExpression;
import com.sun.tools.javac.tree.JCTree.JCTry;
import com.sun.tools.javac.tree.JCTree.JCUnary;
import com.sun.tools.javac.tree.JCTree.JCVariableDecl;
import com.sun.tools.javac.tree.TreeCopier;
import com.sun.tools.javac.tree.TreeMaker;
import com.sun.tools.javac.util.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Copies attributed trees so that the copy can go to Lower and Gen without a new attribution: each
 * copy keeps its original's type and the symbols and other attribution fields of its kind. Symbols
 * are shared with the original, not copied. A break or continue in the copy targets the copied
 * statement once that statement has been copied too.
 */
public class AttrTreeCopier<P> extends TreeCopier<P> {
	/* ---------- Instance Constructors/Data Members ---------- */
	/** Copied jumps whose target (an original statement) has not been copied yet. */
	private Map<JCTree, List<JCTree>> pendingJumps = new HashMap<>();

	public AttrTreeCopier(Context context) {
		super(TreeMaker.instance(context));
	}

	/* ---------- Public Methods ---------- */
	@Override
	public <T extends JCTree> T copy(T tree, P p) {
		T copy = super.copy(tree, p);
		if (copy == null)
			return null;
		copy.type = tree.type;
		copyAttribution(tree, copy);
		// Every jump is copied before the statement it targets is finished, since that statement
		// encloses it.
		List<JCTree> jumps = pendingJumps.remove(tree);
		if (jumps != null) {
			for (JCTree jump : jumps)
				setTarget(jump, copy);
		}
		return copy;
	}

	/* ---------- Private Methods ---------- */
	private void copyAttribution(JCTree tree, JCTree copy) {
		if (tree instanceof JCPolyExpression)
			((JCPolyExpression)copy).polyKind = ((JCPolyExpression)tree).polyKind;
		if (tree instanceof JCFunctionalExpression)
			((JCFunctionalExpression)copy).targets = ((JCFunctionalExpression)tree).targets;
		switch (tree.getTag()) {
		case IDENT:
			((JCIdent)copy).sym = ((JCIdent)tree).sym;
			break;
		case SELECT:
			((JCFieldAccess)copy).sym = ((JCFieldAccess)tree).sym;
			break;
		case VARDEF:
			((JCVariableDecl)copy).sym = ((JCVariableDecl)tree).sym;
			break;
		case METHODDEF:
			((JCMethodDecl)copy).sym = ((JCMethodDecl)tree).sym;
			break;
		case CLASSDEF:
			((JCClassDecl)copy).sym = ((JCClassDecl)tree).sym;
			break;
		case LAMBDA:
			((JCLambda)copy).canCompleteNormally = ((JCLambda)tree).canCompleteNormally;
			break;
		case REFERENCE:
			JCMemberReference ref = (JCMemberReference)tree;
			((JCMemberReference)copy).sym = ref.sym;
			((JCMemberReference)copy).varargsElement = ref.varargsElement;
			((JCMemberReference)copy).kind = ref.kind;
			((JCMemberReference)copy).refPolyKind = ref.refPolyKind;
			((JCMemberReference)copy).ownerAccessible = ref.ownerAccessible;
			((JCMemberReference)copy).overloadKind = ref.overloadKind;
			break;
		case APPLY:
			((JCMethodInvocation)copy).varargsElement = ((JCMethodInvocation)tree).varargsElement;
			break;
		case NEWCLASS:
			JCNewClass nc = (JCNewClass)tree;
			((JCNewClass)copy).constructor = nc.constructor;
			((JCNewClass)copy).constructorType = nc.constructorType;
			((JCNewClass)copy).varargsElement = nc.varargsElement;
			break;
		case TRY:
			((JCTry)copy).finallyCanCompleteNormally = ((JCTry)tree).finallyCanCompleteNormally;
			break;
		case BREAK:
			addJump(((JCBreak)tree).target, copy);
			break;
		case CONTINUE:
			addJump(((JCContinue)tree).target, copy);
			break;
		default:
			if (tree instanceof JCBinary)
				((JCBinary)copy).operator = ((JCBinary)tree).operator;
			else if (tree instanceof JCUnary)
				((JCUnary)copy).operator = ((JCUnary)tree).operator;
			else if (tree instanceof JCAssignOp)
				((JCAssignOp)copy).operator = ((JCAssignOp)tree).operator;
		}
	}

	/** Until its target is copied, a copied jump keeps the original target. */
	private void addJump(JCTree target, JCTree jump) {
		setTarget(jump, target);
		if (target != null)
			pendingJumps.computeIfAbsent(target, t -> new ArrayList<>()).add(jump);
	}

	private void setTarget(JCTree jump, JCTree target) {
		if (jump instanceof JCBreak)
			((JCBreak)jump).target = target;
		else
			((JCContinue)jump).target = target;
	}
}
