/* Stand-in for the platform's dotted version number. */
package com.vmware.vise.util;

public class Version implements Comparable<Version> {
   private final int[] _parts;

   public Version(String version) {
      String[] parts = version.trim().split("\\.");
      _parts = new int[parts.length];
      for (int i = 0; i < parts.length; i++) {
         _parts[i] = Integer.parseInt(parts[i]);
      }
   }

   @Override
   public int compareTo(Version other) {
      for (int i = 0; i < Math.max(_parts.length, other._parts.length); i++) {
         int mine = i < _parts.length ? _parts[i] : 0;
         int theirs = i < other._parts.length ? other._parts[i] : 0;
         if (mine != theirs) {
            return mine < theirs ? -1 : 1;
         }
      }
      return 0;
   }
}
