/* Stand-in for the platform's client task model. */
package com.vmware.vise.core.model.monitor;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Date;

public class ClientTaskInfo {
   public String key;
   public String initiator;
   public ManagedObjectReference entity;
   public String entityType;
   public String entityName;
   public boolean cancelable;
   public Date startTime;
   public Date completionTime;
   public String description;
   public TaskState state;
   public ManagedObjectReference taskRef;
   public int progress;
   public Exception error;
}
