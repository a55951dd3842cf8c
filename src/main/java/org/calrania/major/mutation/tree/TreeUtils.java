/*
 * Static helpers over javac syntax trees. Nodes are identified by position rather than by object
 * identity: getTreePosHash packs start position, tag and pos into one key, and isSameNode compares
 * those keys, so a copy of a node at the same positions also matches. getPath and constFoldTree
 * rely on that match to find a target inside another tree. Scanner-based searches stop early by
 * throwing FoundAssignmentException, FoundKindException or PathResult and catching it at the call.
 * Other helpers skip parentheses, test statements for emptiness, collect trailing statements, and
 * detect or fold constant values.
 */
package org.calrania.major.mutation.tree;

import static com.sun.tools.javac.code.Flags.EFFECTIVELY_FINAL;

import com.sun.source.tree.BinaryTree;
import com.sun.source.tree.CompoundAssignmentTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.LiteralTree;
import com.sun.source.tree.MemberSelectTree;
import com.sun.source.tree.ParenthesizedTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.UnaryTree;
import com.sun.source.util.TreePath;
import com.sun.tools.javac.code.Symbol;
import com.sun.tools.javac.code.Symbol.ClassSymbol;
import com.sun.tools.javac.code.Symbol.OperatorSymbol;
import com.sun.tools.javac.code.Symbol.VarSymbol;
import com.sun.tools.javac.code.Type;
import com.sun.tools.javac.code.Types;
import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.JCTree.JCAssign;
import com.sun.tools.javac.tree.JCTree.JCAssignOp;
import com.sun.tools.javac.tree.JCTree.JCBinary;
import com.sun.tools.javac.tree.JCTree.JCBlock;
import com.sun.tools.javac.tree.JCTree.JCCase;
import com.sun.tools.javac.tree.JCTree.JCCatch;
import com.sun.tools.javac.tree.JCTree.JCExpression;
import com.sun.tools.javac.tree.JCTree.JCFieldAccess;
import com.sun.tools.javac.tree.JCTree.JCIdent;
import com.sun.tools.javac.tree.JCTree.JCIf;
import com.sun.tools.javac.tree.JCTree.JCLiteral;
import com.sun.tools.javac.tree.JCTree.JCMethodDecl;
import com.sun.tools.javac.tree.JCTree.JCParens;
import com.sun.tools.javac.tree.JCTree.JCStatement;
import com.sun.tools.javac.tree.JCTree.JCSwitch;
import com.sun.tools.javac.tree.JCTree.JCTry;
import com.sun.tools.javac.tree.JCTree.JCUnary;
import com.sun.tools.javac.tree.JCTree.JCVariableDecl;
import com.sun.tools.javac.tree.TreeScanner;
import com.sun.tools.javac.util.List;
import com.sun.tools.javac.util.Name;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.calrania.major.providers.ReflectionProvider;

public final class TreeUtils {	
	/** Retrieves the parent node for a {@link TreePath}, but skips parentheses nodes. */
	public static Tree getParentNodeSkipParens(TreePath p) {
		if (p == null)
			return null;
		TreePath parentPath = p.getParentPath();
		if (parentPath == null)
			return null;
		// Skips any number of nested parenthesis layers, so for ((x)) the result is the node that
		// holds the outer parentheses.
		while (parentPath.getLeaf().getKind() == Tree.Kind.PARENTHESIZED)
			parentPath = parentPath.getParentPath();
		return parentPath.getLeaf();
	}

	public static ExpressionTree getExprSkipParens(ExpressionTree expr) {
		if (expr == null)
			return null;
		ExpressionTree result = expr;
		while (result.getKind() == Tree.Kind.PARENTHESIZED)
			result = ((ParenthesizedTree)result).getExpression();
		return result;
	}
	
	/**
	 * Walks up from the parent of p to the nearest enclosing method declaration, or returns null
	 * when no method encloses it.
	 */
	public static JCMethodDecl getParentMethod(TreePath p) {
		if (p == null)
			return null;
		TreePath parentPath = p.getParentPath();
		while (parentPath != null && parentPath.getLeaf().getKind() != Tree.Kind.METHOD)
			parentPath = parentPath.getParentPath();
		return (parentPath == null) ? null : (JCMethodDecl)parentPath.getLeaf();
	}
	
