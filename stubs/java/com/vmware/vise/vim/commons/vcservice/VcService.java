/* Stand-in for the platform's connection to a management server, described by the inventory. */
package com.vmware.vise.vim.commons.vcservice;

import com.vmware.vim.binding.vim.ServiceDirectory;
import com.vmware.vim.binding.vim.ServiceInstanceContent;

import stubs.Inventory;

public class VcService {
   private final String _guid;

   public VcService(String guid) {
      _guid = guid;
   }

   public ServiceInstanceContent getServiceInstanceContent() {
      return new ServiceInstanceContent(_guid);
   }

   public ServiceEndpointEx[] getServiceEndPoints() {
      return new ServiceEndpointEx[] { new ServiceEndpointEx(
            ServiceDirectory.ServiceProtocol.vimApi.name(), _guid,
            Inventory.get("vc.instanceName")) };
   }

   public String getServiceUrl() {
      return Inventory.get("vc.serviceUrl");
   }
}
