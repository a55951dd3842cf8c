package org.calrania.major.mutation;

import com.sun.source.tree.Tree;
import com.sun.tools.javac.code.Flags;
import com.sun.tools.javac.code.Symbol;
import com.sun.tools.javac.code.Symbol.ClassSymbol;
import com.sun.tools.javac.code.Symbol.MethodSymbol;
import com.sun.tools.javac.code.Symbol.OperatorSymbol;
import com.sun.tools.javac.code.Symbol.VarSymbol;
import com.sun.tools.javac.code.Symtab;
import com.sun.tools.javac.code.Type;
import com.sun.tools.javac.code.Type.MethodType;
import com.sun.tools.javac.jvm.ByteCodes;
import com.sun.tools.javac.jvm.Target;
import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.JCTree.JCArrayAccess;
import com.sun.tools.javac.tree.JCTree.JCArrayTypeTree;
import com.sun.tools.javac.tree.JCTree.JCAssign;
import com.sun.tools.javac.tree.JCTree.JCBinary;
import com.sun.tools.javac.tree.JCTree.JCBlock;
import com.sun.tools.javac.tree.JCTree.JCClassDecl;
import com.sun.tools.javac.tree.JCTree.JCExpression;
import com.sun.tools.javac.tree.JCTree.JCExpressionStatement;
import com.sun.tools.javac.tree.JCTree.JCMethodDecl;
import com.sun.tools.javac.tree.JCTree.JCMethodInvocation;
import com.sun.tools.javac.tree.JCTree.JCModifiers;
import com.sun.tools.javac.tree.JCTree.JCNewArray;
import com.sun.tools.javac.tree.JCTree.JCNewClass;
import com.sun.tools.javac.tree.JCTree.JCPolyExpression.PolyKind;
import com.sun.tools.javac.tree.JCTree.JCPrimitiveTypeTree;
import com.sun.tools.javac.tree.JCTree.JCStatement;
import com.sun.tools.javac.tree.JCTree.JCTypeApply;
import com.sun.tools.javac.tree.JCTree.JCVariableDecl;
import com.sun.tools.javac.tree.TreeMaker;
import com.sun.tools.javac.util.Context;
import com.sun.tools.javac.util.Name;
import com.sun.tools.javac.util.Names;
import com.sun.tools.javac.util.Pair;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.lang.model.type.TypeKind;

import org.calrania.major.logging.LogUtil;
import org.calrania.major.mutation.tree.AttrTreeCopier;
import org.calrania.major.mutation.tree.MutantFilter;

/**
 * Handles refactoring to avoid method- and class-size exceptions in large, statement-heavy programs.
 * Also centralizes much of the information about refactoring into one place.
 *
 */
public class Refactorer {

  private static final Logger LOGGER = Logger.getLogger(Refactorer.class.getName());

  static {
    // Add logging handler to this instance of the logger
    LogUtil.initLogger(LOGGER);
  }

  // Defaults
  public static final int DEFAULT_MUTANT_THRESHOLD = 1000;
  public static final int DEFAULT_MUTANTS_PER_METHOD = 250;
  public static final int DEFAULT_MAX_TOTAL_ELEMS = 1000;
  public static final int DEFAULT_MAX_INDIVIDUAL_ELEMS = 50;

  // Static Thresholds (Default or User-Specified)
  public static int MUTANT_THRESHOLD = DEFAULT_MUTANT_THRESHOLD;
  /**
   * These thresholds are mutable statics shared by every Refactorer in the process, so they must
   * be set before any refactoring runs and they apply to all classes alike.
   */
  public static int MUTANTS_PER_METHOD = DEFAULT_MUTANTS_PER_METHOD;
  public static int MAX_TOTAL_ELEMS = DEFAULT_MAX_TOTAL_ELEMS;
  public static int MAX_INDIVIDUAL_ELEMS = DEFAULT_MAX_INDIVIDUAL_ELEMS;

  // Primary Tools
  private Context context;
  private TreeMaker make;
  private AttrTreeCopier<JCTree> copier;
  private MutantFilter filter;

  // Other Tools
  private Symtab tab;
  private Names names;
  private Target target;

  // Important Symbols
  private Symbol.TypeSymbol symIdentClass;
  private Symbol symIdent;
  private Symbol symCover;

  // Relevant int-related operators to create comparisons
  private Symbol symEQ;
  private Symbol symAND;
  private Symbol symLT;
  private Symbol symGE;

  public Refactorer(Context context, Symbol.TypeSymbol symIdentClass, Symbol symIdent, Symbol symCover) {
    this.context = context;
    make = TreeMaker.instance(context);
    copier = new AttrTreeCopier<>(context);
    filter = new MutantFilter(symIdentClass, symIdent, symCover);
    tab = Symtab.instance(context);
    names = Names.instance(context);
    this.target = Target.instance(context);
    this.symIdentClass = symIdentClass;
    this.symIdent = symIdent;
    this.symCover = symCover;
    initSymbols();
  }

