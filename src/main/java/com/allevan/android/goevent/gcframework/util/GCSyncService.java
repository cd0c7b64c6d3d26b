/*
 * Serves as the base class for IntentService sync services, sharing one lazily made OkHttp client
 * with them and the rest of the app.
 */
package com.allevan.android.goevent.gcframework.util;

import android.app.IntentService;
import android.content.Context;

import com.squareup.okhttp.OkHttpClient;

/**
 * Base of the services that sync with a server. Callers pass a ResultReceiver in the extra
 * "com.allevan.android.goevent.util.GCSyncService.STATUS_RECEIVER"; the services report 48879
 * (running), 51966 (done) and 57005 (error, with "...GCSyncService.ERROR_DESCRIPTION").
 */
public abstract class GCSyncService extends IntentService {

   private static OkHttpClient httpClient;

   public GCSyncService(String name) {
      super(name);
   }

   protected OkHttpClient getHttpClient() {
      return getHttpClient(this);
   }

   /** One client for the whole app, so connections are pooled. */
   public static synchronized OkHttpClient getHttpClient(Context context) {
      if (httpClient == null) {
         httpClient = new OkHttpClient();
      }
      return httpClient;
   }
}
