package org.calrania.major.mutation.context;

import com.sun.tools.javac.tree.JCTree;

/**
 * The context of a node as NodeContextVisitor finds it: the parent node, the edge of the parent
 * that leads to the child (null where none is labelled), and whether literal, variable or
 * operator children are present.
 */
public class NodeContext {

  /** The edges of a parent node that lead to a child. */
  public enum EdgeLabel {
    BODY, COND, INIT, STEP, EXPR, VAR, TRUEPART, FALSEPART, THENPART, ELSEPART, DIMS, ELEMS,
    LAMBDA_BODY, PARAM, LHS, RHS, INDEXED, INDEX
  }

  private final JCTree node;
  private final EdgeLabel edge;
  private boolean hasLiteralChild;
  private boolean hasVariableChild;
  private boolean hasOperatorChild;

  public NodeContext(JCTree node, EdgeLabel edge) {
    this.node = node;
    this.edge = edge;
  }

  public JCTree getNode() {
    return node;
  }

  public EdgeLabel getEdge() {
    return edge;
  }

  public boolean hasLiteralChild() {
    return hasLiteralChild;
  }

  public boolean hasVariableChild() {
    return hasVariableChild;
  }

  public boolean hasOperatorChild() {
    return hasOperatorChild;
  }

  public void setHasLiteralChild(boolean hasLiteralChild) {
    this.hasLiteralChild = hasLiteralChild;
  }

  public void setHasVariableChild(boolean hasVariableChild) {
    this.hasVariableChild = hasVariableChild;
  }

  public void setHasOperatorChild(boolean hasOperatorChild) {
    this.hasOperatorChild = hasOperatorChild;
  }
}