	/** Combines start position, tag and position of a node into a single key. */
	public static long getTreePosHash(JCTree tree) {
		// Start position fills the high 32 bits; e.g. start 10, tag ordinal 3 and pos 12 give
		// (10<<32) ^ (3<<25) ^ 12 = 43050336268.
		return ((long) tree.getStartPosition()) << 32 ^ (tree.getTag().ordinal() << 25) ^ tree.pos;
	}

	/**
	 * Equal keys and tags count as the same node even for distinct objects; null on either side is
	 * never a match.
	 */
	public static boolean isSameNode(JCTree node1, JCTree node2) {
		if (node1 == null || node2 == null)
			return false;
		else			
			return (node1.getTag() == node2.getTag() &&
					getTreePosHash(node1) == getTreePosHash(node2));
	}

	public static boolean isSameNode(Tree node1, Tree node2) {
		if (node1 instanceof JCTree && node2 instanceof JCTree)
			return isSameNode((JCTree)node1, (JCTree)node2);
		else
			return false;
	}

	/**
	 * Null, an empty statement, or a block whose statements are all empty by this same test counts
	 * as empty, so { ; { } } is empty.
	 */
	public static boolean isEmpty(JCStatement stmt) {
		if (stmt == null)
			return true;
		switch(stmt.getKind()) {
		case EMPTY_STATEMENT:
			return true;
		case BLOCK:
			for (JCStatement s : ((JCBlock)stmt).stats) {
				if (!isEmpty(s))
					return false;
			}
			return true;
		default:
			return false;
		}
	}
	
	public static JCStatement getFirstNonEmptyStatement(JCStatement stmt) {
		if (stmt == null)
			return null;
		switch(stmt.getKind()) {
		case EMPTY_STATEMENT:
			return null;
		case BLOCK:
			// Returns the first non-empty entry as it is, without descending into it: for { ; {
			// x(); } } it returns the inner block.
			for (JCStatement s : ((JCBlock)stmt).stats) {
				if (!isEmpty(s))
					return s;
			}
			return null;
		default:
			return stmt;
		}
		
	}
	
	public static boolean isLoopTree(Tree tree) {
		if (tree == null)
			return false;
		switch (tree.getKind()) {
		case FOR_LOOP:
		case ENHANCED_FOR_LOOP:
		case WHILE_LOOP:
		case DO_WHILE_LOOP:
			return true;
		default:
			return false;
		}
	}
	
	public static boolean hasLoopTree(TreePath path) {
		if (path == null)
			return false;
		TreePath currentPath = path;
		// Tests the leaf and each ancestor, but not the root leaf, whose parent path is null.
		while (currentPath.getParentPath() != null) {
			if (isLoopTree(currentPath.getLeaf()))
			    return true;
			currentPath = currentPath.getParentPath();
		}
		return false;
	}

	/**
	 * Collects the statements that end a statement: blocks and cases recurse into their last
	 * non-empty statement, and any other kind is returned alone.
	 */
	public static List<JCStatement> getLastNonEmptyStatements(JCStatement tree) {
		if (tree == null)
			return List.nil();
		switch (tree.getKind()) {
		case BLOCK:
			List<JCStatement> stmts = ((JCBlock)tree).getStatements();
			for (int i = stmts.size() - 1; i >= 0; i--) {
				JCStatement stmt = stmts.get(i);
				if (!isEmpty(stmt))
					return getLastNonEmptyStatements(stmt);
			}
			return List.nil();
		case SWITCH:
			// the last case of the switch
			return getLastNonEmptyStatements(((JCSwitch)tree).cases.last());
		case CASE:
			// get the last non-empty statement in the case block
			List<JCStatement> caseStmts = ((JCCase)tree).getStatements();
			for (int i = caseStmts.size() - 1; i >= 0; i--) {
				if (!isEmpty(caseStmts.get(i)))
					return getLastNonEmptyStatements(caseStmts.get(i));
			}
			return List.nil();
		// Both branches contribute, and a missing else adds nothing; for if (a) x(); else { y(); ;
		// } the result is [x(), y()].
		case IF:
			return getLastNonEmptyStatements(((JCIf)tree).thenpart)
					.appendList(getLastNonEmptyStatements(((JCIf)tree).elsepart));
		case TRY:
			// With a finally block only its trailing statements count; otherwise those of the body
			// and of each catch body are gathered in that order.
			if (((JCTry)tree).finalizer != null) {
				return getLastNonEmptyStatements(((JCTry)tree).finalizer);
			} else {
				List<JCStatement> tryStmts = getLastNonEmptyStatements(((JCTry)tree).body);
				for (JCCatch c : ((JCTry)tree).getCatches())
					tryStmts = tryStmts.appendList(getLastNonEmptyStatements(c.body));
				return tryStmts;
			}
		default:
			return List.of(tree);
		}
	}

