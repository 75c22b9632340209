/*
 * Checks how Configuration.getOptionValue reads values from apt-style options, where each whole
 * -Akey=value string is a map key with a null value; the environment is a proxy whose every method
 * returns that map.
 */
package com.vmware.emitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.mirror.apt.AnnotationProcessorEnvironment;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ConfigurationTest {

   @Test
   public void optionValues() {
      Map<String, String> options = new HashMap<String, String>();
      options.put("-Adest=out", null);
      options.put("-AincludeInternal", null);
      options.put("-Apkg", "as");
      AnnotationProcessorEnvironment env = (AnnotationProcessorEnvironment) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {AnnotationProcessorEnvironment.class},
            (proxy, method, args) -> options);
      assertEquals("out", Configuration.getOptionValue(env, "-Adest="));
      // The option is present without =, and asking for it with = gives null.
      assertNull(Configuration.getOptionValue(env, "-AincludeInternal="));
      // An option held with a map value yields that value.
      assertEquals("as", Configuration.getOptionValue(env, "-Apkg"));
      assertNull(Configuration.getOptionValue(env, "-Aexcludes="));
   }
}
