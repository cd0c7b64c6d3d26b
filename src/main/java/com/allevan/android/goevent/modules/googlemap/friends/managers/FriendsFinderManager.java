/*
 * A process-wide singleton that keeps the friends list, tracks the Facebook login status and
 * location availability, and forwards changes to listeners. Requests go out as intents to
 * FriendsFinderService. The service reports back on its worker thread through onFriendListRecieved
 * or onFriendListUpdateError, which store the result and post the listener calls to the main
 * looper. refresh only sends a request while Facebook is open with the friends permission and the
 * festival period is current. It runs when the first listener arrives, when the Facebook status
 * changes, when sharing is switched on, and on flush while someone listens.
 */
package com.allevan.android.goevent.modules.googlemap.friends.managers;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import com.allevan.android.goevent.derivation.Constants;
import com.allevan.android.goevent.goframework.facebook.GOFacebook;
import com.allevan.android.goevent.goframework.manager.GOConfigManager;
import com.allevan.android.goevent.goframework.manager.GOManager;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.modules.googlemap.friends.models.Friend;
import com.allevan.android.goevent.modules.googlemap.friends.services.FriendsFinderService;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The friends finder: the Facebook friends' positions (fetched by FriendsFinderService, which also
 * posts and deletes the user's own), the sharing choice, and the state the friends screens show.
 * Friends lists come as {"friends":[{"upid","name","latitude","longitude","picture",
 * "last_location_update" (UTC)}]}. Listeners are called on the main thread.
 */
public class FriendsFinderManager implements GOManager {

   public interface FriendFinderManagerListener {
      void onFriendsListUpdated(List<Friend> friends);

      void onFriendsListUpdateError(int errorCode);

      void onLocationProviderChanged();

      void onFacebookUserFriendPermissionChanged(FacebookFriendsFinderStatus status);
   }

   /**
    * NOT_YET_CONNECTED covers both having no session and any session state other than opened or
    * closed.
    */
   public enum FacebookFriendsFinderStatus {
      OPENED_WITH_FRIENDS_PERMISSION, OPENED_WITHOUT_FRIENDS_PERMISSION, NOT_YET_CONNECTED, USER_DISCONNECTED
   }

   private static final String FRIENDS_PERMISSION = "user_friends";
   private static final String JSON_KEY_FRIENDS = "friends";
   private static final String JSON_KEY_UPID = "upid";

   private static FriendsFinderManager instance;

   private final Context context;
   /**
    * Moves the service's callbacks from its worker thread onto the main thread.
    */
   private final Handler mainHandler = new Handler(Looper.getMainLooper());
   /**
    * Copy-on-write lets listeners be added or removed while a notification loop iterates over
    * them.
    */
   private final List<FriendFinderManagerListener> listeners = new CopyOnWriteArrayList<>();
   /**
    * Volatile because it is written on the service's thread and read on the main thread. Null
    * marks the last update as failed.
    */
   private volatile List<Friend> friends = new ArrayList<>();
   /**
    * Last status seen, starting with the one at creation. onFacebookStatusChanged compares against
    * it to drop repeats.
    */
   private FacebookFriendsFinderStatus facebookStatus;

   private FriendsFinderManager(Context context) {
      // Keeps the application context, since the singleton outlives any activity passed in.
      this.context = context.getApplicationContext();
      facebookStatus = getFacebookFriendsFinderStatus();
      // Every change to the location providers, such as GPS being switched off, is relayed to all
      // listeners.
      this.context.registerReceiver(new BroadcastReceiver() {
         @Override
         public void onReceive(Context c, Intent intent) {
            for (FriendFinderManagerListener listener : listeners) {
               listener.onLocationProviderChanged();
            }
         }
      }, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
      // Connect and disconnect both go through onFacebookStatusChanged; a not-connected report
      // changes nothing.
      GOFacebook.from(this.context).registerUserListener(this.context, new GOFacebook.FacebookUserListener() {
         @Override
         public void onUserConnected(Context c, Bundle user) {
            onFacebookStatusChanged();
         }

         @Override
         public void onUserDisconnected(Context c) {
            onFacebookStatusChanged();
         }

         @Override
         public void onUserNotConnected(Context c) {
         }
      });
   }

   /**
    * Creates the single instance on first use; the context given on later calls is ignored.
    */
   public static FriendsFinderManager from(Context context) {
      if (instance == null) {
         instance = new FriendsFinderManager(context);
      }
      return instance;
   }

   private SharedPreferences preferences() {
      return context.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE);
   }

   /** The first listener starts a refresh of the friends list. */
   public void addListener(FriendFinderManagerListener listener) {
      // Duplicates are ignored. Only the step from zero to one listener triggers refresh: the
      // first add refreshes, and a second concurrent add does not.
      if (!listeners.contains(listener)) {
         listeners.add(listener);
         if (listeners.size() == 1) {
            refresh();
         }
      }
   }

