package org.calrania.major.mutation;

import static org.junit.Assert.assertEquals;

import com.sun.tools.javac.code.Symbol;
import com.sun.tools.javac.tree.JCTree.JCMethodDecl;
import com.sun.tools.javac.util.Pair;

import java.util.HashMap;
import java.util.Map;

import org.calrania.major.Javac8;
import org.junit.After;
import org.junit.Test;

public class RefactorerTest {

  static final String CONFIG =
      "class Config {\n"
      + "  static int ID;\n"
      + "  static int covered;\n"
      + "  static boolean COVER(int from, int to) { covered += to - from; return false; }\n"
      + "}\n";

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
    return new Refactorer(javac.context, config, javac.field("Config", "ID").sym,
        javac.method("Config", "COVER").sym);
  }

  static Map<JCMethodDecl, Pair<Integer, Integer>> range(JCMethodDecl method, int lower, int upper) {
    Map<JCMethodDecl, Pair<Integer, Integer>> ranges = new HashMap<>();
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
    int[] expected = { 9 + 3, 9 - 3, 9 * 3, 9 / 3, 9 + 3 };
    for (int id = 0; id < expected.length; id++) {
      Javac8.set(config, "ID", id);
      assertEquals("mutant " + id, expected[id], Javac8.call(calc, "calc", 3));
    }
    // Only id 0 runs the coverage clone.
    assertEquals(3, Javac8.get(config, "covered"));
    // The chunks of two mutants each: [1, 3) and [3, 4).
    Javac8.set(config, "ID", 2);
    assertEquals(27, Javac8.call(calc, "$calc$mut1_2", 3));
    Javac8.set(config, "ID", 3);
    assertEquals(3, Javac8.call(calc, "$calc$mut3_3", 3));
  }
}
