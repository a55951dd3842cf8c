/*
 * Checks that NodeContextVisitor.getContext, given a parent node and one of its children, reports
 * the parent node, the label of the edge to that child, and three flags for literal, variable and
 * operator children. One small method is compiled and probed at a for loop, at the sum in the loop
 * body and at the product in the return statement.
 */
package org.calrania.major.mutation.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.tools.javac.tree.JCTree.JCBinary;
import com.sun.tools.javac.tree.JCTree.JCExpressionStatement;
import com.sun.tools.javac.tree.JCTree.JCForLoop;
import com.sun.tools.javac.tree.JCTree.JCMethodDecl;
import com.sun.tools.javac.tree.JCTree.JCAssignOp;
import com.sun.tools.javac.tree.JCTree.JCReturn;

import org.calrania.major.Javac8;
import org.calrania.major.mutation.context.NodeContext.EdgeLabel;
import org.junit.Test;

public class NodeContextVisitorTest {

  @Test
  public void getContextNamesTheEdgeAndTheChildKinds() throws Exception {
    Javac8 javac = new Javac8("class N {\n"
        + "  static int f(int n, int a, int b) {\n"
        + "    int s = 0;\n"
        + "    for (int i = 0; i < n; i++) s += (1) + (a);\n"
        + "    return (a + b) * s;\n"
        + "  }\n"
        + "}\n");
    JCMethodDecl f = javac.method("N", "f");
    // Statement 0 is the declaration of s, so index 1 is the for loop.
    JCForLoop loop = (JCForLoop) f.body.stats.get(1);
    NodeContextVisitor visitor = new NodeContextVisitor();

    NodeContext init = visitor.getContext(loop, loop.init.head);
    assertSame(loop, init.getNode());
    assertEquals(EdgeLabel.INIT, init.getEdge());
    assertEquals(EdgeLabel.STEP, visitor.getContext(loop, loop.step.head).getEdge());
    assertEquals(EdgeLabel.BODY, visitor.getContext(loop, loop.body).getEdge());
    // The flags of a for loop come from its condition i < n, an operator.
    assertFalse(init.hasLiteralChild());
    assertFalse(init.hasVariableChild());
    assertTrue(init.hasOperatorChild());

    // The loop body is the expression statement s += (1) + (a), and this is its right side.
    JCBinary sum = (JCBinary) ((JCAssignOp) ((JCExpressionStatement) loop.body).expr).rhs;
    NodeContext lhs = visitor.getContext(sum, sum.lhs);
    assertEquals(EdgeLabel.LHS, lhs.getEdge());
    // The flags describe the parent's operands, not only the child passed in: the literal comes
    // from (1) and the variable from (a).
    assertTrue(lhs.hasLiteralChild());
    assertTrue(lhs.hasVariableChild());
    assertFalse(lhs.hasOperatorChild());

    JCBinary product = (JCBinary) ((JCReturn) f.body.stats.get(2)).expr;
    // The operator flag comes from the left operand a + b, not from s.
    NodeContext rhs = visitor.getContext(product, product.rhs);
    assertEquals(EdgeLabel.RHS, rhs.getEdge());
    assertTrue(rhs.hasOperatorChild());
    assertFalse(rhs.hasLiteralChild());
    // A block statement has no labeled edge, so the edge is null.
    assertEquals(null, visitor.getContext(f.body, loop).getEdge());
  }
}
