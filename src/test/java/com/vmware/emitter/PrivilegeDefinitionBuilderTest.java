/*
 * Loads privilege definition XML from the privileges resources and checks the ids built from
 * nested groups and the error message for each malformed file.
 */
package com.vmware.emitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class PrivilegeDefinitionBuilderTest {
   private static final String DIR = Emit.RESOURCES + "privileges/";

   @Test
   public void nestedGroupsJoinTheirNames() {
      // Each id is prefixed by its enclosing group names joined with dots, as in A.B.Read.
      assertEquals(Arrays.asList("A.B.Read", "A.B.Write", "C.Use"),
            new PrivilegeDefinitionBuilder().loadPrivileges(DIR + "nested.xml"));
   }

   @Test
   public void malformedFilesAreRefused() {
      String[][] cases = {
         {"mixed.xml", "either groups or privileges, but not both"},
         {"noname.xml", "Missing group name tag"},
         {"blankid.xml", "Missing value for \"id\""},
         {"outside.xml", "Privileges must be contained in a group"},
         {"twoids.xml", "Multiple values for \"id\""},
         {"root.xml", "<privileges> node not found"},
      };
      for (String[] c : cases) {
         RuntimeException e = assertThrows(c[0], RuntimeException.class,
               () -> new PrivilegeDefinitionBuilder().loadPrivileges(DIR + c[0]));
         // Only part of the message is matched, so the text around it may differ.
         assertTrue(c[0] + ": " + e.getMessage(), e.getMessage().contains(c[1]));
      }
   }
}
