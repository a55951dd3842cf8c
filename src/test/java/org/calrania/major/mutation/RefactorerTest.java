/*
 * Tests Refactorer by compiling small sources through Javac8, rewriting the attributed trees,
 * generating class files and running them. Each mutant source picks its behaviour by comparing
 * Config.ID and guards the unmutated branch with Config.COVER. Because COVER adds to
 * Config.covered, that counter shows how often the guarded branch ran. The thresholds are static
 * fields of Refactorer that tests lower to force splitting.
 */
package org.calrania.major.mutation;

import static org.calrania.major.Javac8.CONFIG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.tools.javac.code.Symbol;
import com.sun.tools.javac.tree.JCTree.JCMethodDecl;
import com.sun.tools.javac.util.Pair;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.calrania.major.Javac8;
import org.junit.After;
import org.junit.Test;

public class RefactorerTest {

  /**
   * With x = 3 the loop adds the odd values of i. Each even i hits continue before the i > 5 test,
   * so i = 6 is skipped and i = 7 breaks. That gives s = 1 + 3 + 5 = 9, and the continue and break
   * must still work in every generated method carrying this body.
   */
  static final String CALC =
      "class Calc {\n"
      + "  static int calc(int x) {\n"
      + "    int s = 0;\n"
      + "    for (int i = 0; ; i++) {\n"
      + "      if (i % 2 == 0) continue;\n"
      + "      if (i > 5) break;\n"
      + "      s += i;\n"
      + "    }\n"
      + "    return Config.ID == 0 && Config.COVER(1, 4) ? s + x\n"
      + "      : Config.ID == 1 ? s - x : Config.ID == 2 ? s * x : Config.ID == 3 ? s / x : s + x;\n"
      + "  }\n"
      + "}\n";

  @After
  public void restoreThresholds() {
    Refactorer.MUTANT_THRESHOLD = Refactorer.DEFAULT_MUTANT_THRESHOLD;
    Refactorer.MUTANTS_PER_METHOD = Refactorer.DEFAULT_MUTANTS_PER_METHOD;
    Refactorer.MAX_TOTAL_ELEMS = Refactorer.DEFAULT_MAX_TOTAL_ELEMS;
    Refactorer.MAX_INDIVIDUAL_ELEMS = Refactorer.DEFAULT_MAX_INDIVIDUAL_ELEMS;
  }

  static Refactorer refactorer(Javac8 javac) {
    Symbol.ClassSymbol config = javac.classDecl("Config").sym;
    // Refactorer gets the symbols of Config, its ID field and its COVER method, all taken from the
    // attributed trees.
    return new Refactorer(javac.context, config, javac.field("Config", "ID").sym,
        javac.method("Config", "COVER").sym);
  }

  static Map<JCMethodDecl, Pair<Integer, Integer>> range(JCMethodDecl method, int lower, int upper) {
    Map<JCMethodDecl, Pair<Integer, Integer>> ranges = new HashMap<>();
    // The pair holds the method's first id and the id just past its last, as the first test's
    // comment reads chunks [1, 3) and [3, 4) out of the range 1 to 4.
    ranges.put(method, new Pair<>(lower, upper));
    return ranges;
  }

  @Test
  public void distributeMutantsDispatchesEachIdToItsOwnMutant() throws Exception {
    Refactorer.MUTANT_THRESHOLD = 3;
    Refactorer.MUTANTS_PER_METHOD = 2;
    Javac8 javac = new Javac8(CONFIG + CALC);
    refactorer(javac).distributeMutants(javac.classDecl("Calc"), range(javac.method("Calc", "calc"), 1, 4));

    Class<?> config = javac.load("Config");
    Class<?> calc = javac.load("Calc");
    // Id 4 is past calc's range of 1 to 4, so it takes the final else branch, the same s + x as id
    // 0.
    int[] expected = { 9 + 3, 9 - 3, 9 * 3, 9 / 3, 9 + 3 };
    for (int id = 0; id < expected.length; id++) {
      Javac8.set(config, "ID", id);
      assertEquals("mutant " + id, expected[id], Javac8.call(calc, "calc", 3));
    }
    // Only id 0 runs the coverage clone.
    assertEquals(3, Javac8.get(config, "covered"));
    // The chunks of two mutants each: [1, 3) and [3, 4).
    Javac8.set(config, "ID", 2);
    // A chunk method is called directly with an id inside its chunk: id 2 gives 9 * 3 = 27.
    assertEquals(27, Javac8.call(calc, "$calc$mut1_2", 3));
    Javac8.set(config, "ID", 3);
    // Id 3 is alone in the second chunk and gives 9 / 3 = 3.
    assertEquals(3, Javac8.call(calc, "$calc$mut3_3", 3));
  }

  static boolean hasMethod(Class<?> cls, String name) {
    return Arrays.stream(cls.getDeclaredMethods()).anyMatch(m -> m.getName().equals(name));
  }

