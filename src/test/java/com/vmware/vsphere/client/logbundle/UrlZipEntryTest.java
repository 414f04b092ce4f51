/*
 * Checks how UrlZipEntry.getInstance picks an entry type from the URL scheme and the spec class.
 * File URLs give a FileZipEntry, and http in any letter case gives an HttpZipEntry. An
 * SCA-published spec over https gives an SsoOverRestZipEntry, and an unknown scheme gives an
 * IllegalArgumentException that names it.
 */
package com.vmware.vsphere.client.logbundle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vmware.vise.util.net.ssl.SSLConfigurationProvider;
import com.vmware.vise.util.sidecar.SidecarUrlService;

import org.junit.Test;

public class UrlZipEntryTest {
   private final SSLConfigurationProvider ssl = new SSLConfigurationProvider();
   private final SidecarUrlService sidecar = new SidecarUrlService();

   @Test
   public void dispatchesOnSchemeAndSpecType() {
      assertTrue(entry(spec(new LogBundleDownloadSpec(), "file:///tmp/a.tgz")) instanceof FileZipEntry);
      assertTrue(entry(spec(new LogBundleDownloadSpec(), "HTTP://h/a.tgz")) instanceof HttpZipEntry);
      assertTrue(entry(spec(new ScaPublishedLogBundleDownloadSpec(), "https://h/a.tgz"))
            instanceof SsoOverRestZipEntry);

      UrlZipEntry withVm = entry(spec(new LogBundleDownloadSpec(),
            "https://h/cgi-bin/vm-support.cgi?manifests=a&vm=ds/vm.vmx"));
      assertTrue(withVm instanceof HttpZipEntry);
      // The vm parameter is taken out of the entry's URL, while manifests stays.
      assertEquals("https://h/cgi-bin/vm-support.cgi?manifests=a", withVm.url.toString());

      try {
         entry(spec(new LogBundleDownloadSpec(), "ftp://h/a.tgz"));
         fail();
      } catch (IllegalArgumentException e) {
         assertEquals("Unsupported URI scheme: ftp", e.getMessage());
      }
   }

   private UrlZipEntry entry(LogBundleDownloadSpec spec) {
      // The second argument is null, and these dispatch checks pass without it.
      return UrlZipEntry.getInstance(spec, null, ssl, sidecar);
   }

   private static LogBundleDownloadSpec spec(LogBundleDownloadSpec spec, String url) {
      spec.bundleUrl = url;
      return spec;
   }
}
