/* Stand-in for the platform's management server endpoint. */
package com.vmware.vise.vim.commons.vcservice;

public class ServiceEndpointEx {
   public String instanceName;
   private final String _protocol;
   private final String _vcGuid;

   public ServiceEndpointEx(String protocol, String vcGuid, String instanceName) {
      _protocol = protocol;
      _vcGuid = vcGuid;
      this.instanceName = instanceName;
   }

   public String getProtocol() {
      return _protocol;
   }

   public String getVcGuid() {
      return _vcGuid;
   }
}
