package com.vmware.emitter;

import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.declaration.FieldDeclaration;
import com.sun.mirror.declaration.MethodDeclaration;
import com.sun.mirror.declaration.Modifier;
import com.sun.mirror.declaration.ParameterDeclaration;
import com.sun.mirror.declaration.TypeDeclaration;
import com.sun.mirror.type.TypeMirror;
import com.sun.mirror.util.Types;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Provides base functionality to emit Javascript and AS3 files.
 */
public class ActionScriptEmitter extends BaseEmitter {
   /**
    * Emitter configuration property name. The value represents comma separated
    * list of all keywords that are not allowed to be used as names of
    * generated toplevel global definitions (i.e. class names), properties, 
    * classes, methods or otherwise.
    * <p>
    * There are three variations of this parameter: <code>keywords</code> 
    * parameter lists all keywords that are not allowed to be used as names 
    * of generated fields (i.e. properties) and methods, 
    * <code>field-keywords</code> parameter lists all keywords that are not 
    * allowed to be used as names of generated fields, and 
    * <code>method-keywords</code> parameter lists all keywords that are not
    * allowed to be used as names of generated methods.
    */
   private static final String CONFIG_KEY_KEYWORDS = "keywords";
   private static final String CONFIG_KEY_FIELD_KEYWORDS = "field-keywords";
   private static final String CONFIG_KEY_METHOD_KEYWORDS = "method-keywords";
   private static final String[] CONFIG_KEYS = {CONFIG_KEY_KEYWORDS, 
                                                CONFIG_KEY_FIELD_KEYWORDS, 
                                                CONFIG_KEY_METHOD_KEYWORDS};
   
   /**
    * The set of keywords that are not allowed for property names.
    */
   private static Collection<String> fieldKeywords = new HashSet<String>();
   /**
    * The set of keywords that are not allowed for method names.
    */
   private static Collection<String> methodKeywords = new HashSet<String>();

   static {
      // Read keywords settings
      for (String key : CONFIG_KEYS) {
         // The default argument reads the config file first, so the file is loaded even when a
         // system property is set; if it cannot be read, this class fails to initialize. A system
         // property overrides the file value.
         String asKeywords = Configuration.getConfigProperty(key);
         // Missing or blank values add no keywords.
         if (asKeywords != null && asKeywords.trim().length() > 0) {
            // Each entry is trimmed, so "var, function" yields "var" and "function"; an empty
            // entry such as in "a,,b" adds the empty string.
            for (String keyword : asKeywords.split(",")) {
               String kword = keyword.trim();
               // method-keywords feeds only the method set, field-keywords only the field set, and
               // keywords feeds both. The sets only grow, so a narrower key cannot remove a word
               // added by keywords.
               if (key.equals(CONFIG_KEY_METHOD_KEYWORDS)) methodKeywords.add(kword);
               else if (key.equals(CONFIG_KEY_FIELD_KEYWORDS)) fieldKeywords.add(kword);
               else {
                  fieldKeywords.add(kword);
                  methodKeywords.add(kword);
               }
            }
         }
      }
   }
   
   protected PackageManager pkgMgr;
   protected AnnotationProcessorEnvironment _env;
   private HashMap<String, String> _aliasMappings = new HashMap<String, String>();
   /**
    * Static and overwritten by every constructor, so the last emitter built decides what the
    * static getBeanProperties uses.
    */
   protected static Types types;
   
   public ActionScriptEmitter(AnnotationProcessorEnvironment env, String destdir, 
                              PackageManager pkgMgr)  {
      super(env.getFiler()); 
      this.pkgMgr = pkgMgr;
      // A null destdir makes endFile write through the Filer into the source tree instead of under
      // a directory.
      this.destdir = destdir;
      
      types = env.getTypeUtils();
      _env = env;
   }
   
   public String getAlias(String type) {
      // Returns null for a type with no alias.
      return _aliasMappings.get(type);
   }
   
   /**
    * Sets alias mappings in the form:
    * comma-delimited list of "type:alias" pairs
    * 
    * @param aliasMappings
    */
   public void setAliasMappings(String aliasMappings) {
      if (aliasMappings == null) {
         return;
      }

      // "Foo:F, Bar:B" maps Foo to F and Bar to B. Parts after a second colon are dropped ("a:b:c"
      // maps a to b). A later pair for the same type replaces the earlier one. An entry with no
      // alias, such as "a:", throws, and the pairs before it stay stored.
      String[] pairs = aliasMappings.split(",");
      for (String mapping : pairs) {
         String[] keyValue = mapping.split(":");
         if (keyValue.length < 2) {
            throw new IllegalArgumentException("Invalid alias mapping: " + mapping);
         }
         _aliasMappings.put(keyValue[0].trim(), keyValue[1].trim());
      }
   }

   /**
    * Returns true if the type is public and non-static.
    *
    * @param type
    */
   protected boolean isPublic(TypeDeclaration type) {
      return EmitterUtil.isNonStaticPublic(type);
   }
   
   /**
    * Prints out a doc comment.
    */
   protected void emitDocComment(String comment) {
      if (comment == null) return;
      emitLine("/**");
      // An empty comment still yields one " * " line between the delimiters.
      String[] lines = comment.trim().split("\n");
      for (int i = 0; i < lines.length; i++)
         emitLine(" * " + lines[i]);
      emitLine(" */");
   }

