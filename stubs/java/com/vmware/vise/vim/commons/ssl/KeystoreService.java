/* Stand-in for the platform's certificate store service. */
package com.vmware.vise.vim.commons.ssl;

import java.security.KeyStore;

public class KeystoreService {
   public KeyStore getKeyStore() throws Exception {
      return KeystoreUtil.getKeyStore();
   }
}
