/*
 * Drives one javac 8 compilation of a single in-memory source for tests. The constructor parses
 * and analyzes, and the lookup methods hand out attributed trees, symbols and a class environment
 * that a test can rewrite. load then runs code generation and loads the classes it writes. Calls
 * must follow that order, because trees changed after the first load are never generated again.
 * The static helpers call methods and read or write static fields of the loaded classes through
 * reflection.
 */
package org.calrania.major;

import com.sun.source.tree.CompilationUnitTree;
import com.sun.tools.javac.api.JavacTaskImpl;
import com.sun.tools.javac.api.JavacTool;
import com.sun.tools.javac.comp.AttrContext;
import com.sun.tools.javac.comp.Enter;
import com.sun.tools.javac.comp.Env;
import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.JCTree.JCClassDecl;
import com.sun.tools.javac.tree.JCTree.JCCompilationUnit;
import com.sun.tools.javac.tree.JCTree.JCMethodDecl;
import com.sun.tools.javac.tree.JCTree.JCVariableDecl;
import com.sun.tools.javac.tree.TreeInfo;
import com.sun.tools.javac.util.Context;
import com.sun.tools.javac.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;

/**
 * Test helper: compiles a source string with javac 8 as the mutation compiler does (parse,
 * analyze, then the job, then generate), against the Java 8 platform classes that
 * stubs/Java8Platform.java makes, and loads the class files it writes.
 */
public class Javac8 {
  /** The class holding the mutant id and the coverage call, as the mutation compiler has it. */
  public static final String CONFIG =
      "class Config {\n"
      + "  static int ID;\n"
      + "  static int covered;\n"
      + "  static boolean COVER(int from, int to) { covered += to - from; return false; }\n"
      + "}\n";

  public final JavacTaskImpl task;
  public final Context context;
  private final Path out;
  /**
   * Kept from parse so that class lookups can walk the trees that analyze later attributes.
   */
  private final List<JCCompilationUnit> units = new ArrayList<>();
  /**
   * Null until the first load, so it also records whether generate has already run.
   */
  private ClassLoader loader;

  /** Parses and analyzes source, held in Test.java. */
  public Javac8(String source) throws Exception {
    out = Files.createTempDirectory("javac8");
    JavaFileObject file = new SimpleJavaFileObject(URI.create("string:///Test.java"), JavaFileObject.Kind.SOURCE) {
      @Override
      public CharSequence getCharContent(boolean ignoreEncodingErrors) {
        return source;
      }
    };
    // The Java 8 boot classes come from the java8.platform system property. Class files go to the
    // fresh temporary folder that load reads from.
    List<String> options = Arrays.asList("-bootclasspath", System.getProperty("java8.platform"),
        "-d", out.toString());
    task = (JavacTaskImpl) JavacTool.create().getTask(null, null, null, options, null, Arrays.asList(file));
    context = task.getContext();
    for (CompilationUnitTree unit : task.parse()) {
      units.add((JCCompilationUnit) unit);
    }
    task.analyze();
    // A source with errors fails here, before a test can touch trees whose attribution is
    // incomplete.
    if (errors() > 0) {
      throw new IllegalStateException("source does not compile");
    }
  }

  public int errors() {
    return Log.instance(context).nerrors;
  }

  public JCClassDecl classDecl(String name) {
    for (JCCompilationUnit unit : units) {
      // Only top-level declarations are searched, so a nested class is not found by its name.
      for (JCTree def : unit.defs) {
        if (def instanceof JCClassDecl && ((JCClassDecl) def).name.contentEquals(name)) {
          return (JCClassDecl) def;
        }
      }
    }
    throw new IllegalArgumentException(name);
  }

  public JCMethodDecl method(String className, String name) {
    return member(className, name, JCMethodDecl.class);
  }

  public JCVariableDecl field(String className, String name) {
    return member(className, name, JCVariableDecl.class);
  }

  private <T extends JCTree> T member(String className, String name, Class<T> kind) {
    for (JCTree def : classDecl(className).defs) {
      // The first member of the right kind with that name is returned, so among overloads only the
      // first declared one can be reached.
      if (kind.isInstance(def) && TreeInfo.symbolFor(def).name.contentEquals(name)) {
        return kind.cast(def);
      }
    }
    throw new IllegalArgumentException(name);
  }

  public Env<AttrContext> env(String className) {
    // The environment is available because the constructor has already run analyze.
    return Enter.instance(context).getEnv(classDecl(className).sym);
  }

  /** Writes the class files, once, and loads the named class from them. */
  public Class<?> load(String className) throws Exception {
    // generate runs on the first call only. Later calls reuse the same loader, so every class a
    // test loads comes from that one generation.
    if (loader == null) {
      task.generate();
      if (errors() > 0) {
        throw new IllegalStateException("generate failed");
      }
      loader = new URLClassLoader(new URL[] { out.toUri().toURL() });
    }
    return loader.loadClass(className);
  }

  /** Calls the static method of that name. */
  public static Object call(Class<?> cls, String name, Object... args) throws Exception {
    for (Method m : cls.getDeclaredMethods()) {
      // The first declared method with the name is called, with no check of parameter types. The
      // receiver is null, so that method must be static.
      if (m.getName().equals(name)) {
        m.setAccessible(true);
        return m.invoke(null, args);
      }
    }
    throw new NoSuchMethodException(name);
  }

  public static Object get(Class<?> cls, String name) throws Exception {
    // getDeclaredField finds only fields declared in cls itself, and the null receiver limits both
    // get and set to static fields.
    Field f = cls.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(null);
  }

  public static void set(Class<?> cls, String name, Object value) throws Exception {
    Field f = cls.getDeclaredField(name);
    f.setAccessible(true);
    f.set(null, value);
  }
}
