/* Stand-in for the platform's string helper. */
package com.vmware.vise.util;

public final class StringUtil {
   private StringUtil() {
   }

   public static boolean isNullOrEmpty(String value) {
      return value == null || value.isEmpty();
   }
}
