/*
 * Streams a zip of diagnostic log bundles into the HTTP response for a POST request. The request
 * carries either Base64-encoded AMF specs that list bundle URLs, or a selected-logs spec that
 * names a VC and its hosts; when both parse, the selected spec is used. The download runs as a
 * FutureTask on the injected executor while the request thread waits for it. When a task target is
 * found, a DownloadingLogsTask reports progress and state, and it is registered with the zip
 * stream so that cancelling can close the stream. On the selected-spec path, VC bundles are
 * generated first and polled every five seconds, then each host's manifest URL is fetched; every
 * zip entry is named by getZipFileName.
 */
package com.vmware.vsphere.client.logbundle;

import com.vmware.vim.binding.vim.DiagnosticManager;
import com.vmware.vim.binding.vim.ServiceDirectory;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.monitor.TaskState;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.messaging.amf.AmfMessageDeserializer;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.Version;
import com.vmware.vise.util.concurrent.ExecutorUtil;
import com.vmware.vise.util.net.ssl.SSLConfigurationProvider;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.util.sidecar.SidecarUrlService;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.ssl.KeystoreService;
import com.vmware.vise.vim.commons.vcservice.ServiceEndpointEx;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.logbundle.exception.ReadIOException;
import com.vmware.vsphere.client.logbundle.exception.WriteIOException;
import com.vmware.vsphere.client.logbundle.helper.DownloadingLogsTask;
import com.vmware.vsphere.client.task.TaskRegistry;
import com.vmware.vsphere.client.task.impl.TaskUtil;

