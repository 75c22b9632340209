package com.vmware.emitter;

import com.sun.mirror.declaration.AnnotationMirror;
import com.sun.mirror.declaration.TypeDeclaration;
import com.vmware.emitter.annotation.impl.dataImpl;
import com.vmware.emitter.annotation.impl.serviceImpl;
import com.vmware.vise.core.model.data;
import com.vmware.vise.core.model.service;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Utilities for emitter related annotations.
 */
public final class AnnotationTypes {
   /** annotation types */
   public static final String TYPE_DATA = "data";
   public static final String TYPE_SERVICE = "service";
   public static final String TYPE_MANAGED = "managed";
   public static final String TYPE_READONLY = "readonly";
   public static final String TYPE_INTERNAL = "internal";
   public static final String TYPE_OPTIONAL = "optional";
   public static final String TYPE_WSDLNAME = "wsdlName";
   public static final String TYPE_LINK = "link";

   public static final String DEFAULT_LINK_TYPE = "String";
   public static final String ARRAY_LINK_TYPE = "Array";

   /**
    * extract annotation types for specified type
    * 
    * @param type TypeDeclaration instance
    * @return Collection of String instances containing the annotation types
    */
   public static Collection<String> getAnnotationTypes(TypeDeclaration type) {
      return AnnotationTypes.
            getAnnotationTypes(type.getAnnotationMirrors());
   }
   
   /**
    * extract annotation types for Collection of AnnotationMirror instances
    * 
    * @param mirrors Collection of AnnotationMirror instances
    * @return Collection of String instances containing the annotation types
    */
   public static Collection<String> getAnnotationTypes(Collection<AnnotationMirror> mirrors) {
      // A set, so repeated simple names collapse; no mirrors gives an empty set.
      HashSet<String> set = new HashSet<String>();

      Iterator<AnnotationMirror> iter = mirrors.iterator();
      while (iter.hasNext()) {
         AnnotationMirror mirror = iter.next();
         // Only the simple name after the last dot is kept, e.g. "x.y.managed" gives "managed", so
         // same-named annotations from different packages are not told apart.
         String[] arr = String.valueOf(mirror.getAnnotationType()).
            split("\\.");
         String type = arr[arr.length - 1];

         // Callers checking for service through this method also accept managed types.
         if (AnnotationTypes.TYPE_MANAGED.equals(type)) {
            // a managed annotation also counts as a service annotation
            set.add(AnnotationTypes.TYPE_SERVICE);
         }
         set.add(type);
      }

      return set;
   }

   /**
    * Checks for the presence of an annotation type within the 
    * specified collection of AnnotationMirror instances.
    * 
    * @param mirrors Collection of AnnotationMirror instances
    * @param annotationType the AnnotationType to look for
    * @return true if the annotation type could be extracted, else false
    */
   public static boolean hasAnnotation(Collection<AnnotationMirror> mirrors,
                                       String annotationType) {

      // Unlike getAnnotationTypes, a managed annotation is not counted as service here.
      Iterator<AnnotationMirror> iter = mirrors.iterator();

      while (iter.hasNext()) {
         AnnotationMirror mirror = iter.next();
         String[] arr = String.valueOf(mirror.getAnnotationType()).
            split("\\.");
         String t = arr[arr.length - 1];
         if (annotationType.equals(t)) return true;
      }

      return false;
   }

   /**
    * get or create a service annotation instance for the specified type.
    * If no service annotation was found for the specified type then a new
    * serviceImpl instance will be created and returned
    * 
    * @param type the TypeDeclaration to extract the service annotation for.
    * @return an instance of service containing the values declared
    * on the annotation, or a new serviceImpl if none was found
    */
   public static service getOrCreateServiceAnnotation(TypeDeclaration type) {
      // getAnnotation returns null when the annotation is absent, so a default instance is used
      // and callers never get null.
      service serviceAnnotation = type.getAnnotation(service.class);

      if (serviceAnnotation == null) {
         serviceAnnotation = new serviceImpl();
      }

      return serviceAnnotation;
   }

   /**
    * gets or creates a data annotation instance that exposes the annotation members
    * of the specified TypeDeclaration and if no data annotation is found a new
    * dataImpl instance will be created and returned.
    * 
    * @param type the TypeDeclaration to extract the data annotation from
    * @return a data instance containing the members of the data annotation
    * of the specified type.
    */
   public static data getOrCreateDataAnnotation(TypeDeclaration type) {
      // Same fallback as for service, giving default member values when the type has no data
      // annotation.
      data dataAnnotation = type.getAnnotation(data.class);

      if (dataAnnotation == null) {
         dataAnnotation = new dataImpl();
      }

      return dataAnnotation;
   }
}
