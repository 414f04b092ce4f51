/* Stand-in for the management server's service content. */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class ServiceInstanceContent {
   private final String _serverGuid;

   public ServiceInstanceContent(String serverGuid) {
      _serverGuid = serverGuid;
   }

   public ManagedObjectReference getDiagnosticManager() {
      return new ManagedObjectReference("DiagnosticManager", "DiagMgr", _serverGuid);
   }
}
