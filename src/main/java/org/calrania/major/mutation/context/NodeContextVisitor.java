/*
 * Given a parent tree and one of its direct children, reports which slot of the parent holds the
 * child and what kinds of expressions the parent's operands are. getContext stores the child in a
 * field, dispatches on the parent through the visitor methods, and returns the NodeContext that
 * the matching method left in the context field. Loops, conditionals, ifs, assignments, binary
 * operations, array accesses, new arrays and lambdas label the edge when the child fills one of
 * their slots; every other parent, and any unmatched child, gets a null label. Some visitors then
 * mark whether chosen operands hold a literal, a variable or an operator. Because child and
 * context are instance fields, one getContext call must finish before the next starts on the same
 * visitor.
 */
package org.calrania.major.mutation.context;

import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.JCTree.*;

import org.calrania.major.mutation.context.NodeContext.EdgeLabel;

import static com.sun.tools.javac.tree.TreeInfo.skipParens;

public class NodeContextVisitor extends Visitor {
  private NodeContext context;
  private JCTree child;

  /**
   * context is reset to null before dispatch so nothing from an earlier call leaks into the
   * result; tree is the parent that the child is matched against.
   */
  public NodeContext getContext(JCTree tree, JCTree child) {
    this.child = child;
    context = null;
    tree.accept(this);
    return context;
  }

