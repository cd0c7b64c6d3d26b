/*
 * Runs on the IntentService worker thread, one intent at a time. The action picks register or
 * unregister, and the id comes from the intent or GCMRegistrar. The id and current language are
 * posted to the matching push API path. Only a successful answer updates the per-language flags
 * that isRegistered reads, so a failure leaves them as they were.
 */
package com.allevan.android.goevent.goframework.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.allevan.android.goevent.gcframework.util.GCSyncService;
import com.allevan.android.goevent.goframework.manager.GOLocaleManager;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.goframework.util.GOWebServiceUtils;
import com.google.android.gcm.GCMRegistrar;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

/**
 * Registers the push registration id with the app's push server for the current language, or
 * unregisters it; remembers per language (preferences GOUtils.getGCMPrefs()) what is registered.
 * Form fields: registration_id, language (the language index).
 */
public class GOGCMRegistrationService extends IntentService {

   private static final String TAG = GOGCMRegistrationService.class.getSimpleName();

   private static final String EXTRA_REGISTRATION_ID = "com.allevan.android.goevent.extra.REGISTRATION_ID";

   public GOGCMRegistrationService() {
      super(TAG);
   }

   private static SharedPreferences preferences(Context context) {
      return context.getSharedPreferences(GOUtils.getGCMPrefs(), Context.MODE_PRIVATE);
   }

   public static boolean isRegistered(Context context, int language) {
      // One flag per language index: language 2 is kept under "registered_2", and it stays false
      // until a register for that language succeeds.
      return preferences(context).getBoolean("registered_" + language, false);
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      boolean register = GCMPackageHelper.getActionRegisterIntentName(this).equals(intent.getAction());
      // Any action other than the app's register or unregister action is ignored.
      if (!register && !GCMPackageHelper.getActionUnregisterIntentName(this).equals(intent.getAction())) {
         return;
      }
      String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
      if (TextUtils.isEmpty(registrationId)) {
         // An id carried by the intent wins; otherwise the one GCMRegistrar has stored is used.
         registrationId = GCMRegistrar.getRegistrationId(this);
      }
      // With no id at all nothing is sent and the flags are untouched.
      if (TextUtils.isEmpty(registrationId)) {
         return;
      }
      // The language is read when the intent is handled, not when it was sent.
      int language = GOLocaleManager.from(this).getLanguage();
      Request request = new Request.Builder()
            .url(register ? GOWebServiceUtils.PUSH_API_REGISTER_PATH : GOWebServiceUtils.PUSH_API_UNREGISTER_PATH)
            .post(new FormEncodingBuilder()
                  .add("registration_id", registrationId)
                  .add("language", Integer.toString(language))
                  .build())
            .build();
      try {
         Response response = GCSyncService.getHttpClient(this).newCall(request).execute();
         // Both failure paths return before the editor is touched, so isRegistered keeps reporting
         // the previous state.
         if (!response.isSuccessful()) {
            Log.e(TAG, "Push server answered http " + response.code());
            return;
         }
      } catch (Exception e) {
         Log.e(TAG, "Push server unreachable", e);
         return;
      }
      SharedPreferences.Editor editor = preferences(this).edit();
      if (register) {
         editor.putBoolean("registered_" + language, true);
      } else {
         // Unregister clears every language's flag, not only the current language's.
         editor.clear();
      }
      editor.commit();
   }
}