  /** Initialize symbols directly from symbol table */
  private void initSymbols() {
    // Scans the predefined operator symbols because the generated comparison trees get no
    // attribution pass, so each JCBinary needs its operator symbol assigned by hand.
    for (Symbol s : tab.predefClass.members().getElements()) {
      // Only consider OperatorSymbols for int types
      if (!(s instanceof OperatorSymbol)) {
        continue;
      } else if (((OperatorSymbol)s).opcode == ByteCodes.if_icmpeq && s.type.contains(tab.intType)) {
        // An opcode alone can match overloads for other operand types, so the int check keeps only
        // the int form.
        symEQ = s;
      } else if (((OperatorSymbol)s).opcode == ByteCodes.bool_and) {
        // && is only defined for booleans, so the opcode alone identifies it.
        symAND = s;
      } else if (((OperatorSymbol)s).opcode == ByteCodes.if_icmplt && s.type.contains(tab.intType)) {
        symLT = s;
      } else if (((OperatorSymbol)s).opcode == ByteCodes.if_icmpge && s.type.contains(tab.intType)) {
        symGE = s;
      }
    }
  }

  /////////////////
  // Distribution //
  /////////////////

  /**
   * Distribute mutants by splitting large methods.
   * Operates over the list of definitions in a class declaration directly.
   *
   * @param tree the class declaration
   * @param mutantRanges map of method with large number of mutations to range in which they reside
   *
   */
  public void distributeMutants(JCClassDecl tree, Map<JCMethodDecl, Pair<Integer, Integer>> mutantRanges) {
    Set<JCMethodDecl> bigMethods = new HashSet<>();

    for (JCMethodDecl method : mutantRanges.keySet()) {
      int lower = mutantRanges.get(method).fst;
      int upper = mutantRanges.get(method).snd;
      // The range is half-open, so lower 100 and upper 1100 hold exactly 1000 mutants and meet the
      // default threshold of 1000.
      if (upper - lower >= MUTANT_THRESHOLD) {
        bigMethods.add(method);
      }
    }

    if (!bigMethods.isEmpty()) {
      // Copied into a LinkedList so clones can be inserted at arbitrary positions, then written
      // back as a javac List at the end.
      List<JCTree> defList = new LinkedList<>(tree.defs);
      for (JCMethodDecl method : bigMethods) {
        int lower = mutantRanges.get(method).fst;
        int upper = mutantRanges.get(method).snd;
        // Each call looks up its own method with indexOf, so insertions made for earlier methods
        // do not shift it to a wrong slot.
        distributeMutantRefactor(defList, method, lower, upper);
        LOGGER.info("Refactored method " + method.name.toString());
      }
      tree.defs = com.sun.tools.javac.util.List.from(defList);
    }
  }

  /**
   * Implement distribution by splitting one common method with multiple conditions.
   * In place edits the list of declarations and the original method declaration only.
   *
   * @param defList the list of declarations
   * @param orig the large common method with mutations
   * @param lower lower mutation index for this method
   * @param upper upper mutation index for this method
   *
   */
  private void distributeMutantRefactor(List<JCTree> defList, JCMethodDecl orig, int lower, int upper) {
    int index = defList.indexOf(orig);

    // Decides whether each dispatch branch calls its clone as a statement or returns its result; a
    // non-void body without the return would not compile.
    boolean isVoid = orig.restype.type.getKind() == TypeKind.VOID;

    // add none method and if block
    Name noneName = generateName(orig.name, "noMutants");
    JCMethodDecl none = cloneMethod(orig, noneName);
    // Gets the empty range 0..0 in the same half-open form as the chunk ranges; this copy serves
    // every mutant number outside [lower, upper) other than 0.
    filter.filterMutantRange(none, 0, 0);
    // Resulting member order is orig, noMutants, coverage, then the range clones in ascending
    // order.
    defList.add(index + 1, none);
    JCExpression noneInv = invokeWithArgs(none);
    JCBlock noneCase;
    if (isVoid) {
      JCStatement noneInvStmt = make.Exec(noneInv).setPos(none.pos);
      noneCase = (JCBlock) make.Block(0, com.sun.tools.javac.util.List.of(noneInvStmt)).setPos(none.pos);
    } else {
      JCStatement noneReturnStmt = make.Return(noneInv).setPos(none.pos);
      noneCase = (JCBlock) make.Block(0, com.sun.tools.javac.util.List.of(noneReturnStmt)).setPos(none.pos);
    }

    // add coverage call method and coverage if block
    Name coverageName = generateName(orig.name, "coverage");
    JCMethodDecl coverage = cloneMethod(orig, coverageName);
    filter.filterCoverageOnly(coverage);
    defList.add(index + 2, coverage);
    JCExpression coverageInv = invokeWithArgs(coverage);
    JCBlock coverageCase;
    if (isVoid) {
      JCStatement coverageInvStmt = make.Exec(coverageInv).setPos(coverage.pos);
      coverageCase = (JCBlock) make.Block(0, com.sun.tools.javac.util.List.of(coverageInvStmt)).setPos(coverage.pos);
    } else {
      JCStatement coverageReturnStmt = make.Return(coverageInv).setPos(coverage.pos);
      coverageCase = (JCBlock) make.Block(0, com.sun.tools.javac.util.List.of(coverageReturnStmt)).setPos(coverage.pos);
    }
    // Mutant number 0 goes to the coverage clone; any other unmatched number falls through to the
    // noMutants clone.
    JCExpression coverageCond = mNoEqualCond(0, coverage.pos);

    // This is the innermost if; each range chunk below wraps it in a new outer if.
    JCStatement currentIf = make.If(coverageCond, coverageCase, noneCase).setPos(coverage.pos);

    // Iterate through and generate each of the terminal range cases
    for (int i = 0; lower + i * MUTANTS_PER_METHOD < upper; i++) {
      // add range method and nested if block
      int l = lower + i * MUTANTS_PER_METHOD;
      // The last chunk is clipped to upper; with lower 1, upper 1101 and 250 per method, the
      // chunks start at 1, 251, 501, 751 and 1001, and the last ends at 1101.
      int u = Math.min(l + MUTANTS_PER_METHOD, upper);

      // The name shows inclusive bounds, so chunk [1, 251) becomes mut1_250.
      Name name = generateName(orig.name, "mut" + l + "_" + (u - 1));
      JCMethodDecl method = cloneMethod(orig, name);
      filter.filterMutantRange(method, l, u);
      // Offset 3 skips past the noMutants and coverage clones already inserted after orig.
      defList.add(index + 3 + i, method);
      JCExpression inv = invokeWithArgs(method);

      JCBlock currCase;
      if (isVoid) {
        JCStatement invStmt = make.Exec(inv).setPos(method.pos);
        currCase = (JCBlock) make.Block(0, com.sun.tools.javac.util.List.of(invStmt)).setPos(method.pos);
      } else {
        JCStatement returnStmt = make.Return(inv).setPos(method.pos);
        currCase = (JCBlock) make.Block(0, com.sun.tools.javac.util.List.of(returnStmt)).setPos(method.pos);
      }
      JCExpression cond = mNoRangeCond(l, u, method.pos);
      // The previous chain becomes the else branch, so the highest chunk is tested first and the
      // coverage/none test last.
      currentIf = make.If(cond, currCase, currentIf).setPos(method.pos);
    }

    // replace original method body with generated if statement
    orig.body = (JCBlock) make.Block(0, com.sun.tools.javac.util.List.of(currentIf)).setPos(orig.body.pos);
  }

