/*
 * Tests TreeUtils queries on one compiled class T. Method f holds a while loop, an if with an
 * empty else, a switch, a try with finally, a try without finally and a return. Method g holds
 * constant and non-constant variable declarations. The tests cover navigating paths and parents,
 * searching statements, answering constant and enum questions, and constant folding through
 * ConstFoldWrapper. The helpers stat and init pick statements of a method body by index.
 */
package org.calrania.major.mutation.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.source.util.TreePath;
import com.sun.tools.javac.code.Symtab;
import com.sun.tools.javac.code.Type;
import com.sun.tools.javac.code.Types;
import com.sun.tools.javac.jvm.ByteCodes;
import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.JCTree.JCBinary;
import com.sun.tools.javac.tree.JCTree.JCBlock;
import com.sun.tools.javac.tree.JCTree.JCCompilationUnit;
import com.sun.tools.javac.tree.JCTree.JCExpression;
import com.sun.tools.javac.tree.JCTree.JCExpressionStatement;
import com.sun.tools.javac.tree.JCTree.JCIf;
import com.sun.tools.javac.tree.JCTree.JCMethodDecl;
import com.sun.tools.javac.tree.JCTree.JCReturn;
import com.sun.tools.javac.tree.JCTree.JCStatement;
import com.sun.tools.javac.tree.JCTree.JCVariableDecl;
import com.sun.tools.javac.tree.JCTree.JCWhileLoop;
import com.sun.tools.javac.tree.TreeCopier;
import com.sun.tools.javac.tree.TreeMaker;
import com.sun.tools.javac.util.List;

import java.lang.reflect.Method;
import java.util.stream.Collectors;

import org.calrania.major.Javac8;
import org.calrania.major.mutation.comp.ConstFoldWrapper;
import org.junit.Test;

public class TreeUtilsTest {

  static final String SOURCE = "class T {\n"
      + "  enum Color { RED, GREEN }\n"
      + "  static final int K = 3;\n"
      + "  static int f(int x) {\n"
      + "    int s = 0;\n"
      + "    while (x > 0) { s = (x--); }\n"
      + "    if (x == 1) { s = 1; } else { ; { } }\n"
      + "    switch (x) { case 1: s = 2; break; default: s = 3; }\n"
      + "    try { s = 4; } catch (RuntimeException e) { s = 5; } finally { s = 6; }\n"
      + "    try { s = 7; } catch (RuntimeException e) { s = 8; }\n"
      + "    return 2 * 3 + x;\n"
      + "  }\n"
      + "  static void g(Color c, int x) {\n"
      + "    boolean t1 = K == 3, t2 = \"a\" != null, f1 = K != 3, f2 = \"a\" == null;\n"
      + "    int k = 3, j = 1, y = x + 1;\n"
      + "    j++;\n"
      + "  }\n"
      + "}\n";

  /**
   * Javac splits a declaration of several variables into one statement per variable. So in g,
   * indices 0 to 3 are t1, t2, f1 and f2, indices 4 to 6 are k, j and y, and 7 is j++.
   */
  static JCStatement stat(JCMethodDecl method, int i) {
    return method.body.stats.get(i);
  }

  /**
   * The cast requires the index to name a variable declaration.
   */
  static JCExpression init(JCMethodDecl method, int i) {
    return ((JCVariableDecl) stat(method, i)).init;
  }

  @Test
  public void navigatesTrees() throws Exception {
    Javac8 javac = new Javac8(SOURCE);
    JCCompilationUnit unit = javac.env("T").toplevel;
    JCMethodDecl f = javac.method("T", "f");
    JCWhileLoop loop = (JCWhileLoop) stat(f, 1);
    JCTree.JCAssign assign = (JCTree.JCAssign) ((JCExpressionStatement) ((JCBlock) loop.body).stats.head).expr;
    JCTree.JCParens parens = (JCTree.JCParens) assign.rhs;

    // The path runs upward, from the given node through its parenthesized parent to the
    // compilation unit. A node built apart from the unit, like the new literal below, gives an
    // empty path.
    List<JCTree> path = TreeUtils.getPath(parens.expr, unit);
    assertSame(parens.expr, path.head);
    assertSame(parens, path.tail.head);
    assertSame(unit, path.last());
    assertTrue(TreeUtils.getPath(TreeMaker.instance(javac.context).Literal(7), unit).isEmpty());

    TreePath inLoop = TreePath.getPath(unit, parens.expr);
    // Starting inside (x--), skipping the parentheses reaches the assignment s = (x--).
    assertSame(assign, TreeUtils.getParentNodeSkipParens(inLoop));
    assertSame(parens.expr, TreeUtils.getExprSkipParens(parens));
    assertSame(f, TreeUtils.getParentMethod(inLoop));
    assertTrue(TreeUtils.hasLoopTree(inLoop));
    // The return statement, index 6, lies outside any loop.
    assertFalse(TreeUtils.hasLoopTree(TreePath.getPath(unit, stat(f, 6))));
    assertTrue(TreeUtils.isLoopTree(loop));
    assertFalse(TreeUtils.isLoopTree(stat(f, 2)));

    // The TreeCopier copy is a different object. Even so, isSameNode matches it to the loop and
    // their position hashes agree, while a loop and its own body do not match.
    JCTree copy = new TreeCopier<Void>(TreeMaker.instance(javac.context)).copy(loop);
    assertTrue(TreeUtils.isSameNode(copy, loop));
    assertEquals(TreeUtils.getTreePosHash(loop), TreeUtils.getTreePosHash(copy));
    assertFalse(TreeUtils.isSameNode(loop, loop.body));
  }

