/*
 * Serves as the annotation processing factory. It claims every annotation type through a wildcard
 * and declares no options. When there are type declarations to process, it hands out the processor
 * built by Configuration; otherwise it returns one that does nothing.
 */
package com.vmware.emitter.factory;

import com.sun.mirror.apt.AnnotationProcessor;
import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.apt.AnnotationProcessorFactory;
import com.sun.mirror.apt.AnnotationProcessors;
import com.vmware.emitter.Configuration;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

/**
 * Default AnnotationProcessorFactory implementation.
 * Will invoke {@link Configuration#getProcessor(AnnotationProcessorEnvironment)}
 * whenever any annotation has been encountered to enable
 * custom AnnotationProcessor's.
 */
public class DefaultEmitterFactory implements AnnotationProcessorFactory {

   /**
    * Wildcard to handle all annotations.
    * See {@link AnnotationProcessors}
    */
   private static final Collection supportedAnnotations =
      Collections.unmodifiableCollection(Arrays.asList(new String[]  {
         "*"
      }));

   /**
    * Empty, so this factory declares no processor options.
    */
   private static final Collection supportedOptions = Collections.emptySet();

   /**
    * {@inheritDoc}.
    */
   public Collection supportedOptions() {
      return supportedOptions;
   }

   /**
    * {@inheritDoc}.
    */
   public Collection supportedAnnotationTypes() {
      return supportedAnnotations;
   }

   /**
    * {@inheritDoc}.
    */
   public AnnotationProcessor getProcessorFor(
         final Set aTypeDeclarations,
         final AnnotationProcessorEnvironment aProcessorEnvironment) {
      // No-op default, used when the declaration set is empty.
      AnnotationProcessor processor = AnnotationProcessors.NO_OP;

      // Configuration is consulted only when declarations exist, so an empty set skips it
      // entirely.
      if (!aTypeDeclarations.isEmpty()) {
         processor = Configuration.getProcessor(aProcessorEnvironment);
      }
      return processor;
   }
}
