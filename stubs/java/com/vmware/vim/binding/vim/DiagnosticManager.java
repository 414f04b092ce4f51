/*
 * Stand-in for the management server's diagnostic manager: a generated bundle
 * is a task that is done at once, its bundles at the inventory's addresses.
 */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.concurrent.atomic.AtomicInteger;

public class DiagnosticManager {
   private static final AtomicInteger TASK_COUNTER = new AtomicInteger();
   private final String _serverGuid;

   public DiagnosticManager(String serverGuid) {
      _serverGuid = serverGuid;
   }

   public static class BundleInfo {
      public String url;
   }

   public ManagedObjectReference generateLogBundles(boolean includeDefault,
         ManagedObjectReference[] hosts, ManagedObjectReference[] systems) {
      return new ManagedObjectReference("Task",
            "task-" + TASK_COUNTER.incrementAndGet(), _serverGuid);
   }
}
