/* Stand-in for the sign-in service's SSO-over-REST request. */
package com.vmware.cis.services.common.sso;

import com.vmware.vim.sso.http.Request;

import java.net.URL;

public class SsoOverRestRequest {
   private final Request.Method _method;
   private final URL _url;

   public SsoOverRestRequest(Request.Method method, URL url, byte[] body) {
      _method = method;
      _url = url;
   }

   public Request.Method getMethod() {
      return _method;
   }

   public URL getUrl() {
      return _url;
   }
}
