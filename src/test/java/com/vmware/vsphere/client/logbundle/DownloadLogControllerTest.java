/*
 * Drives the log-bundle download controller through its own Spring web context. Each test posts
 * specs as Base64 AMF3 request parameters, unpacks the zip the controller streams back, and checks
 * the entry names, the contents and the client task it records. The autowired
 * RecordingTaskRegistry captures that task, so the context has to supply a bean of this subclass.
 * download() turns the response into a name-to-bytes map in zip order, and gunzip() turns each
 * entry into text. For HTTP bundles the tests expect that text to start with the request line,
 * followed by whether a cookie and an authorization header were sent. Task state and progress are
 * read after the request returns, so the job is expected to have finished by then.
 */
package com.vmware.vsphere.client.logbundle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.monitor.ClientTaskInfo;
import com.vmware.vise.core.model.monitor.TaskState;
import com.vmware.vsphere.client.task.TaskRegistry;

import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.Amf3Output;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * The jobs, posted to the service's own Spring context.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextConfiguration("classpath:test-context.xml")
public class DownloadLogControllerTest {
   /**
    * Every reference the tests build carries this server guid, and job3 expects the task reference
    * to carry it as well.
    */
   private static final String GUID = "5f1c2ae4-1b3d-4c55-9a1e-3c0e2a6d7b10";
   /**
    * Used as the target of every selected-logs spec and as the vcReference in job1, and several
    * tests expect it back as the task entity.
    */
   private static final ManagedObjectReference ROOT_FOLDER =
         new ManagedObjectReference("Folder", "group-d1", GUID);

   /** Keeps the last task added and the progress of each update. */
   public static class RecordingTaskRegistry extends TaskRegistry {
      /**
       * Holds the last task passed to addTask. updateTask does not replace it, so state and
       * progress read from it reflect later updates only if the controller keeps changing the same
       * object it added.
       */
      ClientTaskInfo last;
      /**
       * Holds the progress of every update since the latest addTask, in call order.
       */
      final List<Integer> progress = new ArrayList<Integer>();

      @Override
      public ClientTaskInfo addTask(ClientTaskInfo task) {
         // Clearing here limits the list to the newest task, which lets job3 check its second
         // download on its own.
         progress.clear();
         // super.addTask has already set a fresh random UUID key on the task it returns.
         return last = super.addTask(task);
      }

      @Override
      public void updateTask(ClientTaskInfo task) {
         // The value is recorded at each call, so an update that repeats a value, such as the
         // closing 100, appears twice.
         progress.add(task.progress);
         super.updateTask(task);
      }
   }

   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   @Autowired
   private WebApplicationContext context;
   @Autowired
   private RecordingTaskRegistry tasks;
   @Autowired
   private DownloadLogController controller;
   private MockMvc mvc;

   /**
    * The Spring test runner reuses one context across these tests, so the registry bean would
    * still hold the previous test's task. Resetting it lets tests that start no task assert null.
    */
   @Before
   public void setUp() {
      mvc = MockMvcBuilders.webAppContextSetup(context).build();
      tasks.last = null;
   }

   @Test
   public void job1FileBundlesAloneAndInArray() throws Exception {
      // Both file URLs sit under the per-test temporary folder. Neither spec sets serviceUuid or
      // vcReference, and the test expects no client task for them.
      File first = file("bundle-1.tgz", "first".getBytes());
      File second = file("host.log", "second".getBytes());

      // DownloadLogSpecs is posted twice, once as a single spec and once as a one-element array,
      // and both are expected in the zip in posting order.
      Map<String, byte[]> zip = download(post("/")
            .param("DownloadLogSpecs", amf(spec(first.toURI().toString())))
            .param("DownloadLogSpecs", amf(new Object[] { spec(second.toURI().toString()) })));

      List<String> names = new ArrayList<String>(zip.keySet());
      assertEquals(2, names.size());
      // Both names are expected to carry a four-digit year, month and day, then an @, a run of
      // digits and dashes, and the source file's extension.
      assertTrue(names.get(0), names.get(0).matches(".+-bundle\\d{4}-\\d+-\\d\\d@[\\d-]+\\.tgz"));
      assertTrue(names.get(1), names.get(1).matches(".+-\\d{4}-\\d+-\\d\\d@[\\d-]+\\.log"));
      // Year, month, day.
      assertTrue(names.get(0), names.get(0).contains(String.format("%tF@", new Date())));
      // File contents go into the zip unchanged rather than gzipped, so these entries are compared
      // raw instead of through gunzip.
      assertArrayEquals("first".getBytes(), zip.get(names.get(0)));
      assertArrayEquals("second".getBytes(), zip.get(names.get(1)));
      assertEquals(null, tasks.last);
   }