  @Test
  public void distributeMutantsSplitsFromTheThresholdOnAndDispatchesVoidMethodsWithLambdas() throws Exception {
    // put has mutants 1 and 2, which meets the threshold of 2. same has only mutant 3, which is
    // below it.
    Refactorer.MUTANT_THRESHOLD = 2;
    Refactorer.MUTANTS_PER_METHOD = 2;
    Javac8 javac = new Javac8(CONFIG
        + "class V {\n"
        + "  static int out;\n"
        + "  static void put(int x) {\n"
        + "    java.util.function.IntUnaryOperator twice = v -> 2 * v;\n"
        + "    out = Config.ID == 0 && Config.COVER(1, 3) ? x : Config.ID == 1 ? -x : Config.ID == 2 ? twice.applyAsInt(x) : x;\n"
        + "  }\n"
        + "  static void same(int x) { out = Config.ID == 3 ? -x : x; }\n"
        + "}\n");
    Map<JCMethodDecl, Pair<Integer, Integer>> ranges = range(javac.method("V", "put"), 1, 3);
    ranges.put(javac.method("V", "same"), new Pair<>(3, 4));
    refactorer(javac).distributeMutants(javac.classDecl("V"), ranges);

    Class<?> config = javac.load("Config");
    Class<?> v = javac.load("V");
    // The test expects a chunk method for put and no extra method for same.
    assertTrue(hasMethod(v, "$put$mut1_2"));
    assertFalse(hasMethod(v, "$same$noMutants"));
    // Id 2 applies the lambda, 2 * 5 = 10. Id 3 belongs to same, so put takes its final else
    // branch and stores 5.
    int[] expected = { 5, -5, 10, 5 };
    for (int id = 0; id < expected.length; id++) {
      Javac8.set(config, "ID", id);
      Javac8.call(v, "put", 5);
      assertEquals("mutant " + id, expected[id], Javac8.get(v, "out"));
    }
    // COVER(1, 3) adds 3 - 1 = 2, and only id 0 reaches it.
    assertEquals(2, Javac8.get(config, "covered"));
  }

  /**
   * These declarations exceed the limits the first split test sets. big has 4 elements against an
   * individual limit of 3, and parts nests sub-arrays of 6, 3, 2, 15 and 1 elements. joined, sums
   * and tagged pass many elements through varargs or constructor arguments.
   */
  static final String STATICS =
      "class Statics {\n"
      + "  static int[] small = {1, 2};\n"
      + "  static int[] big = {1, 2, 3, 4};\n"
      + "  static int[][] parts = {{1, 2, 3, 4, 5, 6}, {7, 8, 9}, {10, 11},"
      + " {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15}, {16}};\n"
      + "  static String joined = join(\"-\", \"a\", \"b\", \"c\", \"d\", \"e\", \"f\", \"g\", \"h\", \"i\", \"j\");\n"
      + "  static Sums sums = new Sums(sum(1, 2, 3, 4, 5), sum(6, 7, 8, 9, 10, 11));\n"
      + "  static int tagged = count(new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10});\n"
      + "  static String join(String sep, String... parts) { return String.join(sep, parts); }\n"
      + "  static int sum(int... v) { int s = 0; for (int i : v) s += i; return s; }\n"
      + "  static int count(int[] xs, String... tags) { return xs.length + tags.length; }\n"
      + "}\n"
      + "class Sums {\n"
      + "  final int a, b;\n"
      + "  Sums(int a, int b) { this.a = a; this.b = b; }\n"
      + "  public String toString() { return a + \"/\" + b; }\n"
      + "}\n";

  @Test
  public void splitLargeStaticDeclsKeepsTheStaticsValues() throws Exception {
    // Low limits force each large declaration to be split. The values read back after generation
    // must equal what the unsplit initializers give.
    Refactorer.MAX_TOTAL_ELEMS = 10;
    Refactorer.MAX_INDIVIDUAL_ELEMS = 3;
    Javac8 javac = new Javac8(CONFIG + STATICS);
    refactorer(javac).splitLargeStaticDecls(javac.classDecl("Statics"));

    Class<?> statics = javac.load("Statics");
    // small has 2 elements, within the individual limit of 3. It keeps its initializer, as the
    // later check for $small$init confirms.
    assertEquals("[1, 2]", Arrays.toString((int[]) Javac8.get(statics, "small")));
    assertEquals("[1, 2, 3, 4]", Arrays.toString((int[]) Javac8.get(statics, "big")));
    assertEquals("[[1, 2, 3, 4, 5, 6], [7, 8, 9], [10, 11], [1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15], [16]]",
        Arrays.deepToString((int[][]) Javac8.get(statics, "parts")));
    assertEquals("a-b-c-d-e-f-g-h-i-j", Javac8.get(statics, "joined"));
    // sum(1, 2, 3, 4, 5) is 15 and sum(6, 7, 8, 9, 10, 11) is 51.
    assertEquals("15/51", Javac8.get(statics, "sums").toString());
    // A varargs call with no loose arguments gets an empty vararg field.
    assertEquals(10, Javac8.get(statics, "tagged"));

    assertFalse(hasMethod(statics, "$small$init"));
    assertTrue(hasMethod(statics, "$big$init"));
    // Greedy partition of the element counts 6, 3, 2, 15, 1 below 10: {6, 3}, {2}, {15}, {1}.
    assertTrue(hasMethod(statics, "$parts$init4"));
    assertFalse(hasMethod(statics, "$parts$init5"));
    // Argument fields, then the call that reads them in an init method of its own.
    assertEquals("[Ljava.lang.String;", statics.getDeclaredField("$joined$arg2").getType().getName());
    assertTrue(hasMethod(statics, "$sums$init3"));
  }

  @Test
  public void splitLargeStaticDeclsLeavesDeclarationsAloneBelowTheTotal() throws Exception {
    // With a total limit of 100 the class stays untouched, even though big still exceeds the
    // individual limit of 3. The total limit therefore gates splitting for every declaration.
    Refactorer.MAX_TOTAL_ELEMS = 100;
    Refactorer.MAX_INDIVIDUAL_ELEMS = 3;
    Javac8 javac = new Javac8(CONFIG + STATICS);
    int defs = javac.classDecl("Statics").defs.size();
    refactorer(javac).splitLargeStaticDecls(javac.classDecl("Statics"));
    // The member count of the tree and the generated class are both checked, so neither an added
    // tree member nor a generated helper goes unnoticed.
    assertEquals(defs, javac.classDecl("Statics").defs.size());
    assertFalse(hasMethod(javac.load("Statics"), "$big$init"));
  }
}
