/*
 * Data class whose members test property naming: getter and setter pairs, a public field named
 * delete, and a getter with no setter.
 */
package com.acme.beans;

import com.vmware.vise.core.model.data;

@data
public class Bean {
   public String delete;
   private String url;
   private int x;

   public String getURL() {
      return url;
   }

   public void setURL(String url) {
      this.url = url;
   }

   public int getX() {
      return x;
   }

   public void setX(int x) {
      this.x = x;
   }

   public String getOnly() {
      return url;
   }
}
