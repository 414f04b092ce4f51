/* Stand-in for the sign-in service's HTTP request model. */
package com.vmware.vim.sso.http;

public class Request {
   public enum Method {
      GET
   }
}
