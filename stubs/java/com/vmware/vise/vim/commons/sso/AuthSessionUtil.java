/* Stand-in for the platform's sign-in session: a token of the session in a domain. */
package com.vmware.vise.vim.commons.sso;

import com.vmware.vcenter.apigw.api.sso.SsoDomain;
import com.vmware.vcenter.apigw.api.sso.tokenmgmt.SamlTokenEx;
import com.vmware.vim.sso.client.SamlToken;

import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;

public final class AuthSessionUtil {
   private static PrivateKey _privateKey;

   private AuthSessionUtil() {
   }

   public static synchronized SamlTokenEx getSsoTokenEx(SsoDomain domain, String clientId)
         throws NoSuchAlgorithmException {
      if (_privateKey == null) {
         _privateKey = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate();
      }
      // Self-built assertion text; the platform returns the session's token issued at sign-in.
      SamlToken token = new SamlToken("<saml:Assertion Subject=\"" + clientId
            + "\" Domain=\"" + domain.getName() + "\"/>");
      return new SamlTokenEx(token, _privateKey);
   }
}
