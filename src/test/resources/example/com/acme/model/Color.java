/*
 * Plain enum in the example sources, carrying no data annotation.
 */
package com.acme.model;

public enum Color {
   RED, GREEN
}