	public static boolean hasAssignmentToSym(JCStatement stmt, final Symbol... syms) {		
		// The scan is aborted by an exception as soon as an assignment is found
		try {
			stmt.accept(new TreeScanner() {
				public void visitAssign(JCAssign tree) {
					if (tree.lhs.getKind() == Tree.Kind.IDENTIFIER) {
						JCIdent lhs = (JCIdent)tree.lhs;
						for (Symbol sym : syms) {
							// Symbols are compared by identity, and only a plain = with a bare
							// identifier on the left is seen, so x += 1, x++ and this.x = 1 do not
							// count.
							if (lhs.sym == sym)
								throw new FoundAssignmentException();							
						}
					}
					// Keeps scanning inside the assignment so a nested one such as a = (b = 1) is
					// also found.
					super.visitAssign(tree);
				}
			});
			return false;
		} catch (FoundAssignmentException exc) {
			return true;
		}
	}

	public static boolean containsTreeTag(final JCTree.Tag targetTag, JCTree tree) {
		try {
			// Only descendants are tested: accept dispatches straight to the visit method, so the
			// root's own tag never passes through scan.
			tree.accept(new TreeScanner() {
				public void scan(JCTree tree) {
					if (tree != null && tree.getTag() == targetTag)
						throw new FoundKindException();
					super.scan(tree);
				}
			});
			return false;
		} catch (FoundKindException exc) {
			return true;
		}
	}

	public static List<JCTree> getPath(final JCTree node, JCTree unit) {
		try {
			class PathFinder extends TreeScanner {
				/**
				 * Stack of nodes with the current one at the head; a node is pushed before the
				 * test and popped after its subtree, so it always holds the chain from unit down.
				 */
				List<JCTree> path = List.nil();
				public void scan(JCTree tree) {
					if (tree != null) {
						path = path.prepend(tree);
						if (TreeUtils.isSameNode(tree, node))
							throw new PathResult(path);
						super.scan(tree);
						path = path.tail;
					}
				}
			}
			new PathFinder().scan(unit);
		} catch (PathResult result) {
			return result.path;
		}
		// Reached only when no node in unit matches.
		return List.nil();
	}

	private static Type constFold(Object cf, Method foldMeth, int opcode, List<Type> types){
		// Invokes foldMeth on cf reflectively with the operator opcode and operand types, and
		// casts what it returns to Type.
		return (Type)ReflectionProvider.invoke(cf, foldMeth, opcode, types);
	}

	/**
	 * See if it can be determined that an expression will always evaluate to true.
	 */
	public static boolean isConstTrue(JCExpression tree) {
		if (tree == null) return false;
		// First we check the type.
		if (tree.type.isTrue()) return true;
		ExpressionTree expr = getExprSkipParens(tree);
		// Otherwise only a != between a constant-valued operand and a null literal qualifies, e.g.
		// "a" != null; x != null is not recognised.
		if (expr.getKind() != Tree.Kind.NOT_EQUAL_TO) return false;
		JCBinary binOp = (JCBinary)expr;
		// Now we check for != tests involving non-null constants and null literals
		if ((binOp.lhs.type.constValue() != null && binOp.rhs.getKind() == Tree.Kind.NULL_LITERAL) ||
			(binOp.lhs.getKind() == Tree.Kind.NULL_LITERAL && binOp.rhs.type.constValue() != null)) return true;
		return false;
	}
	
	/**
	 * See if it can be determined that an expression will always evaluate to false.
	 */
	public static boolean isConstFalse(JCExpression tree) {
		if (tree == null) return false;
		// First we check the type.
		if (tree.type.isFalse()) return true;
		ExpressionTree expr = getExprSkipParens(tree);
		// Mirror of isConstTrue: only an == between a constant and a null literal, e.g. null ==
		// "a", is known false.
		if (expr.getKind() != Tree.Kind.EQUAL_TO) return false;
		JCBinary binOp = (JCBinary)expr;
		// Now we check for == tests involving non-null constants and null literals
		if ((binOp.lhs.type.constValue() != null && binOp.rhs.getKind() == Tree.Kind.NULL_LITERAL) ||
			(binOp.lhs.getKind() == Tree.Kind.NULL_LITERAL && binOp.rhs.type.constValue() != null)) return true;
		return false;
	}

