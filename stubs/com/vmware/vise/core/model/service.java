/*
 * Stand-in for the service annotation of the SDK that the emitter serves: only the members the
 * emitter reads, with the defaults of com.vmware.emitter.annotation.impl.serviceImpl.
 */
package com.vmware.vise.core.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a Java interface or class as a service, emitted as an ActionScript proxy.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface service {
   /** ActionScript class name; empty keeps the Java name. */
   String name() default "";
   /** ActionScript base class; "BaseProxy" is replaced by -Aservice.base, empty gives RemoteObject. */
   String base() default "BaseProxy";
   /** ActionScript interfaces the proxy implements. */
   String[] interfaces() default {};
   /** Remote destination; empty gives the Java name with a lower-case first letter. */
   String destination() default "";
}
