package com.vmware.vsphere.client.task;

import com.vmware.vise.core.model.monitor.ClientTaskInfo;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory store of the client tasks.
 */
public class TaskRegistry {

   private final Map<String, ClientTaskInfo> _tasks =
         new ConcurrentHashMap<String, ClientTaskInfo>();

   /**
    * Gives the task a unique key and keeps it.
    *
    * @return the kept task
    */
   public ClientTaskInfo addTask(ClientTaskInfo task) {
      task.key = UUID.randomUUID().toString();
      _tasks.put(task.key, task);
      return task;
   }

   public void updateTask(ClientTaskInfo task) {
      _tasks.put(task.key, task);
   }

   public ClientTaskInfo getTask(String key) {
      return _tasks.get(key);
   }
}