import flex.messaging.MessageBroker;
import flex.messaging.io.SerializationContext;
import flex.messaging.io.TypeMarshallingContext;
import flex.messaging.io.amf.Amf3Input;
import flex.messaging.util.Base64;
import flex.messaging.validators.DeserializationValidator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.conn.util.InetAddressUtils;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class DownloadLogController {

   private static final Log _logger =
         LogFactory.getLog(DownloadLogController.class);

   /**
    * Hosts whose product version sorts below this value get their SSL thumbprint copied into the
    * download spec.
    */
   private static final Version VERSION_6_0_0 = new Version("6.0.0");

   /**
    * Poll interval used by monitorTask while the bundle generation task is queued or running.
    */
   private static final long FIVE_SECONDS =
         TimeUnit.SECONDS.toMillis(5);

   /**
    * Request parameter whose values each hold Base64 AMF data with one or more
    * LogBundleDownloadSpec objects; every value is parsed.
    */
   private static final String LOG_SPECS_PARAMETER_KEY = "DownloadLogSpecs";
   /**
    * Request parameter whose first value holds Base64 AMF data with a SelectedLogsSpec.
    */
   private static final String SELECTED_LOGS_SPEC_PARAMETER_NAME =
         "SelectedLogsSpec";
   private static final String FILE_ID_PARAM_NAME = "FileId";

   /**
    * A query string or extension containing this text marks a host manifest download, which gets
    * FILE_SUFFIX as its entry extension.
    */
   private static final String MANIFEST_CHECK = "manifests";
   private static final String FILE_SUFFIX = ".tgz";

   private static final String VMX_SUFFIX = ".vmx";

   private static final boolean INTERRUPT_ON_ERROR = false;

   /**
    * All fields read the same Calendar argument through the 1$ index, giving
    * year-month-day@hour-minute-second with hyphens between the parts of each half.
    */
   private static final String TIME_FORMAT = "%1$tY-%1$tm-%1$td@%1$tH-%1$tM-%1$tS";
   /**
    * Arguments are host, prefix, timestamp and suffix, so only the host is followed by a dash;
    * host "esx1", prefix "vm", timestamp T and suffix ".tgz" give "esx1-vmT.tgz".
    */
   private static final String FILENAME_FORMAT = "%s-%s%s%s";
   /**
    * Upper bound on the whole entry name; getZipFileName trims the prefix first and then the host
    * name to stay within it.
    */
   private static final int MAX_FILENAME_LENGTH = 255;

   private static final String ZIP_RESPONSE_CONTENT_TYPE = "application/zip";
   private static final String NAME_PROPERTY = "name";
   private static final String VERSION_PROPERTY = "summary/config/product/version";
   private static final String THUMBPRINT_PROPERTY = "summary/config/sslThumbprint";
   private static final String HTTPS_URL_PREFIX = "https://";
   private static final String MANIFEST_URL = "/cgi-bin/vm-support.cgi?manifests=";

   private static final String IPV6_HOSTNAME_PREFIX = "[";
   private static final String IPV6_HOSTNAME_SUFFIX = "]";

   /**
    * Progress budgets: one kind of logs gets the full hundred, and when VC and host logs are both
    * downloaded each kind gets fifty.
    */
   private static final int FIFTY_PERCENT_INT = 50;
   private static final int HUNDRED_PERCENT_INT = 100;

   /**
    * Share of the VC budget credited once generation finishes: 0.4 * 50 = 20 with hosts selected,
    * 0.4 * 100 = 40 without.
    */
   private static final float PERCENTAGE_FOR_VC_LOG_GENERATION_TASK = 0.4f;

   /*
    * The Spring MessageBroker, used for AMF.
    */
   private static final String SPRING_DEFAULT_MESSAGE_BROKER = "_messageBroker";

   private final TaskRegistry _taskRegistry;
   private final QueryExecutor _queryExecutor;
   /**
    * Runs the download runnable; the request thread submits to it and waits in
    * ExecutorUtil.executeTasks.
    */
   private final Executor _executor;
   private final KeystoreService _keystoreService;
   private final SSLConfigurationProvider _sslConfigurationProvider;
   private final SidecarUrlService _sidecarUrlService;

   public DownloadLogController(
         TaskRegistry taskRegistry,
         QueryExecutor queryExecutor,
         KeystoreService keystoreService,
         SSLConfigurationProvider sslConfigProvider,
         SidecarUrlService sidecarUrlService,
         Executor executor) {
      // Checks that all six collaborators are non-null before any field is assigned.
      ValidationUtil.paramsNotNull(
            new Object[] {
               taskRegistry,
               queryExecutor,
               keystoreService,
               sslConfigProvider,
               sidecarUrlService,
               executor
            });
      this._taskRegistry = taskRegistry;
      this._queryExecutor = queryExecutor;
      this._keystoreService = keystoreService;
      this._sslConfigurationProvider = sslConfigProvider;
      this._sidecarUrlService = sidecarUrlService;
      this._executor = executor;
   }

   /**
    * Parses both spec parameters, builds a progress task when a target exists, and runs the whole
    * download as a FutureTask on the executor. When neither spec parses it logs an error and
    * returns without writing any body.
    */
   @RequestMapping(method = RequestMethod.POST)
   public void downloadLogBundles(final HttpServletRequest request, final HttpServletResponse response)
         throws IOException, Exception {
      final HttpSession session = request.getSession();
      final Map<String, String[]> parameters = request.getParameterMap();

      // A null client id is only logged; it is still passed to every later lookup and to the
      // progress task.
      String clientId = SessionUtil.getClientId(session);
      if (clientId == null) {
         // Let's just log a warning for now.
         _logger.warn("ClientId is null.");
      }

      // Each parse returns null when its parameter is absent, so the check below is reached only
      // when both are missing.
      SelectedLogsSpec selectedLogsSpec =
            processSelectedLogsSpecParameter(parameters);
      final Collection<LogBundleDownloadSpec> logBundleDownloadSpecs =
            processLogBundleDownloadSpecs(parameters);
      if (selectedLogsSpec == null && logBundleDownloadSpecs == null) {
         _logger.error("There is no spec for downloading logs in the request.");
         return;
      }

      // With no target found there is no progress task, so progress, state updates and cancel
      // registration are all skipped.
      final ManagedObjectReference taskTarget = DownloadingLogsTask.findTaskTarget(
            selectedLogsSpec, logBundleDownloadSpecs);

      final DownloadingLogsTask downloadingLogsTask;
      if (taskTarget != null) {
         // Falls back to 0 when the FileId parameter is missing or not a number.
         int fileId = extractFileIdParam(parameters);

         downloadingLogsTask = new DownloadingLogsTask(
               clientId, taskTarget, fileId, _queryExecutor, _taskRegistry);
      } else {
         downloadingLogsTask = null;
      }

      try {
         // Explicitly get the reference to the OutputStream. This way it can
         // be closed when the task is canceled.
         final ZipOutputStream zipStream =
               new ZipOutputStream(response.getOutputStream());
         Runnable downloadLogsRunnable = new Runnable() {
            @Override
            public void run() {
               try {
                  // The runnable runs on an executor thread, so the request and session are set
                  // for that thread before any client-id lookups run there.
                  SessionUtil.setHttpRequest(request);
                  SessionUtil.setHttpSession(session);
                  response.setContentType(ZIP_RESPONSE_CONTENT_TYPE);

                  // URL-spec path; writeZipFile finishes the zip itself, while the selected-spec
                  // branch calls finish here after VC and host entries.
                  if (selectedLogsSpec == null) {
                     KeyStore keyStore = _keystoreService.getKeyStore();
                     Map<String,UrlZipEntry> input = parseParameters(
                           logBundleDownloadSpecs, clientId, keyStore);

                     writeZipFile(input, zipStream, clientId, downloadingLogsTask);
                  } else {
                     // If vCenter logs are included, first generate and stream them.
                     if (selectedLogsSpec.vCenterLogsIncluded) {
                        // Generation is started here, but writeVcLogsToStream blocks until it
                        // completes, so VC entries always come before host entries in the zip.
                        ManagedObjectReference generateLogBundlesTask =
                              invokeGenerateLogBundlesTask(
                                    selectedLogsSpec.targetObjectReference, clientId);

                        writeVcLogsToStream(zipStream, generateLogBundlesTask,
                              selectedLogsSpec, clientId, downloadingLogsTask);
                        writeHostLogsToStream(zipStream, selectedLogsSpec, clientId,
                              downloadingLogsTask);
                     } else {
                        writeHostLogsToStream(zipStream, selectedLogsSpec, clientId,
                              downloadingLogsTask);
                     }
                     // Finish the zip stream without closing it.
                     zipStream.finish();
                  }

                  // Reached only when every write above returned without an exception.
                  if (downloadingLogsTask != null) {
                     downloadingLogsTask.updateState(TaskState.SUCCESS, null);
                  }
               } catch (InterruptedException e) {
                  _logger.info("Downloading logs task thread was interrupted.");
                  // Reassert the interrupt flag for this thread.
                  Thread.currentThread().interrupt();
               } catch (WriteIOException e) {
                  if (downloadingLogsTask != null) {
                     _logger.info("Downloading logs is cancelled.");
                     _logger.debug("Exception in downloading logs: ", e);
                     downloadingLogsTask.updateState(TaskState.CANCELED, null);
                  }
               } catch (Exception e) {
                  _logger.error("Error downloading logs.", e);
                  if (downloadingLogsTask != null) {
                     TaskState taskState = downloadingLogsTask.getState();
                     // Keeps a CANCELED state that was already set instead of overwriting it with
                     // ERROR.
                     if (!(TaskState.CANCELED.equals(taskState))) {
                        downloadingLogsTask.updateState(TaskState.ERROR, e);
                     }
                  }
               }
            }
         };

         // The null result makes this a Future<Void>; pairing it with the zip stream under the
         // task key lets a cancel close the stream and end the writes.
         FutureTask<Void> futureTask = new FutureTask<Void>(downloadLogsRunnable, null);
         if (downloadingLogsTask != null) {
            TaskUtil.addClientTaskKeyFutureCloseablePair(
                  downloadingLogsTask.getKey(), futureTask, zipStream);
         }

         try {
            // Waits for the single task; an interrupt of this request thread leaves the worker
            // running and falls through to unregistering.
            ExecutorUtil.executeTasks(Collections.singleton(futureTask), _executor);
         } catch (InterruptedException ie) {
            // Interruption while waiting for the download is ignored.
         }

         if (downloadingLogsTask != null) {
            TaskUtil.removeClientTaskKeyFromMap(downloadingLogsTask.getKey());
         }
      } catch (Exception e) {
         // Flips to ERROR only while the task still reports RUNNING, then rethrows so the caller
         // sees the failure.
         if (downloadingLogsTask != null &&
               TaskState.RUNNING == downloadingLogsTask.getClientTaskInfo().state) {
            downloadingLogsTask.updateState(TaskState.ERROR, e);
         }
         throw e;
      }
   }

   /**
    * Waits for the generation task and then writes one zip entry per generated bundle, with '*' in
    * each bundle URL replaced by the VC host name. With hosts selected the budget is 50,
    * generation credits 20, and the remaining 30 is split per bundle by integer division, so 4
    * bundles get 7 each.
    */
   private void writeVcLogsToStream(
         ZipOutputStream outputStream, ManagedObjectReference generateLogBundlesTask,
         SelectedLogsSpec selectedLogsSpec,
         String clientId, DownloadingLogsTask downloadingLogsTask) throws Exception {
      TaskInfo taskInfo = monitorTask(generateLogBundlesTask, clientId);

      // With no result no VC entries are written; the caller still goes on to write the host logs.
      if (taskInfo == null || taskInfo.result == null) {
         _logger.error("Generate log bundles task returned null result.");
         return;
      }

      DiagnosticManager.BundleInfo[] bundleInfos = (DiagnosticManager.BundleInfo[]) taskInfo.result;
      boolean onlyVcLogsIncluded = ArrayUtil.isNullOrEmpty(selectedLogsSpec.selectedHosts);
      int totalPercentsForVcLogs = onlyVcLogsIncluded ?
            HUNDRED_PERCENT_INT : FIFTY_PERCENT_INT;
      int percentsForGenerationTask =
            (int)(PERCENTAGE_FOR_VC_LOG_GENERATION_TASK * totalPercentsForVcLogs);
      if (downloadingLogsTask != null) {
         downloadingLogsTask.updateProgress(percentsForGenerationTask);
      }
      for (DiagnosticManager.BundleInfo bundleInfo : bundleInfos) {
         LogBundleDownloadSpec logBundleDownloadSpec = new LogBundleDownloadSpec();
         logBundleDownloadSpec.vcReference = selectedLogsSpec.targetObjectReference;
         // We use guid from vc reference as this is the guid from the service,
         // and we need this mapping.
         logBundleDownloadSpec.serviceUuid = logBundleDownloadSpec.vcReference.getServerGuid();
         // Looked up again for every bundle; each call resolves the same VC reference.
         String vcHostName = getVcHostName(logBundleDownloadSpec.vcReference, clientId);
         logBundleDownloadSpec.bundleUrl =
               translateAsterisk(bundleInfo.url, vcHostName);

         String zipPath = getZipFileName(logBundleDownloadSpec.bundleUrl);
         // No keystore is passed here, unlike the URL-spec path in parseParameters.
         UrlZipEntry urlZipEntry =
               UrlZipEntry.getInstance(logBundleDownloadSpec, null, _sslConfigurationProvider,
                     _sidecarUrlService);

         ZipEntry zipEntry = new ZipEntry(zipPath);
         // A read failure from the bundle source is logged and the entry is closed and skipped;
         // any other exception stops the loop and reaches the runnable.
         try {
            outputStream.putNextEntry(zipEntry);
            urlZipEntry.write(outputStream, clientId,
                  downloadingLogsTask,
                  (totalPercentsForVcLogs - percentsForGenerationTask) / bundleInfos.length);

         } catch (ReadIOException e) {
            _logger.error("Error writing zip entry from URL: " + bundleInfo.url, e);
         }
         // Closed outside a finally block, so that a failed write to the client is not masked.
         outputStream.closeEntry();
      }
   }

   /**
    * Polls the task every FIVE_SECONDS for as long as it stays queued or running, and returns its
    * final info, which may be in error state or null. An interrupt during the sleep throws
    * InterruptedException up to the runnable.
    */
   private TaskInfo monitorTask(ManagedObjectReference task, String clientId) throws Exception {
      Task taskMo = (Task) ManagedObjectUtil.getManagedObjectByClientId(task, clientId);
      TaskInfo taskInfo = taskMo.getInfo();
      while (taskInfo != null &&
            (taskInfo.state == TaskInfo.State.queued ||
             taskInfo.state == TaskInfo.State.running)) {
         Thread.sleep(FIVE_SECONDS);
         taskInfo = taskMo.getInfo();
      }

      return taskInfo;
   }

   /**
    * Builds one manifest download URL per host from queried properties, then writes one zip entry
    * per host. Each host gets an equal share of 50 or 100 percent, e.g. 3 hosts without VC logs
    * get 100 / 3 = 33 each.
    */
   private void writeHostLogsToStream(
         ZipOutputStream outputStream, SelectedLogsSpec selectedLogsSpec,
         String clientId, DownloadingLogsTask downloadingLogsTask) throws Exception {
      // Get hosts logs properties:
      if (ArrayUtil.isNullOrEmpty(selectedLogsSpec.selectedHosts)) {
         _logger.error("Empty list of hosts.");
         return;
      }

      // Hosts for which the query returned no properties are absent from this map and get no
      // entry.
      Map<ManagedObjectReference, Map<String, Object>> hostsProperties =
            getHostsProperties(selectedLogsSpec.selectedHosts);
      List<LogBundleDownloadSpec> hostSpecs = new ArrayList<LogBundleDownloadSpec>();
      for (Map.Entry<ManagedObjectReference, Map<String, Object>>  hostEntry :
            hostsProperties.entrySet()) {
         ManagedObjectReference hostRef = hostEntry.getKey();
         Map<String, Object> hostProperties = hostEntry.getValue();

         LogBundleDownloadSpec spec = new LogBundleDownloadSpec();
         String hostName = (String) hostProperties.get(NAME_PROPERTY);
         // IPv6 literals need brackets in a URL, so "fe80::1" becomes "[fe80::1]".
         if (InetAddressUtils.isIPv6Address(hostName)) {
            hostName = IPV6_HOSTNAME_PREFIX + hostName + IPV6_HOSTNAME_SUFFIX;
         }
         spec.bundleUrl = new StringBuilder(HTTPS_URL_PREFIX)
               .append(hostName)
               .append(MANIFEST_URL)
               .append(selectedLogsSpec.selectedManifestString)
               .toString();

         // The password is copied only when it is non-empty, so an empty string leaves the spec
         // field unset.
         if (!StringUtil.isNullOrEmpty(selectedLogsSpec.encryptPassword)) {
            spec.encryptPassword = selectedLogsSpec.encryptPassword;
         }

         spec.serviceUuid = hostRef.getServerGuid();
         // A version such as "5.5.0" compares below 6.0.0 and gets the thumbprint; 6.0.0 and later
         // do not.
         Version hostVersion =
               new Version((String) hostProperties.get(VERSION_PROPERTY));
         if (hostVersion.compareTo(VERSION_6_0_0) < 0) {
            spec.thumbprint = (String) hostProperties.get(THUMBPRINT_PROPERTY);
         }

         hostSpecs.add(spec);
      }

      int taskPercentsForHostsLogs = selectedLogsSpec.vCenterLogsIncluded ?
            FIFTY_PERCENT_INT : HUNDRED_PERCENT_INT;
      int percentsForSingleHost = taskPercentsForHostsLogs / hostSpecs.size();

      // Write bundles for hosts:
      for (LogBundleDownloadSpec spec : hostSpecs) {

         String zipPath = getZipFileName(spec.bundleUrl);
         UrlZipEntry urlZipEntry =
                  UrlZipEntry.getInstance(spec, null, _sslConfigurationProvider,
                        _sidecarUrlService);
         ZipEntry zipEntry = new ZipEntry(zipPath);
         try {
            outputStream.putNextEntry(zipEntry);
            urlZipEntry.write(outputStream, clientId,
                  downloadingLogsTask,
                  percentsForSingleHost);
         } catch (ReadIOException e) {
            _logger.error("Error writing zip entry from URL: " + spec.bundleUrl, e);
         }
         // Closed outside a finally block, so that a failed write to the client is not masked.
         outputStream.closeEntry();
      }
   }

   /**
    * Flattens the property query result into a map from host reference to property name and value.
    * Properties are grouped by their resourceObject, and a repeated name for the same host
    * replaces the earlier value.
    */
   private Map<ManagedObjectReference, Map<String, Object>> getHostsProperties(
         ManagedObjectReference[] hosts) throws Exception {
      PropertyValue[] properties = _queryExecutor.getProperties(hosts,
            new String [] {
               NAME_PROPERTY,
               VERSION_PROPERTY,
               THUMBPRINT_PROPERTY
            });
      Map<ManagedObjectReference, Map<String, Object>> resultMap =
            new HashMap<ManagedObjectReference, Map<String, Object>>();
      for (PropertyValue prop : properties) {
         ManagedObjectReference hostRef = (ManagedObjectReference)prop.resourceObject;
         Map<String, Object> hostProps = resultMap.get(hostRef);
         if (hostProps == null) {
            hostProps = new HashMap<String, Object>();
            resultMap.put(hostRef, hostProps);
         }

         hostProps.put(prop.propertyName, prop.value);
      }

      return resultMap;
   }

   /**
    * Resolves the VC service from the reference's server GUID, looks up its DiagnosticManager and
    * starts bundle generation. It returns the task reference at once without waiting; monitorTask
    * does the waiting.
    */
   private ManagedObjectReference invokeGenerateLogBundlesTask(
         ManagedObjectReference vcReference, String clientId) throws Exception {
      // Get DiagnosticManager's MoRef:
      if (vcReference == null) {
         throw new Exception("vCenter Server reference is null");
      }

      VcService vcService =
            VimSessionUtil.getServiceByClientId(vcReference.getServerGuid(), clientId);
      ServiceInstanceContent serviceContent = vcService.getServiceInstanceContent();
      DiagnosticManager dm =
            (DiagnosticManager) ManagedObjectUtil.getManagedObjectByClientId(
                  serviceContent.getDiagnosticManager(), clientId);

      return dm.generateLogBundles(true, null, null);
   }

   private SelectedLogsSpec processSelectedLogsSpecParameter(
         final Map<String, String[]> parameters) throws IOException {
      final String[] selectedLogsSpecParam =
            parameters.get(SELECTED_LOGS_SPEC_PARAMETER_NAME);
      // Only the first value is parsed; any further values are ignored.
      if (ArrayUtil.isNullOrEmpty(selectedLogsSpecParam)) {
         return null;
      }

      return parseSelectedLogsSpec(selectedLogsSpecParam[0]);
   }

   /**
    * Returns the first FileId value as an int; a missing value or one like "abc" is logged and
    * gives 0.
    */
   private int extractFileIdParam(final Map<String, String[]> parameters) {
      final String[] fileIdParamValue = parameters.get(FILE_ID_PARAM_NAME);

      if (ArrayUtil.isNullOrEmpty(fileIdParamValue)) {
         _logger.error("FileId parameter is empty.");
         return 0;
      }

      try {
         return Integer.parseInt(fileIdParamValue[0]);
      } catch (NumberFormatException e) {
         _logger.error("Error parsing FileId param", e);
         return 0;
      }
   }

   private Collection<LogBundleDownloadSpec> processLogBundleDownloadSpecs(
         final Map<String, String[]> parameters) throws IOException {
      final String[] logSpecsParam =
            parameters.get(LOG_SPECS_PARAMETER_KEY);
      if (ArrayUtil.isNullOrEmpty(logSpecsParam)) {
         return null;
      }

      Collection<LogBundleDownloadSpec> result = new ArrayList<LogBundleDownloadSpec>();
      // Every value is parsed and the specs are appended in order, so the result may be empty but
      // not null once the parameter is present.
      for (String specsDefinition : logSpecsParam) {
         result.addAll(parseDownloadSpecs(specsDefinition));
      }

      return result;
   }

   /**
    * Maps each spec to a zip entry name and a URL-backed entry. LinkedHashMap keeps request order,
    * and an equal entry name replaces the earlier value while keeping its original position.
    */
   private Map<String, UrlZipEntry> parseParameters(
         final Collection<LogBundleDownloadSpec> logBundleDownloadSpecs,
         final String clientId, final KeyStore ks) throws IOException {
      final Map<String, UrlZipEntry> httpZipEntries = new LinkedHashMap<String, UrlZipEntry>();

      for (LogBundleDownloadSpec spec : logBundleDownloadSpecs) {
         // Only specs with a VC reference get '*' in their URL replaced by that VC's host name;
         // other URLs are used as given.
         if (spec.vcReference != null) {
            String vcHostName = getVcHostName(spec.vcReference, clientId);
            spec.bundleUrl = translateAsterisk(spec.bundleUrl, vcHostName);
         }

         // The name is taken after the translation above, so it uses the real host name rather
         // than '*'.
         String zipPath = getZipFileName(spec.bundleUrl);

         _logger.info("Add log bundle: " + spec.bundleUrl);
         httpZipEntries.put(zipPath, UrlZipEntry.getInstance(spec, ks, _sslConfigurationProvider,
               _sidecarUrlService));
      }

      return httpZipEntries;
   }

   /**
    * Decodes Base64 to bytes and reads AMF3 objects until the input is exhausted. A spec is
    * accepted on its own, inside an Object[] or as a Map value; every other object is skipped. A
    * ClassNotFoundException is logged and the specs read so far are returned.
    */
   private static Collection<LogBundleDownloadSpec> parseDownloadSpecs(
         final String encodedSpecs) throws IOException {
      // Decode the Base64 encoded AMF data.
      Base64.Decoder decoder = new Base64.Decoder();
      decoder.decode(encodedSpecs);
      byte[] specsDefinition = decoder.flush();

      // getAmfSerializationContext replaces the thread's marshalling class loader, so the current
      // one is saved and restored in the finally block.
      ClassLoader origCl =
            TypeMarshallingContext.getTypeMarshallingContext().getClassLoader();
      ClassLoader classLoader = LogBundleDownloadSpec.class.getClassLoader();

      Amf3Input amfReader = new Amf3Input(getAmfSerializationContext(classLoader));
      amfReader.setInputStream(new ByteArrayInputStream(specsDefinition));

      Collection<LogBundleDownloadSpec> specs = new ArrayList<LogBundleDownloadSpec>();
      try {
         while (amfReader.available() > 0) {
            Object deserializedObject = amfReader.readObject();
            if (deserializedObject instanceof LogBundleDownloadSpec) {
               specs.add((LogBundleDownloadSpec) deserializedObject);
            } else if (deserializedObject instanceof Object[]) {
               for (Object object : (Object[]) deserializedObject) {
                  if (object instanceof LogBundleDownloadSpec) {
                     specs.add((LogBundleDownloadSpec) object);
                  }
               }
            } else if (deserializedObject instanceof Map) {
               for (Object object : ((Map)deserializedObject).values()) {
                  if (object instanceof LogBundleDownloadSpec) {
                     specs.add((LogBundleDownloadSpec) object);
                  }
               }
            }
         }
      } catch (ClassNotFoundException cnfe) {
         _logger.warn("The AMF deserialization fails.", cnfe);
      } finally {
         amfReader.close();
         TypeMarshallingContext.getTypeMarshallingContext().setClassLoader(origCl);
      }

      return specs;
   }

   /**
    * Same decoding as parseDownloadSpecs, but it stops at the first SelectedLogsSpec found and
    * returns null when none is found or deserialization fails.
    */
   private static SelectedLogsSpec parseSelectedLogsSpec(
         final String encodedSpec) throws IOException {
      // Decode the Base64 encoded AMF data.
      Base64.Decoder decoder = new Base64.Decoder();
      decoder.decode(encodedSpec);
      byte[] specsDefinition = decoder.flush();

      ClassLoader origClassLoader =
            TypeMarshallingContext.getTypeMarshallingContext().getClassLoader();
      ClassLoader classLoader = SelectedLogsSpec.class.getClassLoader();
      Amf3Input amfReader = new Amf3Input(getAmfSerializationContext(classLoader));
      amfReader.setInputStream(new ByteArrayInputStream(specsDefinition));

      SelectedLogsSpec resultSpec = null;
      try {
         while (amfReader.available() > 0) {
            Object deserializedObject = amfReader.readObject();
            if (deserializedObject instanceof SelectedLogsSpec) {
               resultSpec = (SelectedLogsSpec) deserializedObject;
               break;
            } else if (deserializedObject instanceof Object[]) {
               for (Object object : (Object[]) deserializedObject) {
                  if (object instanceof SelectedLogsSpec) {
                     resultSpec = (SelectedLogsSpec) object;
                     break;
                  }
               }
            } else if (deserializedObject instanceof Map) {
               for (Object object : ((Map)deserializedObject).values()) {
                  if (object instanceof SelectedLogsSpec) {
                     resultSpec = (SelectedLogsSpec) object;
                     break;
                  }
               }
            }

            // The breaks inside the for loops leave only those loops; this check also ends the
            // outer read loop once a spec is found.
            if (resultSpec != null) {
               break;
            }
         }
      } catch (ClassNotFoundException cnfe) {
         _logger.warn("The AMF deserialization fails.", cnfe);
      } finally {
         amfReader.close();
         TypeMarshallingContext.getTypeMarshallingContext().setClassLoader(origClassLoader);
      }

      return resultSpec;
   }

   /**
    * Sets the given class loader on the thread's TypeMarshallingContext as a side effect, so
    * callers must save and restore the previous one. It installs the custom AMF deserializer and
    * the validator of the broker registered under SPRING_DEFAULT_MESSAGE_BROKER.
    */
   private static SerializationContext getAmfSerializationContext(ClassLoader classLoader) {
      TypeMarshallingContext.getTypeMarshallingContext().setClassLoader(classLoader);
      SerializationContext context = SerializationContext.getSerializationContext();

      // Use the custom AMF message deserializer.
      context.setDeserializerClass(AmfMessageDeserializer.class);

      MessageBroker endpointsAppMessageBroker =
            MessageBroker.getMessageBroker(SPRING_DEFAULT_MESSAGE_BROKER);

      // Use the message broker's deserialization validator.
      DeserializationValidator defaultValidator =
            endpointsAppMessageBroker.getDeserializationValidator();

      context.setDeserializationValidator(defaultValidator);

      return context;
   }

   /**
    * Builds "host-" + prefix + timestamp + suffix from the URL. A URL without a host uses the
    * local machine name instead. Names over 255 characters are cut: a 270-character name needs 15
    * removed, so a 20-character prefix shrinks to 5, while a 2-character prefix is dropped and the
    * other 13 come off the end of the host name.
    */
   private static String getZipFileName(final String url)
         throws MalformedURLException {
      String bundleName = getBundleName(url);
      String hostName = getHostName(url);
      if (StringUtil.isNullOrEmpty(hostName)) {
         hostName = getHostNameOrIp();
      }

      String prefix = getBundlePrefix(bundleName);
      String suffix = getBundleSuffix(url);
      String timestamp = getCurrentTimestamp();

      String fileName = String.format(FILENAME_FORMAT, hostName, prefix, timestamp, suffix);

      int lengthToTrim = fileName.length() - MAX_FILENAME_LENGTH;
      if (lengthToTrim > 0) {
         if (prefix.length() > lengthToTrim) {
            prefix = prefix.substring(0, prefix.length() - lengthToTrim);
         } else {
            // Drop the prefix and trim the rest from the host name.
            int prefixLength = prefix.length();
            prefix = "";
            int remainingLengthToTrim = lengthToTrim - prefixLength;
            hostName = hostName.substring(0, hostName.length() - remainingLengthToTrim);
         }
         fileName = String.format(FILENAME_FORMAT, hostName, prefix, timestamp, suffix);
      }

      return fileName;
   }

   /**
    * Takes the text after the last '/' or '\'; with neither present the index is -1, so the whole
    * string is returned.
    */
   private static String getBundleName(final String url) {
      int slashIndex = Math.max(url.lastIndexOf('/'), url.lastIndexOf('\\'));
      return url.substring(slashIndex + 1);
   }

   /**
    * Cuts at the first '?' or '-', whichever comes first; with only one present max picks it over
    * the -1. Examples: "vm-support.cgi?manifests=x" gives "vm", "vcsupport-a.zip" gives
    * "vcsupport", and "bundle.tgz" gives "".
    */
   private static String getBundlePrefix(final String bundleName) {
      int questionMarkIndex = bundleName.indexOf('?');
      int dashIndex = bundleName.indexOf('-');

      boolean hasQuestionMark = questionMarkIndex != -1;
      boolean hasDash = dashIndex != -1;

      int cutIndex;
      if (hasQuestionMark && hasDash) {
         cutIndex = Math.min(questionMarkIndex, dashIndex);
      } else if (!hasQuestionMark && !hasDash) {
         cutIndex = 0;
      } else {
         cutIndex = Math.max(questionMarkIndex, dashIndex);
      }

      return bundleName.substring(0, cutIndex);
   }

   private static String getBundleSuffix(final String url) {
      int queryIndex = url.lastIndexOf("?");
      if (queryIndex != -1) {
         String query = url.substring(queryIndex + 1);
         if (query.contains(MANIFEST_CHECK)) {
            return FILE_SUFFIX;
         }
      }

      String urlPath = url;
      if (queryIndex != -1) {
         urlPath = url.substring(0, queryIndex);
      }

      String suffix = "";
      int index = urlPath.lastIndexOf(".");
      if (index > -1) {
         suffix = urlPath.substring(index);
         if (suffix.contains(MANIFEST_CHECK)) {
            suffix = FILE_SUFFIX;
         }
      }

      return suffix;
   }

   private static String getCurrentTimestamp() {
      // Uses the default time zone and locale of the server.
      return String.format(TIME_FORMAT, Calendar.getInstance());
   }

   private static String translateAsterisk(String url, String hostName) {
      String ASTERISK = "*";
      return url.replace(ASTERISK, hostName);
   }

   /**
    * Prefers the instance name of a non-null vimApi endpoint, matched case-insensitively, whose VC
    * GUID equals the reference's server GUID. With no such endpoint it logs a warning and uses the
    * host parsed from the service URL.
    */
   private static String getVcHostName(ManagedObjectReference vcRef, final String clientId)
         throws MalformedURLException {
      VcService vcService =
            VimSessionUtil.getServiceByClientId(vcRef.getServerGuid(), clientId);
      for (ServiceEndpointEx se : vcService.getServiceEndPoints()) {
         if (se != null
               && ServiceDirectory.ServiceProtocol.vimApi.name().equalsIgnoreCase(
                     se.getProtocol())
               && se.getVcGuid().equals(vcRef.getServerGuid())) {
            return se.instanceName;
         }
      }
      _logger.warn("Unable to find VIM endpoint for VC service, "
            + "resorting to service URL for retrieving the hostname.");
      return getHostName(vcService.getServiceUrl());
   }

   private static String getHostName(final String url) throws MalformedURLException {
      // Throws MalformedURLException for an unparseable URL; a URL without an authority yields an
      // empty host, which getZipFileName checks for.
      return new URL(url).getHost();
   }

   /**
    * Returns the local host name, or its address when the name is empty. Failure to resolve the
    * local host is logged and rethrown as IllegalStateException.
    */
   private static String getHostNameOrIp() {
      InetAddress localhost = null;
      try {
         localhost = InetAddress.getLocalHost();
      } catch (UnknownHostException e) {
         String msg = "The localhost has no IP address configured.";
         _logger.error(msg);

         throw new IllegalStateException(msg, e);
      }

      String hostName = localhost.getHostName();
      if (StringUtil.isNullOrEmpty(hostName)) {
         hostName = localhost.getHostAddress();
      }

      return hostName;
   }

   /**
    * Writes the entries in map order, each credited 100 / n percent, e.g. 3 entries get 33. A
    * failed write to the client is rethrown so the runnable marks the task cancelled, while other
    * IO errors leave that entry incomplete and the loop continues. The zip is finished but not
    * closed.
    */
   private void writeZipFile(final Map<String, UrlZipEntry> entries,
         final ZipOutputStream zipStream, final String clientId,
         final DownloadingLogsTask downloadTask) throws IOException, Exception {
      int percentOfTotalTask = HUNDRED_PERCENT_INT / entries.size();

      for (Map.Entry<String, UrlZipEntry> entry : entries.entrySet()) {
         String zipPath = entry.getKey();
         // vmfs vmx files have this suffix,
         // but we do not want to write vmx files into zip
         if(zipPath.endsWith(VMX_SUFFIX)) {
            zipPath = zipPath.substring(0, zipPath.length() - VMX_SUFFIX.length()) + FILE_SUFFIX;
         }
         ZipEntry zipEntry = new ZipEntry(zipPath);
         try {
            zipStream.putNextEntry(zipEntry);
            entry.getValue().write(zipStream, clientId,
                  downloadTask, percentOfTotalTask);
            if (_logger.isDebugEnabled()) {
               _logger.debug("Zip entry " + zipPath + " has been successfully written.");
            }
         } catch (WriteIOException e) {
            throw e;
         } catch (IOException e) {
            _logger.warn("The zip data under '" + zipPath + "' will be invalid.", e);
         }
         // Closed outside a finally block, so that a failed write to the client is not masked.
         zipStream.closeEntry();
      }

      if (_logger.isDebugEnabled()) {
         _logger.debug("The zip writing process has finished.");
      }

      // Finish the zip stream without closing it.
      zipStream.finish();
   }
}
