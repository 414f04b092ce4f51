package com.vmware.vsphere.client.logbundle;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * POJO that contains fields needed for log bundle generation
 *
 */
public class SelectedLogsSpec {
   public ManagedObjectReference targetObjectReference;
   //this field contains json string of logtree
   public String selectedManifestString;
   public String encryptPassword;

   /**
    * if user selects vCenter logs this field will be empty
    * otherwise, this field will contain selected hosts
    */
   public ManagedObjectReference[] selectedHosts;
   public boolean vCenterLogsIncluded;
}
