/* Stand-in for the sign-in service's SSO domain lookup. */
package com.vmware.sso.tokenmgmt;

import com.vmware.vcenter.apigw.api.sso.SsoDomain;

public final class SsoDomainHelper {
   private static final String LOCAL_DOMAIN = "local";

   private SsoDomainHelper() {
   }

   public static SsoDomain valueOf(String id, Object name, Object type) {
      return new SsoDomain(id);
   }

   public static SsoDomain getLocal() {
      return new SsoDomain(LOCAL_DOMAIN);
   }
}