  @Test
  public void queriesStatements() throws Exception {
    Javac8 javac = new Javac8(SOURCE);
    JCMethodDecl f = javac.method("T", "f");
    JCIf ifTree = (JCIf) stat(f, 2);
    // The else branch { ; { } } holds only an empty statement and an empty block, so it counts as
    // empty and has no first statement.
    assertTrue(TreeUtils.isEmpty(ifTree.elsepart));
    assertFalse(TreeUtils.isEmpty(ifTree.thenpart));
    assertSame(stat(f, 0), TreeUtils.getFirstNonEmptyStatement(f.body));
    assertNull(TreeUtils.getFirstNonEmptyStatement(ifTree.elsepart));

    // Only the then branch: the else branch is empty.
    assertEquals("s = 1;", TreeUtils.getLastNonEmptyStatements(ifTree).toString());
    // For the switch only the default group's s = 3 is returned. A try with finally yields the
    // finally's last statement. A try without finally yields the last statements of both the try
    // and the catch.
    assertEquals("s = 3;", TreeUtils.getLastNonEmptyStatements(stat(f, 3)).toString());
    assertEquals("s = 6;", TreeUtils.getLastNonEmptyStatements(stat(f, 4)).toString());
    assertEquals("s = 7;,s = 8;", TreeUtils.getLastNonEmptyStatements(stat(f, 5)).toString());
    assertEquals("return 2 * 3 + x;", TreeUtils.getLastNonEmptyStatements(f.body).toString());

    // s is assigned in the body. The parameter x is only changed by x--, which does not count as
    // an assignment here.
    assertTrue(TreeUtils.hasAssignmentToSym(f.body, ((JCVariableDecl) stat(f, 0)).sym));
    assertFalse(TreeUtils.hasAssignmentToSym(f.body, f.params.head.sym));
    assertTrue(TreeUtils.containsTreeTag(JCTree.Tag.SWITCH, f.body));
    // The root itself is not tested.
    assertFalse(TreeUtils.containsTreeTag(JCTree.Tag.SWITCH, stat(f, 3)));
  }

  @Test
  public void answersConstantAndEnumQueries() throws Exception {
    Javac8 javac = new Javac8(SOURCE);
    JCMethodDecl g = javac.method("T", "g");
    // K == 3 and "a" != null are constant true, while K != 3 and "a" == null are constant false.
    assertTrue(TreeUtils.isConstTrue(init(g, 0)));
    assertTrue(TreeUtils.isConstTrue(init(g, 1)));
    assertFalse(TreeUtils.isConstTrue(init(g, 2)));
    assertTrue(TreeUtils.isConstFalse(init(g, 2)));
    assertTrue(TreeUtils.isConstFalse(init(g, 3)));
    assertFalse(TreeUtils.isConstFalse(init(g, 1)));

    // K in K == 3 carries the constant 3. y = x + 1 depends on a parameter and has no constant
    // type.
    assertEquals(3, TreeUtils.getConstType(((JCBinary) init(g, 0)).lhs).constValue());
    assertNull(TreeUtils.getConstType(init(g, 6)));
    // k is never changed after its constant initializer, but j is incremented by j++ at index 7.
    assertTrue(TreeUtils.isEffectivelyFinalWithConstInit((JCVariableDecl) stat(g, 4)));
    assertFalse(TreeUtils.isEffectivelyFinalWithConstInit((JCVariableDecl) stat(g, 5)));

    Types types = Types.instance(javac.context);
    JCExpression color = TreeMaker.instance(javac.context).Ident(g.params.head.sym);
    // The fields are sorted before comparing, so the order in which they come back does not
    // matter.
    assertEquals("GREEN,RED", TreeUtils.getAllEnumFields(color, types).stream()
        .map(Object::toString).sorted().collect(Collectors.joining(",")));
    // The initializer of k is an int, not an enum, so there are no fields.
    assertTrue(TreeUtils.getAllEnumFields(init(g, 4), types).isEmpty());
  }

  @Test
  public void foldsConstants() throws Exception {
    Javac8 javac = new Javac8(SOURCE);
    Type intType = Symtab.instance(javac.context).intType;
    // iadd folds 2 and 3 to 5, and ineg folds 4 to -4.
    assertEquals(5, ConstFoldWrapper.fold2(javac.context, ByteCodes.iadd, intType.constType(2), intType.constType(3)).constValue());
    assertEquals(-4, ConstFoldWrapper.fold1(javac.context, ByteCodes.ineg, intType.constType(4)).constValue());

    // 2 * 3 + x, with x taken as the constant 4.
    JCBinary sum = (JCBinary) ((JCReturn) stat(javac.method("T", "f"), 6)).expr;
    Object cf = ConstFoldWrapper.instance(javac.context);
    // fold(int, List) is looked up on the wrapper's runtime class by reflection and opened with
    // setAccessible before it is passed in.
    Method fold = cf.getClass().getDeclaredMethod("fold", int.class, List.class);
    fold.setAccessible(true);
    // The result 10 is 6 + 4, so the left operand 2 * 3 is folded as well as the substituted x.
    assertEquals(10, TreeUtils.constFoldTree(sum.rhs, sum, intType.constType(4), cf, fold).constValue());
  }
}