   public void removeListener(FriendFinderManagerListener listener) {
      listeners.remove(listener);
   }

   public FacebookFriendsFinderStatus getFacebookFriendsFinderStatus() {
      // Reads the live session each time rather than the remembered facebookStatus.
      Session session = Session.getActiveSession();
      if (session == null) {
         return FacebookFriendsFinderStatus.NOT_YET_CONNECTED;
      }
      if (session.isOpened()) {
         return session.isPermissionGranted(FRIENDS_PERMISSION)
               ? FacebookFriendsFinderStatus.OPENED_WITH_FRIENDS_PERMISSION
               : FacebookFriendsFinderStatus.OPENED_WITHOUT_FRIENDS_PERMISSION;
      }
      // A session that exists but is neither opened nor closed, such as one still opening, counts
      // as not yet connected.
      return session.getState() == SessionState.CLOSED
            ? FacebookFriendsFinderStatus.USER_DISCONNECTED
            : FacebookFriendsFinderStatus.NOT_YET_CONNECTED;
   }

   /**
    * Logs in with Facebook; when the session was already open without the friends permission,
    * asks for it again.
    */
   public void loginFacebook(final Activity activity) {
      // Records whether the session was open before this login, because only then is a missing
      // friends permission asked for again.
      final Session current = Session.getActiveSession();
      final boolean wasOpened = current != null && current.isOpened();
      final GOFacebook facebook = GOFacebook.from(activity);
      facebook.execute(activity, new GOFacebook.FacebookSessionTask(facebook) {
         @Override
         public void sessionOpened(Context c, Session session) {
            // When the session was already open without the permission, the permission is
            // requested and the status is checked from that request's callback. Otherwise the
            // status is checked right away.
            if (wasOpened && !session.isPermissionGranted(FRIENDS_PERMISSION)) {
               session.requestNewReadPermissions(new Session.NewPermissionsRequest(activity, FRIENDS_PERMISSION)
                     .setCallback(new Session.StatusCallback() {
                        @Override
                        public void call(Session s, SessionState state, Exception exception) {
                           onFacebookStatusChanged();
                        }
                     }));
            } else {
               onFacebookStatusChanged();
            }
         }

         @Override
         public void sessionClosed(Context c) {
            onFacebookStatusChanged();
         }

         @Override
         public void permissionsEnsured(Context c) {
         }

         @Override
         public void permissionsDenied(Context c) {
         }
      });
   }

   /** Listeners hear of a status only when it differs from the last one. */
   private void onFacebookStatusChanged() {
      FacebookFriendsFinderStatus status = getFacebookFriendsFinderStatus();
      // For example, going from OPENED_WITHOUT_FRIENDS_PERMISSION to
      // OPENED_WITH_FRIENDS_PERMISSION notifies listeners and refreshes. A reconnect ending in the
      // same status does nothing.
      if (status != facebookStatus) {
         facebookStatus = status;
         for (FriendFinderManagerListener listener : listeners) {
            listener.onFacebookUserFriendPermissionChanged(status);
         }
         refresh();
      }
   }

   public boolean isLocationProvidersEnabled() {
      LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
      // True when either the GPS or the network provider is on.
      return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
   }

   public boolean isLocationPermissionGranted() {
      // Only fine location permission is checked.
      return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
   }

   public boolean isLocationProvidersEnabledAndPermissionGranted() {
      return isLocationProvidersEnabled() && isLocationPermissionGranted();
   }

   public boolean isFriendSharingActivated() {
      return preferences().getBoolean(GOUtils.getFriendsFinderSharingActivated(), false);
   }

   /** The friends finder works during the festival (its dates widened by a day each side). */
   public boolean isFriendFinderInActivePeriod() {
      // The current period comes from GOConfigManager.
      return GOConfigManager.from(context).getCurrentPeriod() == Constants.GOSchedulePeriod.During;
   }

   /** Saves the choice; sharing posts the user's position, stopping deletes it from the server. */
   public void setPositionSharing(Boolean shared) {
      // apply updates the in-memory preferences at once, so the sharing check inside refresh
      // already sees the new value.
      preferences().edit().putBoolean(GOUtils.getFriendsFinderSharingActivated(), shared).apply();
      if (shared) {
         refresh();
      } else {
         // The delete request carries no position.
         startRequest(FriendsFinderService.EXTRA_FF_REQUEST_DELETE_LOCATION, null);
      }
   }

   /** A copy of the last list received (empty before any), or null when the last update failed. */
   public List<Friend> getFriends() {
      // Each call returns a new list, so callers can change it without touching the stored one.
      return friends == null ? null : new ArrayList<>(friends);
   }

   /** Keeps the largest number of friends shown on the map at once. */
   public void updateMaxFriendOnMap(int count) {
      // For example, with 4 stored, a count of 3 keeps 4 and a count of 7 stores 7.
      if (count > preferences().getInt(GOUtils.getFriendsFinderMaxFiendsOnMapKey(), 0)) {
         preferences().edit().putInt(GOUtils.getFriendsFinderMaxFiendsOnMapKey(), count).apply();
      }
   }

