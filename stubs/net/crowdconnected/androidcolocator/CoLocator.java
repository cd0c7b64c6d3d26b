// Stand-in for the CrowdConnected CoLocator library, which is not served here.
package net.crowdconnected.androidcolocator;

import android.app.Application;

import java.util.HashMap;
import java.util.Map;

public class CoLocator {
   private static CoLocator instance;
   private final Map<String, String> aliases = new HashMap<>();
   final String endpoint, appKey;

   private CoLocator(String endpoint, String appKey) {
      this.endpoint = endpoint;
      this.appKey = appKey;
   }

   public static void init(Application application, String endpoint, String appKey) {
      // Only records the endpoint and key here; nothing is located or sent, unlike the CoLocator
      // library.
      instance = new CoLocator(endpoint, appKey);
   }

   // null when not started
   public static CoLocator instance() {
      return instance;
   }

   public void setAlias(String key, String value) {
      aliases.put(key, value);
   }

   public String getAlias(String key) {
      return aliases.get(key);
   }

   public void destroy() {
      if (instance == this) {
         instance = null;
      }
   }
}
