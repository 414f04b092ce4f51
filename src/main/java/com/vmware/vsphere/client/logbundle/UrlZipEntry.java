/*
 * Copies one local or remote log bundle into an open zip stream while advancing a download task's
 * progress. getInstance reads a LogBundleDownloadSpec and picks a subclass: SSO-over-REST for
 * SCA-published specs, a file reader for file URIs, and an HTTP reader for http or https. write
 * calls the subclass's connect, copies the stream in 64 KiB chunks, turns bytes into percentage
 * points of the task, and closes the stream through cleanup. connect may set contentLength, which
 * write reads only after connect returns.
 */
package com.vmware.vsphere.client.logbundle;

import com.vmware.sso.tokenmgmt.SsoDomainHelper;
import com.vmware.vcenter.apigw.api.sso.SsoDomain;
import com.vmware.vise.util.net.ssl.SSLConfigurationProvider;
import com.vmware.vise.util.sidecar.SidecarUrlService;
import com.vmware.vsphere.client.logbundle.exception.ReadIOException;
import com.vmware.vsphere.client.logbundle.exception.WriteIOException;
import com.vmware.vsphere.client.logbundle.helper.DownloadingLogsTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.KeyStore;
import java.util.zip.ZipOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class UrlZipEntry {
   private static final Log _logger = LogFactory.getLog(UrlZipEntry.class);
   private static final int MAX_BYTES_FOR_READ = 0x10000;
   private static final String FILE_SCHEME = "file";
   private static final String HTTP_SCHEME = "http";
   private static final String HTTPS_SCHEME = "https";
   private static final String VM_PARAM_SEARCH_PATTERN = "&vm=";
   private static final double MINIMUM_TASK_UPDATE_THRESHOLD = 3.0;
   private static final int INITAL_PROGRESS_UPDATE_PERCENTS = 2;


   /**
    * spec.bundleUrl must be non-null, and outside the SCA case the URL needs a scheme, since the
    * scheme is lower-cased before comparison.
    */
   public static UrlZipEntry getInstance(
         LogBundleDownloadSpec spec,
         KeyStore ks,
         SSLConfigurationProvider sslConfigProvider,
         SidecarUrlService sidecarUrlService) {
      String bundleUrl = spec.bundleUrl;

      // we may receive the URL with a 'vm' parameter holding the path of a VM log
      String vmPath = null;
      int indexOfSearchPattern = bundleUrl.indexOf(VM_PARAM_SEARCH_PATTERN);
      if (indexOfSearchPattern >= 0) {
         vmPath = bundleUrl.substring(indexOfSearchPattern + VM_PARAM_SEARCH_PATTERN.length());
         // ensure url without vm parameter
         bundleUrl = bundleUrl.substring(0, indexOfSearchPattern);
      }

      URI url = URI.create(bundleUrl);
      SsoDomain ssoDomain = null;
      if (spec.ssoDomainId != null) {
         // Resolved only when an id is given. A null domain makes SsoOverRestZipEntry fall back to
         // the local domain.
         ssoDomain = SsoDomainHelper.valueOf(spec.ssoDomainId, null, null);
      }

      // The SCA-Supplied bundle should be validated using SSO-over-REST
      if (spec instanceof ScaPublishedLogBundleDownloadSpec) {
         // This test comes before the scheme check, so SCA-published specs use SSO-over-REST for
         // any scheme and ignore vmPath and encryptPassword.
         return new SsoOverRestZipEntry(url, ssoDomain, ks, sslConfigProvider, sidecarUrlService);
      }

      String uriScheme = url.getScheme();
      // compare the scheme in lowercase
      uriScheme = uriScheme.toLowerCase();
      if (FILE_SCHEME.equals(uriScheme)) {
         return new FileZipEntry(url);
      } else if (HTTP_SCHEME.equals(uriScheme) ||
            HTTPS_SCHEME.equals(uriScheme)) {
         // Only this branch uses the extracted vmPath and the password. For a file URI they are
         // dropped.
         HttpZipEntry resultEntry = new HttpZipEntry(url, spec, ks, sslConfigProvider, sidecarUrlService);
         if (vmPath != null) {
            resultEntry.setVmPath(vmPath);
         }
         resultEntry.setEncryptPassword(spec.encryptPassword);
         return resultEntry;
      } else {
         throw new IllegalArgumentException("Unsupported URI scheme: " + uriScheme);
      }
   }

   private InputStream inputStream = null;
   protected URI url;
   /**
    * Download content length in bytes
    */
   protected long contentLength;

   public UrlZipEntry(URI fileUrl) {
      this.url = fileUrl;
   }

   /**
    * percentsOfTotalTask is this entry's share of the whole task. Read failures become
    * ReadIOException and zip write failures become WriteIOException, and the caller must already
    * have started a zip entry on stream.
    */
   public void write(ZipOutputStream stream, String clientId,
         DownloadingLogsTask downloadTask, int percentsOfTotalTask)
               throws IOException, Exception {
      try {
         inputStream = connect(clientId);

         byte content[] = new byte[MAX_BYTES_FOR_READ];
         int bytesRead = 0;
         int oldProgress = 0;
         if (downloadTask != null) {
            oldProgress = downloadTask.getProgress();
         }
         double percentsForCurrentUpdate = 0;
         boolean downloadStarted = false;

         for (;;) {
            try {
               bytesRead = inputStream.read(content, 0, MAX_BYTES_FOR_READ);
            } catch (IOException e) {
               throw new ReadIOException(e);
            }
            if (bytesRead < 0) {
               if (downloadTask != null &&
                     oldProgress + percentsOfTotalTask > downloadTask.getProgress()) {
                  downloadTask.setProgress(oldProgress + percentsOfTotalTask);
               }
               return;
            }
            try {
               stream.write(content, 0, bytesRead);
            } catch (IOException e) {
               throw new WriteIOException(e);
            }
            if (downloadTask != null) {
               if (bytesRead <= contentLength) {
                  // With contentLength 1,000,000 and a 50-point share, a 65,536-byte chunk adds
                  // about 3.28 points. That exceeds 3, so updateProgress(3) runs and the 0.28
                  // remainder is discarded.
                  percentsForCurrentUpdate +=
                        (double)bytesRead / contentLength * percentsOfTotalTask;
                  if (percentsForCurrentUpdate > MINIMUM_TASK_UPDATE_THRESHOLD) {
                     downloadTask.updateProgress((int)percentsForCurrentUpdate);
                     percentsForCurrentUpdate = 0;
                  }
               } else if (!downloadStarted) {
                  // We need this in case when the server cannot
                  // provide us with a total size.
                  downloadStarted = true;
                  // When contentLength is smaller than a chunk, such as 0 for an unknown size,
                  // only one 2-point bump is made, on the first such chunk.
                  downloadTask.updateProgress(INITAL_PROGRESS_UPDATE_PERCENTS);
               }
            }
         }
      } finally {
         cleanup();
      }
   }

   /**
    * Close failures are only logged, so they never replace an exception already thrown by write.
    */
   protected void cleanup() {
      try {
         if (inputStream != null) {
            inputStream.close();
         }
      } catch (IOException ioe) {
         _logger.warn("Cannot close the stream to url " + url, ioe);
      }
   }

   /**
    * Connect to the given {@link #url} with the given {@code clientId} so that we can establish
    * a SSO session if need to.
    *
    * @param clientId
    * @return {@link InputStream} of the remote content
    * @throws Exception
    */
   protected abstract InputStream connect(String clientId)
         throws IOException, Exception;
}
