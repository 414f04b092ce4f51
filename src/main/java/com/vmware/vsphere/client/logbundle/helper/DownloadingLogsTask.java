package com.vmware.vsphere.client.logbundle.helper;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.monitor.ClientTaskInfo;
import com.vmware.vise.core.model.monitor.TaskState;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.logbundle.LogBundleDownloadSpec;
import com.vmware.vsphere.client.logbundle.SelectedLogsSpec;
import com.vmware.vsphere.client.task.TaskRegistry;
import com.vmware.vsphere.client.task.impl.TaskUtil;

import java.util.Calendar;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class used to create a client task for the downloading logs operation.
 */
public class DownloadingLogsTask {

   private static final Log _logger = LogFactory.getLog(DownloadingLogsTask.class);

   private static final String ROOT_FOLDER_ENTITY_TYPE = "rootFolder";
   private static final String NAME_PROPERTY = "name";

   private static final String DOWNLOADING_LOGS_CLIENT_TASK_TYPE = "DownloadingLogsTask";
   private final static String DOWNLOADING_LOGS_CLIENT_TASK_VALUE_PREFIX = "dlt-";
   private static final char FILE_ID_VALUE_DELIMITER = '_';
   private static final String DOWNLOADING_LOGS_TASK_DESCRIPTION_KEY = "downloading.logs.task.description";
   /**
    * Shared by all instances and starts at 1. getAndIncrement gives each task a distinct number,
    * even across threads.
    */
   private static final AtomicInteger DOWNLOADING_LOGS_CLIENT_TASK_COUNTER = new AtomicInteger(
         1);

   private ClientTaskInfo _clientTask;
   private final TaskRegistry _taskRegistry;

   /**
    * Finds a target to use as the target of the generated client task. Searches
    * for targets are made in the following order: <br/>
    * 1. If selectedLogsSpec is set, returns its only selected host when
    * vCenter logs are not included and exactly one host is selected, otherwise
    * its targetObjectReference. <br/>
    * 2. If selectedLogsSpec is not set, returns the first vCenter reference
    * found in the bundle specs.<br/>
    * 3. Otherwise returns the root folder of the first serviceUuid found in
    * the bundle specs, or null if none is found.
    */
   public static ManagedObjectReference findTaskTarget(
         SelectedLogsSpec selectedLogsSpec,
         Collection<LogBundleDownloadSpec> logBundleDownloadSpecs) {
      if (selectedLogsSpec != null) {
         // The spec's own target is used unless vCenter logs are excluded and exactly one host is
         // selected. isEmpty also treats a null host array as empty.
         if (selectedLogsSpec.vCenterLogsIncluded
               || ArrayUtils.isEmpty(selectedLogsSpec.selectedHosts)
               || selectedLogsSpec.selectedHosts.length > 1) {
            return selectedLogsSpec.targetObjectReference;
         } else {
            return selectedLogsSpec.selectedHosts[0];
         }
      } else {
         // The collection is only read when no selected-logs spec is given, and must then be
         // non-null.
         for (LogBundleDownloadSpec bundleDownloadSpec : logBundleDownloadSpecs) {
            if (bundleDownloadSpec.vcReference != null) {
               return bundleDownloadSpec.vcReference;
            }
         }
         // worst case the task will be registered on the root folder of
         // one of the vCenters involved
         for (LogBundleDownloadSpec bundleDownloadSpec : logBundleDownloadSpecs) {
            if (bundleDownloadSpec.serviceUuid != null) {
               return ManagedObjectUtil.getRootFolder(bundleDownloadSpec.serviceUuid);
            }
         }
         // A null target here makes the constructor throw IllegalArgumentException.
         return null;
      }
   }

