/*
 * Tests two mutation providers. DefaultMutationProvider is built from javac's symbol table, its
 * options and an empty map. It enables every MutationOperator and returns a fixed replacement set
 * for each operator type and symbol, and an option of the form -XMutator:-NAME turns that operator
 * off. TreeMutationProvider keeps settings on a tree keyed by flat-name segments. A lookup for a
 * name takes the deepest node on its path that has a setting.
 */
package org.calrania.major.mutation.operator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.tools.javac.code.Symtab;
import com.sun.tools.javac.util.Options;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.calrania.major.Javac8;
import org.junit.Test;

public class DefaultMutationProviderTest {

  /**
   * ROOT is the empty path and addresses the root node. CLASS is a class path three segments deep.
   */
  static final List<String> ROOT = Collections.emptyList();
  static final List<String> CLASS = Arrays.asList("org", "example", "Calc");

  @Test
  public void givesTheDefaultOperatorsAndTurnsOffTheOnesNamed() throws Exception {
    Javac8 javac = new Javac8("class C {}");
    Symtab tab = Symtab.instance(javac.context);
    Options options = Options.instance(javac.context);

    DefaultMutationProvider all = new DefaultMutationProvider(tab, options, Collections.emptyMap());
    for (MutationOperator op : MutationOperator.values()) {
      assertTrue(op.name(), all.isOperatorEnabled(CLASS, op));
    }
    // Results are compared as text. Each expected set is in ascending string order, for example %
    // before * before + before - before /.
    assertEquals("[!=, <=, FALSE]", all.getMutationOperators(CLASS, MutationOperatorType.BIN, "<").toString());
    assertEquals("[%, *, +, -, /]", all.getMutationOperators(CLASS, MutationOperatorType.BIN, "-").toString());
    assertEquals("[NO-OP]", all.getMutationOperators(CLASS, MutationOperatorType.DEL, "CALL").toString());
    assertEquals("[ALL]", all.getMutationOperators(CLASS, MutationOperatorType.LIT, "NUMBER").toString());

    // Only providers built after this put see ROR as off.
    options.put("-XMutator:-ROR", "-XMutator:-ROR");
    DefaultMutationProvider noRor = new DefaultMutationProvider(tab, options, Collections.emptyMap());
    for (MutationOperator op : MutationOperator.values()) {
      // Every operator but ROR stays enabled.
      assertEquals(op.name(), op != MutationOperator.ROR, noRor.isOperatorEnabled(CLASS, op));
    }
    assertTrue(noRor.toString().contains("off: [ROR]"));
  }

  @Test
  public void treeProviderTakesTheDeepestNodeOnTheFlatName() throws Exception {
    TreeMutationProvider tree = new TreeMutationProvider(new TreeMutationProvider.TreeNode(""));
    MutationOperatorType bin = MutationOperatorType.BIN;
    // With the last argument true the set replaces what is stored, and with false it is added. So
    // - and then * gives [*, -], and replacing with / leaves [/].
    tree.setMutationOperators(ROOT, bin, "+", Collections.singleton("-"), true);
    tree.setMutationOperators(ROOT, bin, "+", Collections.singleton("*"), false);
    assertEquals("[*, -]", tree.getMutationOperators(CLASS, bin, "+").toString());
    tree.setMutationOperators(ROOT, bin, "+", Collections.singleton("/"), true);
    assertEquals("[/]", tree.getMutationOperators(CLASS, bin, "+").toString());

    // A setting on org.example overrides the root for org.example.Calc. The sibling org.other
    // still inherits the root's [/], and a symbol that was never set gives an empty set.
    tree.setMutationOperators(CLASS.subList(0, 2), bin, "+", Collections.singleton("%"), true);
    assertEquals("[%]", tree.getMutationOperators(CLASS, bin, "+").toString());
    assertEquals("[/]", tree.getMutationOperators(Arrays.asList("org", "other"), bin, "+").toString());
    assertTrue(tree.getMutationOperators(CLASS, bin, "-").isEmpty());

    tree.enableOperator(ROOT, MutationOperator.AOR, false);
    // The class sees its own enabling, while its package org.example still sees the root's
    // disabling. LOR was never touched and stays enabled.
    tree.enableOperator(CLASS, MutationOperator.AOR, true);
    assertTrue(tree.isOperatorEnabled(CLASS, MutationOperator.AOR));
    assertFalse(tree.isOperatorEnabled(CLASS.subList(0, 2), MutationOperator.AOR));
    assertTrue(tree.isOperatorEnabled(ROOT, MutationOperator.LOR));

    Symtab tab = Symtab.instance(new Javac8("class C {}").context);
    TreeMutationProvider java = new TreeMutationProvider(new TreeMutationProvider.TreeNode(""));
    java.enableOperator(Arrays.asList("java", "lang", "String"), MutationOperator.LOR, false);
    // As the asserts show, attributeNode succeeds for the tree that names only java.lang.String.
    // It fails for the tree above, whose org paths name no class in the symbol table.
    assertTrue(java.attributeNode(java.getRootNode(), tab));
    assertFalse(tree.attributeNode(tree.getRootNode(), tab));
  }
}
