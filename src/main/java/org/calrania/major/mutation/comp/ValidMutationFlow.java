/*
 * Runs javac's flow analysis over a mutated environment and reports, as a bitmask, whether it
 * produced ordinary flow errors, unreachable-statement errors, or both. checkFlowViolations takes
 * the caller's Flow out of the Context and copies that Context into a temporary one with the Log
 * entries removed. It creates FlowLog there, which records error keys in a static list, and then
 * runs a new ValidMutationFlow over the environment. Afterwards the bitmask is read from FlowLog's
 * list, the list is cleared and the original Flow is put back. The error list, problems and mut_no
 * are static and so are shared by every call.
 */
package org.calrania.major.mutation.comp;

import com.sun.tools.javac.code.Flags;
import com.sun.tools.javac.code.Lint;
import com.sun.tools.javac.code.Symbol;
import com.sun.tools.javac.code.Symtab;
import com.sun.tools.javac.code.TypeTag;
import com.sun.tools.javac.comp.AttrContext;
import com.sun.tools.javac.comp.Check;
import com.sun.tools.javac.comp.Env;
import com.sun.tools.javac.comp.Flow;
import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.TreeMaker;
import com.sun.tools.javac.util.Context;
import com.sun.tools.javac.util.JCDiagnostic;
import com.sun.tools.javac.util.Log;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import org.calrania.major.logging.LogUtil;
import org.calrania.major.providers.ReflectionProvider;

public class ValidMutationFlow extends Flow {
  private static final Logger LOGGER = Logger.getLogger(ValidMutationFlow.class.getName());

  /**
   * Result bits for checkFlowViolations; both may be set at once, giving 3.
   */
  public static final int FLOW_VIOLATION = 1 << 0;
  public static final int UNREACHABLE_STMT = 1 << 1;

  /**
   * Diagnostic key that unreachable() looks for and that flowViolation() discounts once.
   */
  private static final String UNREACHABLE_STMT_KEY = "unreachable.stmt";

  static {
    // LOGGER configuration settings
    LogUtil.initLogger(LOGGER);
  }

  /**
   * Bitmask built by the current checkFlowViolations call; it is static, so it is reset to zero
   * before each analysis.
   */
  private static int problems = 0;

  /**
   * Reads the private maps of the given Context by field name and copies every entry into a fresh
   * Context. The copy therefore holds the same component objects, while entries added to it later
   * do not reach the original.
   */
  private static Context createTempContext(Context context) {
    @SuppressWarnings("unchecked")
    HashMap<Context.Key<?>,Object> sourceValues = (HashMap<Context.Key<?>, Object>) ReflectionProvider.getField(context, "ht");

    @SuppressWarnings("unchecked")
    HashMap<Context.Key<?>,Object> sourceFactories = (HashMap<Context.Key<?>, Object>) ReflectionProvider.getField(context, "ft");

    @SuppressWarnings("unchecked")
    HashMap<Class<?>,Context.Key<?>> sourceKeys = (HashMap<Class<?>, Context.Key<?>>) ReflectionProvider.getField(context, "kt");

    Context tempContext = new Context();

    @SuppressWarnings("unchecked")
    HashMap<Context.Key<?>,Object> tempValues = (HashMap<Context.Key<?>, Object>) ReflectionProvider.getField(tempContext, "ht");

    @SuppressWarnings("unchecked")
    HashMap<Context.Key<?>,Object> tempFactories = (HashMap<Context.Key<?>, Object>) ReflectionProvider.getField(tempContext, "ft");

    @SuppressWarnings("unchecked")
    HashMap<Class<?>,Context.Key<?>> tempKeys = (HashMap<Class<?>, Context.Key<?>>) ReflectionProvider.getField(tempContext, "kt");

    tempValues.putAll(sourceValues);
    tempFactories.putAll(sourceFactories);
    tempKeys.putAll(sourceKeys);

    // These key objects are read from Log's static fields so the matching entries can be dropped
    // from the copy below.
    Context.Key<Log> logKey = (Context.Key<Log>) ReflectionProvider.getStaticField(Log.class, "logKey");
    Context.Key<PrintWriter> outKey = (Context.Key<PrintWriter>) ReflectionProvider.getStaticField(Log.class, "outKey");

    // Remove Log and PrintWriter instances
    tempValues.remove(logKey);
    // After these removals, Log lookups in the temporary context no longer find the caller's Log
    // or its writer.
    tempValues.remove(outKey);

    // Must come after the removals and is built on the temporary context; its return value is not
    // kept, because results are read through FlowLog's static methods.
    FlowLog.instance(tempContext);

    return tempContext;
  }