   /**
    * Constructor. Creates a client task object with the required attributes. At
    * creation, the created task will be !!added to the task manager!!
    * 
    * @param clientId
    *           The id of the client (used to identify the initiator of the
    *           task).
    * @param taskTarget
    *           Managed object reference for the current task target
    * @param fileId
    *           The id of the generated file with specified files
    * @param queryExecutor
    *           QueryExecutor instance.
    * @param taskRegistry
    *           TaskRegistry which this task will be added to.
    */
   public DownloadingLogsTask(String clientId, ManagedObjectReference taskTarget,
         int fileId, QueryExecutor queryExecutor, TaskRegistry taskRegistry) {
      // Rejected before any task object is built or registered.
      if (taskTarget == null) {
         throw new IllegalArgumentException("taskTarget must not be null.");
      }

      _taskRegistry = taskRegistry;

      String initiator = (String) SessionUtil.getData("USER_NAME", clientId);

      _clientTask = new ClientTaskInfo();
      _clientTask.initiator = initiator;
      _clientTask.entity = taskTarget;
      // Root folders get the fixed entity type "rootFolder" rather than their reference type.
      if (ManagedObjectUtil.isRootFolder(taskTarget)) {
         _clientTask.entityType = ROOT_FOLDER_ENTITY_TYPE;
      } else {
         _clientTask.entityType = taskTarget.getType();
      }
      _clientTask.cancelable = true;
      _clientTask.startTime = Calendar.getInstance().getTime();
      _clientTask.description = TaskUtil
            .getLocalizedString(DOWNLOADING_LOGS_TASK_DESCRIPTION_KEY);
      _clientTask.state = TaskState.RUNNING;
      _clientTask.taskRef = generateTaskReference(fileId, taskTarget.getServerGuid());

      // A failed name lookup is only logged and leaves entityName unset. The task is still
      // registered afterwards, and the object returned by the registry replaces the local one.
      try {
         _clientTask.entityName = (String) queryExecutor.getProperty(taskTarget,
               NAME_PROPERTY);
      } catch (Exception e) {
         // don't fail if name cannot be found
         _logger.error("Cannot get entity name.", e);
      }

      // register the task in the task manager
      _clientTask = _taskRegistry.addTask(_clientTask);
   }

   public int getProgress() {
      return _clientTask.progress;
   }

   public void updateProgress(int percentsToAdd) {
      // Adds to the stored value, e.g. 40 plus 15 gives 55, then publishes the task to the
      // registry.
      _clientTask.progress += percentsToAdd;
      _taskRegistry.updateTask(_clientTask);
   }

   public void setProgress(int progress) {
      _clientTask.progress = progress;
      _taskRegistry.updateTask(_clientTask);
   }

   public TaskState getState() {
      // The task receives its state through the registry
      _clientTask = _taskRegistry.getTask(_clientTask.key);
      return _clientTask.state;
   }

   public void updateState(TaskState state, Exception exception) {
      _clientTask.state = state;
      // A null exception keeps any error recorded earlier.
      if (exception != null) {
         _clientTask.error = exception;
      }
      // Only SUCCESS stamps a completion time here.
      if (TaskState.SUCCESS.equals(state)) {
         _clientTask.completionTime = Calendar.getInstance().getTime();
      }
      _taskRegistry.updateTask(_clientTask);
   }

   public String getKey() {
      return _clientTask.key;
   }

   public ClientTaskInfo getClientTaskInfo() {
      return _clientTask;
   }

   /**
    * Generates a task reference by using fileId and server guid.
    * 
    * @param fileId
    *           The id of the generated file with specified files
    * @param serverGuid
    *           The guid of the server the task target belongs to
    * 
    * @return ManagedObjectReference The unique client task reference.
    */
   private ManagedObjectReference generateTaskReference(int fileId, String serverGuid) {
      // The String prefix makes the char concatenate as text. Counter 3 and fileId 42 give
      // "dlt-3_42".
      String taskReferenceValue = DOWNLOADING_LOGS_CLIENT_TASK_VALUE_PREFIX
            + DOWNLOADING_LOGS_CLIENT_TASK_COUNTER.getAndIncrement()
            + FILE_ID_VALUE_DELIMITER + fileId;
      // The server guid ties the reference to the target's server.
      return new ManagedObjectReference(DOWNLOADING_LOGS_CLIENT_TASK_TYPE,
            taskReferenceValue, serverGuid);
   }

}
