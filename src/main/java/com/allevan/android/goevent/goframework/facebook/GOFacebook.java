/*
 * Keeps the app's record of the Facebook user in step with the SDK's active session. A single
 * instance from from() listens for the SDK's local session-opened and session-closed broadcasts.
 * An opened session runs fetchUser, which queries the Graph API on a worker thread and posts
 * onUserFetched back to the main thread. There the id and name are stored, passed to
 * GOAccountManager and announced to listeners, and the favourites sync may start; a closed session
 * runs onLoggedOff, which wipes them. The stored "id" is the shared state every method reads as "a
 * user is connected", and the activity using execute must forward onActivityResult for the login
 * screen's result to reach the session.
 */
package com.allevan.android.goevent.goframework.facebook;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.allevan.android.goevent.gcframework.util.GCSyncService;
import com.allevan.android.goevent.goframework.manager.GOAccountManager;
import com.allevan.android.goevent.goframework.manager.GOConfigManager;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.modules.base.favorites.FavoritesSyncService;
import com.facebook.Session;
import com.facebook.SessionState;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The Facebook user of the app. Opening the active session (here or anywhere through the SDK)
 * fetches the user from the Graph API, stores it and hands it to the account manager; closing it
 * logs the user off. Listeners hear of both.
 */
public class GOFacebook {

   /**
    * onUserConnected and onUserNotConnected come once at registration and again on later changes;
    * onUserDisconnected comes only when a stored user is cleared.
    */
   public interface FacebookUserListener {
      /** user holds the key "name". */
      void onUserConnected(Context context, Bundle user);

      void onUserDisconnected(Context context);

      /**
       * Sent at registration when no id is stored, or when execute's login attempt ends closed
       * while still no user is stored.
       */
      void onUserNotConnected(Context context);
   }

   /** What to do once execute has opened the session, or failed to. */
   public static abstract class FacebookSessionTask {
      public FacebookSessionTask(GOFacebook facebook) {
      }

      /**
       * Called first on every opened session, then exactly one of permissionsEnsured or
       * permissionsDenied; sessionClosed comes only when execute's login attempt ends closed.
       */
      public abstract void sessionOpened(Context context, Session session);

      public abstract void sessionClosed(Context context);

      public abstract void permissionsEnsured(Context context);

      public abstract void permissionsDenied(Context context);
   }

   /** Read permissions: the profile, the friends (friends finder) and the likes (music recommender). */
   private static final List<String> PERMISSIONS = Arrays.asList("public_profile", "user_friends", "user_likes");

   /**
    * Extra key under which favoritesSyncReceiver travels to FavoritesSyncService.
    */
   private static final String STATUS_RECEIVER = "com.allevan.android.goevent.util.GCSyncService.STATUS_RECEIVER";

   private static final String TAG = GOFacebook.class.getSimpleName();

   private static GOFacebook instance;

   private final Context context;
   /**
    * Copy-on-write, so a listener may unregister from inside a callback while the loops below are
    * running.
    */
   private final CopyOnWriteArrayList<FacebookUserListener> listeners = new CopyOnWriteArrayList<FacebookUserListener>();
   /**
    * May still be null when the sync starts; the intent then carries a null extra.
    */
   private ResultReceiver favoritesSyncReceiver;

   private GOFacebook(Context context) {
      // Keeps the application context so the long-lived singleton holds no activity; falls back to
      // the given context when that is null.
      this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;

      IntentFilter filter = new IntentFilter(Session.ACTION_ACTIVE_SESSION_OPENED);
      filter.addAction(Session.ACTION_ACTIVE_SESSION_CLOSED);
      // Registered once for the life of the instance and never unregistered, so it also hears
      // sessions opened by code outside execute.
      LocalBroadcastManager.getInstance(this.context).registerReceiver(new BroadcastReceiver() {
         @Override
         public void onReceive(Context c, Intent intent) {
            Session session = Session.getActiveSession();
            // An opened broadcast with no active session is ignored.
            if (Session.ACTION_ACTIVE_SESSION_OPENED.equals(intent.getAction()) && session != null) {
               fetchUser(session);
            } else if (Session.ACTION_ACTIVE_SESSION_CLOSED.equals(intent.getAction())) {
               onLoggedOff();
            }
         }
      }, filter);

      // A session opened before this manager existed.
      Session session = Session.getActiveSession();
      // Fetches only when no id is stored, so a user already known is not fetched again on every
      // start.
      if (session != null && session.isOpened() && isFacebookUserInfoUnknown(this.context)) {
         fetchUser(session);
      }
   }

   /**
    * Only the first caller's context is used; later contexts are ignored.
    */
   public static GOFacebook from(Context context) {
      if (instance == null) {
         instance = new GOFacebook(context);
      }
      return instance;
   }

   private static SharedPreferences preferences(Context context) {
      return context.getSharedPreferences(GOUtils.getFacebookPrefId(), Context.MODE_PRIVATE);
   }

   public boolean isFacebookUserInfoUnknown(Context context) {
      // Both a missing and an empty "id" count as unknown.
      return TextUtils.isEmpty(preferences(context).getString("id", null));
   }

   /** Adds the listener and tells it at once whether a user is connected. */
   public void registerUserListener(Context context, FacebookUserListener listener) {
      // addIfAbsent stops duplicate callbacks, but a repeated registration still gets the
      // immediate callback again.
      listeners.addIfAbsent(listener);
      if (isFacebookUserInfoUnknown(context)) {
         listener.onUserNotConnected(context);
      } else {
         listener.onUserConnected(context, userBundle());
      }
   }

