package com.vmware.vsphere.client.logbundle.exception;

import java.io.IOException;

/**
 * Detailed exception thrown to indicate problems with reading an input
 * stream.
 */
public class ReadIOException extends IOException {

   private static final long serialVersionUID = -2379164335263671061L;

   /**
    * Wraps the cause so read failures can be caught apart from write failures.
    */
   public ReadIOException(IOException e) {
      super(e);
   }
}