  /**
   * Generate mutant id equality condition
   *
   * @param n the mutant number
   * @param pos the position (for reporting)
   * @return the condition expression
   *
   */
  private JCExpression mNoEqualCond(int n, int pos) {
    // Builds the read symIdentClass.symIdent with its type set directly, since these trees are
    // created already attributed.
    JCExpression ident = make.Select(make.Ident(symIdentClass).setPos(pos), symIdent)
      .setType(symIdent.type).setPos(pos);
    JCBinary eq = (JCBinary) make.Binary(JCTree.Tag.EQ, ident, make.Literal(n))
      .setType(tab.booleanType).setPos(pos);
    eq.operator = symEQ;
    return make.Parens(eq).setType(eq.type).setPos(eq.pos);
  }

  /**
   * Generate mutant id range condition
   *
   * @param lower the lowest mutant in the range
   * @param upper the upper mutant, defined upper = last mutant idx + 1
   * @param pos the position (for reporting)
   * @return the condition expression
   *
   */
  private JCExpression mNoRangeCond(int lower, int upper, int pos) {
    JCExpression ident1 = make.Select(make.Ident(symIdentClass).setPos(pos), symIdent)
      .setType(symIdent.type).setPos(pos);
    // Together the two tests give lower <= id < upper; upper is exclusive.
    JCBinary lhs = (JCBinary) make.Binary(JCTree.Tag.GE, ident1, make.Literal(lower))
      .setType(tab.booleanType).setPos(pos);
    lhs.operator = symGE;

    JCExpression ident2 = make.Select(make.Ident(symIdentClass).setPos(pos), symIdent)
      .setType(symIdent.type).setPos(pos);
    JCBinary rhs = (JCBinary) make.Binary(JCTree.Tag.LT, ident2, make.Literal(upper))
      .setType(tab.booleanType).setPos(pos);
    rhs.operator = symLT;

    JCBinary and = (JCBinary) make.Binary(JCTree.Tag.AND, lhs, rhs).setType(tab.booleanType).setPos(pos);
    and.operator = symAND;

    return make.Parens(and).setType(and.type).setPos(and.pos);
  }

  /////////////////
  // Assignments //
  /////////////////

  /**
   * Distribute statics by splitting large variable declarations.
   * Operates over the list of definitions in a class declaration directly.
   *
   * @param tree the class declaration
   *
   */
  public void splitLargeStaticDecls(JCClassDecl tree) {
    int count = 0;
    List<JCVariableDecl> bigDecls = new LinkedList<>();
    Set<JCVariableDecl> hugeDecls = new HashSet<>();

    // Populate big and huge variable declarations
    for (JCTree def : tree.defs) {
      if (def.getKind() == Tree.Kind.VARIABLE) {
        JCVariableDecl decl = (JCVariableDecl)def;
        // Only static fields with an initializer are counted; their initializer code runs in the
        // class initializer.
        if ((decl.mods.flags & Flags.STATIC) > 0 && decl.init != null) {
          int numElems = getNumElems(decl.init);
          count += numElems;

          // Defaults: 50 or more estimated elements marks a declaration big and eligible for
          // refactoring, and 1000 or more marks it huge, which is split across several methods.
          if (numElems >= MAX_INDIVIDUAL_ELEMS) {
            bigDecls.add(decl);
            if (numElems >= MAX_TOTAL_ELEMS) {
              hugeDecls.add(decl);
            }
          }
        }
      }
    }

    // If none of the variable declarations are big enough to cause a problem, return
    if (count < MAX_TOTAL_ELEMS) {
      // The total over all static initializers decides whether anything is done; below it, even
      // big declarations stay untouched.
      return;
    }

    // Apply appropriate refactor to each of the large variable declarations
    // We treat these differently to eliminate over-refactoring
    List<JCTree> defList = new LinkedList<>(tree.defs);
    for (JCVariableDecl orig : bigDecls) {
      // Big but not huge: the whole initializer moves into one method.
      if (!hugeDecls.contains(orig)) { // Only exceeds max forms Methods
        simpleVarRefactor(defList, orig);
      } else if (orig.init.getKind() == Tree.Kind.NEW_ARRAY) {
        splitArrayVarRefactor(defList, orig);
      } else {
        // Only invocations, new class and new array expressions can count past 1 in getNumElems,
        // so with a threshold above 1 a huge non-array initializer is always one of the first two,
        // which splitArgVarRefactor accepts.
        splitArgVarRefactor(defList, orig);
      }
      LOGGER.info("Refactored variable declaration " + orig.name.toString());
    }

    // complete refactoring by overriding defs list with this new list
    tree.defs = com.sun.tools.javac.util.List.from(defList);
  }

