/*
 * Keeps the user's favorites in step with the account server, one direction per handled intent.
 * onHandleIntent first makes sure a server project id exists, trying doGCLogin when the id is -1
 * and the Facebook user info is known. It then either posts the pending favorite actions or asks
 * for the server's list. Both helpers hand the response body and the server's reference time to
 * GOAccountManager. The statusReceiver field, set from each intent, is the only state the three
 * methods share, and onHandleIntent calls unlockFavoritesAfterSync at both early returns and at
 * its normal end.
 */
package com.allevan.android.goevent.modules.base.favorites;

import android.content.Intent;
import android.os.ResultReceiver;
import android.util.Log;

import com.allevan.android.goevent.goframework.GOAccountService;
import com.allevan.android.goevent.goframework.facebook.GOFacebook;
import com.allevan.android.goevent.goframework.manager.GOAccountManager;
import com.allevan.android.goevent.goframework.util.GOWebServiceUtils;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;

/**
 * 
 * Service that synchronizes the user's favorites with
 * the account server.
 * 
 */
public class FavoritesSyncService extends GOAccountService {

    private final static String TAG = FavoritesSyncService.class.getSimpleName();

    private ResultReceiver statusReceiver;

    public FavoritesSyncService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // The extra may be missing, so this can be null; every send below checks for that first.
        statusReceiver = intent.getParcelableExtra("com.allevan.android.goevent.util.GCSyncService.STATUS_RECEIVER");

        final GOAccountManager manager = GOAccountManager.from(this);
        // An id of -1 means no project yet. A failed Facebook check or login still unlocks
        // favorites before returning.
        if (manager.getUserProjectId() == -1) {
            final GOFacebook facebook = GOFacebook.from(this);
            if (facebook.isFacebookUserInfoUnknown(this)) {
                manager.unlockFavoritesAfterSync();
                return;
            }
            if (!doGCLogin()) {
                manager.unlockFavoritesAfterSync();
                return;
            }
        }

        // Pending local actions win, so a run that uploads does not download in the same intent.
        if (GOAccountManager.from(this).hasFavoriteActionsToSync()) {
            uploadFavorites();
        } else {
            downloadFavorites();
        }
        
        manager.unlockFavoritesAfterSync();
    }

    private void uploadFavorites() {
        final GOAccountManager manager = GOAccountManager.from(this);
        // An id of zero or below skips the upload silently, and the receiver gets no status.
        if (manager.getUserProjectId() > 0) {
            final String projectUrl = String.format(Locale.US,
                    GOWebServiceUtils.GC_ACCOUNT_FAVORITES_UPDATE,
                    manager.getUserProjectId());
            final FormEncodingBuilder formBuilder = new FormEncodingBuilder();
            addBasePostParams(formBuilder);
            formBuilder.add("callback", "1");

            try {
                final String actionParams = manager.computeFavoriteActionsJSON();

                // A null action list counts as a failure: the catch below logs it and no status is
                // sent.
                if (actionParams == null)
                    throw new RuntimeException("Nothing to sync!");

                formBuilder.add("data", actionParams);

                final Request request = new Request.Builder()
                        .url(projectUrl)
                        .post(formBuilder.build())
                        .build();

                Response response = getHttpClient().newCall(request).execute();
                // Read first, which closes the body, as the checks below may throw.
                final String contentsString = response.body().string();

                if(!response.isSuccessful()) {
                    throw new RuntimeException(
                            "Http error " + response.code() + " " + response.message());
                }

                String timestamp = response.header("Gc-Reference-Date", null);

                if (timestamp == null)
                    throw new RuntimeException(
                            "Http no header returned from " + "Gc-Reference-Date");

                // The header holds seconds and is turned into milliseconds, so "1500" becomes
                // 1500000. A value that is not a number throws NumberFormatException, which the
                // RuntimeException catch logs.
                long referenceTime = Long.valueOf(timestamp) * 1000;

                Log.i(TAG, contentsString);

                manager.onGCAccountServerFavoritesAnswer(contentsString, referenceTime);

                // Status code 0 is sent only after the manager has taken the answer, so the
                // receiver hears only about successful syncs.
                if (statusReceiver != null)
                    statusReceiver.send(0, null);
            } catch (IOException e) {
                // Failures are only logged; the receiver is not told, and the lock is still
                // released by onHandleIntent.
                Log.e(TAG, "exception", e);
            } catch (JSONException e) {
                Log.e(TAG, "exception", e);
            } catch (RuntimeException e) {
                Log.e(TAG, "exception", e);
            }
        }
    }

    private void downloadFavorites() {
        final GOAccountManager manager = GOAccountManager.from(this);
        final int projectId = manager.getUserProjectId();

        final FormEncodingBuilder formBuilder = new FormEncodingBuilder();
        addBasePostParams(formBuilder);

        // The request is built before the id check, but it is only executed when the id is
        // positive.
        final Request request = new Request.Builder()
                .url(String.format(Locale.US,
                        GOWebServiceUtils.GC_ACCOUNT_FAVORITES_LIST, projectId))
                .post(formBuilder.build())
                .build();

        if (projectId > 0) {
            try {
                Response response = getHttpClient().newCall(request).execute();
                // Read first, which closes the body, as the checks below may throw.
                String contentString = response.body().string();

                if(!response.isSuccessful()) {
                    throw new RuntimeException(
                            "Http error " + response.code() + " " + response.message());
                }
                String timestamp = response.header("Gc-Reference-Date", null);

                if (timestamp == null)
                    throw new RuntimeException(
                            "Http no header returned from "
                                    + "Gc-Reference-Date");

                long referenceTime = Long.valueOf(timestamp) * 1000;
                Log.i(TAG, contentString);

                manager.onGCAccountServerFavoritesAnswer(contentString, referenceTime);

                if (statusReceiver != null)
                    statusReceiver.send(0, null);
            } catch (Exception e) {
                Log.e(TAG, "exception", e);
            }
        }
    }

}
