/* Stand-in for the platform's management server sessions: the servers of the inventory. */
package com.vmware.vise.vim.commons;

import com.vmware.vise.vim.commons.vcservice.VcService;

import stubs.Inventory;

public final class VimSessionUtil {
   private VimSessionUtil() {
   }

   public static VcService getServiceByClientId(String guid, String clientId) {
      if (!Inventory.get("vc.guid").equals(guid)) {
         throw new IllegalArgumentException("Unknown server: " + guid);
      }
      return new VcService(guid);
   }
}
