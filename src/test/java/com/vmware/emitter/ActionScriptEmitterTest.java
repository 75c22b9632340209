/*
 * Emits the beans sources through Emit and checks the ActionScript written for their data class,
 * and that a malformed alias mapping makes the run fail.
 */
package com.vmware.emitter;

import static com.vmware.emitter.Emit.assertHas;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class ActionScriptEmitterTest {

   @Test
   public void beanPropertiesAndKeywords() throws Exception {
      String bean = Emit.read(Emit.emit("beans"), "com/acme/beans/Bean.as");
      // The public field delete, an ActionScript keyword, comes out as delete_0.
      assertHas(bean, "public var URL:String;", "public var x:int;", "public var delete_0:String;");
      // getOnly has no setter in Bean, and no property of that name may appear.
      assertFalse(bean.contains("only"));
   }

   @Test
   public void badAliasMappingIsRefused() {
      RuntimeException e = assertThrows(RuntimeException.class,
            () -> Emit.emit("beans", "-Aalias.mappings=com.acme.beans.Bean"));
      assertEquals("Invalid alias mapping: com.acme.beans.Bean", e.getCause().getMessage());
   }
}
