/*
 * Tests ValidMutationFlow.checkFlowViolations on one analyzed class. Each case edits a method's
 * attributed tree in place, expects one result code, and restores the tree before the next case.
 * The unedited class must give 0 both before and after all the edits. The compiler's error count
 * must also stay at 0, so the check reports only through its result.
 */
package org.calrania.major.mutation.comp;

import static org.junit.Assert.assertEquals;

import com.sun.tools.javac.tree.JCTree.JCBlock;
import com.sun.tools.javac.tree.JCTree.JCExpression;
import com.sun.tools.javac.tree.JCTree.JCIf;
import com.sun.tools.javac.tree.JCTree.JCStatement;
import com.sun.tools.javac.tree.JCTree.JCWhileLoop;
import com.sun.tools.javac.tree.TreeMaker;
import com.sun.tools.javac.util.List;

import org.calrania.major.Javac8;
import org.junit.Test;

public class ValidMutationFlowTest {

  @Test
  public void checkFlowViolationsReportsEachMutantsFlowErrors() throws Exception {
    Javac8 javac = new Javac8("class F {\n"
        + "  static int loop(int x) { while (x > 0) x--; return x; }\n"
        + "  static int pick(boolean b) { int y; if (b) y = 1; else y = 2; return y; }\n"
        + "  static int cut(int x) { while (x > 0) { if (x == 3) break; x--; } return x; }\n"
        + "}\n");
    TreeMaker make = TreeMaker.instance(javac.context);
    assertEquals(0, ValidMutationFlow.checkFlowViolations(javac.context, javac.env("F"), make, 1));

    // while (true): the return after the loop can't be reached, and nothing else is wrong.
    JCWhileLoop loop = (JCWhileLoop) javac.method("F", "loop").body.stats.head;
    JCExpression cond = loop.cond;
    // A constant true condition keeps the loop from ever exiting normally, which makes the return
    // after it unreachable.
    loop.cond = make.Literal(true);
    assertEquals(ValidMutationFlow.UNREACHABLE_STMT,
        ValidMutationFlow.checkFlowViolations(javac.context, javac.env("F"), make, 2));
    loop.cond = cond;

    // No else branch: y might not be assigned.
    JCIf pick = (JCIf) javac.method("F", "pick").body.stats.tail.head;
    JCStatement elsepart = pick.elsepart;
    // Without the else part y is assigned only when b holds, so return y reads a variable that may
    // be unassigned.
    pick.elsepart = null;
    assertEquals(ValidMutationFlow.FLOW_VIOLATION,
        ValidMutationFlow.checkFlowViolations(javac.context, javac.env("F"), make, 3));
    pick.elsepart = elsepart;

    // Only the loop's body is left: no return is recorded, then the stray break fails an assertion.
    JCBlock cut = javac.method("F", "cut").body;
    List<JCStatement> stats = cut.stats;
    // The while's body is a block, and the method body becomes just that block, so the break is
    // left with no enclosing loop.
    cut.stats = List.of(((JCWhileLoop) stats.head).body);
    assertEquals(ValidMutationFlow.FLOW_VIOLATION,
        ValidMutationFlow.checkFlowViolations(javac.context, javac.env("F"), make, 4));
    cut.stats = stats;

    assertEquals(0, ValidMutationFlow.checkFlowViolations(javac.context, javac.env("F"), make, 5));
    assertEquals(0, javac.errors());
  }
}