  /**
   * Implement basic one method split for large variable declarations.
   * In place edits the list of declarations and the original variable declaration only.
   *
   * @param defList the list of declarations
   * @param orig the large variable declaration
   *
   */
  private void simpleVarRefactor(List<JCTree> defList, JCVariableDecl orig) {
    int index = defList.indexOf(orig);
    JCExpression origInit = orig.init;

    // remove the initializer from the original declaration and clear its has-initializer flag
    orig.init = null;
    // The field now has no initializer, so its symbol's has-initializer flag is cleared to match
    // the tree.
    orig.sym.flags_field &= ~Flags.HASINIT;

    // generate assignment
    JCExpression lhs = make.Ident(orig.sym).setPos(origInit.pos);
    // A brace initializer such as {1, 2} is legal only in a declaration; as an assignment it needs
    // an explicit new T[] form, so the element type comes from the declared array type. An
    // explicit new T[] keeps its own element type, and its declared type needn't be an array.
    if (origInit.getKind() == Tree.Kind.NEW_ARRAY && ((JCNewArray) origInit).elemtype == null) {
      ((JCNewArray) origInit).elemtype = ((JCArrayTypeTree)orig.vartype).elemtype;
    }
    JCAssign init = (JCAssign) make.Assign(lhs, origInit).setType(lhs.type).setPos(origInit.pos);
    JCExpressionStatement initStmt = (JCExpressionStatement) make.Exec(init).setPos(init.pos);

    // add assignment method
    Name name = generateName(orig.name, "init");
    JCMethodDecl method = newMethod(orig.sym.owner, name, voidTree(initStmt.pos),
      com.sun.tools.javac.util.List.of(initStmt), initStmt.pos);
    // The static block is inserted at the same index afterwards, so the order is field, static
    // block, method; keeping the block right after the field preserves the textual order in which
    // static initializers run.
    defList.add(index + 1, method);

    // add static block that invokes the assignment method
    JCStatement invStmt = invoke(method);
    JCBlock replacement = (JCBlock) make.Block(Flags.STATIC, com.sun.tools.javac.util.List.of(invStmt)).setPos(method.pos);
    defList.add(index + 1, replacement);
  }

  /**
   * Implement array split for large variable declarations.
   * In place edits the list of declarations and the original variable declaration only.
   *
   * @param defList the list of declarations
   * @param orig the large variable declaration
   *
   */
  private void splitArrayVarRefactor(List<JCTree> defList, JCVariableDecl orig) {
    int index = defList.indexOf(orig);
    JCNewArray origArray = (JCNewArray)orig.init;

    // replace original array declaration with empty array
    com.sun.tools.javac.util.List<JCExpression> dims =
      com.sun.tools.javac.util.List.of(make.Literal(origArray.elems.size()).setPos(origArray.pos));
    // The field is first allocated as new T[n] with n equal to the original element count, so the
    // indexed assignments below stay in bounds.
    JCNewArray newArray = (JCNewArray) make.NewArray(((JCArrayTypeTree)orig.vartype).elemtype,
      dims, null).setType(origArray.type).setPos(origArray.pos);

    orig.init = newArray;

    // generate indexed assignments
    List<JCStatement> stmts = generateIndexedAssigns(orig, origArray.elems);

    // Generate components for partitioning
    int[] numElems = origArray.elems.stream().mapToInt(this::getNumElems).toArray();

    // The original element expressions become the right-hand sides, one statement per element, so
    // numElems lines up with the statements.
    List<JCMethodDecl> methods = partitionStatements(orig, stmts, numElems);
    defList.addAll(index + 1, methods);

    // add static block that invokes the assignment methods
    JCBlock staticBlock = invokeAll(methods);
    // Ends up directly after the field and before the init methods, keeping static initialization
    // order.
    defList.add(index + 1, staticBlock);
  }

