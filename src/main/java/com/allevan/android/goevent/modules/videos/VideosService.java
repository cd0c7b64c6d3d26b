/*
 * Fetches the video list from the web service in the device language and writes it into the
 * content provider through VideosHandler. It reports progress to the ResultReceiver taken from the
 * intent extra, which may be missing. The receiver gets 48879 before the request, 51966 after a
 * successful parse, and 57005 with an error description on failure.
 */
package com.allevan.android.goevent.modules.videos;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.allevan.android.goevent.gcframework.util.GCSyncService;
import com.allevan.android.goevent.goframework.manager.GOLocaleManager;
import com.allevan.android.goevent.goframework.util.GOWebServiceUtils;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.InputStream;
import java.util.Locale;

public class VideosService extends GCSyncService {

	private static final String TAG = VideosService.class.getSimpleName();

	public VideosService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final ResultReceiver resultReceiver = intent.getParcelableExtra("com.allevan.android.goevent.util.GCSyncService.STATUS_RECEIVER");

		if (resultReceiver != null) {
			resultReceiver.send(48879, Bundle.EMPTY);
		}

		final String apiKey = "YOUR_API_KEY";
		// The format's placeholders take the language first and then the key.
		final String apiUrl = String.format(Locale.US, GOWebServiceUtils.VIDEOS_PATH_GET_VIDEOS, GOLocaleManager.from(VideosService.this).getLanguage(), apiKey);
		// The key is masked so it does not end up in the logs
		Log.i(TAG, "API URL : " + apiUrl.replace(apiKey, "***"));

		final Request request = new Request.Builder().url(apiUrl).build();

		try {
			final Response response = getHttpClient().newCall(request).execute();

			// A non-2xx status such as 404 is reported as Http error 404, and the body is not
			// parsed.
			if (!response.isSuccessful()) {
				final Bundle errorBundle = new Bundle();
				errorBundle.putString("com.allevan.android.goevent.util.GCSyncService.ERROR_DESCRIPTION", "Http error " + response.code());
				resultReceiver.send(57005, errorBundle);
			} else {
				final InputStream is = response.body().byteStream();

				final VideosHandler handler = new VideosHandler();
				handler.parseAndApply(is, getContentResolver());

				if (resultReceiver != null) {
					resultReceiver.send(51966, Bundle.EMPTY);
				}
			}
		} catch (Throwable t) {
			if (resultReceiver != null) {
				Log.e(TAG, "An error occured while retrieving videos", t);
				final Bundle errorBundle = new Bundle();
				errorBundle.putString("com.allevan.android.goevent.util.GCSyncService.ERROR_DESCRIPTION", t.toString());
				resultReceiver.send(57005, errorBundle);
			}
		}
	}
}