	/**
	 * Folds the constant type of parent with orig's subtree taken as mutType; for parent a * (b +
	 * c) with orig b + c, the * node scans a to its type, takes mutType for b + c, and folds the
	 * two.
	 */
	public static Type constFoldTree(JCTree orig, JCTree parent, Type mutType, final Object cf, final Method foldMeth) {
		return new com.sun.source.util.TreeScanner<Type, Type>() {
			Tree targetTree;
			
			public Type fold(Tree orig, Tree parent, Type targetType) {				
				targetTree = orig;
				return scan(parent, targetType);
			}

			@Override
			public Type scan(Tree node, Type targetType) {
				// Reaching orig returns the mutant type instead of scanning orig, so the fold sees
				// the mutated value in place of the original subtree.
				if (TreeUtils.isSameNode(node, targetTree))
					return targetType;
				return super.scan(node, targetType);
			}
			
			@Override
			public Type visitIdentifier(IdentifierTree node, Type type) {
				// Leaves return their attributed types unchanged.
				return ((JCIdent)node).type;
			}

			@Override
			public Type visitCompoundAssignment(CompoundAssignmentTree node, Type type) {
				return ((JCAssignOp)node).type;
			}

			@Override
			public Type visitMemberSelect(MemberSelectTree node, Type type) {
				return ((JCFieldAccess)node).type;
			}

			@Override
			public Type visitLiteral(LiteralTree node, Type type) {
				return ((JCLiteral)node).type;
			}

			@Override
			public Type visitUnary(UnaryTree node, Type type) {
				Type expr = scan(node.getExpression(), type);
				return constFold(cf, foldMeth, ((OperatorSymbol)((JCUnary)node).operator).opcode, List.of(expr));
			}
			
			@Override
			public Type visitBinary(BinaryTree node, Type type) {
				Type lhs = scan(node.getLeftOperand(), type);
				Type rhs = scan(node.getRightOperand(), type);
				// Each operand is folded first, then the operator's opcode combines the two
				// results.
				return constFold(cf, foldMeth, ((OperatorSymbol)((JCBinary)node).operator).opcode, List.of(lhs, rhs));
			}
		}.fold(orig, parent, mutType);
	}
	
	public static Set<Name> getAllEnumFields(JCExpression enumExpr, Types types) {
		// For a non-enum type the result is an empty immutable set.
		if (!enumExpr.type.tsym.isEnum())
			return Collections.emptySet();
		
		Set<Name> result = new HashSet<Name>();
		// Keeps the names of enclosed variables whose type equals the enum type, such as its
		// constants.
		for (Symbol s : ((ClassSymbol)enumExpr.type.tsym).getEnclosedElements()) {
			if (s instanceof VarSymbol && types.isSameType(s.type, enumExpr.type))
				result.add(s.name);
		}
		return result;
	}
	
	public static boolean isEffectivelyFinalWithConstInit(JCVariableDecl tree) {
		// True only when the symbol is flagged effectively final and its initializer has a type
		// carrying a constant value; any missing part gives false.
		return tree != null && tree.sym != null && (tree.sym.flags_field & EFFECTIVELY_FINAL) != 0 &&
				tree.init != null && tree.init.type != null && tree.init.type.constValue() != null;
	}
	
	/**
	 * Determines whether or not we know the constant type of a mutation expression.
	 * @return The constant type if it is known or null if not.
	 */
	public static Type getConstType(JCExpression expr) {
		if (expr == null) return null;
		// A type that already carries a constant value is returned directly.
		if (expr.type.constValue() != null) return expr.type;
		switch (expr.getKind()) {
		// An identifier gives its symbol's declared type, which need not carry a constant value;
		// parentheses are unwrapped recursively.
		case IDENTIFIER: return ((JCIdent)expr).sym.type;
		case PARENTHESIZED: return getConstType(((JCParens)expr).expr);
		default: return null;
		}
	}
}
