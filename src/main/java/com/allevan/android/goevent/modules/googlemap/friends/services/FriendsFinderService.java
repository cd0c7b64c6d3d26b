/*
 * Runs the friends finder network calls, one intent at a time. Each intent names one of three
 * requests: fetch the friends list, post the user's coordinates, or delete the stored location.
 * Before dispatching, the handler needs either an existing user project id, or a known Facebook
 * user followed by a successful doGCLogin. The fetch and post paths pass the parsed JSON reply to
 * FriendsFinderManager.onFriendListRecieved, or report an error code through
 * onFriendListUpdateError. The delete path only logs.
 */
package com.allevan.android.goevent.modules.googlemap.friends.services;

import android.content.Intent;
import android.util.Log;

import com.allevan.android.goevent.gcframework.util.GCStringUtils;
import com.allevan.android.goevent.goframework.GOAccountService;
import com.allevan.android.goevent.goframework.facebook.GOFacebook;
import com.allevan.android.goevent.goframework.manager.GOAccountManager;
import com.allevan.android.goevent.goframework.util.GOWebServiceUtils;
import com.allevan.android.goevent.modules.googlemap.friends.managers.FriendsFinderManager;
import com.allevan.android.goevent.modules.googlemap.friends.models.Friend;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendsFinderService extends GOAccountService{

    private static final String TAG = FriendsFinderService.class.getSimpleName();

    public static final String EXTRA_FF_REQUEST_TYPE = "ff_request_type";
    /**
     * The request type values are 0 to 2. A missing extra reads as -1, which matches no case.
     */
    public static final int EXTRA_FF_REQUEST_FRIENDS_LIST = 0;
    public static final int EXTRA_FF_REQUEST_POST_LOCATION = 1;
    public static final int EXTRA_FF_REQUEST_DELETE_LOCATION = 2;

    /**
     * Read as doubles. When absent they default to 0, and updateLocation treats 0 as missing.
     */
    public static final String EXTRA_FF_USER_LATITUDE = "ff_request_user_latitude";
    public static final String EXTRA_FF_USER_LONGITUDE = "ff_request_user_longitude";

    public FriendsFinderService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        int requestType;
        GOAccountManager accountManager = GOAccountManager.from(FriendsFinderService.this);

        // The short-circuit order matters. Any project id other than -1 skips login entirely.
        // Otherwise the Facebook user info must be known before doGCLogin is even tried.
        if (accountManager.getUserProjectId() != -1 ||
                (
                        !GOFacebook.from(FriendsFinderService.this).isFacebookUserInfoUnknown(FriendsFinderService.this) &&
                        doGCLogin()
                )
            ) {

            // An unknown or missing type falls through the switch, so the intent is dropped
            // without a call.
            requestType = intent.getIntExtra(EXTRA_FF_REQUEST_TYPE, -1);

            switch (requestType) {
                case EXTRA_FF_REQUEST_FRIENDS_LIST:
                    fetchFriendsList();
                    break;
                case EXTRA_FF_REQUEST_POST_LOCATION:
                    updateLocation(intent);
                    break;
                case EXTRA_FF_REQUEST_DELETE_LOCATION:
                    deleteLocation();
                    break;
            }
        }
    }

    private void fetchFriendsList(){

        GOAccountManager accountManager = GOAccountManager.from(FriendsFinderService.this);
        FriendsFinderManager manager = FriendsFinderManager.from(FriendsFinderService.this);

        // The id is read again here, so it reflects any login done in onHandleIntent.
        int upId = accountManager.getUserProjectId();


        // Ids of zero or below skip the request, and the manager is not told.
        if(upId > 0){

            try {
                FormEncodingBuilder bodyRequest = new FormEncodingBuilder();
                addBasePostParams(bodyRequest);

                // FF_FRIENDS_LIST is a format pattern that takes the id. Locale.US keeps the
                // digits ASCII whatever the device locale is.
                String url = String.format(Locale.US, GOWebServiceUtils.FF_FRIENDS_LIST, upId);

                Request request = new Request.Builder()
                        .url(url)
                        .post(bodyRequest.build())
                        .build();

                Response response = this.getHttpClient().newCall(request).execute();

                if (!response.isSuccessful()) {
                    // The status code goes to the manager first. The throw then lands in the catch
                    // below, which reports a second error with code 0.
                    manager.onFriendListUpdateError(response.code());
                    response.body().close();
                    throw new RuntimeException("Http error " + response.code() + " " + response.message());
                }

                String body = response.body().string();
                Log.i(TAG, body);

                // A reply that is not valid JSON throws here and is reported as code 0.
                manager.onFriendListRecieved(new JSONObject(body));

                } catch (Exception e) {
                    manager.onFriendListUpdateError(0);
                    Log.e(TAG, "exception", e);
                }
        }
    }

    private void updateLocation(Intent intent){

        GOAccountManager accountManager = GOAccountManager.from(FriendsFinderService.this);
        FriendsFinderManager manager = FriendsFinderManager.from(FriendsFinderService.this);
        int upId = accountManager.getUserProjectId();
        double latitude = intent.getDoubleExtra(EXTRA_FF_USER_LATITUDE, 0);
        double longitude = intent.getDoubleExtra(EXTRA_FF_USER_LONGITUDE, 0);

        // A coordinate of exactly 0 counts as absent, so a position lying on the equator or the
        // prime meridian is not posted.
        if(upId > 0 && latitude != 0 && longitude != 0){

            FormEncodingBuilder bodyRequest = new FormEncodingBuilder();
            addBasePostParams(bodyRequest);

            JSONObject position = new JSONObject();
            try {
                position.put(Friend.JSON_KEY_LATITUDE, latitude);
                position.put(Friend.JSON_KEY_LONGITUDE, longitude);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The coordinates travel as one JSON string in a form field named data, for example
            // {"latitude":1.5,"longitude":2.5}.
            bodyRequest.addEncoded("data", position.toString());

            // The query is appended before formatting, so the id still fills the pattern.
            // return_friends makes this reply go through the same onFriendListRecieved path as a
            // fetch.
            String url = String.format(Locale.US, GOWebServiceUtils.FF_UPDATE_LOCATION.concat("?return_friends=true"), upId);

            Request request = new Request.Builder()
                    .url(String.format(url))
                    .post(bodyRequest.build())
                    .build();
            try {
                Response response = this.getHttpClient().newCall(request).execute();

                if (!response.isSuccessful()) {
                    manager.onFriendListUpdateError(response.code());
                    response.body().close();
                    throw new RuntimeException("Http error " + response.code() + " " + response.message());
                }

                String body = GCStringUtils.fromInputStream(response.body().byteStream());
                Log.i(TAG, body);

                manager.onFriendListRecieved(new JSONObject(body));

            } catch (Exception e) {
                manager.onFriendListUpdateError(0);
                Log.e(TAG, "exception", e);
            }


        }
    }

    /**
     * Sends the base form fields as the body of a DELETE to the same endpoint as the post, without
     * the query. Failures are only logged, and the manager is never notified.
     */
    private void deleteLocation(){
        GOAccountManager accountManager = GOAccountManager.from(FriendsFinderService.this);
        int upId = accountManager.getUserProjectId();

        if (upId > 0) {
            FormEncodingBuilder bodyRequest = new FormEncodingBuilder();
            addBasePostParams(bodyRequest);

            String url = String.format(Locale.US, GOWebServiceUtils.FF_UPDATE_LOCATION, upId);

            Request request = new Request.Builder()
                    .url(url)
                    .delete(bodyRequest.build())
                    .build();

            try {
                Response response = this.getHttpClient().newCall(request).execute();

                if (!response.isSuccessful()) {
                    response.body().close();
                    throw new RuntimeException("Http error " + response.code() + " " + response.message());
                }

                // The body is read only so that it can be logged.
                String body = GCStringUtils.fromInputStream(response.body().byteStream());
                Log.i(TAG, body);

            } catch (Exception e) {
                Log.e(TAG, "exception", e);
            }
        }
    }
}
