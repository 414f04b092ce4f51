/* Stand-in for the sign-in service's SSO domain: a name. */
package com.vmware.vcenter.apigw.api.sso;

public class SsoDomain {
   private final String _name;

   public SsoDomain(String name) {
      _name = name;
   }

   public String getName() {
      return _name;
   }
}
