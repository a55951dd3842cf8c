import com.sun.source.tree.CompilationUnitTree;
import com.sun.tools.javac.api.JavacTaskImpl;
import com.sun.tools.javac.api.JavacTool;
import com.sun.tools.javac.file.JavacFileManager;
import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.JCTree.JCClassDecl;
import com.sun.tools.javac.tree.TreeScanner;
import com.sun.tools.javac.util.Log;

import java.util.Arrays;
import java.util.List;

import org.calrania.major.mutation.Refactorer;

/**
 * Example: compiles the given .java files with javac 8 and, between analyze() and generate(),
 * splits the large static initializers of every class, as the mutation compiler does.
 *
 * Usage: SplitStatics <Java 8 platform folder> <output folder> <file.java>...
 */
public class SplitStatics {

  public static void main(String[] args) throws Exception {
    List<String> options = Arrays.asList("-bootclasspath", args[0], "-d", args[1]);
    JavacTool tool = JavacTool.create();
    JavacFileManager files = tool.getStandardFileManager(null, null, null);
    JavacTaskImpl task = (JavacTaskImpl) tool.getTask(null, files, null, options, null,
        files.getJavaFileObjectsFromStrings(Arrays.asList(args).subList(2, args.length)));
    Log log = Log.instance(task.getContext());
    Iterable<? extends CompilationUnitTree> units = task.parse();
    task.analyze();
    if (log.nerrors > 0) {
      System.exit(1);
    }

    // Splitting statics needs no mutant id or coverage symbols.
    Refactorer refactorer = new Refactorer(task.getContext(), null, null, null);
    for (CompilationUnitTree unit : units) {
      ((JCTree) unit).accept(new TreeScanner() {
        @Override
        public void visitClassDef(JCClassDecl tree) {
          refactorer.splitLargeStaticDecls(tree);
          super.visitClassDef(tree);
        }
      });
    }
    task.generate();
    System.exit(log.nerrors > 0 ? 1 : 0);
  }
}
