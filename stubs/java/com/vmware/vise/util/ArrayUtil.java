/* Stand-in for the platform's array helper. */
package com.vmware.vise.util;

public final class ArrayUtil {
   private ArrayUtil() {
   }

   public static boolean isNullOrEmpty(Object[] array) {
      return array == null || array.length == 0;
   }
}
