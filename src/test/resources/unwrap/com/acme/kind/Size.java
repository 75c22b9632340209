/*
 * Data class extending EnumHolder, whose values sit in a nested enum.
 */
package com.acme.kind;

import com.vmware.vise.core.model.data;

@data
public class Size extends EnumHolder {
   public enum Value {
      SMALL, LARGE
   }
}
