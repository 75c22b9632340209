/*
 * Minimal data class that Person holds in its addresses list.
 */
package com.acme.model;

import com.vmware.vise.core.model.data;

@data
public class Address {
   public String city;
}
