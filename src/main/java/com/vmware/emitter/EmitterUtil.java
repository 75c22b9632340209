package com.vmware.emitter;

import com.sun.mirror.declaration.ClassDeclaration;
import com.sun.mirror.declaration.EnumDeclaration;
import com.sun.mirror.declaration.InterfaceDeclaration;
import com.sun.mirror.declaration.Modifier;
import com.sun.mirror.declaration.TypeDeclaration;
import com.sun.mirror.type.ClassType;

import java.util.Collection;

/**
 * Utilities for inspecting type declarations and their modifiers.
 */
public class EmitterUtil {
   /**
    * Returns true if type is abstract.
    * 
    * @param type
    */
   public static boolean isAbstract(TypeDeclaration type) {
      // A null exclude means only ABSTRACT is checked.
      return EmitterUtil.testModifiers(
            type.getModifiers(), Modifier.ABSTRACT, null);
   }

   /**
    * Determines whether a given type is public and non-static.
    * 
    * @param type
    * @return true if type is public and non-static otherwise false 
    */
   public static boolean isNonStaticPublic(TypeDeclaration type) {
      return isPublic(type, true);
   }

   /**
    * Determines whether a given type is public.
    * 
    * @param type
    * @return true if type is public otherwise false 
    */
   public static boolean isPublic(TypeDeclaration type) {
      return isPublic(type, false);
   }
   
   /**
    * The class can be either public or non-static public.
    * 
    * @param type is checked to be public
    * @param nonStatic should be true if the type must be non-static, otherwise
    *         the static modifier is not checked.
    * @return true if type is public or if nonStatic is true type is non-static
    *         and public, otherwise false.
    */
   public static boolean isPublic(TypeDeclaration type, boolean nonStatic) {
      Modifier includeModifier = Modifier.PUBLIC;
      Modifier excludeModifier = nonStatic ? Modifier.STATIC : null;
      
      return EmitterUtil.testModifiers(type.getModifiers(),
            includeModifier, excludeModifier);
   }

   public static boolean isJavaPackage(TypeDeclaration type) {
      boolean result = false;
      if (type != null && type.getPackage() != null) {
         // Any package starting with "java" matches, including "javax".
         result = type.getPackage().getQualifiedName().startsWith("java");
      }

      return result;
   }

   public static boolean isOfTypeThrowable(TypeDeclaration type) {
      boolean result = false;
      if (type instanceof ClassDeclaration) {
         // Don't scan java package types
         if (type.getQualifiedName().startsWith("java")) return false;
         
         ClassDeclaration t = (ClassDeclaration)type;
         String throwableClassName = Throwable.class.getName();
         // Walks the superclass chain and returns true only if a proper superclass is Throwable.
         // It stops when the superclass is not a ClassType, as for Object.
         do {
            if (t == null || !(t.getSuperclass() instanceof ClassType)) {
               break;
            }
            t = t.getSuperclass().getDeclaration();
            if (t != null && throwableClassName.equals(t.getQualifiedName())) {
               result = true;
               break;
            }
         } while (true);
      }
      
      return result;
   }
   
   /**
    * This method takes one modifier as implicit modifier that the given
    * collection of modifiers must have and one modifier as excluded
    * modifier that the collection must not have.
    * 
    * @param modifiers
    * @param include the modifier that list of modifiers must include
    * @param exclude the modifier that list of modifiers must not include
    * @return true if the given list of modifiers includes includedModifier
    *          and does not include excluded modifier, otherwise false.
    */
   public static boolean testModifiers(Collection<Modifier> modifiers,
         Modifier include, Modifier exclude) {
      Modifier [] includes = null;
      Modifier [] excludes = null;
      
      if (include != null) includes = new Modifier[]{include};
      if (exclude != null) excludes = new Modifier[]{exclude};
      
      return EmitterUtil.testModifiers(modifiers, includes, excludes);
   }
   
   /**
    * Check if the modifiers parameter has included and not excluded modifiers.
    * <p/> 
    * Each of the given includes modifiers must be present in the given 
    * list of modifiers. And none of the excluded modifiers must be present in
    * the given list of modifiers.
    * 
    * @param modifiers
    * @param includes modifiers with which the given list of modifiers must have
    * @param excludes modifiers that the given list of modifiers must not have
    * @return true if the given list of modifiers includes includes modifiers and 
    *          does not include excludes modifier, otherwise false.
    */
   public static boolean testModifiers(Collection<Modifier> modifiers,
         Modifier [] includes, Modifier [] excludes) {
      // A null collection is rejected even when nothing is required.
      if (modifiers == null) return false;
      // A null array places no constraint.
      if (includes != null) {
         for (Modifier modifier : includes) {
            if (!modifiers.contains(modifier)) return false;
         }
      }
      if (excludes != null) {
         for (Modifier modifier : excludes) {
            if (modifiers.contains(modifier)) return false;
         }
      }
      return true;
   }
   
   /**
    * Check if the given type has the given annotation.
    * 
    * @param type is checked for the annotation
    * @param annotationType is the annotation that type must have
    * @return true if type has the annotation, otherwise false.
    */
   public static boolean hasAnnotation(TypeDeclaration type, 
         String annotationType) {
      if (type == null) return false;
      Collection<String> annotations =
         AnnotationTypes.getAnnotationTypes(type);
      // Direct annotations only, with managed also counted as service.
      boolean result = annotations != null && annotations.contains(annotationType);
      if (!result) {
         // Try to find annotation from the declaring type
         if (AnnotationTypes.TYPE_DATA.equals(annotationType)) {
            result = hasAnnotation(type.getDeclaringType(), annotationType);
            if (!result && type instanceof ClassDeclaration) {
               // Try to find annotation from class superclass
               ClassDeclaration classType = (ClassDeclaration)type;
               // Stops before Object, so the walk ends at the last user superclass.
               if (classType.getSuperclass() != null && 
                     !Object.class.getName().equals(
                           classType.getSuperclass().getDeclaration().getQualifiedName())) {
                  result = hasAnnotation(
                        classType.getSuperclass().getDeclaration(), 
                        annotationType);
               }
            }
         }
      }
      
      return result;
   }
   
   /**
    * Tests is type may be used as data type for Managed Object.
    * 
    * @param type
    * @param allowTypesWithoutAnnotation should be true if types without 
    *        @data annotation is allowed otherwise false.
    */
   public static boolean hasDataAnnotation(TypeDeclaration type,
         boolean allowTypesWithoutAnnotation) {
      boolean result = false;
      
      // Managed and service types are not data.
      if ((hasAnnotation(type, AnnotationTypes.TYPE_MANAGED)) || 
         (hasAnnotation(type, AnnotationTypes.TYPE_SERVICE))) return false;
      
      // Java types are neither data
      if (type == null) result = false;
      else if (type.getQualifiedName().startsWith("java")) result = false;
      // Types that are not throwables, enums or interfaces are allowed if
      // types without annotation are also allowed.
      else if ((allowTypesWithoutAnnotation) && 
            (!isOfTypeThrowable(type)) && 
            !(type instanceof EnumDeclaration) && 
            !(type instanceof InterfaceDeclaration)) {
         result = true;
      }
      // Other types must be explicitly declared to be data
      else result = EmitterUtil.hasAnnotation(type, AnnotationTypes.TYPE_DATA);
      return result;
   }
}
