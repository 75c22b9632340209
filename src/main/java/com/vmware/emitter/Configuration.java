package com.vmware.emitter;

import com.sun.mirror.apt.AnnotationProcessor;
import com.sun.mirror.apt.AnnotationProcessorEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.Properties;

/**
 * A helper class to encapsulate emitter.properties file
 * and a System override if any.
 *
 */
public final class Configuration {
   /**
    * Property name used for passing to java the emitter config filename
    */ 
   private static final String CONFIG = "config";

   /**
    * Property name used to get the class name of the annotation processor.
    * The value is read from the config file under the same property name
    * and may be overridden by a system property.
    */
   private static final String PROCESSOR = "processor";

   /**
    * Default value for processor to use for generation.
    */
   private static final String DEFAULT_PROCESSOR =
      "com.vmware.emitter.SimpleAnnotationProcessor";
   
   private static final String CONFIG_FILE = "emitter.properties";
   
   private static Properties config = null;

   private Configuration() {
   }

   /**
    * Looks up the processor class name from the configuration (or a system
    * property override), then loads the class and instantiates it.
    */
   public static AnnotationProcessor getProcessor(
      AnnotationProcessorEnvironment env) {

      // Precedence: system property, then the config file, then the default class.
      String processor = getProperty(PROCESSOR, DEFAULT_PROCESSOR);
      processor = System.getProperty(PROCESSOR, processor);
      try {
         // The class needs a public constructor taking AnnotationProcessorEnvironment; any failure
         // is rethrown unchecked.
         Class procClazz = Class.forName(processor);
         Constructor constructor = procClazz.getConstructor(AnnotationProcessorEnvironment.class);
         return (AnnotationProcessor) constructor.newInstance(env);
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }
   
   public static String getProperty(String key) {
      return getProperty(key, null);
   }
   
   public static String getProperty(String key, String defaultValue) {
      // The file is loaded on first use and kept for the rest of the run.
      if (config == null) loadProperties();
      return config.getProperty(key, defaultValue);      
   }
   
   public static String getSystemProperty(String key) {
      return getSystemProperty(key, null);
   }
   
   public static String getSystemProperty(String key, String defaultValue) {
      return System.getProperty(key, defaultValue);      
   }
   
   public static String getConfigProperty(String key) {
      // The config file is read even when the system property is set, because the default is
      // evaluated first.
      return Configuration.getSystemProperty(key,
            Configuration.getProperty(key));
   }
   
   public static String getOptionValue(AnnotationProcessorEnvironment processorEnvironment, String aOptionName)
   {
      final Map<String, String> options = processorEnvironment.getOptions();
      String result = options.get(aOptionName);
      // Without an exact key, the first key in map iteration order that starts with the name is
      // used, and the rest of that key is returned: name "out=" and key "out=gen" give "gen".
      // Returns null if no key matches.
      if(result == null)
      {
         for(final String key : options.keySet())
         {
            if(key.startsWith(aOptionName))
            {
               result = key.substring(aOptionName.length());
               break;
            }
         }
      }
      return result;
   }
   
   /**
    * Load properties for the given filename.  Throws a runtime exception if the file cannot be read.
    * @param filename
    * @return properties
    * @throws RuntimeException if the file cannot be read
    */
   public static Properties loadProperties(String filename) {
      Properties properties = new Properties();
      try {
         InputStream inStream = null;
         File file = new File(filename);
         // Only an existing absolute path is read from disk; relative names are looked up on the
         // classpath, even if such a file exists in the working directory.
         if (file.exists() && file.isAbsolute()) {
            inStream = new FileInputStream(file);
         } else {
            // Otherwise look it up in the system classloader
            inStream = ClassLoader.getSystemResourceAsStream(filename);
            // Then check the current classloader
            if (inStream == null) {
               inStream = Configuration.class.getClassLoader()
                     .getResourceAsStream(filename);
            }
         }

         if (inStream == null) {
            // Also caught below and rewrapped with the same message.
            throw new RuntimeException(
                  "Failed to load properties from file " + filename);
         }
         properties.load(inStream);
         inStream.close();
      } catch (Exception e) {
         throw new RuntimeException("Failed to load properties from file " + filename, e);
      }
      return properties;
   }

   private static void loadProperties() {
      // -Dconfig replaces the default file name.
      String configFile = System.getProperty(CONFIG, CONFIG_FILE);
      config = loadProperties(configFile);
   }
}
