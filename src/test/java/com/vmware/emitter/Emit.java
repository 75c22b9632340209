package com.vmware.emitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vmware.emitter.factory.DefaultEmitterFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Runs the emitter as its users do: the apt stand-in with DefaultEmitterFactory on the Java
 * sources of folders under src/test/resources.
 */
final class Emit {
   static final String RESOURCES = "src/test/resources/";

   private Emit() {
   }

   /**
    * Runs apt with the given options on the sources of the given comma-separated folders and
    * returns its exit status.
    */
   static int apt(String folders, String... options) throws IOException {
      List<String> args = new ArrayList<String>(Arrays.asList(
            "-factory", DefaultEmitterFactory.class.getName()));
      args.addAll(Arrays.asList(options));
      for (String folder : folders.split(",")) {
         try (Stream<Path> files = Files.walk(Paths.get(RESOURCES + folder))) {
            args.addAll(files.map(Path::toString).filter(f -> f.endsWith(".java"))
                  .sorted().collect(Collectors.toList()));
         }
      }
      return apt.Main.run(args.toArray(new String[0]));
   }

   /**
    * Emits into a new folder given as -Adest and returns that folder.
    */
   static File emit(String folders, String... options) throws IOException {
      File dest = Files.createTempDirectory(Paths.get("target"), "as").toFile();
      List<String> args = new ArrayList<String>(Arrays.asList(options));
      args.add("-Adest=" + dest);
      assertEquals(0, apt(folders, args.toArray(new String[0])));
      return dest;
   }

   /**
    * The text of an emitted file.
    */
   static String read(File dest, String path) throws IOException {
      return new String(Files.readAllBytes(new File(dest, path).toPath()));
   }

   /**
    * Asserts that the text holds each part.
    */
   static void assertHas(String text, String... parts) {
      for (String part : parts) {
         assertTrue("missing: " + part + "\nin:\n" + text, text.contains(part));
      }
   }
}
