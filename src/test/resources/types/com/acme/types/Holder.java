/*
 * Data class with one field for each kind of type that TypeConverterTest checks: arrays,
 * collections and the mapped Money types.
 */
package com.acme.types;

import com.vmware.vise.core.model.data;

import java.util.Map;
import java.util.Set;

@data
public class Holder {
   public int[] ints;
   public byte[] bytes;
   public String[] names;
   public Part[] parts;
   public Set<Part> set;
   public Map<String, Part> map;
   public Money price;
   public Euro euro;
}
