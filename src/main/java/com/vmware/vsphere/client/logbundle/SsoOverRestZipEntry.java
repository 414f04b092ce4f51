package com.vmware.vsphere.client.logbundle;

import com.vmware.cis.services.common.sso.SsoOverRestHelper;
import com.vmware.cis.services.common.sso.SsoOverRestRequest;
import com.vmware.sso.tokenmgmt.SsoDomainHelper;
import com.vmware.vcenter.apigw.api.sso.SsoDomain;
import com.vmware.vcenter.apigw.api.sso.tokenmgmt.SamlTokenEx;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.http.Request;
import com.vmware.vise.util.http.HttpClient;
import com.vmware.vise.util.net.ssl.SSLConfigurationProvider;
import com.vmware.vise.util.sidecar.SidecarUrlService;
import com.vmware.vise.vim.commons.ssl.SSLBuilder;
import com.vmware.vise.vim.commons.sso.AuthSessionUtil;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.net.URI;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A {@link UrlZipEntry} that will be downloaded over SSO-over-REST using
 * the SSO token of the session.
 */
public class SsoOverRestZipEntry extends UrlZipEntry {
   private static final Log _logger = LogFactory.getLog(
         MethodHandles.lookup().lookupClass());
   private static final int HEADER_CHUNK_SIZE = 1024;
   @Nullable
   private final SsoDomain _ssoDomain;
   private final KeyStore _ks;
   private final SSLConfigurationProvider _sslConfigurationProvider;
   private final SidecarUrlService _sidecarUrlService;

   /**
    * Create a SsoOverRestZipEntry
    * 
    * @param remoteUri The uri to be read as {@link URI}
    * @param ssoDomain The SSO Domain to be used for SsoToken acquisition. Maybe {@code null}.
    * @param ks The {@link KeyStore} to be used for establishing SSL connection.
    * @param sslConfigProvider A {@link SSLConfigurationProvider} to be used for SSL configuration
    * @param sidecarUrlService The {@link SidecarUrlService} to be used.
    */
   public SsoOverRestZipEntry(URI remoteUri, SsoDomain ssoDomain, KeyStore ks,
         SSLConfigurationProvider sslConfigProvider, SidecarUrlService sidecarUrlService) {
      super(remoteUri);
      _ssoDomain = ssoDomain;
      _ks = ks;
      _sslConfigurationProvider = sslConfigProvider;
      _sidecarUrlService = sidecarUrlService;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected InputStream connect(String clientId) throws IOException, Exception {
      final SamlTokenEx ssoTokenEx;
      if (_ssoDomain != null){
         // That's the main flow we talk to the specified SSO domain.
         ssoTokenEx = AuthSessionUtil.getSsoTokenEx(_ssoDomain, clientId);
      } else {
         // This is provided as a fallback
         // users are expected to specify the sso domain
         _logger.warn("No SSO domain specified. Will use the local domain.");
         ssoTokenEx = AuthSessionUtil.getSsoTokenEx(SsoDomainHelper.getLocal(), clientId);
      }

      SsoOverRestRequest req = new SsoOverRestRequest(Request.Method.GET, url.toURL(), null);
      SamlToken ssoToken = ssoTokenEx.getToken();
      PrivateKey pk = (PrivateKey) ssoTokenEx.getPrivateKey().orElse(null);
      Map<String, String> authorizationHeaders =
            SsoOverRestHelper.calcAuthHeader(req, pk, ssoToken, HEADER_CHUNK_SIZE);

      HttpClient httpClient = new SSLBuilder().
            sslConfigurationProvider(_sslConfigurationProvider).
            addTrustStore(_ks).
            socketReadTimeout(0).buildHttpClientIgnoreErrors();

      URI sidecarUri = _sidecarUrlService
            .createSidecarUrl(url, SidecarUrlService.CertificateAuthority.VECS);
      return httpClient.executeMethodResponseAsStream(sidecarUri.toString(), null, authorizationHeaders);
   }
}
