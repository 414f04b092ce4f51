/* Stand-in inventory of the management server and its hosts, read from inventory.properties. */
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public final class Inventory {
   private static final Properties PROPERTIES = new Properties();

   static {
      try (InputStream in = Inventory.class.getResourceAsStream("/inventory.properties")) {
         PROPERTIES.load(in);
      } catch (IOException e) {
         throw new UncheckedIOException(e);
      }
   }

   private Inventory() {
   }

   public static String get(String key) {
      return PROPERTIES.getProperty(key);
   }
}
