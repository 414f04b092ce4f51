/*
 * Stand-in for the platform's local proxy (sidecar) URL service. There is no
 * proxy here, so a URL is used as given.
 */
package com.vmware.vise.util.sidecar;

import java.net.URI;

public class SidecarUrlService {
   public enum CertificateAuthority {
      VECS
   }

   public URI createSidecarUrl(URI uri, CertificateAuthority certificateAuthority) {
      return uri;
   }
}
