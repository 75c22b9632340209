/*
 * Implements the data annotation interface as an ordinary object that returns fixed values: empty
 * strings, and true for bindable.
 */
package com.vmware.emitter.annotation.impl;

import com.vmware.vise.core.model.data;

import java.lang.annotation.Annotation;

public class dataImpl implements data {
    public String name() {return "";}
    public String base() {return "";}
    public boolean bindable() {return true;}
    public String alias() {return "";}
    public Class<? extends Annotation> annotationType() {return null;}
}
