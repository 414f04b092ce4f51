/* Stand-in for the platform's management server ticket service. */
package com.vmware.vise.vim.commons;

import com.vmware.vim.binding.vim.SessionManager;

import java.util.UUID;

public final class VcServiceUtil {
   private VcServiceUtil() {
   }

   public static SessionManager.GenericServiceTicket acquireGenericServiceTicketByClientId(
         String clientId, String url, String serviceGuid) {
      // A random UUID is made here; the platform gets the ticket from the server.
      return new SessionManager.GenericServiceTicket(UUID.randomUUID().toString());
   }
}
