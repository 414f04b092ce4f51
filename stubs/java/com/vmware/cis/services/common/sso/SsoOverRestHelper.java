/*
 * Stand-in for the sign-in service's SSO-over-REST signing: an Authorization
 * header with the token and a signature of method and URL.
 */
package com.vmware.cis.services.common.sso;

import com.vmware.vim.sso.client.SamlToken;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;

public final class SsoOverRestHelper {
   private SsoOverRestHelper() {
   }

   public static Map<String, String> calcAuthHeader(SsoOverRestRequest request,
         PrivateKey privateKey, SamlToken token, int chunkSize)
         throws GeneralSecurityException {
      Signature signature = Signature.getInstance("SHA256withRSA");
      signature.initSign(privateKey);
      signature.update((request.getMethod() + " " + request.getUrl())
            .getBytes(StandardCharsets.UTF_8));
      Base64.Encoder base64 = Base64.getEncoder();
      return Collections.singletonMap("Authorization", "SIGN token=\""
            + base64.encodeToString(token.toXml().getBytes(StandardCharsets.UTF_8))
            + "\", signature=\"" + base64.encodeToString(signature.sign()) + "\"");
   }
}
