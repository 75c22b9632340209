/*
 * Stand-in for the data annotation of the SDK that the emitter serves: only the members the
 * emitter reads, with the defaults of com.vmware.emitter.annotation.impl.dataImpl.
 */
package com.vmware.vise.core.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a Java class as a data type, emitted as an ActionScript data class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface data {
   /** ActionScript class name; empty keeps the Java name. */
   String name() default "";
   /** ActionScript base class; empty for none. */
   String base() default "";
   /** Whether the class is marked [Bindable]. */
   boolean bindable() default true;
   /** Class alias to register; empty for the default alias. */
   String alias() default "";
}
