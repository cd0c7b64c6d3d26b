/*
 * Fetches a page's HTML in a background AsyncTask, then reports it to a listener. Asset URLs are
 * read from the app's assets, and all other URLs go over HTTP with the shared OkHttp client.
 */
package com.allevan.android.goevent.gcframework.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import okio.BufferedSource;
import okio.Okio;

public class GCHtmlUtils {

   private static final String ASSET_PREFIX = "file:///android_asset/";

   public interface WebContentListener {
      /** Called on the main thread; html is null when the page could not be read. */
      void onWebContentPrepared(String url, String html);
   }

   private GCHtmlUtils() { }

   /** Reads the page (an app asset or an http(s) URL) off the main thread and hands its HTML to the listener. */
   public static void startPreparingWebContent(final Context context, final String url, final WebContentListener listener) {
      new AsyncTask<Void, Void, String>() {
         @Override
         protected String doInBackground(Void... params) {
            try {
               if (url.startsWith(ASSET_PREFIX)) {
                  final BufferedSource source = Okio.buffer(Okio.source(context.getAssets().open(url.substring(ASSET_PREFIX.length()))));
                  try {
                     return source.readUtf8();
                  } finally {
                     source.close();
                  }
               }
               final Response response = GCSyncService.getHttpClient(context).newCall(new Request.Builder().url(url).build()).execute();
               // A non-2xx answer gives null instead of the error page's body.
               return response.isSuccessful() ? response.body().string() : null;
            } catch (Exception e) {
               Log.e("GCHtmlUtils", "Cannot read " + url, e);
               return null;
            }
         }

         @Override
         protected void onPostExecute(String html) {
            listener.onWebContentPrepared(url, html);
         }
      }.execute();
   }
}
