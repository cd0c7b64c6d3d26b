/*
 * Reads the whole body as UTF-8 text, turns every entry into content values, then replaces the
 * provider's table with two calls: delete everything, then bulk insert. Any JSON error, such as a
 * missing id, title or video_url, throws before anything is deleted.
 */
package com.allevan.android.goevent.modules.videos;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.allevan.android.goevent.goframework.provider.MultimediaContract;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;

import okio.BufferedSource;
import okio.Okio;

/**
 * Replaces the provider's videos with the list the server sends: a JSON array, in display order, of
 * {"id": 42, "title": "...", "copyright": "...", "video_url": "...", "thumbnail_url": "...",
 * "datetime": "2016-07-07 21:30:00", "hosted_by": 1}. Absent optional values are stored as null
 * (hosted_by as 0).
 */
public class VideosHandler {

   public void parseAndApply(InputStream is, ContentResolver resolver) throws Exception {
      final BufferedSource source = Okio.buffer(Okio.source(is));
      final JSONArray videos;
      try {
         videos = new JSONArray(source.readUtf8());
      } finally {
         // The stream is closed even when reading fails.
         source.close();
      }
      // The whole list is parsed before the old rows go, so a bad body keeps them.
      final ContentValues[] rows = new ContentValues[videos.length()];
      for (int i = 0; i < rows.length; i++) {
         final JSONObject video = videos.getJSONObject(i);
         final ContentValues row = new ContentValues();
         row.put("goevent_id", video.getInt("id"));
         row.put("title", video.getString("title"));
         row.put("copyright", optString(video, "copyright"));
         row.put("video_url", video.getString("video_url"));
         row.put("thumbnail_url", optString(video, "thumbnail_url"));
         row.put("datetime", optString(video, "datetime"));
         // sort_order keeps the array position, so the first video gets 0.
         row.put("sort_order", i);
         // optInt gives 0 when hosted_by is missing or cannot be read as a number.
         row.put("hosted_by", video.optInt("hosted_by"));
         rows[i] = row;
      }
      // An empty array leaves the table empty.
      resolver.delete(MultimediaContract.Videos.CONTENT_URI, null, null);
      resolver.bulkInsert(MultimediaContract.Videos.CONTENT_URI, rows);
   }

   private static String optString(JSONObject object, String key) throws Exception {
      // isNull is true both for a missing key and for JSON null, so both are stored as null; any
      // other value is read as a string.
      return object.isNull(key) ? null : object.getString(key);
   }
}