  private void setDefaultContext(JCTree tree) {
    // A null edge label means the child's slot is not told apart for this parent.
    context = new NodeContext(tree, null);
  }
  @Override
  public void visitTopLevel(JCCompilationUnit that) {
    setDefaultContext(that);
  }
  @Override
  public void visitImport(JCImport that) {
    setDefaultContext(that);
  }
  @Override
  public void visitClassDef(JCClassDecl that) {
    setDefaultContext(that);
  }
  @Override
  public void visitMethodDef(JCMethodDecl that) {
    setDefaultContext(that);
  }
  @Override
  public void visitVarDef(JCVariableDecl that) {
    setDefaultContext(that);
  }
  @Override
  public void visitSkip(JCSkip that) {
    setDefaultContext(that);
  }
  @Override
  public void visitBlock(JCBlock that) {
    setDefaultContext(that);
  }
  @Override
  public void visitDoLoop(JCDoWhileLoop that) {
    // Single slots are compared with ==, so the child must be the very node the parent holds, not
    // an equal copy.
    if (that.body == child) {
      context = new NodeContext(that, EdgeLabel.BODY);
    } else if (that.cond == child) {
      context = new NodeContext(that, EdgeLabel.COND);
    } else {
      setDefaultContext(that);
    }
    // Operand flags come from the condition only, whichever slot the child is in.
    setChildContext(that.cond);
  }
  @Override
  public void visitWhileLoop(JCWhileLoop that) {
    if (that.body == child) {
      context = new NodeContext(that, EdgeLabel.BODY);
    } else if (that.cond == child) {
      context = new NodeContext(that, EdgeLabel.COND);
    } else {
      setDefaultContext(that);
    }
    setChildContext(that.cond);
  }
  @Override
  public void visitForLoop(JCForLoop that) {
    if (that.body == child) {
      context = new NodeContext(that, EdgeLabel.BODY);
    } else if (that.cond == child) {
      context = new NodeContext(that, EdgeLabel.COND);
    } else if (that.init != null && that.init.contains(child)) {
      context = new NodeContext(that, EdgeLabel.INIT);
    } else if (that.step != null && that.step.contains(child)) {
      context = new NodeContext(that, EdgeLabel.STEP);
    } else {
      setDefaultContext(that);
    }
    // cond is null for a loop such as for(;;), and setChildContext cannot take a null element, so
    // in that case the flags are not set here.
    if (that.cond != null) {
      setChildContext(that.cond);
    }
  }
  @Override
  public void visitForeachLoop(JCEnhancedForLoop that) {
    if (that.body == child) {
      context = new NodeContext(that, EdgeLabel.BODY);
    } else if (that.expr == child) {
      context = new NodeContext(that, EdgeLabel.EXPR);
    } else if (that.var == child) {
      context = new NodeContext(that, EdgeLabel.VAR);
    } else {
      setDefaultContext(that);
    }
    // The flags come from the iterated expression, not from the loop variable or body.
    setChildContext(that.expr);
  }
  @Override
  public void visitLabelled(JCLabeledStatement that) {
    setDefaultContext(that);
  }
  @Override
  public void visitSwitch(JCSwitch that) {
    setDefaultContext(that);
  }
  @Override
  public void visitCase(JCCase that) {
    setDefaultContext(that);
  }
  @Override
  public void visitSynchronized(JCSynchronized that) {
    setDefaultContext(that);
  }
  @Override
  public void visitTry(JCTry that) {
    setDefaultContext(that);
  }
  @Override
  public void visitCatch(JCCatch that) {
    setDefaultContext(that);
  }
  @Override
  public void visitConditional(JCConditional that) {
    if (that.cond == child) {
      context = new NodeContext(that, EdgeLabel.COND);
    } else if (that.truepart == child) {
      context = new NodeContext(that, EdgeLabel.TRUEPART);
    } else if (that.falsepart == child) {
      context = new NodeContext(that, EdgeLabel.FALSEPART);
    } else {
      setDefaultContext(that);
    }
    // All three operands feed the flags, e.g. for c ? 1 : x the literal and variable flags are
    // true and the operator flag is false.
    setChildContext(that.cond, that.truepart, that.falsepart);
  }
  @Override
  public void visitIf(JCIf that) {
    if (that.cond == child) {
      context = new NodeContext(that, EdgeLabel.COND);
    } else if (that.thenpart == child) {
      context = new NodeContext(that, EdgeLabel.THENPART);
    } else if (that.elsepart == child) {
      context = new NodeContext(that, EdgeLabel.ELSEPART);
    } else {
      setDefaultContext(that);
    }
    // Only the condition feeds the flags, since the branches are statements.
    setChildContext(that.cond);
  }
  @Override
  public void visitExec(JCExpressionStatement that) {
    setDefaultContext(that);
    // An expression statement keeps a null label but still reports flags for its expression, e.g.
    // i++ sets the operator flag.
    setChildContext(that.expr);
  }
  @Override
  public void visitBreak(JCBreak that) {
    setDefaultContext(that);
  }
  @Override
  public void visitContinue(JCContinue that) {
    setDefaultContext(that);
  }
  @Override
  public void visitReturn(JCReturn that) {
    setDefaultContext(that);
    // expr is null for a bare return statement, which setChildContext could not take.
    if (that.expr != null) {
      setChildContext(that.expr);
    }
  }
  @Override
  public void visitThrow(JCThrow that) {
    setDefaultContext(that);
  }
  @Override
  public void visitAssert(JCAssert that) {
    setDefaultContext(that);
  }
  @Override
  public void visitApply(JCMethodInvocation that) {
    setDefaultContext(that);
  }
  @Override
  public void visitNewClass(JCNewClass that) {
    setDefaultContext(that);
  }
  @Override
  public void visitNewArray(JCNewArray that) {
    // dims and elems are lists, either of which may be null; array creation sets no operand flags.
    if (that.dims != null && that.dims.contains(child)) {
      context = new NodeContext(that, EdgeLabel.DIMS);
    } else if (that.elems != null && that.elems.contains(child)) {
      context = new NodeContext(that, EdgeLabel.ELEMS);
    } else {
      setDefaultContext(that);
    }
  }
  @Override
  public void visitLambda(JCLambda that) {
    // The body may be an expression or a block and is matched by identity; params is a list and is
    // searched with contains.
    if (that.body == child) {
      context = new NodeContext(that, EdgeLabel.LAMBDA_BODY);
    } else if (that.params != null && that.params.contains(child)) {
      context = new NodeContext(that, EdgeLabel.PARAM);
    } else {
      setDefaultContext(that);
    }
  }
  @Override
  public void visitParens(JCParens that) {
    setDefaultContext(that);
  }
  @Override
  public void visitAssign(JCAssign that) {
    if (that.lhs == child) {
      context = new NodeContext(that, EdgeLabel.LHS);
    } else if (that.rhs == child) {
      context = new NodeContext(that, EdgeLabel.RHS);
    } else {
      setDefaultContext(that);
    }
    setChildContext(that.lhs, that.rhs);
  }
  @Override
  public void visitAssignop(JCAssignOp that) {
    if (that.lhs == child) {
      context = new NodeContext(that, EdgeLabel.LHS);
    } else if (that.rhs == child) {
      context = new NodeContext(that, EdgeLabel.RHS);
    } else {
      setDefaultContext(that);
    }
    setChildContext(that.lhs, that.rhs);
  }
  @Override
  public void visitUnary(JCUnary that) {
    // A unary parent keeps a null label, but its single operand still feeds the flags.
    setDefaultContext(that);
    setChildContext(that.arg);
  }
  @Override
  public void visitBinary(JCBinary that) {
    // Example: for a + 1 with child 1, the label is RHS and the flags are literal true, variable
    // true (a is an identifier) and operator false.
    if (that.lhs == child) {
      context = new NodeContext(that, EdgeLabel.LHS);
    } else if (that.rhs == child) {
      context = new NodeContext(that, EdgeLabel.RHS);
    } else {
      setDefaultContext(that);
    }
    setChildContext(that.lhs, that.rhs);
  }
  @Override
  public void visitTypeCast(JCTypeCast that) {
    setDefaultContext(that);
  }
  @Override
  public void visitTypeTest(JCInstanceOf that) {
    setDefaultContext(that);
  }
  @Override
  public void visitIndexed(JCArrayAccess that) {
    // indexed is the array expression and index is the subscript; both feed the flags, so a[i + 1]
    // sets the variable and operator flags.
    if (that.indexed == child) {
      context = new NodeContext(that, EdgeLabel.INDEXED);
    } else if (that.index == child) {
      context = new NodeContext(that, EdgeLabel.INDEX);
    } else {
      setDefaultContext(that);
    }
    setChildContext(that.indexed, that.index);
  }
  @Override
  public void visitSelect(JCFieldAccess that) {
    setDefaultContext(that);
  }
  @Override
  public void visitIdent(JCIdent that) {
    setDefaultContext(that);
  }
  @Override
  public void visitLiteral(JCLiteral that) {
    setDefaultContext(that);
  }
  @Override
  public void visitTypeIdent(JCPrimitiveTypeTree that) {
    setDefaultContext(that);
  }
  @Override
  public void visitTypeArray(JCArrayTypeTree that) {
    setDefaultContext(that);
  }
  @Override
  public void visitTypeApply(JCTypeApply that) {
    setDefaultContext(that);
  }
  @Override
  public void visitTypeUnion(JCTypeUnion that) {
    setDefaultContext(that);
  }
  @Override
  public void visitTypeParameter(JCTypeParameter that) {
    setDefaultContext(that);
  }
  @Override
  public void visitWildcard(JCWildcard that) {
    setDefaultContext(that);
  }
  @Override
  public void visitTypeBoundKind(TypeBoundKind that) {
    setDefaultContext(that);
  }
  @Override
  public void visitModifiers(JCModifiers that) {
    setDefaultContext(that);
  }
  @Override
  public void visitAnnotation(JCAnnotation that) {
    setDefaultContext(that);
  }
  @Override
  public void visitErroneous(JCErroneous that) {
    setDefaultContext(that);
  }
  @Override
  public void visitLetExpr(LetExpr that) {
    setDefaultContext(that);
  }
  @Override
  public void visitTypeIntersection(JCTypeIntersection tree) {
    setDefaultContext(tree);
  }
  @Override
  public void visitReference(JCMemberReference tree) {
    setDefaultContext(tree);
  }
  @Override
  public void visitAnnotatedType(JCAnnotatedType tree) {
    setDefaultContext(tree);
  }

