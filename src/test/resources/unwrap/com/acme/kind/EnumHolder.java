/*
 * Empty base class that Size extends in the unwrap sources.
 */
package com.acme.kind;

public class EnumHolder {
}
