/* Stand-in for the management server's session manager. */
package com.vmware.vim.binding.vim;

public class SessionManager {
   public static class GenericServiceTicket {
      private final String _id;

      public GenericServiceTicket(String id) {
         _id = id;
      }

      public String getId() {
         return _id;
      }
   }
}