   @Test
   public void job1HttpsWithTicketVmPasswordSsoAndHttp() throws Exception {
      // This host bundle goes over https with a vm parameter, a password and a serviceUuid. The
      // serviceUuid makes that server's root folder the task entity.
      LogBundleDownloadSpec host = spec(
            "https://localhost:9443/cgi-bin/vm-support.cgi?manifests=System:Base&vm=[ds1] vm1/vm1.vmx");
      host.encryptPassword = "secret";
      host.serviceUuid = GUID;
      ScaPublishedLogBundleDownloadSpec sca = new ScaPublishedLogBundleDownloadSpec();
      sca.bundleUrl = "https://localhost:9443/sca/sca-bundle.tgz";
      Map<String, Object> specs = new LinkedHashMap<String, Object>();
      specs.put("host", host);
      specs.put("sca", sca);
      // The specs are posted as a map, whose values the controller is expected to take.
      specs.put("plain", spec("http://localhost:9080/plain/plain-bundle.tgz"));

      List<String> bodies = gunzip(download(post("/")
            .param("DownloadLogSpecs", amf(specs)).param("FileId", "12")));
      // Sorting by request path gives the order cgi-bin, plain, sca, whatever order the entries
      // arrived in.
      Collections.sort(bodies);

      assertEquals(3, bodies.size());
      // The vm value is expected to be taken out of the original query and sent after the
      // password, all URL-encoded. Only this host fetch carries a cookie.
      assertTrue(bodies.get(0), bodies.get(0).startsWith(
            "GET /cgi-bin/vm-support.cgi?manifests=System%3ABase&password=secret&vm=%5Bds1%5D+vm1%2Fvm1.vmx"
            + "\ncookie: true\nauthorization: false"));
      assertTrue(bodies.get(1), bodies.get(1).startsWith(
            "GET /plain/plain-bundle.tgz\ncookie: false\nauthorization: false"));
      // Only the SCA-published spec is expected to carry an authorization header.
      assertTrue(bodies.get(2), bodies.get(2).startsWith(
            "GET /sca/sca-bundle.tgz\ncookie: false\nauthorization: true"));
      assertEquals(ROOT_FOLDER, tasks.last.entity);
      assertEquals("rootFolder", tasks.last.entityType);
      // FileId 12 shows up as the suffix of the task reference's value.
      assertTrue(tasks.last.taskRef.getValue().endsWith("_12"));
      assertEquals(TaskState.SUCCESS, tasks.last.state);
   }

   @Test
   public void job1VcReferenceNamesTheHostOfItsUrl() throws Exception {
      // The wildcard host is expected to be replaced by the host of the server the vcReference
      // points to, and that host also prefixes the entry name as localhost-vc.
      LogBundleDownloadSpec vcSpec = spec("https://*:9443/downloads/vc-support.tgz");
      vcSpec.vcReference = ROOT_FOLDER;

      Map<String, byte[]> zip = download(post("/").param("DownloadLogSpecs", amf(vcSpec)));

      String name = zip.keySet().iterator().next();
      assertTrue(name, name.startsWith("localhost-vc"));
      assertTrue(gunzip(zip).get(0).startsWith("GET /downloads/vc-support.tgz"));
      assertEquals(ROOT_FOLDER, tasks.last.entity);
      assertEquals(TaskState.SUCCESS, tasks.last.state);
   }

