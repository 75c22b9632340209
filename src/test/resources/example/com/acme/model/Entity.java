package com.acme.model;

import com.vmware.vise.core.model.data;

/** Anything stored with an id. */
@data
public class Entity {
   public String id;
}
