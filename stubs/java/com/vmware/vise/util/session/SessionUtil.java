/*
 * Stand-in for the platform's sign-in and session layer: a client is known by
 * its HTTP session's id, and the request and session are kept for the
 * current thread.
 */
package com.vmware.vise.util.session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public final class SessionUtil {
   private static final Map<String, HttpSession> SESSIONS =
         new ConcurrentHashMap<String, HttpSession>();
   private static final ThreadLocal<HttpServletRequest> REQUEST =
         new ThreadLocal<HttpServletRequest>();
   private static final ThreadLocal<HttpSession> SESSION = new ThreadLocal<HttpSession>();

   private SessionUtil() {
   }

   public static String getClientId(HttpSession session) {
      SESSIONS.put(session.getId(), session);
      return session.getId();
   }

   public static void setHttpRequest(HttpServletRequest request) {
      REQUEST.set(request);
   }

   public static void setHttpSession(HttpSession session) {
      SESSION.set(session);
   }

   public static Object getData(String key, String clientId) {
      HttpSession session = clientId == null ? null : SESSIONS.get(clientId);
      return session == null ? null : session.getAttribute(key);
   }
}
