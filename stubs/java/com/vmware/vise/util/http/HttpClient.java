/* Stand-in for the platform's HTTP client; hands on to Apache HttpClient 4.5. */
package com.vmware.vise.util.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.util.EntityUtils;

public class HttpClient {
   private static final String CLIENT_SETTING_PREFIX = "http.";
   private final org.apache.http.client.HttpClient _client;
   private long _contentLength = -1;

   public HttpClient(org.apache.http.client.HttpClient client) {
      _client = client;
   }

   /**
    * GETs the url with the params as query parameters (but client settings,
    * named http.*) and the headers, and returns the response body.
    */
   public InputStream executeMethodResponseAsStream(String url, Map<String, String> params,
         Map<String, String> headers) throws IOException {
      HttpGet get;
      try {
         URIBuilder uri = new URIBuilder(url);
         if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
               if (!param.getKey().startsWith(CLIENT_SETTING_PREFIX)) {
                  uri.addParameter(param.getKey(), param.getValue());
               }
            }
         }
         get = new HttpGet(uri.build());
      } catch (URISyntaxException e) {
         throw new IOException(e);
      }
      if (headers != null) {
         for (Map.Entry<String, String> header : headers.entrySet()) {
            get.setHeader(header.getKey(), header.getValue());
         }
      }
      HttpResponse response = _client.execute(get);
      int status = response.getStatusLine().getStatusCode();
      if (status < 200 || status >= 300) {
         EntityUtils.consume(response.getEntity());
         throw new IOException("GET " + url + " answered " + response.getStatusLine());
      }
      _contentLength = response.getEntity().getContentLength();
      return response.getEntity().getContent();
   }

   public long getContentLength() {
      return _contentLength;
   }
}
