/*
 * Pins the rules by which DownloadingLogsTask.findTaskTarget picks the task entity. A
 * selected-logs spec targets its only host when it has exactly one and management server logs are
 * off, and its targetObjectReference otherwise. Among bundle specs, a vcReference wins over a
 * serviceUuid even when it is listed later. A serviceUuid gives the Folder group-d1 under that
 * server's guid, and plain specs give null.
 */
package com.vmware.vsphere.client.logbundle.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.logbundle.LogBundleDownloadSpec;
import com.vmware.vsphere.client.logbundle.SelectedLogsSpec;

import java.util.Arrays;

import org.junit.Test;

public class DownloadingLogsTaskTest {
   private static final String GUID = "5f1c2ae4-1b3d-4c55-9a1e-3c0e2a6d7b10";
   private static final ManagedObjectReference TARGET =
         new ManagedObjectReference("Folder", "group-d1", GUID);
   private static final ManagedObjectReference HOST_1 =
         new ManagedObjectReference("HostSystem", "host-10", GUID);
   private static final ManagedObjectReference HOST_2 =
         new ManagedObjectReference("HostSystem", "host-20", GUID);

   @Test
   public void selectedLogsTargetTheOnlyHostOrTheSpecTarget() {
      assertEquals(HOST_1, DownloadingLogsTask.findTaskTarget(selected(false, HOST_1), null));
      assertEquals(TARGET, DownloadingLogsTask.findTaskTarget(selected(false, HOST_1, HOST_2), null));
      assertEquals(TARGET, DownloadingLogsTask.findTaskTarget(selected(true, HOST_1), null));
   }

   @Test
   public void bundleSpecsTargetAServerReferenceThenARootFolder() {
      LogBundleDownloadSpec plain = new LogBundleDownloadSpec();
      LogBundleDownloadSpec withUuid = new LogBundleDownloadSpec();
      withUuid.serviceUuid = GUID;
      LogBundleDownloadSpec withReference = new LogBundleDownloadSpec();
      withReference.vcReference = HOST_2;

      // withReference is listed last, yet it is expected to win over withUuid.
      assertEquals(HOST_2, DownloadingLogsTask.findTaskTarget(null,
            Arrays.asList(plain, withUuid, withReference)));
      assertEquals(TARGET, DownloadingLogsTask.findTaskTarget(null, Arrays.asList(plain, withUuid)));
      // null means no task target, which matches the controller test's file-only download
      // recording no task.
      assertNull(DownloadingLogsTask.findTaskTarget(null, Arrays.asList(plain)));
   }

   private static SelectedLogsSpec selected(boolean vcLogs, ManagedObjectReference... hosts) {
      SelectedLogsSpec spec = new SelectedLogsSpec();
      spec.targetObjectReference = TARGET;
      spec.vCenterLogsIncluded = vcLogs;
      // The varargs array is stored as it is, so a call with no hosts gives a zero-length array.
      spec.selectedHosts = hosts;
      return spec;
   }
}
