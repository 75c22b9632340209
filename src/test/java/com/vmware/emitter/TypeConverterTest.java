/*
 * Emits the types sources once for all tests, with Money mapped to as.fin.Currency, and checks the
 * field types and array metadata in the Holder ActionScript.
 */
package com.vmware.emitter;

import static com.vmware.emitter.Emit.assertHas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Field types of a data class, as TypeConverter gives them.
 */
public class TypeConverterTest {
   private static String holder;

   @BeforeClass
   public static void emitHolder() throws Exception {
      holder = Emit.read(Emit.emit("types", "-Atype.mappings=com.acme.types.Money:as.fin.Currency"),
            "com/acme/types/Holder.as");
   }

   @Test
   public void arrays() {
      assertHas(holder,
            "[ArrayElementType(\"int\")]\n   public var ints:Array;",
            "import flash.utils.ByteArray;",
            "\n   \n   public var bytes:ByteArray;",
            "[ArrayElementType(\"String\")]\n   public var names:Array;",
            "[ArrayElementType(\"com.acme.types.Part\")]\n   public var parts:Array;");
   }

   @Test
   public void collections() {
      assertHas(holder,
            "[ArrayElementType(\"com.acme.types.Part\")]\n   public var set:Array;",
            "\n   \n   public var map:Object;");
   }

   @Test
   public void typeMappingsCoverSubclasses() {
      // euro is declared as Euro, a subclass of Money, and still takes the mapped type.
      assertHas(holder, "import as.fin.Currency;", "public var price:Currency;", "public var euro:Currency;");
   }
}
