/*
 * Fetches a log bundle over HTTP or HTTPS for UrlZipEntry.write to copy into a zip. The
 * constructor fixes how the server is trusted: a supplied thumbprint pins the certificate,
 * otherwise a key store is used, and a vCenter spec always uses the key store. URLs containing
 * "manifests" get a service-ticket cookie and the vm and password parameters set through the
 * setters, which take effect only if called before connect. connect sends the request to a sidecar
 * URL and records the reported content length for progress tracking.
 */
package com.vmware.vsphere.client.logbundle;

import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vise.util.http.HttpClient;
import com.vmware.vise.util.net.ssl.SSLConfigurationProvider;
import com.vmware.vise.util.sidecar.SidecarUrlService;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.commons.ssl.KeystoreUtil;
import com.vmware.vise.vim.commons.ssl.SSLBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HttpZipEntry extends UrlZipEntry {
   private static Log _logger = LogFactory.getLog(HttpZipEntry.class);
   private static final String MANIFEST_CHECK = "manifests";
   private static final String AUTH_COOKIE_PREFIX = "vmware_cgi_ticket=";
   private static final String VM_PARAM_NAME = "vm";
   private static final String ENCRYPT_PASSWORD_PARAM = "password";

   // The UUID of the service
   private final String _serviceUuid;
   private final KeyStore _keyStore;
   private final SSLConfigurationProvider _sslConfigurationProvider;
   private final SidecarUrlService _sidecarUrlService;

   private final String _thumbprint;
   private final String _thumbprintDigestAlgorithm;

   /**
    * Validate.notNull throws IllegalArgumentException for a null SSL provider. The spec must be
    * non-null because its fields are always read, while keyStore may be null.
    */
   HttpZipEntry(
         URI url,
         LogBundleDownloadSpec spec,
         KeyStore keyStore,
         SSLConfigurationProvider sslConfigProvider,
         SidecarUrlService sidecarUrlService) {
      super(url);
      Validate.notNull(sslConfigProvider);
      _serviceUuid = spec.serviceUuid;
      _keyStore = keyStore;
      _sslConfigurationProvider = sslConfigProvider;
      _sidecarUrlService = sidecarUrlService;

      // When the spec names a vCenter, both thumbprint fields stay null, so connect trusts a key
      // store instead of pinning a certificate.
      if (spec.vcReference != null) {
         // Ignore thumbprints in case of a vCenter
         _thumbprint = null;
         _thumbprintDigestAlgorithm = null;
      } else {
         _thumbprint = spec.thumbprint;
         // SHA-1 is only a fallback name and is used only when the thumbprint is non-empty.
         _thumbprintDigestAlgorithm = spec.thumbprintDigestAlgorithm != null ?
               spec.thumbprintDigestAlgorithm : "SHA-1";
      }
   }

   private String _vmPath = null;
   /**
    * Set vmPath for HTTP download. This parameter is used for selecting vm log bundle.
    *
    * @param vmPath path to selected VM.
    */
   public void setVmPath(String vmPath) {
      this._vmPath = vmPath;
   }

   private String _encryptPassword = null;
   /**
    * Set password for HTTP download. This parameter is used to encrypt response of API.
    *
    * @param encryptPassword password used to encrypt the bundle.
    */
   public void setEncryptPassword(String encryptPassword) {
      this._encryptPassword = encryptPassword;
   }

   @Override
   protected InputStream connect(String clientId) throws IOException, Exception {
      String remoteUrl = url.toString();
      Map<String, String> params = null;
      Map<String, String> headers = null;
      // Any URL containing "manifests" anywhere gets a ticket cookie and query parameters. Every
      // other URL is fetched with null params and headers.
      if (remoteUrl.contains(MANIFEST_CHECK)) {
         // This is from a VC, so we need a VC cookie.
         _logger.debug("Building up authorization headers for HTTP connection");
         // The ticket is requested for this exact URL and service UUID under the caller's client
         // session.
         SessionManager.GenericServiceTicket ticket = VcServiceUtil
               .acquireGenericServiceTicketByClientId(clientId, remoteUrl, _serviceUuid);
         headers = new HashMap<String, String>();
         headers.put("Cookie", AUTH_COOKIE_PREFIX + ticket.getId());

         params = new HashMap<String, String>();
         // Support log bundle for VM and encrypt API response.
         if (this._vmPath != null) {
            params.put(VM_PARAM_NAME, this._vmPath);
         }
         // getInstance always calls setEncryptPassword, possibly with null, and in that case no
         // password parameter is added.
         if (this._encryptPassword != null) {
            params.put(ENCRYPT_PASSWORD_PARAM, this._encryptPassword);
         }
         // Use the RFC 2109 cookie policy
         params.put("http.protocol.cookie-policy", "rfc2109");
      }


      HttpClient httpClient = null;
      // isEmpty treats null and "" alike, so a vCenter spec or a missing thumbprint falls back to
      // key-store trust.
      if (StringUtils.isEmpty(_thumbprint)) {
         // The key store given at construction wins. If it is null, KeystoreUtil supplies the
         // client's own.
         KeyStore ks = _keyStore;
         if (ks == null) {
            // Use the client VECS
            ks = KeystoreUtil.getKeyStore();
         }
         httpClient = new SSLBuilder().
               sslConfigurationProvider(_sslConfigurationProvider).
               addTrustStore(ks).
               socketReadTimeout(0).buildHttpClientIgnoreErrors();
      } else {
         // User provided thumbprint we should honor this.
         httpClient = new SSLBuilder().
               sslConfigurationProvider(_sslConfigurationProvider).
               thumbprint(_thumbprint).
               thumbprintAlgorithm(_thumbprintDigestAlgorithm).
               socketReadTimeout(0).buildHttpClientIgnoreErrors();
      }

      // The request goes to the sidecar form of the URL with VECS as certificate authority, not
      // directly to remoteUrl.
      URI sidecarUri = _sidecarUrlService.createSidecarUrl(
            URI.create(remoteUrl), SidecarUrlService.CertificateAuthority.VECS);

      InputStream zipStream =
            httpClient.executeMethodResponseAsStream(sidecarUri.toString(), params, headers);

      // Read after the request runs and before write starts copying, because write divides chunk
      // sizes by this value to compute progress.
      contentLength = httpClient.getContentLength();

      return zipStream;
   }
}
