/*
 * Translates Java package names into target package names and filters packages by comma-separated
 * include and exclude lists, and builds flattened names for nested type declarations. Mappings
 * come from add or from option keys handed to init. map consults them in order: exact match first,
 * then the longest mapped ancestor package, then the override given to the constructor.
 * acceptPackage combines include and exclude checks that match prefixes only on whole dotted
 * segments. The static helpers need no instance state and turn nested declarations into single
 * names joined with underscores or with $.
 */
package com.vmware.emitter;

import com.sun.mirror.declaration.FieldDeclaration;
import com.sun.mirror.declaration.ParameterDeclaration;
import com.sun.mirror.declaration.TypeDeclaration;

import java.util.HashMap;
import java.util.Map;

/**
 * Manages package mappings and filtering.
 */
public class PackageManager {
   
   private static final String PACKAGE_SEPARATOR = ".";
   /**
    * Placed between nested class names by qualifiedNameWithClassNamesSuffixed, giving the
    * Outer$Inner form.
    */
   private static final String NESTED_CLASS_SEPARATOR = "$";

   /**
    * Returned by map when no mapping applies; when null, map returns its input unchanged instead.
    */
   private String globalOverride;
   /**
    * Trimmed prefixes from a comma-separated string; null, the default, means every package is
    * included.
    */
   private String[] includes;
   /**
    * Same format as includes; null means nothing is excluded.
    */
   private String[] excludes;
   /**
    * Keys are Java package names, matched in map either exactly or as dotted ancestors of the
    * package asked for.
    */
   private Map<String, String> mappings = new HashMap<String, String>();
   
   public PackageManager(String pkg) {
      globalOverride = pkg;
   }

   /**
    * Picks up mappings from option keys shaped -A<javaPkg>=<asPkg>; for example the key
    * -Acom.a=x.a adds com.a mapped to x.a. The part before = must contain a dot, and keys with
    * nothing after = are skipped.
    */
   public void init(Map<String, String> options) {
      for (String key : options.keySet()) {
         if (key.startsWith("-A") && key.contains("=")) {
            String[] arr = key.split("=");
            if (arr.length > 1 && arr[0].indexOf(PACKAGE_SEPARATOR) > 0) {
               add(arr[0].substring(2), arr[1]);
            }
         }
      }
   }
   
   public void setIncludes(String packagesToInclude) {
      // A null or blank argument leaves the earlier list in place rather than clearing it; the
      // same holds for setExcludes.
      if(packagesToInclude != null && packagesToInclude.trim().length() > 0) {
         includes = packagesToInclude.split(",");
         for(int i = 0 ; i < includes.length; i++) {
            includes[i] = includes[i].trim(); 
         }
      }
   }
   
   public void setExcludes(String packagesToExclude) {
      if(packagesToExclude != null && packagesToExclude.trim().length() > 0) {
         excludes = packagesToExclude.split(",");
         for(int i = 0 ; i < excludes.length; i++) {
            excludes[i] = excludes[i].trim(); 
         }
      }
   }
   
   /**
    * Answers the question: can this package be accepted according to the inclusions/exclusions filters?
    * @param pkgName fully qualified package name
    * @return true if the package is accepted (include/exclude)
    */
   public boolean acceptPackage(String pkgName) {
      return canIncludePackage(pkgName) && !canExcludePackage(pkgName);
   }
   
   public void add(String javaPkg, String asPkg) {
      mappings.put(javaPkg, asPkg);
   }
   
   /**
    * Null or blank input comes back as is, and an exact mapping wins over any ancestor mapping.
    */
   public String map(String javaPkg) {
      if (javaPkg == null || javaPkg.trim().length() == 0) {
         return javaPkg;
      }
      if (mappings.containsKey(javaPkg)) {
         return mappings.get(javaPkg);
      }
      String[] arr = javaPkg.split("\\.");
      // i counts the segments moved into the remainder, so prefixes are tried longest first: for
      // com.a.b.c with mapping com.a to x, com.a.b misses, then com.a hits and gives x.b.c.
      for (int i = 1; i < arr.length; i++) {
         String pkg = join(arr, 0, arr.length - i);
         if (mappings.containsKey(pkg)) {
            String asPkg = mappings.get(pkg);
            String remaining = join(arr, arr.length - i, arr.length);
            return asPkg + "." + remaining;
         }
      }
      // The override replaces the whole package only when neither an exact nor an ancestor mapping
      // matched.
      return globalOverride != null ? globalOverride : javaPkg;
   }
   
