package com.vmware.vsphere.client.logbundle.exception;

import java.io.IOException;

/**
 * Detailed exception thrown to indicate problems with writing an output
 * stream.
 */
public class WriteIOException extends IOException {

   private static final long serialVersionUID = 6848908859997936164L;

   /**
    * Wraps the cause so write failures can be caught apart from read failures.
    */
   public WriteIOException(IOException e) {
      super(e);
   }
}