  /**
   * Returns a bitmask of FLOW_VIOLATION and UNREACHABLE_STMT. The caller's Flow entry is cleared
   * for the duration of the check and then set back, even when the analysis throws.
   */
  public static int checkFlowViolations(
      Context context, Env<AttrContext> env, TreeMaker make, int mutNumber) {
    // Stores the mutant number in a static field before any analysis starts.
    ValidMutationFlow.mut_no = mutNumber;

    // Grab the original flow
    Flow oldFlow = context.get(Flow.flowKey);

    // Clear the flow key so that a new Flow can be created
    context.put(Flow.flowKey, (Flow) null);

    // Copy the original Context private data structures into a temporary context
    Context tempContext = createTempContext(context);

    // Create the new flow on the temporary context
    ValidMutationFlow flow = new ValidMutationFlow(tempContext);

    problems = 0;

    try {
      flow.analyzeTree(env, make);

      // Example: a list holding only unreachable.stmt gives UNREACHABLE_STMT (2); that key plus
      // any other key gives 3; one other key alone gives FLOW_VIOLATION (1).
      if (FlowLog.errors()) {
        if (FlowLog.flowViolation()) {
          problems |= FLOW_VIOLATION;
        }

        if (FlowLog.unreachable()) {
          problems |= UNREACHABLE_STMT;
        }
      }
    } catch (FlowViolationException |
             AssertionError e
            ) {

      // Either exception counts as a flow violation without consulting FlowLog's list, which the
      // finally block still clears.
      LOGGER.info(String
          .format("Flow error: mutant %d: No error recorded",
              mutNumber)
      );

      problems |= FLOW_VIOLATION;
    } finally {
      // FlowLog's error list is static, so it is cleared on every path, an exception included, to
      // keep this mutant's errors out of the next check.
      FlowLog.clearErrors();

      // Restore the flow key
      context.put(Flow.flowKey, oldFlow);
    }

    /*
     * The flow object retains its own tracked vars, so we should make
     * sure to invalidate them anyway when we are done with the
     * instance.
     */
    for (Symbol.VarSymbol sym : flow.trackedVars) {
      sym.adr = -1;
    }

    return problems;
  }

  /**
   * Unchecked exception type that checkFlowViolations catches and turns into FLOW_VIOLATION.
   */
  private static class FlowViolationException extends RuntimeException {
    public static final long serialVersionUID = 1L;
  }

  /**
   * Mutant number of the check in progress; it is -1 until checkFlowViolations first sets it.
   */
  static int mut_no = -1;
  /**
   * This class replaces the Log with a different implementation
   * that can catch reported errors
   */
  static class FlowLog extends Log {
    /**
     * Key that instance() reads; when nothing is stored under it, a new FlowLog is built.
     */
    static Context.Key<FlowLog> flowLogKey = new Context.Key<>();

    /**
     * Static, so every FlowLog instance appends to and every query reads this one list; it holds
     * only diagnostic keys, with no arguments or positions.
     */
    private static LinkedList<String> errors = new LinkedList<>();

    /**
     * Returns true when the list held anything before it was cleared.
     */
    public static boolean clearErrors() {
      boolean e = !errors.isEmpty();
      errors.clear();

      return e;
    }

    public static boolean errors() {
      return !errors.isEmpty();
    }

    public static boolean flowViolation() {
      // Counts every key except one unreachable.stmt entry: [unreachable.stmt] gives 1 > 1, false;
      // [unreachable.stmt, X] gives 2 > 1, true; [unreachable.stmt, unreachable.stmt] also gives 2
      // > 1, true; [] gives 0 > 0, false.
      return errors.size() > (errors.contains(UNREACHABLE_STMT_KEY) ? 1 : 0);
    }

    public static boolean unreachable() {
      return errors.contains(UNREACHABLE_STMT_KEY);
    }

    /**
     * Returns the most recently recorded key, or the text "No errors" when the list is empty.
     */
    public static String lastError() {
      if (errors.isEmpty()) {
        return "No errors";
      }

      return errors.getLast();
    }

    public static int getErrors() {
      return errors.size();
    }


    protected FlowLog(Context context) {
      super(context);
    }

    // Error reporting
    @Override
    public void error(String key, Object... args) {
      // Each error overload logs the key and arguments at FINE and records only the key, whatever
      // position or flag it was given.
      LOGGER.fine(String.format("Flow error: %s %s", key, Arrays.toString(args)));
      errors.add(key);
    }

    @Override
    public void error(JCDiagnostic.DiagnosticPosition pos, String key, Object... args) {
      LOGGER.fine(String.format("Flow error: %s %s", key, Arrays.toString(args)));
      errors.add(key);
    }

    @Override
    public void error(int pos, String key, Object... args) {
      LOGGER.fine(String.format("Flow error: %s %s", key, Arrays.toString(args)));
      errors.add(key);
    }