  /**
   * Splits an argument list in a method invocation or new class (dispatch function)
   * Handles nested calls and varargs
   * In place edits the list of declarations and the original variable declaration only.
   *
   * @param defList the list of declarations
   * @param orig the large variable declaration
   *
   */
  private void splitArgVarRefactor(List<JCTree> defList, JCVariableDecl orig) {
    switch (orig.init.getKind()) {
      case METHOD_INVOCATION:
        JCMethodInvocation inv = (JCMethodInvocation) orig.init;
        com.sun.tools.javac.util.List<JCExpression> args = inv.args;
        // These are the declared parameter types; with varargs the last one is the array type.
        com.sun.tools.javac.util.List<Type> argtypes = ((MethodType) inv.meth.type).argtypes;
        // Non-null for a call in varargs form, even one with no loose variable arguments.
        Type vararg = inv.varargsElement;
        splitArgVarRefactorAux(defList, orig, args, argtypes, vararg);
        break;
      case NEW_CLASS:
        JCNewClass nc = (JCNewClass) orig.init;
        args = nc.args;
        argtypes = ((MethodType) nc.constructorType).argtypes;
        vararg = nc.varargsElement;
        splitArgVarRefactorAux(defList, orig, args, argtypes, vararg);
        break;
      default:
        throw new IllegalStateException("Refactor attempted on unexpected tree type");
    }
  }

  /**
   * Auxiliary method for applying argument split refactor
   *
   * @param args arguments of the original initializer
   * @param argtypes argument types for constructing tree
   * @param vararg type of vararg array, or null if none
   *
   */
  private void splitArgVarRefactorAux(List<JCTree> defList, JCVariableDecl orig,
      com.sun.tools.javac.util.List<JCExpression> args, com.sun.tools.javac.util.List<Type> argtypes, Type vararg) {
    int index = defList.indexOf(orig);
    JCExpression origInit = orig.init;

    // remove the initializer from the original declaration and clear its has-initializer flag
    orig.init = null;
    orig.sym.flags_field &= ~Flags.HASINIT;

    // Generate argument decls and prematerialize any vararg arrays
    com.sun.tools.javac.util.List<JCVariableDecl> argDecls = com.sun.tools.javac.util.List.nil();
    // Example: for f(A, B, C...) called as f(a, b, c1, c2, c3), two fixed arguments become fields
    // arg1 and arg2, and arg3 is a new C[3] filled by arg3[0..2].
    int nonVarArgs = vararg == null ? argtypes.size() : argtypes.size() - 1;
    for (int i = 0; i < nonVarArgs; i++) {
      int pos = args.get(i).pos;
      Type type = argtypes.get(i);
      // Each argument field is declared with the parameter's type, not the argument expression's
      // type.
      JCExpression typeTree = treeFromType(type, pos);
      Name name = generateName(orig.name, "arg" + (i + 1));
      argDecls = argDecls.append(newVarDecl(orig.sym.owner, name, typeTree, null, pos));
    }
    if (vararg != null) {
      // With no loose arguments the vararg field is an empty array, placed at the initializer.
      int pos = nonVarArgs < args.size() ? args.get(nonVarArgs).pos : origInit.pos;
      Type.ArrayType arrayType = (Type.ArrayType) argtypes.last();
      // Note: If this cast fails, then use a typemirror utility on "arrayType.toString()"
      // To extract a declared array, the tree, instead of a type
      JCArrayTypeTree arrayTypeTree = (JCArrayTypeTree)treeFromType(arrayType, pos);
      Name name = generateName(orig.name, "arg" + (nonVarArgs + 1));

      com.sun.tools.javac.util.List<JCExpression> dims =
        com.sun.tools.javac.util.List.of(make.Literal(args.size() - nonVarArgs).setPos(pos));
      // Type arguments are stripped because a generic array such as new List<String>[k] cannot be
      // created.
      JCExpression elemtypeTree = arraySafeTypeTree(arrayTypeTree.elemtype);
      JCNewArray init = (JCNewArray) make.NewArray(elemtypeTree, dims, null)
        .setType(arrayType).setPos(pos);
      argDecls = argDecls.append(newVarDecl(orig.sym.owner, name, arrayTypeTree, init, pos));
    }
    // The argument fields precede the static block, so the vararg array is allocated before the
    // indexed assignments fill it.
    defList.addAll(index + 1, argDecls);

    // generate assignments (direct for normal args, indexed for loose varargs)
    List<JCStatement> stmts;
    if (vararg == null) {
      stmts = generateAssigns(argDecls, args);
    } else {
      stmts = generateAssigns(argDecls.take(nonVarArgs), args.take(nonVarArgs));
      stmts.addAll(generateIndexedAssigns(argDecls.last(), args.subList(nonVarArgs, args.size())));
    }

    // Generate components for partitioning
    int[] numElems = args.stream().mapToInt(this::getNumElems).toArray();

    // Both branches yield one statement per argument, so numElems from args lines up with stmts.
    List<JCMethodDecl> methods = partitionStatements(orig, stmts, numElems);

    // construct the new argument list referencing the generated declarations
    com.sun.tools.javac.util.List<JCExpression> newArgs = com.sun.tools.javac.util.List.nil();

    // fill varargs in reverse to avoid O(n^2) cost, changing zeroth element each time
    if (vararg != null) {
      JCVariableDecl arrayDecl = argDecls.last();
      Type elemtype = ((Type.ArrayType)arrayDecl.type).elemtype;
      int varargElems = args.size() - nonVarArgs;
      for (int i = varargElems - 1; i >= 0; i--) {
        int pos = args.get(i + nonVarArgs).pos;
        JCExpression ident = make.Ident(arrayDecl.sym).setPos(pos);
        JCArrayAccess access = (JCArrayAccess) make.Indexed(ident, make.Literal(i).setPos(pos))
          .setType(elemtype).setPos(pos);
        newArgs = newArgs.prepend(access);
      }
    }
    // fill normal arguments in reverse to avoid O(n^2) cost, changing zeroth elem. each time
    for (int i = nonVarArgs - 1; i >= 0; i--) {
      JCVariableDecl varDecl = argDecls.get(i);
      int pos = args.get(i).pos;
      JCExpression ident = make.Ident(varDecl.sym).setType(varDecl.type).setPos(pos);
      newArgs = newArgs.prepend(ident);
    }
    // The original call now reads the stored fields; the arguments are still evaluated left to
    // right, before the call itself runs.
    setArgs(origInit, newArgs);

    // generate declaration initialization statement and add initialization method
    JCExpression ident = make.Ident(orig.sym).setPos(origInit.pos);
    JCAssign init = (JCAssign) make.Assign(ident, origInit).setType(ident.type).setPos(origInit.pos);
    JCStatement initStmt = make.Exec(init).setPos(init.pos);

    // Numbering continues after the partition methods, so its name does not collide with theirs.
    Name name = generateName(orig.name, "init" + (methods.size() + 1));
    JCMethodDecl initMethod = newMethod(orig.sym.owner, name, voidTree(origInit.pos),
      com.sun.tools.javac.util.List.of(initStmt), origInit.pos);
    // Appended last so the original call runs only after every argument field is assigned.
    methods.add(initMethod);

    // add split methods
    defList.addAll(index + argDecls.size() + 1, methods);

    // add standard static block that invokes the assignment methods
    JCBlock staticBlock = invokeAll(methods);
    // Final order: field, argument fields, static block, init methods.
    defList.add(index + argDecls.size() + 1, staticBlock);
  }

