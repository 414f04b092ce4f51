/*
 * Stand-in for the platform's TLS client builder. It trusts the certificates
 * of the trust store, or, given a thumbprint, exactly the server certificate
 * whose digest matches it.
 */
package com.vmware.vise.vim.commons.ssl;

import com.vmware.vise.util.http.HttpClient;
import com.vmware.vise.util.net.ssl.SSLConfigurationProvider;

import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.TrustStrategy;

public class SSLBuilder {
   private SSLConfigurationProvider _sslConfigurationProvider;
   private KeyStore _trustStore;
   private String _thumbprint;
   private String _thumbprintAlgorithm;
   private int _socketReadTimeout;

   public SSLBuilder sslConfigurationProvider(SSLConfigurationProvider provider) {
      _sslConfigurationProvider = provider;
      return this;
   }

   public SSLBuilder addTrustStore(KeyStore trustStore) {
      _trustStore = trustStore;
      return this;
   }

   public SSLBuilder thumbprint(String thumbprint) {
      _thumbprint = thumbprint;
      return this;
   }

   public SSLBuilder thumbprintAlgorithm(String algorithm) {
      _thumbprintAlgorithm = algorithm;
      return this;
   }

   public SSLBuilder socketReadTimeout(int timeoutMillis) {
      _socketReadTimeout = timeoutMillis;
      return this;
   }

   public HttpClient buildHttpClientIgnoreErrors() throws Exception {
      SSLContextBuilder contextBuilder = new SSLContextBuilder();
      if (_thumbprint != null) {
         contextBuilder.loadTrustMaterial(null, new TrustStrategy() {
            @Override
            public boolean isTrusted(X509Certificate[] chain, String authType)
                  throws CertificateException {
               StringBuilder hex = new StringBuilder();
               try {
                  for (byte b : MessageDigest.getInstance(_thumbprintAlgorithm)
                        .digest(chain[0].getEncoded())) {
                     hex.append(String.format("%02X", b));
                  }
               } catch (NoSuchAlgorithmException e) {
                  throw new CertificateException(e);
               }
               if (!hex.toString().equalsIgnoreCase(_thumbprint.replace(":", ""))) {
                  throw new CertificateException("Server certificate does not match thumbprint.");
               }
               return true;
            }
         });
      } else {
         contextBuilder.loadTrustMaterial(_trustStore, null);
      }
      SSLContext sslContext = contextBuilder.build();
      SSLConnectionSocketFactory socketFactory = new SSLConnectionSocketFactory(sslContext,
            _sslConfigurationProvider.getEnabledProtocols(), null,
            SSLConnectionSocketFactory.getDefaultHostnameVerifier());
      return new HttpClient(HttpClients.custom().setSSLSocketFactory(socketFactory)
            .setDefaultRequestConfig(
                  RequestConfig.custom().setSocketTimeout(_socketReadTimeout).build())
            .build());
   }
}