  /**
   * Requires context to be set already and every argument to be non-null, because each one is
   * unwrapped with skipParens; a flag is true when at least one argument matches.
   */
  private void setChildContext(JCTree... children) {
    context.setHasLiteralChild(containsLiteral(children));
    context.setHasVariableChild(containsVariable(children));
    context.setHasOperatorChild(containsOperator(children));
  }

  private boolean containsLiteral(JCTree... children) {
    for (JCTree child: children) {
      // Parentheses are stripped first, so (1) counts as a literal.
      JCTree tree = skipParens(child);
      switch (tree.getKind()) {
        case INT_LITERAL:
        case FLOAT_LITERAL:
        case LONG_LITERAL:
        case DOUBLE_LITERAL:
        case CHAR_LITERAL:
        case STRING_LITERAL:
          // Only these numeric, char and string literal kinds count; boolean and null literals do
          // not.
          return true;
        default:
          break;
      }
    }
    return false;
  }

  private boolean containsVariable(JCTree... children) {
    for (JCTree child: children) {
      JCTree tree = skipParens(child);
      switch (tree.getKind()) {
        // A qualified name such as obj.f counts as a variable, just like a plain identifier.
        case MEMBER_SELECT:
        case IDENTIFIER:
          return true;
        default:
          break;
      }
    }
    return false;
  }

  private boolean containsOperator(JCTree... children) {
    for (JCTree child: children) {
      JCTree tree = skipParens(child);
      // Compound assignments such as x += 1 count along with binary, unary and plain assignment
      // nodes; method calls and conditionals do not.
      if (tree instanceof JCBinary
          || tree instanceof JCUnary
          || tree instanceof JCAssign
          || tree instanceof JCAssignOp) {
        return true;
      }
    }
    return false;
  }
}
