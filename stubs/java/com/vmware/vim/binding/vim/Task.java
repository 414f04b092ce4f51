/* Stand-in for the management server's task: every task is a finished bundle generation. */
package com.vmware.vim.binding.vim;

import stubs.Inventory;

public class Task {
   public TaskInfo getInfo() {
      DiagnosticManager.BundleInfo bundle = new DiagnosticManager.BundleInfo();
      bundle.url = Inventory.get("vc.bundleUrl");
      TaskInfo info = new TaskInfo();
      info.state = TaskInfo.State.success;
      info.result = new DiagnosticManager.BundleInfo[] { bundle };
      return info;
   }
}
