/*
 * Data class extending Entity, with a primitive array, a generic list of data objects and one
 * getter/setter property.
 */
package com.acme.model;

import com.vmware.vise.core.model.data;

import java.util.List;

/** A person. */
@data
public class Person extends Entity {
   public String name;
   public float[] scores;
   public List<Address> addresses;
   private int age;

   public int getAge() {
      return age;
   }

   public void setAge(int age) {
      this.age = age;
   }
}
