package com.vmware.vsphere.client.task.impl;

import java.io.Closeable;
import java.util.AbstractMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

/**
 * Client task helpers: the running downloads by task key, and the task strings.
 */
public final class TaskUtil {

   private static final ResourceBundle STRINGS =
         ResourceBundle.getBundle(TaskUtil.class.getName());

   private static final Map<String, Map.Entry<Future<?>, Closeable>> _futureCloseablePairs =
         new ConcurrentHashMap<String, Map.Entry<Future<?>, Closeable>>();

   private TaskUtil() {
   }

   /**
    * Keeps the running task and the stream it writes under the client task key.
    */
   public static void addClientTaskKeyFutureCloseablePair(
         String clientTaskKey, Future<?> future, Closeable closeable) {
      _futureCloseablePairs.put(clientTaskKey,
            new AbstractMap.SimpleImmutableEntry<Future<?>, Closeable>(future, closeable));
   }

   public static void removeClientTaskKeyFromMap(String clientTaskKey) {
      _futureCloseablePairs.remove(clientTaskKey);
   }

   public static String getLocalizedString(String key) {
      return STRINGS.getString(key);
   }
}
