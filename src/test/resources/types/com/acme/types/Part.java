/*
 * Empty data class used as the element type of Holder's arrays and collections.
 */
package com.acme.types;

import com.vmware.vise.core.model.data;

@data
public class Part {
}
