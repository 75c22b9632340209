/*
 * Money subclass; TypeConverterTest expects its fields to be mapped like Money's.
 */
package com.acme.types;

public class Euro extends Money {
}