  /**
   * Attempts to estimate the number of "lines" a statement requires by complexity of argument
   * This is highly approximate, but it does scale with the linear number of arguments
   *
   * @param exp initial expression to investigate
   * @return estimated number of lines that the expression will generate
   *
   */
  private int getNumElems(JCExpression exp) {
    // Counts leaf arguments recursively: f(1, g(2, 3), new int[]{4, 5}) gives 1 + 2 + 2 = 5.
    switch (exp.getKind()) {
      case METHOD_INVOCATION:
        JCMethodInvocation inv = (JCMethodInvocation) exp;
        return inv.args.stream().mapToInt(elem -> getNumElems(elem)).sum();
      case NEW_CLASS:
        JCNewClass nc = (JCNewClass) exp;
        return nc.args.stream().mapToInt(elem -> getNumElems(elem)).sum();
      case NEW_ARRAY:
        JCNewArray arr = (JCNewArray) exp;
        if (arr.elems != null) {
          return arr.elems.stream().mapToInt(elem -> getNumElems(elem)).sum();
        } else {
          // An array built with dimensions only, such as new int[n], has no elems and counts 0.
          return 0;
        }
      default:
        // Any other expression, including a literal or a lambda, counts as 1 whatever its size.
        return 1;
    }
  }

  ///////////////////
  // Miscellaneous //
  ///////////////////

  /**
   * Centrally defines for refactors the system to generate the name of any split declarations.
   * Includes the target's synthetic name char to note these must not be reused.
   *
   * @param baseName original declaration name
   * @param suffix contents of split declaration
   *
   */
  private Name generateName(Name baseName, String suffix) {
    // With '$' as the synthetic char, base name data and suffix init2 give $data$init2.
    return names.fromString(target.syntheticNameChar() + baseName.toString() +
      target.syntheticNameChar() + suffix);
  }

  /**
   * Clones a given JCMethodDecl. Also handles required updates to methods symbol table.
   *
   * @param orig the method to clone
   * @param newName the name to use in cloned method
   * @return the cloned method
   *
   */
  private JCMethodDecl cloneMethod(JCMethodDecl orig, Name newName) {
    JCMethodDecl copy = copier.copy(orig);

    // Ensure copy has ownership in symbol table.
    Symbol owner = orig.sym.owner;

    // initialize copy AST and symbol table entries
    copy.name = newName;
    // The clone gets its own symbol with the original's flags and type, entered into the owning
    // class's members; the owner must be a ClassSymbol or the cast fails.
    copy.sym = new MethodSymbol(orig.sym.flags(), newName, orig.type, owner);
    ((ClassSymbol)owner).members_field.enter(copy.sym);

    return copy;
  }

  /**
   * Generates a new private static method with symbol table entries set accordingly.
   *
   * @param owner the owner, usually from an existing symbol
   * @param name the name to use in new method
   * @param restype the method return type
   * @param stmts the statements to initialize method block with
   * @param pos the start position to use for new method
   * @return the new method
   *
   */
  private JCMethodDecl newMethod(Symbol owner, Name name, JCExpression restype,
      com.sun.tools.javac.util.List<JCStatement> stmts, int pos) {
    // initialize method  based on info provided
    MethodType type = new MethodType(com.sun.tools.javac.util.List.nil(), restype.type,
      com.sun.tools.javac.util.List.nil(), tab.methodTypeType.tsym);
    // Generated methods take no parameters and declare no type parameters or thrown types,
    // matching the empty lists in the MethodType above.
    long flags = Flags.STATIC | Flags.PRIVATE;
    JCModifiers mods = (JCModifiers) make.Modifiers(flags).setPos(pos);
    JCBlock body = (JCBlock) make.Block(0, stmts).setPos(pos);
    JCMethodDecl method = (JCMethodDecl) make.MethodDef(mods, name, restype, com.sun.tools.javac.util.List.nil(),
      com.sun.tools.javac.util.List.nil(), com.sun.tools.javac.util.List.nil(), body, null).setType(type).setPos(pos);

    // Ensure method has ownership in symbol table.
    method.sym = new MethodSymbol(flags, name, type, owner);
    ((ClassSymbol)owner).members_field.enter(method.sym);

    return method;
  }

