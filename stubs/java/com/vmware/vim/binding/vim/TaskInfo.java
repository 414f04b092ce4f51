/* Stand-in for the management server's task info. */
package com.vmware.vim.binding.vim;

public class TaskInfo {
   public enum State {
      queued, running, success, error
   }

   public State state;
   public Object result;
}
