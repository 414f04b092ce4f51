/* Stand-in for the platform's argument validation helper. */
package com.vmware.vise.util;

public final class ValidationUtil {
   private ValidationUtil() {
   }

   public static void paramsNotNull(Object[] params) {
      for (int i = 0; i < params.length; i++) {
         if (params[i] == null) {
            throw new IllegalArgumentException("Parameter " + i + " is null.");
         }
      }
   }
}
