/* Stand-in for the platform's managed object helper, over the stand-in bindings and inventory. */
package com.vmware.vise.vim.commons;

import com.vmware.vim.binding.vim.DiagnosticManager;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import stubs.Inventory;

public final class ManagedObjectUtil {
   private static final String FOLDER_TYPE = "Folder";

   private ManagedObjectUtil() {
   }

   public static Object getManagedObjectByClientId(ManagedObjectReference ref, String clientId) {
      // Only DiagnosticManager and Task resolve, and other types throw; the platform resolves a
      // managed object of any type.
      VimSessionUtil.getServiceByClientId(ref.getServerGuid(), clientId);
      if ("DiagnosticManager".equals(ref.getType())) {
         return new DiagnosticManager(ref.getServerGuid());
      } else if ("Task".equals(ref.getType())) {
         return new Task();
      }
      throw new IllegalArgumentException("Unknown managed object: " + ref.getType());
   }

   public static ManagedObjectReference getRootFolder(String guid) {
      return new ManagedObjectReference(FOLDER_TYPE, Inventory.get("vc.rootFolder"), guid);
   }

   public static boolean isRootFolder(ManagedObjectReference ref) {
      return getRootFolder(Inventory.get("vc.guid")).equals(ref);
   }
}
