/*
 * Implements the service annotation interface as an ordinary object that returns fixed values:
 * BaseProxy as base, empty strings, and null interfaces.
 */
package com.vmware.emitter.annotation.impl;

import com.vmware.vise.core.model.service;

import java.lang.annotation.Annotation;

public class serviceImpl implements service {
  public String name() {return "";}
  public String base() {return "BaseProxy";}
  public String[] interfaces() {return null;}
  public String destination() {return "";}
  public Class<? extends Annotation> annotationType() {return null;}
}
