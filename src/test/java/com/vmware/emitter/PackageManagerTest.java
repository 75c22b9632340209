/*
 * Checks how PackageManager maps Java packages to ActionScript packages, from -A options, from add
 * and from a global override, and its include and exclude filters, which match only whole
 * dot-separated prefixes.
 */
package com.vmware.emitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class PackageManagerTest {

   @Test
   public void longestPrefixMappingFromOptions() {
      Map<String, String> options = new HashMap<String, String>();
      options.put("-Acom.acme=as", null);
      options.put("-Acom.acme.model=as.m", null);
      options.put("-Adest=out", null);
      PackageManager pkgMgr = new PackageManager(null);
      pkgMgr.init(options);
      // Both com.acme and com.acme.model match here, and the longer one wins: as.m replaces
      // com.acme.model and .sub is kept.
      assertEquals("as.m.sub", pkgMgr.map("com.acme.model.sub"));
      assertEquals("as.other", pkgMgr.map("com.acme.other"));
      assertEquals("as", pkgMgr.map("com.acme"));
      // dest maps to itself although -Adest=out is among the options, so that entry is not read as
      // a mapping.
      assertEquals("dest", pkgMgr.map("dest"));
   }

   @Test
   public void globalOverrideTakesUnmappedPackages() {
      PackageManager pkgMgr = new PackageManager("flat");
      pkgMgr.add("org", "o");
      // Every package without a mapping of its own goes to the single given package, while mapped
      // ones keep theirs.
      assertEquals("flat", pkgMgr.map("com.acme.model"));
      assertEquals("o.x", pkgMgr.map("org.x"));
   }

   @Test
   public void includesAndExcludesEndAtADot() {
      PackageManager pkgMgr = new PackageManager(null);
      pkgMgr.setIncludes("com.acme, org.x");
      pkgMgr.setExcludes("com.acme.secret");
      assertTrue(pkgMgr.acceptPackage("com.acme"));
      assertTrue(pkgMgr.acceptPackage("com.acme.model"));
      assertTrue(pkgMgr.acceptPackage("org.x"));
      // com.acmex starts with the include text but not at a dot, so it is rejected;
      // com.acme.secretive escapes the exclude the same way.
      assertFalse(pkgMgr.acceptPackage("com.acmex"));
      assertFalse(pkgMgr.acceptPackage("net"));
      assertFalse(pkgMgr.acceptPackage("com.acme.secret.y"));
      assertTrue(pkgMgr.acceptPackage("com.acme.secretive"));
   }
}