  /**
   * Generates a new private static variable declaration with appropriate symbol table entries.
   *
   * @param owner the owner, usually from an existing symbol
   * @param name the name to use in new variable
   * @param vartype the type tree to use
   * @param init the initializer, or null if none
   * @param pos the start position to use for new variable
   * @return the new variable declaration
   *
   */
  private JCVariableDecl newVarDecl(Symbol owner, Name name, JCExpression vartype, JCExpression init, int pos) {
    // initialize variable based on info provided
    long flags = Flags.STATIC | Flags.PRIVATE;
    JCModifiers mods = (JCModifiers) make.Modifiers(flags).setPos(pos);
    JCVariableDecl decl = (JCVariableDecl) make.VarDef(mods, name, vartype, init).setType(vartype.type).setPos(pos);

    // HASINIT is set only when an initializer is present, keeping the symbol consistent with the
    // tree.
    int initFlag = init == null ? 0 : Flags.HASINIT;
    decl.sym = new VarSymbol(flags | initFlag, name, vartype.type, owner);
    ((ClassSymbol)owner).members_field.enter(decl.sym);

    return decl;
  }

  private JCPrimitiveTypeTree voidTree(int pos) {
    return (JCPrimitiveTypeTree) make.TypeIdent(tab.voidType.getTag())
      .setType(tab.voidType).setPos(pos);
  }

  /**
   * Concretely generate assignment statements
   *
   * @param decls the declarations for the args
   * @param vals the expressions for the values
   * @return JCExpressionStatements of the form "[arg] = [val];"
   *
   */
  private List<JCStatement> generateAssigns(List<JCVariableDecl> decls, List<JCExpression> vals) {
    List<JCStatement> result = new ArrayList<>(decls.size());

    for (int i = 0; i < decls.size(); i++) {
      Symbol varSym = decls.get(i).sym;
      JCExpression val = vals.get(i);
      JCExpression lhs = make.Ident(varSym).setPos(val.pos);
      JCAssign assign = (JCAssign) make.Assign(lhs, val).setType(lhs.type).setPos(val.pos);
      JCExpressionStatement stmt = (JCExpressionStatement) make.Exec(assign).setPos(val.pos);
      result.add(stmt);
    }

    return result;
  }

  /**
   * Concretely generate indexed assignment statements
   *
   * @param decl the array declaration for the nested args
   * @param vals the expressions for the values
   * @return JCExpressionStatements of the form "[arg[i]] = [val];"
   *
   */
  private List<JCStatement> generateIndexedAssigns(JCVariableDecl decl, List<JCExpression> vals) {
    List<JCStatement> result = new ArrayList<>(vals.size());

    Type elemtype = ((Type.ArrayType)decl.type).elemtype;
    for (int i = 0; i < vals.size(); i++) {
      JCExpression val = vals.get(i);
      JCExpression ident = make.Ident(decl.sym).setPos(val.pos);
      JCArrayAccess lhs = (JCArrayAccess) make.Indexed(ident, make.Literal(i).setPos(val.pos))
        .setType(elemtype).setPos(val.pos);
      JCAssign assign = (JCAssign) make.Assign(lhs, val).setType(lhs.type).setPos(val.pos);
      JCExpressionStatement stmt = (JCExpressionStatement) make.Exec(assign).setPos(val.pos);
      result.add(stmt);
    }

    return result;
  }

  /**
   * Divide a list of statements into initialization methods
   *
   * @param stmts a list of JCStatements to divide into methods
   * @param numElems estimated number of elements of each statement
   * @return the generated initialization methods
   *
   */
  private List<JCMethodDecl> partitionStatements(JCVariableDecl orig, List<JCStatement> stmts, int[] numElems) {
    // Respect user desires of maximum estimated elements per method
    List<JCMethodDecl> methods = new ArrayList<>(stmts.size());

    // Iterate through sizes to generate every required method
    int methodNum = 1;
    int begin = 0;
    int end = 1;

    // Greedy split: each method takes at least one statement and keeps adding while the running
    // total stays below MAX_TOTAL_ELEMS.
    while (begin < stmts.size()) {
      int elems = numElems[begin];
      // With limit 1000 and sizes 600, 300, 200, 1500, 10 the methods hold 600+300, 200, 1500 and
      // 10; an oversized statement still gets a method of its own.
      while (end < stmts.size() && elems + numElems[end] < MAX_TOTAL_ELEMS) {
        elems = elems + numElems[end++];
      }

      int pos = stmts.get(begin).pos;
      Name name = generateName(orig.name, "init" + methodNum);
      JCMethodDecl method = newMethod(orig.sym.owner, name, voidTree(pos),
        com.sun.tools.javac.util.List.from(stmts.subList(begin, end)), pos);
      methods.add(method);

      methodNum++;
      begin = end;
      end = begin + 1;
    }

    return methods;
  }

