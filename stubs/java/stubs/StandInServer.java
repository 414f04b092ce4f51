/*
 * Stand-in HTTPS server for the hosts and the management server's downloads,
 * on the loopback port the inventory names, and over plain HTTP on its
 * second port. Every GET is answered with a small
 * gzip body made from the request: its path and query, and whether a Cookie
 * and an Authorization header came.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
   private HttpsServer _server;
   private HttpServer _httpServer;

   public void start() throws Exception {
      char[] password = "changeit".toCharArray();
      KeyStore keyStore = KeyStore.getInstance("PKCS12");
      try (InputStream in = StandInServer.class.getResourceAsStream("/server.p12")) {
         keyStore.load(in, password);
      }
      KeyManagerFactory keyManagers =
            KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keyManagers.init(keyStore, password);
      SSLContext sslContext = SSLContext.getInstance("TLS");
      sslContext.init(keyManagers.getKeyManagers(), null, null);

      _server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
            Integer.parseInt(Inventory.get("server.port"))), 0);
      _server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
      HttpHandler handler = new HttpHandler() {
         @Override
         public void handle(HttpExchange exchange) throws IOException {
            String text = exchange.getRequestMethod() + " " + exchange.getRequestURI()
                  + "\ncookie: " + exchange.getRequestHeaders().containsKey("Cookie")
                  + "\nauthorization: "
                  + exchange.getRequestHeaders().containsKey("Authorization") + "\n";
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(body)) {
               gzip.write(text.getBytes(StandardCharsets.UTF_8));
            }
            exchange.sendResponseHeaders(200, body.size());
            try (OutputStream out = exchange.getResponseBody()) {
               body.writeTo(out);
            }
         }
      };
      _server.createContext("/", handler);
      _server.start();
      _httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
            Integer.parseInt(Inventory.get("server.httpPort"))), 0);
      _httpServer.createContext("/", handler);
      _httpServer.start();
   }

   public void stop() {
      _server.stop(0);
      _httpServer.stop(0);
   }
}
