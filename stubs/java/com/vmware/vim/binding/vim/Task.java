/* Stand-in for the management server's task: every task is a finished bundle generation. */
package com.vmware.vim.binding.vim;

import stubs.Inventory;

public class Task {
   public TaskInfo getInfo() {
      String[] urls = Inventory.get("vc.bundleUrl").split(",");
      DiagnosticManager.BundleInfo[] bundles = new DiagnosticManager.BundleInfo[urls.length];
      for (int i = 0; i < urls.length; i++) {
         bundles[i] = new DiagnosticManager.BundleInfo();
         bundles[i].url = urls[i];
      }
      TaskInfo info = new TaskInfo();
      info.state = TaskInfo.State.success;
      info.result = bundles;
      return info;
   }
}
