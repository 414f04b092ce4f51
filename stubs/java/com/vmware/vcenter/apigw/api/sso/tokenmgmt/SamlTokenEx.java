/* Stand-in for the sign-in service's token with its holder-of-key private key. */
package com.vmware.vcenter.apigw.api.sso.tokenmgmt;

import com.vmware.vim.sso.client.SamlToken;

import java.security.PrivateKey;
import java.util.Optional;

public class SamlTokenEx {
   private final SamlToken _token;
   private final PrivateKey _privateKey;

   public SamlTokenEx(SamlToken token, PrivateKey privateKey) {
      _token = token;
      _privateKey = privateKey;
   }

   public SamlToken getToken() {
      return _token;
   }

   public Optional<PrivateKey> getPrivateKey() {
      return Optional.ofNullable(_privateKey);
   }
}
