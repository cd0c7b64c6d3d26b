/*
 * A base for sync services that call the account server. Every form carries the stored user JSON
 * as "user". doGCLogin posts that form, reads "upid" from the JSON reply and stores it in
 * GOAccountManager. Any HTTP, IO or parse failure logs and returns false, leaving the stored id
 * unchanged.
 */
package com.allevan.android.goevent.goframework;

import android.util.Log;

import com.allevan.android.goevent.gcframework.util.GCSyncService;
import com.allevan.android.goevent.goframework.manager.GOAccountManager;
import com.allevan.android.goevent.goframework.util.GOWebServiceUtils;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import org.json.JSONObject;

/**
 * A service that talks to the account server for the logged-in Facebook user: every request
 * carries the user (addBasePostParams), and doGCLogin gets the user's project id.
 */
public abstract class GOAccountService extends GCSyncService {

   private static final String TAG = GOAccountService.class.getSimpleName();

   public GOAccountService(String name) {
      super(name);
   }

   /** The Base64 user JSON that GOAccountManager keeps, as the form field "user". */
   protected void addBasePostParams(FormEncodingBuilder formBuilder) {
      formBuilder.add("user", GOAccountManager.from(this).getGCUserJSON());
   }

   /**
    * Logs the user in on the account server, which answers {"upid": int}; stores the upid.
    * Returns false on any failure.
    */
   protected boolean doGCLogin() {
      FormEncodingBuilder formBuilder = new FormEncodingBuilder();
      // The login form carries only the base parameters.
      addBasePostParams(formBuilder);
      Request request = new Request.Builder()
            .url(GOWebServiceUtils.GC_ACCOUNT_LOGIN_BASE)
            .post(formBuilder.build())
            .build();
      try {
         // execute() is synchronous and blocks the calling thread until the server answers or
         // fails.
         Response response = getHttpClient().newCall(request).execute();
         // A non-2xx answer returns before the body is read, so the stored upid is not touched.
         if (!response.isSuccessful()) {
            Log.e(TAG, "Login failed: http " + response.code());
            return false;
         }
         // A body that is not JSON, or that has no integer "upid", throws JSONException, which the
         // catch below turns into false.
         int upid = new JSONObject(response.body().string()).getInt("upid");
         GOAccountManager.from(this).setUserProjectId(upid);
         return true;
      } catch (Exception e) {
         Log.e(TAG, "Login failed", e);
         return false;
      }
   }
}