   public void unregisterUserListener(FacebookUserListener listener) {
      listeners.remove(listener);
   }

   /** Receives the result of the favourites sync started at login. */
   public void setFacebookFavoritesSyncReceiver(ResultReceiver receiver) {
      // Read when onUserFetched starts the sync, so it must be set before the login finishes to
      // receive the result.
      favoritesSyncReceiver = receiver;
   }

   /** Opens the active session (with the login screen if needed), then calls the task back. */
   public void execute(final Activity activity, final FacebookSessionTask task) {
      Session session = Session.getActiveSession();
      // An already open session skips the login screen and goes straight to the task.
      if (session != null && session.isOpened()) {
         onSessionOpened(activity, session, task);
         return;
      }
      // The callback removes itself on the first opened or closed state, so the task hears one
      // outcome only; intermediate states such as opening are ignored.
      Session.openActiveSession(activity, true, PERMISSIONS, new Session.StatusCallback() {
         @Override
         public void call(Session session, SessionState state, Exception exception) {
            if (state.isOpened()) {
               session.removeCallback(this);
               onSessionOpened(activity, session, task);
            } else if (state.isClosed()) {
               session.removeCallback(this);
               task.sessionClosed(activity);
               // A previously stored user stays connected when a new login is abandoned.
               if (isFacebookUserInfoUnknown(activity)) {
                  for (FacebookUserListener listener : listeners) {
                     listener.onUserNotConnected(activity);
                  }
               }
            }
         }
      });
   }

   private void onSessionOpened(Context context, Session session, FacebookSessionTask task) {
      task.sessionOpened(context, session);
      // All three read permissions must be granted: if the user declines only user_likes, the
      // session is open yet permissionsDenied is called.
      if (session.getPermissions().containsAll(PERMISSIONS)) {
         task.permissionsEnsured(context);
      } else {
         task.permissionsDenied(context);
      }
   }

   public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
      Session session = Session.getActiveSession();
      if (session != null) {
         // Without this forwarding the login activity's result never reaches the session and
         // execute's callback never fires.
         session.onActivityResult(activity, requestCode, resultCode, data);
      }
   }

   /** The connected user's profile picture, if a user is connected. */
   public static void loadFacebookUserImage(ImageView imageView) {
      String id = preferences(imageView.getContext()).getString("id", null);
      // With no stored id nothing is loaded and the image view keeps what it shows.
      if (!TextUtils.isEmpty(id)) {
         Picasso.with(imageView.getContext())
               .load("https://graph.facebook.com/" + id + "/picture?type=large")
               .into(imageView);
      }
   }

   /**
    * Listeners get only the name; the id stays in the preferences.
    */
   private Bundle userBundle() {
      Bundle user = new Bundle();
      user.putString("name", preferences(context).getString("name", null));
      return user;
   }

   /** Asks the Graph API for the session's user, off the main thread; then tells everyone. */
   private void fetchUser(final Session session) {
      // The token is read on the calling thread, so the request uses the session's token as it was
      // at this moment.
      final String token = session.getAccessToken();
      new Thread(new Runnable() {
         @Override
         public void run() {
            try {
               // The call is synchronous, which is why it runs on its own thread.
               Response response = GCSyncService.getHttpClient(context).newCall(new Request.Builder()
                     .url("https://graph.facebook.com/me?fields=id,name&access_token=" + Uri.encode(token)).build()).execute();
               // A body that is not JSON throws and is only logged; a JSON body with an error
               // status is dropped by the check below.
               final JSONObject user = new JSONObject(response.body().string());
               if (response.isSuccessful()) {
                  // Posted to the main looper so preferences, the account manager and listeners
                  // are all updated on the main thread.
                  new Handler(Looper.getMainLooper()).post(new Runnable() {
                     @Override
                     public void run() {
                        // optString gives "" for a missing key, so an answer without "id" stores
                        // an empty id, which isFacebookUserInfoUnknown still reads as unknown.
                        onUserFetched(session, user.optString("id"), user.optString("name"));
                     }
                  });
               }
            } catch (Exception e) {
               Log.e(TAG, "Graph user request failed", e);
            }
         }
      }).start();
   }

   private void onUserFetched(Session session, String id, String name) {
      // A session closed while the request was in flight drops the result, so a user who logged
      // off is not stored again.
      if (!session.isOpened()) {
         return;
      }
      // commit writes synchronously, so userBundle and isFacebookUserInfoUnknown see the new
      // values before the listeners run.
      preferences(context).edit()
            .putString("id", id)
            .putString("name", name)
            .commit();
      GOAccountManager.from(context).setFacebookUserId(id, session.getAccessToken());
      for (FacebookUserListener listener : listeners) {
         listener.onUserConnected(context, userBundle());
      }
      // The favourites sync starts only when the config flag is on.
      if (GOConfigManager.from(context).getBoolean("feature_fav_sync")) {
         Intent sync = new Intent(context, FavoritesSyncService.class);
         sync.putExtra(STATUS_RECEIVER, favoritesSyncReceiver);
         context.startService(sync);
      }
   }

   private void onLoggedOff() {
      // With nothing stored there is nothing to clear and no disconnected event, so repeated close
      // broadcasts notify listeners once.
      if (isFacebookUserInfoUnknown(context)) {
         return;
      }
      // Clears the whole Facebook preferences file, not just "id" and "name".
      preferences(context).edit().clear().commit();
      GOAccountManager.from(context).onFacebookLoggedOff();
      for (FacebookUserListener listener : listeners) {
         listener.onUserDisconnected(context);
      }
   }
}
