/*
 * Checked exception in the example sources, with public key and message fields.
 */
package com.acme.model;

public class NotFoundException extends Exception {
   public String key;
   public String message;
}
