/*
 * Opens a local file URI as an input stream so that UrlZipEntry.write can copy the file's bytes
 * into the zip.
 */
package com.vmware.vsphere.client.logbundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

public class FileZipEntry extends UrlZipEntry {
   public FileZipEntry(URI fileUrl) {
      super(fileUrl);
   }

   
   @Override
   protected InputStream connect(String clientId) throws IOException, Exception {
      File file = new File (url);
      return new FileInputStream(file);
   }

}
