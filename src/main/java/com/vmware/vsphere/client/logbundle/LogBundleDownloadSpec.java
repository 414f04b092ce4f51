package com.vmware.vsphere.client.logbundle;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.optional;

public class LogBundleDownloadSpec {
   public ManagedObjectReference vcReference;
   public String bundleUrl;
   public String ssoDomainId;
   public String encryptPassword;
   /**
    * The UUID of the service
    */
   public String serviceUuid;
   /**
    * Thumbprint of the remote server certificate
    */
   @optional
   public String thumbprint;
   /**
    * Thumbprint digest algorithm. If not specified the default "SHA-1" would
    * be used.
    */
   @optional
   public String thumbprintDigestAlgorithm;
}
