/*
 * Stand-in for apt, the annotation processing tool of JDK 5 to 7, which no JDK here has and no
 * registry serves. It takes apt's command line, runs the JDK's own javac in-process with
 * -proc:only and, in the first round, hands the factory named by -factory the apt mirror API
 * over javax.lang.model (see Mirror).
 */
package apt;

import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.apt.AnnotationProcessorFactory;
import com.sun.mirror.declaration.AnnotationTypeDeclaration;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.RoundEnvironment;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.TypeElement;
import javax.tools.JavaCompiler;
import javax.tools.StandardJavaFileManager;
import javax.tools.StandardLocation;
import javax.tools.ToolProvider;

/**
 * The apt command: <code>-factory &lt;class&gt; [-Akey[=value]]... [-s dir] [-cp path] files.java</code>;
 * any other argument goes to javac as it is.
 */
public final class Main {

   private Main() {
   }

   public static void main(String[] args) {
      System.exit(run(args));
   }

   /**
    * Runs apt's command line and returns javac's exit status.
    */
   public static int run(String... args) {
      String factory = null;
      // apt's form of the options: the whole "-Akey=value" is the key.
      Map<String, String> options = new LinkedHashMap<String, String>();
      List<String> javacArgs = new ArrayList<String>();
      List<File> files = new ArrayList<File>();
      boolean classPath = false;
      javacArgs.add("-proc:only");
      for (int i = 0; i < args.length; i++) {
         String arg = args[i];
         if (arg.equals("-factory") && i + 1 < args.length) {
            factory = args[++i];
         } else if (arg.endsWith(".java")) {
            files.add(new File(arg));
         } else {
            if (arg.startsWith("-A")) {
               options.put(arg, null);
            }
            classPath |= arg.equals("-cp") || arg.equals("-classpath");
            javacArgs.add(arg);
         }
      }
      if (factory == null) {
         System.err.println("usage: -factory <class> [-Akey[=value]]... [-s dir] [-cp path] files.java");
         return 2;
      }
      if (!classPath) {
         javacArgs.add("-cp");
         javacArgs.add(System.getProperty("java.class.path"));
      }
      JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
      StandardJavaFileManager fileManager = javac.getStandardFileManager(null, null, null);
      JavaCompiler.CompilationTask task = javac.getTask(null, fileManager, null, javacArgs, null,
            fileManager.getJavaFileObjectsFromFiles(files));
      task.setProcessors(List.of(new Host(factory, options, fileManager)));
      return task.call() ? 0 : 1;
   }

   /**
    * The javac processor that plays apt's part in the first round.
    */
   private static final class Host extends AbstractProcessor {
      private final String factory;
      private final Map<String, String> options;
      private final StandardJavaFileManager fileManager;
      private boolean done = false;

      Host(String factory, Map<String, String> options, StandardJavaFileManager fileManager) {
         this.factory = factory;
         this.options = options;
         this.fileManager = fileManager;
      }

      @Override
      public Set<String> getSupportedAnnotationTypes() {
         return Set.of("*");
      }

      @Override
      public Set<String> getSupportedOptions() {
         // javac's keys of the -A options, so that it warns of none
         Set<String> keys = new HashSet<String>();
         for (String option : options.keySet()) {
            keys.add(option.substring(2).split("=", 2)[0]);
         }
         return keys;
      }

      @Override
      public SourceVersion getSupportedSourceVersion() {
         return SourceVersion.latestSupported();
      }

      @Override
      public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment round) {
         if (done) {
            return false;
         }
         done = true;
         Iterable<? extends File> out = fileManager.getLocation(StandardLocation.SOURCE_OUTPUT);
         Mirror mirror = new Mirror(processingEnv, round, options,
               out == null ? new File(".") : out.iterator().next(), null);
         Set<AnnotationTypeDeclaration> declarations = new HashSet<AnnotationTypeDeclaration>();
         for (TypeElement annotation : annotations) {
            declarations.add((AnnotationTypeDeclaration) mirror.wrap(annotation));
         }
         try {
            AnnotationProcessorFactory apf = (AnnotationProcessorFactory)
                  Class.forName(factory).getDeclaredConstructor().newInstance();
            apf.getProcessorFor(declarations,
                  (AnnotationProcessorEnvironment) mirror.wrap(processingEnv)).process();
         } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
         }
         return false;
      }
   }
}