   @Test
   public void job2HostsTrustedByStoreAndThumbprint() throws Exception {
      // Two hosts and no management server logs. With more than one host, the task entity is the
      // spec's target.
      SelectedLogsSpec selected = selected(false, "host-10", "host-20");
      selected.encryptPassword = "secret";

      Map<String, byte[]> zip = download(post("/").param("SelectedLogsSpec", amf(selected)));

      assertEquals(2, zip.size());
      for (String body : gunzip(zip)) {
         // Each host fetch is expected to carry the selected manifest and the password, encoded,
         // plus a cookie.
         assertTrue(body, body.startsWith(
               "GET /cgi-bin/vm-support.cgi?manifests=System%3ABase&password=secret\ncookie: true"));
      }
      assertTrue(zip.keySet().toString(), zip.keySet().toString().matches(
            "\\[(localhost-vm[^,]*, 127\\.0\\.0\\.1-vm.*|127\\.0\\.0\\.1-vm[^,]*, localhost-vm.*)\\]"));
      assertEquals(ROOT_FOLDER, tasks.last.entity);
      assertEquals(TaskState.SUCCESS, tasks.last.state);
   }

   @Test
   public void job2HostWithWrongThumbprintEndsInError() throws Exception {
      // The response is ignored because only the task outcome matters. With a single host the task
      // entity is that host, and a failed trust check is expected to end the task in ERROR with an
      // IOException.
      mvc.perform(post("/").param("SelectedLogsSpec", amf(selected(false, "host-30"))));

      assertEquals(new ManagedObjectReference("HostSystem", "host-30", GUID), tasks.last.entity);
      assertEquals(TaskState.ERROR, tasks.last.state);
      assertTrue(String.valueOf(tasks.last.error), tasks.last.error instanceof IOException);
   }

   @Test
   public void job3ManagementServerBundleFirstThenHosts() throws Exception {
      // With vCenterLogsIncluded, the management server's bundles are expected before the hosts'
      // in the zip.
      Map<String, byte[]> zip = download(post("/")
            .param("SelectedLogsSpec", amf(selected(true, "host-10", "host-20")))
            .param("FileId", "42"));

      List<String> bodies = gunzip(zip);
      assertEquals(4, bodies.size());
      assertTrue(zip.keySet().toString(), zip.keySet().iterator().next().startsWith("localhost-vc"));
      assertTrue(bodies.get(0), bodies.get(0).startsWith("GET /downloads/vc-support.tgz\n"));
      assertTrue(bodies.get(1), bodies.get(1).startsWith("GET /downloads/vc-node-support.tgz\n"));
      // No password is set here, and the expected host request keeps the manifest colon unencoded,
      // unlike job2.
      assertTrue(bodies.get(3), bodies.get(3).startsWith("GET /cgi-bin/vm-support.cgi?manifests=System:Base"));
      assertEquals(TaskState.SUCCESS, tasks.last.state);
      assertEquals(100, tasks.last.progress);
      assertTrue(tasks.last.taskRef.getValue().endsWith("_42"));
      assertEquals(GUID, tasks.last.taskRef.getServerGuid());
      // The management server's generation and its two bundles share half, each host a quarter.
      assertEquals("[20, 35, 50, 75, 100, 100]", tasks.progress.toString());

      // Worked numbers for the list above: generation 20, each management bundle 15 (35, 50), each
      // host 25 (75, 100), then a closing update at 100. With no hosts, the management share is
      // the whole 100: generation 40, bundles 30 each (70, 100), then 100 again. Because addTask
      // clears the list, the first run stays out of it.
      download(post("/").param("SelectedLogsSpec", amf(selected(true))));
      assertEquals("[40, 70, 100, 100]", tasks.progress.toString());
   }

   @Test
   public void job4NoSpecWritesNothing() throws Exception {
      // With neither DownloadLogSpecs nor SelectedLogsSpec, the response is expected to be 200
      // with an empty body and no task. The raw bytes are read because download() would give the
      // same empty map for an empty zip.
      MockHttpServletResponse response = mvc.perform(post("/").param("FileId", "1"))
            .andReturn().getResponse();

      assertEquals(200, response.getStatus());
      assertEquals(0, response.getContentAsByteArray().length);
      assertEquals(null, tasks.last);
   }

