package org.calrania.major.mutation.tree;

import static org.calrania.major.Javac8.CONFIG;
import static org.junit.Assert.assertEquals;

import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.JCTree.JCIf;
import com.sun.tools.javac.tree.JCTree.JCMethodDecl;
import com.sun.tools.javac.tree.JCTree.JCParens;
import com.sun.tools.javac.tree.JCTree.JCUnary;
import com.sun.tools.javac.tree.TreeScanner;

import org.calrania.major.Javac8;
import org.junit.Test;

public class MutantFilterTest {

  /** Two statement-deletion mutants, 1 and 2, instrumented as the mutation compiler does. */
  static final String DELETIONS = CONFIG
      + "class S {\n"
      + "  static int n;\n"
      + "  static void run() {\n"
      + "    if (Config.ID != 1 && !(Config.ID == 0 && Config.COVER(1, 2))) n += 1;\n"
      + "    if (Config.ID != 2 && !(Config.ID == 0 && Config.COVER(2, 3))) n += 10;\n"
      + "  }\n"
      + "}\n";

  /** Compiles DELETIONS, strips the parentheses the parser puts in the conditions and filters. */
  static Class<?>[] filtered(int lower, int upper, boolean coverage) throws Exception {
    Javac8 javac = new Javac8(DELETIONS);
    JCMethodDecl run = javac.method("S", "run");
    run.accept(new TreeScanner() {
      @Override
      public void visitIf(JCIf tree) {
        tree.cond = ((JCParens) tree.cond).expr;
        ((JCUnary) ((JCTree.JCBinary) tree.cond).rhs).arg = ((JCParens) ((JCUnary) ((JCTree.JCBinary) tree.cond).rhs).arg).expr;
      }
    });
    MutantFilter filter = new MutantFilter(javac.classDecl("Config").sym,
        javac.field("Config", "ID").sym, javac.method("Config", "COVER").sym);
    if (coverage) {
      filter.filterCoverageOnly(run);
    } else {
      filter.filterMutantRange(run, lower, upper);
    }
    return new Class<?>[] { javac.load("Config"), javac.load("S") };
  }

  static int run(Class<?>[] classes, int id) throws Exception {
    Javac8.set(classes[0], "ID", id);
    Javac8.set(classes[1], "n", 0);
    Javac8.call(classes[1], "run");
    return (Integer) Javac8.get(classes[1], "n");
  }

  @Test
  public void filtersInstrumentedIfStatements() throws Exception {
    // In range, mutant 1 deletes its statement; out of range, mutant 2's statement always runs.
    Class<?>[] range = filtered(1, 2, false);
    assertEquals(10, run(range, 1));
    assertEquals(11, run(range, 2));
    assertEquals(11, run(range, 0));
    assertEquals(0, Javac8.get(range[0], "covered"));

    // Coverage only: each statement runs and records its coverage, whatever the id.
    Class<?>[] coverage = filtered(0, 0, true);
    assertEquals(11, run(coverage, 1));
    assertEquals(2, Javac8.get(coverage[0], "covered"));
  }
}