  /**
   * Invoke a static method by constructing a statement
   * Very useful for literally one-line invocations, ensures they are not nested
   *
   * @param method method to invoke
   * @return statement for direct invocation without args
   *
   */
  private JCStatement invoke(JCMethodDecl method) {
    JCMethodInvocation inv = (JCMethodInvocation) make.App(make.Ident(method.sym).setPos(method.pos)).setPos(method.pos);
    // The generated call is a plain statement, so it is marked standalone rather than poly.
    inv.polyKind = PolyKind.STANDALONE;
    return make.Exec(inv).setPos(inv.pos);
  }

  /**
   * Invoke a method by constructing an expression that passes the method's own parameters as arguments
   *
   * @param method method to invoke
   * @return JCExpression for direct invocation with the method's parameters as args
   *
   */
  private JCExpression invokeWithArgs(JCMethodDecl method) {
    com.sun.tools.javac.util.List<JCExpression> args = com.sun.tools.javac.util.List.nil();
    // Builds name(p1, ..., pn) from the method's own parameter list; the clones keep the original
    // signature, so the call forwards the original's arguments in order.
    for (JCVariableDecl param : method.params) {
      args = args.append(make.Ident(param.sym).setPos(param.pos));
    }

    JCMethodInvocation inv = (JCMethodInvocation) make.App(make.Ident(method.sym).setPos(method.pos), args)
      .setType(method.restype.type).setPos(method.pos);
    inv.polyKind = PolyKind.STANDALONE;
    return inv;
  }

  /**
   * Invoke a list of static methods in a single block
   *
   * @param methods the list of methods to execute
   * @return a JCBlock to summarize all methods concretely
   *
   */
  private JCBlock invokeAll(List<JCMethodDecl> methods) {
    com.sun.tools.javac.util.List<JCStatement> methodCalls = com.sun.tools.javac.util.List.nil();
    for (JCMethodDecl method : methods) {
      JCStatement invStmt = invoke(method);
      methodCalls = methodCalls.append(invStmt);
    }

    // The list must not be empty, since the block takes its position from the first method.
    return (JCBlock) make.Block(Flags.STATIC, methodCalls).setPos(methods.get(0).pos);
  }

  /**
   * Builds a type tree for a given type
   *
   * @param type the type to be converted
   * @param pos the position to use for the newly created tree
   * @return an exact tree representation for Type type
   *
   */
  private JCExpression treeFromType(Type type, int pos) {
    // Base Case: type is of primitive base type
    if (type.getKind().isPrimitive()) {
      // Primitive types map straight to a type identifier, ending the recursion.
      return make.TypeIdent(type.getTag()).setType(type).setPos(pos);
    }

    // Otherwise, handle various cases for non-primitive types
    switch (type.getKind()) {
      case ARRAY:
        Type.ArrayType arrayType = (Type.ArrayType) type;
        JCExpression elemtypeTree = treeFromType(arrayType.elemtype, pos);
        return make.TypeArray(elemtypeTree).setType(type).setPos(pos);

      case DECLARED:
        Type.ClassType classType = (Type.ClassType) type;
        JCExpression clazz = make.QualIdent(classType.tsym).setPos(pos);
        if (classType.typarams_field.isEmpty()) {
          return clazz;
        } else if (classType.typarams_field.size() != classType.allparams_field.size()) {
          throw new IllegalArgumentException("Error: Refactor unavailable for method arg types");
        } else {
          com.sun.tools.javac.util.List<JCExpression> convertedParams = com.sun.tools.javac.util.List.nil();
          for (Type t : classType.typarams_field) {
            convertedParams = convertedParams.append(treeFromType(t, pos));
          }
          return make.TypeApply(clazz, convertedParams).setType(type).setPos(pos);
        }

      case WILDCARD:
        Type.WildcardType wildcardType = (Type.WildcardType) type;
        JCTree.TypeBoundKind kind = (JCTree.TypeBoundKind) make.TypeBoundKind(wildcardType.kind).setPos(pos);
        return make.Wildcard(kind, treeFromType(wildcardType.type, pos)).setType(type).setPos(pos);

      // Type variables and any other kinds reach this branch and abort the refactor.
      default:
        throw new IllegalArgumentException("Error: Refactor unavailable for method arg types");
    }
  }


  /**
   * Custom logic to handle generic arrays: strips type arguments from a parameterized type tree
   *
   * @param type the tree to be converted if needed
   * @return an exact tree representation which will pass 'arraySafe' checks
   *
   */
  private JCExpression arraySafeTypeTree(JCExpression type) {
    if (type.getKind() == Tree.Kind.PARAMETERIZED_TYPE) {
      // Keeps only the raw class, so List<String> becomes List.
      return ((JCTypeApply) type).clazz;
    } else {
      return type;
    }
  }

  /**
   * Single sanctioned setArgs ONLY for Refactor
   *
   * @param exp the expression to setArgs on
   * @param newArgs the new expressions
   *
   */
  private void setArgs(JCExpression exp, com.sun.tools.javac.util.List<JCExpression> newArgs) {
    switch (exp.getKind()) {
      case METHOD_INVOCATION:
        ((JCMethodInvocation) exp).args = newArgs;
        break;
      case NEW_CLASS:
        ((JCNewClass) exp).args = newArgs;
        break;
      default:
        throw new IllegalStateException("setArgs applied to an expression without args during refactor");
    }
  }

}
