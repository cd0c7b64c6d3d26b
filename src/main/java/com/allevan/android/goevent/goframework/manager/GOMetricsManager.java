/*
 * Collects usage metrics of several kinds and writes each one as a single info line under the
 * Metrics tag: views, events, exceptions, social actions, user events, and session and dispatch
 * markers. Other managers reach it through from; GOLocationManager and GOPubManager, for example,
 * send their events here. It keeps no state beyond the context, so flush does nothing.
 */
package com.allevan.android.goevent.goframework.manager;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Usage metrics: every hit is written to the log.
 */
public class GOMetricsManager implements GOManager {

   private static final String TAG = "Metrics";

   private static GOMetricsManager instance;

   private final Context context;

   private GOMetricsManager(Context context) {
      this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
   }

   public static GOMetricsManager from(Context context) {
      if (instance == null) {
         instance = new GOMetricsManager(context);
      }
      return instance;
   }

   public void sendView(String view) {
      Log.i(TAG, "view " + view);
   }

   public void sendEvent(String category, String action, String label, Long value) {
      // Example: ("pub", "display", "3_0", null) logs "event pub/display/3_0"; the value is
      // appended only when it is non-null.
      Log.i(TAG, "event " + category + "/" + action + "/" + label + (value != null ? "/" + value : ""));
   }

   public void sendException(String description, boolean fatal) {
      Log.i(TAG, "exception " + description + (fatal ? " (fatal)" : ""));
   }

   public void sendSocial(String network, String action, String target) {
      Log.i(TAG, "social " + network + "/" + action + "/" + target);
   }

   public void sendUserEvent(String name, Bundle params) {
      // The Bundle is written through its toString.
      Log.i(TAG, "user event " + name + " " + params);
   }

   public void onResume() {
      Log.i(TAG, "session resumed");
   }

   public void dispatchMetrics() {
      Log.i(TAG, "dispatch");
   }

   /** A URL made safe to be one segment of a view path, e.g. "/external/<encoded url>". */
   public static String encodeUrlTheMetricsWay(String url) {
      // Null gives an empty segment rather than the text "null".
      if (url == null) return "";
      try {
         // Encoding turns '/' into %2F and spaces into '+', so the URL stays one segment and
         // cannot split the view path.
         return URLEncoder.encode(url, "UTF-8");
      } catch (UnsupportedEncodingException e) {
         // Every Java platform supports UTF-8; returning the raw URL only satisfies the checked
         // exception.
         return url;
      }
   }

   /** "share_radio" gives "radio", "share_track" gives "track". */
   public static String userMetricsShareTypeForAction(String action) {
      // substring(6) drops the six characters of "share_"; other actions and null pass through
      // unchanged.
      return action != null && action.startsWith("share_") ? action.substring(6) : action;
   }

   @Override
   public void flush(Context context) {
   }
}