   public boolean matchPackage(ParameterDeclaration param, String pkgName) {
      // Uses the string form of the parameter's type, cut before the last occurrence of the
      // parameter's simple name; not found or found at index 0 gives the empty string.
      String paramPkg = String.valueOf(param.getType());
      int pos = paramPkg.lastIndexOf(param.getSimpleName());
     
      paramPkg = (pos > 0) ? paramPkg.substring(0, pos) : "";
      return paramPkg.equals(pkgName);
   }
   
   public boolean matchPackage(FieldDeclaration field, String pkgName) {
      // Declaring type is a class, for enum values. 
      String fieldPkg = field.getDeclaringType().getPackage().getQualifiedName();
      return fieldPkg.equals(pkgName);
   }
   
   /**
    * For a type Inner nested in Outer in package p this gives p.Outer_Inner; in the default
    * package no leading dot is added.
    */
   public static String resolveQualifiedName(TypeDeclaration type) {
      String pkg = type.getPackage().getQualifiedName();
      if(pkg.length() > 0) {
         return pkg.concat(PACKAGE_SEPARATOR).concat(resolveClassName(type));
      }

      return resolveClassName(type);
   }
   
   
   /**
    * Appends the suffix to every class name and joins nesting levels with $: p.Outer.Inner with
    * suffix Ex gives p.OuterEx$InnerEx, and a null suffix gives p.Outer$Inner.
    */
   public static String qualifiedNameWithClassNamesSuffixed(TypeDeclaration type, String suffixForClassNames) {
      if(suffixForClassNames == null) {
         suffixForClassNames = "";
      }
      String qualifiedName = type.getQualifiedName();
      String pkgName = type.getPackage().getQualifiedName();
      int pkgNameLength = pkgName.length();
      String className = qualifiedName.substring(pkgNameLength + 1);
      // In the default package there is no separator to skip, so the substring taken above is
      // discarded and the whole qualified name is the class part.
      if(pkgNameLength == 0) {
         className = qualifiedName;
      }
      className = className.replace(PACKAGE_SEPARATOR, suffixForClassNames + NESTED_CLASS_SEPARATOR) + suffixForClassNames;
      String typeName ;
      if(pkgNameLength == 0) {
         typeName = className; 
      } else {
         typeName = pkgName + PACKAGE_SEPARATOR + className;
      }
      return typeName;
   }
   
   /**
    * Recurses up through the declaring types, so the names are joined with underscores, outermost
    * first.
    */
   public static String resolveClassName(TypeDeclaration type) {
      String name = type.getSimpleName();
      if (type.getDeclaringType() != null) {
         name = resolveClassName(type.getDeclaringType()) + "_" + name;
      }
      return name;
   }
   
   public static String resolveClassName(TypeDeclaration type, String name) {
      return resolveClassName(type) + "_" + name;
   }

   /**
    * Joins arr from start up to but not including end, with dots between; out-of-range bounds
    * return an empty string, and start equal to end also gives empty.
    */
   private String join(String[] arr, int start, int end) {
      if (start < 0 || start > arr.length) {
         return "";
      }
      if (end < start || end > arr.length) {
         return "";
      }
      StringBuffer buffer = new StringBuffer();
      for(int i = start; i < end; i ++) {
         if(i > start) {
            buffer.append(PACKAGE_SEPARATOR);
         }
         buffer.append(arr[i]);
      }
      return buffer.toString();
   }
   
   private boolean canIncludePackage(String pkgName) {
      boolean result = false;
      // With no include list every package is included.
      if(includes == null) {
         return !result;
      }
      for(String include : includes) {
         // A prefix counts only on a segment boundary: include com.a matches com.a and com.a.b but
         // not com.ab.
         if(pkgName.startsWith(include)) {
            int len = include.length();
            if(len == pkgName.length()) {
               result = true;
               break;
            }
            String remaining = pkgName.substring(len);
            if(remaining.startsWith(PACKAGE_SEPARATOR)) {
               result = true;
               break;
            }
         }
      }
      return result;
   }

   private boolean canExcludePackage(String pkgName) {
      boolean result = false;
      // With no exclude list nothing is excluded; otherwise the same segment-boundary rule as for
      // includes applies.
      if(excludes == null) {
         return result;
      }
      for(String exclude : excludes) {
         if(pkgName.startsWith(exclude)) {
            int len = exclude.length();
            if(len == pkgName.length()) {
               result = true;
               break;
            }
            String remaining = pkgName.substring(len);
            if(remaining.startsWith(PACKAGE_SEPARATOR)) {
               result = true;
               break;
            }
         }
      }
      return result;
   }   
}