   /**
    * Inspects the type for pairs of read/write methods and creates
    * a property for each pair.
    *
    * @param type
    */
   protected static List<BeanProperty> getBeanProperties(TypeDeclaration type) {
      List<BeanProperty> result = new ArrayList<BeanProperty>();
      Collection<? extends MethodDeclaration> methods = type.getMethods();

      // No emitter has been constructed yet, so no properties are found.
      if (types == null) {
         System.err.println("[WARN] Types utility is not initialized.");
         return result;
      }

      HashMap<String, BeanProperty> properties = new HashMap<String, BeanProperty>();

      for (MethodDeclaration method : methods) {
         // Only public, non-static methods can be accessors.
         if (!isMethodPublic(method)) continue;

         String name = method.getSimpleName();
         MethodType methodType = MethodType.UNDEF;
         String propertyName = null;

         // An "is" prefix is accepted for any non-void return type, not only boolean.
         if (name.startsWith("get") || name.startsWith("is")) {
            if (!method.getParameters().isEmpty()) continue;
            // The return type is treated as void when void is assignable to it.
            if (types.isAssignable(types.getVoidType(), method.getReturnType())) continue;

            methodType = MethodType.GETTER;
            if (name.startsWith("is")) {
               propertyName = name.substring(2);
            } 
            else { 
               propertyName = name.substring(3);
            }
         } 
         else if (name.startsWith("set")) {
            // A setter needs exactly one parameter and a void return.
            if ((method.getParameters().size() != 1) || 
                  (!types.isAssignable(types.getVoidType(),method.getReturnType()))) {
               continue;
            }
            
            methodType = MethodType.SETTER;
            propertyName = name.substring(3);
         } 
            
         if (methodType != MethodType.UNDEF) {
            int len = propertyName.length();

            // Bare "get", "is" or "set" names give no property.
            if (len == 0) continue;
            // The first letter is lowered unless the first two are both upper case: getName gives
            // "name", getX gives "x", getURL stays "URL". isFoo and getFoo map to the same "foo",
            // and whichever getMethods() returns later becomes the reader.
            if (len < 2 || !Character.isUpperCase(propertyName.charAt(0)) ||
                !Character.isUpperCase(propertyName.charAt(1))) {
               if (len > 1) {
                  propertyName = Character.toLowerCase(propertyName.charAt(0)) + 
                     propertyName.substring(1);
               } else {
                  propertyName = propertyName.toLowerCase();
               }
            }

            BeanProperty property = properties.get(propertyName);
            if (property == null) {
               property = new BeanProperty(propertyName);
            }

            if (methodType == MethodType.GETTER) {
               property.readMethod = method;
            } else {
               property.writeMethod = method;
            }

            // Needed for a new property; for an existing one it stores the same object again.
            properties.put(propertyName, property);
         }
      }

      // Narrow to properties that have both reader and writer methods
      // and type of the getter is assignable from that of the setter
      for (BeanProperty bp : properties.values()) {
         if (bp.readMethod != null && bp.writeMethod != null) {
            ParameterDeclaration param = bp.writeMethod.getParameters().iterator().next();
            // Keeps the pair when the getter type is assignable to the setter parameter, e.g. an
            // Integer getter with a Number setter. The result follows HashMap order, not
            // declaration order.
            if (types.isAssignable(bp.getType(), param.getType()))
               result.add(bp);
         }
      }

      return result;
   }

   /**
    * Class to represent properties with both getter and setter methods.
    */
   protected static class BeanProperty {
      String name;
      MethodDeclaration readMethod;
      MethodDeclaration writeMethod;

      BeanProperty(String name) {
         this.name = name;
      }

      public String getName() {
         return name;
      }

      /**
       * Get type of the property.
       */
      public TypeMirror getType() {
         return readMethod.getReturnType();
      }

      public String getDocComment() {
         return readMethod.getDocComment();
      }      
   }
   
   /**
    * Returns true if the access control modifier of the given field is public
    * and the field is non-static.
    * 
    * @param field which is checked for modifiers
    */
   protected static boolean isFieldPublic(FieldDeclaration field) {
      return EmitterUtil.testModifiers(field.getModifiers(), 
            Modifier.PUBLIC, Modifier.STATIC);
   }

   /**
    * Returns true if the access control modifier of the given field is private
    * and the field is non-static.
    * 
    * @param field which is checked for modifiers
    */
   protected static boolean isFieldPrivate(FieldDeclaration field) {
      return EmitterUtil.testModifiers(field.getModifiers(),
            Modifier.PRIVATE, Modifier.STATIC);
   }
   
   /**
    * Returns true if the access control modifier of the given method is public
    * and the method is non-static.
    * 
    * @param method
    */
   protected static boolean isMethodPublic(MethodDeclaration method) {
      return EmitterUtil.testModifiers(method.getModifiers(),
            Modifier.PUBLIC, Modifier.STATIC);
   }
   
   /**
    * Returns true if the access control modifier of the given method is private
    * and the method is non-static.
    * 
    * @param method
    */
   protected static boolean isMethodPrivate(MethodDeclaration method) {
      return EmitterUtil.testModifiers(method.getModifiers(), 
            Modifier.PRIVATE, Modifier.STATIC);
   }

   /**
    * Returns true if the given name is keyword that is not allowed to be used 
    * as property name.
    * 
    * @param name is the name that will be checked is it a keyword
    */
   protected static boolean isFieldKeyword(String name) {
      // Exact, case-sensitive match against the configured words.
      return fieldKeywords.contains(name);
   }
   
   /**
    * Returns true if the given name is keyword that is not allowed to be used 
    * as method name.
    * 
    * @param name is the name that will be checked is it a keyword
    */
   protected static boolean isMethodKeyword(String name) {
      return methodKeywords.contains(name);
   }
   

   /**
    * UNDEF marks methods that are neither getters nor setters.
    */
   private enum MethodType {
      GETTER, SETTER, UNDEF
   }

}