    @Override
    public void error(JCDiagnostic.DiagnosticFlag flag, int pos, String key, Object... args) {
      LOGGER.fine(String.format("Flow error: %s %s", key, Arrays.toString(args)));
      errors.add(key);
    }

    @Override
    public void error(JCDiagnostic.DiagnosticFlag flag, JCDiagnostic.DiagnosticPosition pos, String key, Object... args) {
      LOGGER.fine(String.format("Flow error: %s %s", key, Arrays.toString(args)));
      errors.add(key);
    }

    @Override
    public void warning(String key, Object... args) {
      // Warnings are logged at INFO and never recorded, so they never change the bitmask.
      LOGGER.info(String.format("Flow logging: %s %s", key, Arrays.toString(args)));
    }

    @Override
    public void warning(int pos, String key, Object... args) {
      LOGGER.info(String.format("Flow logging(pos:%d): %s %s", pos, key, Arrays.toString(args)));
    }

    @Override
    public void warning(Lint.LintCategory lc, String key, Object... args) {
      LOGGER.info(String.format("Flow logging(lint category: %s): %s %s", lc.toString(), key,
          Arrays.toString(args)));
    }

    @Override
    public void warning(JCDiagnostic.DiagnosticPosition pos, String key, Object... args) {
      LOGGER.info(String
          .format("Flow logging(pos:%d: %s %s", pos.getStartPosition(), key, Arrays.toString(args)));
    }

    /**
     * Warnings that carry both a lint category and a position are dropped without logging.
     */
    @Override
    public void warning(Lint.LintCategory lc, JCDiagnostic.DiagnosticPosition pos, String key, Object... args) {
      // Do not print warnings
    }

    /**
     * Returns the FlowLog stored under flowLogKey, or else a new one built on the given context.
     */
    public static FlowLog instance(Context context) {
      FlowLog instance = context.get(flowLogKey);
      if (instance == null) {
        instance = new FlowLog(context);
      }

      return instance;
    }
  }

  /**
   * Variables whose adr is set to -1 once checkFlowViolations finishes with this instance.
   */
  private List<Symbol.VarSymbol> trackedVars = new ArrayList<>(64);

  /**
   * Set by analyzeTree and used by addDefaultInit to build literals; it stays null until the first
   * analyzeTree call.
   */
  private TreeMaker make;

  /**
   * Private, so instances are made only in checkFlowViolations, on the temporary context; tab, chk
   * and lint are resolved there and, where the copy already held them, are the caller's own
   * instances.
   */
  private ValidMutationFlow(Context context) {
    super(context);
    this.tab = Symtab.instance(context);
    this.chk = Check.instance(context);
    this.lint = Lint.instance(context);
  }

  @Override
  public void analyzeTree(Env<AttrContext> env, TreeMaker make) {
    // Inject the TreeMaker
    this.make = make;

    // make is stored before delegating, so it is set for the whole analysis.
    super.analyzeTree(env, make);
  }

  private Symtab tab;

  /**
   * Gives the variable a zero or null initializer matching its type.
   */
  private void addDefaultInit(JCTree.JCVariableDecl param) {
    // Non-static variables lose their final flag
    if ((param.mods.flags & Flags.STATIC) == 0L) {
      // Only non-static variables lose FINAL; both the symbol's flags and the tree's modifiers are
      // cleared so the two agree.
      param.sym.flags_field &= ~Flags.FINAL;
      param.mods.flags &= ~Flags.FINAL;
    }
    switch (param.type.getTag()) {
      case BOOLEAN:
      case CHAR:
      case INT:
        // boolean, char and int all get the int literal 0 typed with the variable's own constant
        // type, e.g. a boolean gets a 0 constant of boolean type.
        param.init = make.Literal(0).setPos(param.pos).setType(param.type.constType(0));
        break;
      case BYTE:
        // byte, short, long, float and double get a boxed zero of the matching wrapper class, with
        // no explicit type set.
        param.init = make.Literal(Byte.valueOf((byte) 0)).setPos(param.pos);
        break;
      case SHORT:
        param.init = make.Literal(Short.valueOf((short) 0)).setPos(param.pos);
        break;
      case LONG:
        param.init = make.Literal(Long.valueOf(0)).setPos(param.pos);
        break;
      case FLOAT:
        param.init = make.Literal(Float.valueOf(0)).setPos(param.pos);
        break;
      case DOUBLE:
        param.init = make.Literal(Double.valueOf(0)).setPos(param.pos);
        break;
      default:
        // Every other tag, such as class or array types, gets a null literal of the bottom type.
        param.init = make.Literal(TypeTag.BOT, null).setPos(param.pos)
            .setType(tab.botType);
    }
  }

  private Lint lint;

  private final Check chk;

}