   @Test
   public void droppedClientCancelsTheTask() throws Exception {
      // One MiB of seeded random bytes barely compresses, so the zip output passes the 1000-byte
      // limit below while this file is still being written.
      byte[] noise = new byte[1 << 20];
      new Random(1).nextBytes(noise);
      LogBundleDownloadSpec big = spec(file("big.tgz", noise).toURI().toString());
      // serviceUuid gives the download a task target. DownloadingLogsTaskTest shows a plain spec
      // gets none, and then there would be no task to cancel.
      big.serviceUuid = GUID;
      MockHttpServletRequest request = new MockHttpServletRequest("POST", "/");
      request.addParameter("DownloadLogSpecs", amf(big));
      // The controller is called directly because this custom response has to stand in for the
      // client connection.
      MockHttpServletResponse dropped = new MockHttpServletResponse() {
         @Override
         public ServletOutputStream getOutputStream() {
            // Only write(int) is overridden. The array forms inherited from OutputStream route
            // each byte through it, so every byte is counted.
            return new ServletOutputStream() {
               private int written;

               @Override
               public void write(int b) throws IOException {
                  // Bytes up to 1000 are dropped silently, and the 1001st throws, like a reset
                  // connection.
                  if (++written > 1000) {
                     throw new IOException("Connection reset by peer");
                  }
               }

               @Override
               public boolean isReady() {
                  return true;
               }

               @Override
               public void setWriteListener(WriteListener listener) {
               }
            };
         }
      };

      controller.downloadLogBundles(request, dropped);

      // A write failure towards the client is expected to end the task as CANCELED rather than
      // ERROR.
      assertEquals(TaskState.CANCELED, tasks.last.state);
   }

   private Map<String, byte[]> download(MockHttpServletRequestBuilder request) throws Exception {
      // The whole body is buffered, then read entry by entry into a LinkedHashMap so the names
      // keep zip order. A repeated name would keep only its last content.
      byte[] body = mvc.perform(request).andReturn().getResponse().getContentAsByteArray();
      Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
      try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(body))) {
         for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
            entries.put(entry.getName(), read(zip));
         }
      }
      return entries;
   }

   /**
    * Each entry is taken to be gzip data, and a plain entry makes GZIPInputStream throw. The
    * bodies keep the map's entry order.
    */
   private static List<String> gunzip(Map<String, byte[]> zip) throws IOException {
      List<String> bodies = new ArrayList<String>();
      for (byte[] entry : zip.values()) {
         bodies.add(new String(read(new GZIPInputStream(new ByteArrayInputStream(entry))), "UTF-8"));
      }
      return bodies;
   }

   private static byte[] read(java.io.InputStream in) throws IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      // read returns -1 at the end of the stream, or at the end of the current entry for a
      // ZipInputStream, which ends the loop. The buffer is never empty, so 0 does not occur.
      for (int n; (n = in.read(buffer)) > 0;) {
         out.write(buffer, 0, n);
      }
      return out.toByteArray();
   }

   private File file(String name, byte[] content) throws IOException {
      // TemporaryFolder gives each test a fresh directory and fails if the same name is created
      // twice in one test.
      File file = folder.newFile(name);
      Files.write(file.toPath(), content);
      return file;
   }

   private static LogBundleDownloadSpec spec(String url) {
      LogBundleDownloadSpec spec = new LogBundleDownloadSpec();
      spec.bundleUrl = url;
      return spec;
   }

   /**
    * Builds a spec aimed at ROOT_FOLDER with manifest System:Base. Each host id becomes a
    * HostSystem reference under GUID, and passing no hosts gives an empty array, not null.
    */
   private static SelectedLogsSpec selected(boolean vcLogs, String... hosts) {
      SelectedLogsSpec spec = new SelectedLogsSpec();
      spec.targetObjectReference = ROOT_FOLDER;
      spec.selectedManifestString = "System:Base";
      spec.vCenterLogsIncluded = vcLogs;
      spec.selectedHosts = new ManagedObjectReference[hosts.length];
      for (int i = 0; i < hosts.length; i++) {
         spec.selectedHosts[i] = new ManagedObjectReference("HostSystem", hosts[i], GUID);
      }
      return spec;
   }

   /** Base64 of the AMF3 form of the object, as a client posts it. */
   static String amf(Object value) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      Amf3Output out = new Amf3Output(SerializationContext.getSerializationContext());
      out.setOutputStream(bytes);
      out.writeObject(value);
      // Flushing moves anything the writer still holds into bytes before they are encoded.
      out.flush();
      return Base64.getEncoder().encodeToString(bytes.toByteArray());
   }
}
