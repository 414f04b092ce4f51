/* Stand-in for the platform's TLS settings. */
package com.vmware.vise.util.net.ssl;

public class SSLConfigurationProvider {
   private static final String[] PROTOCOLS = { "TLSv1.2", "TLSv1.3" };

   public String[] getEnabledProtocols() {
      return PROTOCOLS.clone();
   }
}
