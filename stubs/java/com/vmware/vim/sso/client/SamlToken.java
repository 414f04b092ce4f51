/* Stand-in for the sign-in service's SAML token. */
package com.vmware.vim.sso.client;

public class SamlToken {
   private final String _xml;

   public SamlToken(String xml) {
      _xml = xml;
   }

   public String toXml() {
      return _xml;
   }
}
