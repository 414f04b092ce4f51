/* Stand-in for the management server's service directory. */
package com.vmware.vim.binding.vim;

public class ServiceDirectory {
   public enum ServiceProtocol {
      vimApi
   }
}
