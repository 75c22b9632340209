/*
 * Service interface with an empty base, overloaded remove methods, and data-typed parameters and
 * result.
 */
package com.acme.service;

import com.acme.model.Person;
import com.vmware.vise.core.model.service;

/** Finds and keeps people. */
@service(base = "")
public interface PersonService {
   Person find(String id);

   void save(Person person);

   void remove(String id);

   void remove(Person person);
}
