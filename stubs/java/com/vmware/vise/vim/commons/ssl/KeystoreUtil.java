/* Stand-in for the platform's certificate store: the trust store kept in truststore.p12. */
package com.vmware.vise.vim.commons.ssl;

import java.io.InputStream;
import java.security.KeyStore;

public final class KeystoreUtil {
   private KeystoreUtil() {
   }

   public static KeyStore getKeyStore() throws Exception {
      KeyStore keyStore = KeyStore.getInstance("PKCS12");
      try (InputStream in = KeystoreUtil.class.getResourceAsStream("/truststore.p12")) {
         keyStore.load(in, "changeit".toCharArray());
      }
      return keyStore;
   }
}
