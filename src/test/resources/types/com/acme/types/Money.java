/*
 * Plain class that TypeConverterTest maps to as.fin.Currency by option.
 */
package com.acme.types;

public class Money {
}