   /** Called by FriendsFinderService, on its worker thread. */
   public void onFriendListRecieved(JSONObject json) {
      final List<Friend> received = new ArrayList<>();
      JSONArray array = json.optJSONArray(JSON_KEY_FRIENDS);
      // A new formatter is made on each call and fixed to UTC and the US locale, so parsing does
      // not depend on device settings.
      SimpleDateFormat format = new SimpleDateFormat(Friend.LAST_LOC_UPDATE_DATE_FORMAT, Locale.US);
      format.setTimeZone(TimeZone.getTimeZone("UTC"));
      // A missing or non-array "friends" value gives an empty list, which still replaces the
      // stored one. Entries that are not objects are skipped.
      for (int i = 0; array != null && i < array.length(); i++) {
         JSONObject item = array.optJSONObject(i);
         if (item == null) {
            continue;
         }
         // The position is set only when both coordinates are present; otherwise it is null.
         LatLng position = item.has(Friend.JSON_KEY_LATITUDE) && item.has(Friend.JSON_KEY_LONGITUDE)
               ? new LatLng(item.optDouble(Friend.JSON_KEY_LATITUDE), item.optDouble(Friend.JSON_KEY_LONGITUDE))
               : null;
         Friend friend = new Friend(item.optString(JSON_KEY_UPID), item.optString(Friend.JSON_KEY_NAME), position,
               item.optString(Friend.JSON_KEY_PICTURE, null), null);
         try {
            // A missing key reads as an empty string, and a missing or malformed date throws
            // ParseException. The friend then has no date but stays in the list.
            friend.setLastLocationUpdateDate(format.parse(item.optString(Friend.JSON_KEY_LAST_LOC_UPDATE)));
         } catch (ParseException ignored) {
         }
         received.add(friend);
      }
      // Stored before the post, so getFriends already returns the new list when listeners run.
      friends = received;
      mainHandler.post(new Runnable() {
         @Override
         public void run() {
            for (FriendFinderManagerListener listener : listeners) {
               // Each listener gets its own copy.
               listener.onFriendsListUpdated(new ArrayList<>(received));
            }
         }
      });
   }

   /** Called by FriendsFinderService, on its worker thread: an HTTP code, or 0 for other failures. */
   public void onFriendListUpdateError(final int errorCode) {
      // getFriends returns null until the next successful list arrives.
      friends = null;
      mainHandler.post(new Runnable() {
         @Override
         public void run() {
            for (FriendFinderManagerListener listener : listeners) {
               listener.onFriendsListUpdateError(errorCode);
            }
         }
      });
   }

   /**
    * With Facebook friends allowed and during the festival: posts the user's last known position
    * when sharing (the answer carries the friends), otherwise only fetches the friends.
    */
   private void refresh() {
      // Outside these conditions no request is sent, and friends keeps its last value.
      if (getFacebookFriendsFinderStatus() != FacebookFriendsFinderStatus.OPENED_WITH_FRIENDS_PERMISSION
            || !isFriendFinderInActivePeriod()) {
         return;
      }
      // A position is posted only when sharing is on, location is available and a last known fix
      // exists; otherwise only the list is fetched.
      Location location = isFriendSharingActivated() && isLocationProvidersEnabledAndPermissionGranted() ? lastKnownLocation() : null;
      startRequest(location != null ? FriendsFinderService.EXTRA_FF_REQUEST_POST_LOCATION
            : FriendsFinderService.EXTRA_FF_REQUEST_FRIENDS_LIST, location);
   }

   private Location lastKnownLocation() {
      LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
      Location best = null;
      // Picks the newest fix by timestamp across the enabled providers, or null when none has one.
      for (String provider : locationManager.getProviders(true)) {
         Location location = locationManager.getLastKnownLocation(provider);
         if (location != null && (best == null || location.getTime() > best.getTime())) {
            best = location;
         }
      }
      return best;
   }

   private void startRequest(int type, Location location) {
      Intent intent = new Intent(context, FriendsFinderService.class);
      intent.putExtra(FriendsFinderService.EXTRA_FF_REQUEST_TYPE, type);
      // Coordinates are added only when posting a position.
      if (location != null) {
         intent.putExtra(FriendsFinderService.EXTRA_FF_USER_LATITUDE, location.getLatitude());
         intent.putExtra(FriendsFinderService.EXTRA_FF_USER_LONGITUDE, location.getLongitude());
      }
      context.startService(intent);
   }

   /** Refreshes the friends when someone is listening. */
   @Override
   public void flush(Context context) {
      // With no listeners nothing would show the result, so no request is sent.
      if (!listeners.isEmpty()) {
         refresh();
      }
   }
}
