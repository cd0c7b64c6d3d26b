/*
 * Defines the contract a home activity implements to expose its splash and ad views, and carries
 * the launch flow in the nested State class. State runs an integer state machine: start inflates
 * the splash and plays a raw video on a TextureView, and when the video ends or fails it moves on
 * to the ad step, then the teaser check, then reveals the main content view and calls
 * onAllStateProcessed. Some steps advance at once by recursing into processNextState, while others
 * wait for a callback. saveState and restoreState carry the current step across activity
 * recreation, and handleIntent consumes notification and nested launch intents and then forces the
 * end state.
 */
package com.allevan.android.goevent.root;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.allevan.android.goevent.gcframework.util.GCDetachableResultReceiver;
import com.allevan.android.goevent.goframework.GOOneFragmentActivity;
import com.allevan.android.goevent.goframework.manager.GOLocaleManager;
import com.allevan.android.goevent.goframework.manager.GOMetricsManager;
import com.allevan.android.goevent.goframework.manager.GONotificationManager;
import com.allevan.android.goevent.goframework.manager.GOPubManager;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.modules.ads.Pub;
import com.allevan.android.goevent.modules.videoatlaunch.GOTeaserUtils;

import java.io.IOException;

import pt.optimus.optimusalive2011.R;

public interface GOHomeActivity {
    /**
     * Holds a nested Intent inside the launch intent, which handleIntent may start; the three
     * metric extras below are read from that nested intent, not from the outer one.
     */
    public static final String EXTRA_INTENT = "com.allevan.android.goevent.extra.INTENT";
    public static final String EXTRA_METRIC_CATEGORY = "com.allevan.android.goevent.extra.CATEGORY";
    public static final String EXTRA_METRIC_ACTION = "com.allevan.android.goevent.extra.ACTION";
    public static final String EXTRA_METRIC_LABEL = "com.allevan.android.goevent.extra.LABEL";
    /**
     * Saved as true when the outer intent no longer has EXTRA_INTENT, so restoreState strips the
     * extra again from the intent the recreated activity receives and the nested screen is not
     * launched a second time.
     */
    public static final String STATE_KEY_FORGET_EXTRA_INTENT = "com.allevan.android.goevent.state.FORGET_EXTRA_INTENT";

    /**
     * Passed to startActivityForResult for the teaser screen, so the activity can pick out that
     * result.
     */
    public static final int TEASER_REQUEST_CODE = 7767;

    public static final long VIDEO_DELAY = 720000000L;


    /**
     * State calls the inflate methods to build and attach a view and the getters to find the
     * current one; a null getter result in steps 1 and 3 makes State inflate the view again.
     */
    public View inflateSplashscreenView();
    public View getSplashscreenView();
    public View inflatePubView();
    public View getPubView();

    /**
     * Called by State the first time it reaches STATE_DONE while firstStart is still true.
     */
    public void onAllStateProcessed();


    /**
     * The unnamed steps between STATE_START and STATE_DONE are 1 splash and video, 2 ad choice, 3
     * ad showing, 4 teaser check and 5 content reveal.
     */
    public static class State {

        public static final int STATE_START = 0;
        public static final int STATE_DONE = 6;

        public static final int STATE_ONBOARDING = 7;

        /**
         * Must be set to an Activity that also implements GOHomeActivity before any step runs,
         * since every method casts it; while it is null, processNextState, handleIntent and the
         * dismiss methods do nothing.
         */
        public Activity activity = null;

        public int currentState = STATE_START;
        private Pub pub;
        /**
         * Makes the pop animation play only once per State object; later reveals use the slow
         * fade. It is not written by saveState, so a recreated activity plays the pop again.
         */
        private boolean animationPlayed = false;
        /**
         * Limits onAllStateProcessed to one call per State object; it is not saved either.
         */
        public boolean firstStart = true;
        public boolean onboardingDisplayed = false;


        // splashscreen
        private Runnable splashTimeout = new Runnable() {

            @Override
            public void run() {
                // Step 2 is set before processNextState so the ad step runs, and the splash fades
                // out afterwards.
                currentState = 2;
                processNextState();
                dismissSplashscreen();
            }
        };


        // pub
        private Runnable pubTimeout = new Runnable() {

            @Override
            public void run() {
                // Step 4 is set before dismissPub(true), so the processNextState that dismissPub
                // posts runs the teaser check.
                currentState = 4;
                dismissPub(true);
            }
        };

        /**
         * A Handler built with no Looper argument binds to the thread that creates State, so the
         * delayed runnables run on that thread.
         */
        public Handler handler = new Handler();

        public GCDetachableResultReceiver receiver = new GCDetachableResultReceiver(handler);

        /**
         * Created when the texture becomes available and cleared by releaseMediaPlayer; it and
         * videoSurface are always set and cleared together.
         */
        private MediaPlayer mediaPlayer;
        private Surface videoSurface;



        /**
         * Does nothing when there is no activity or no splash view. The view is marked GONE and
         * then given the fade-out animation.
         */
        public void dismissSplashscreen() {
            if(activity != null && ((GOHomeActivity) activity).getSplashscreenView() != null) {
                Animation animation = AnimationUtils.loadAnimation(activity, R.anim.fade_out);
                ((GOHomeActivity) activity).getSplashscreenView().setVisibility(View.GONE);
                ((GOHomeActivity) activity).getSplashscreenView().startAnimation(animation);
            }
        }

        /**
         * With false, the ad is only hidden and the step is not advanced, which the click handlers
         * use because they set step 4 and open a browser instead. With true, it fades and then
         * advances.
         */
        public void dismissPub(boolean animAndProcessNextState) {
            if(activity != null && ((GOHomeActivity) activity).getPubView() != null) {
                ((GOHomeActivity) activity).getPubView().setVisibility(View.GONE);
                if (animAndProcessNextState) {
                    Animation animation = AnimationUtils.loadAnimation(activity, R.anim.fade_out);
                    ((GOHomeActivity) activity).getPubView().startAnimation(animation);

                    // Waits for the fade duration, so the next step starts only after the ad has
                    // finished fading.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            processNextState();
                        }
                    }, animation.getDuration());
                }
            }
        }

        /**
         * Runs the action for the current step. Steps that set a new step and recurse finish in a
         * single call chain: for example, step 5 reveals the content, sets STATE_DONE and
         * recurses, so onAllStateProcessed runs in the same call. Steps 1 and 3, and step 4 when
         * the teaser is launched, stop and wait for a video callback, the ad timeout or the next
         * call from the activity.
         */
        public void processNextState() {
            if(activity != null) {

                // Read on every call, so the ad choice and the click URL follow the current
                // language.
                final int language = GOLocaleManager.from(activity).getLanguage();
                final GOPubManager pubManager = GOPubManager.from(activity);

                switch(currentState) {

                    case STATE_START: {

                        ((GOHomeActivity) activity).inflateSplashscreenView();
                        // Moving to step 1 means a repeated call only re-inflates a missing splash
                        // and does not set up the video a second time.
                        currentState = 1;

                        // Playback starts asynchronously once the texture is available; its
                        // completion or failure is what moves the flow to step 2.
                        setupVideoTexture();

                        // INVISIBLE keeps the main layout measured but hidden until step 5 or
                        // STATE_DONE makes it visible.
                        activity.findViewById(R.id.slidingmenumain).setVisibility(View.INVISIBLE);
                        activity.getWindow().setBackgroundDrawableResource(R.color.white);

                        break;
                    }
                    // Reached again after recreation. Only the splash view is rebuilt here; the
                    // video is not set up again.
                    case 1: {
                        if(((GOHomeActivity) activity).getSplashscreenView() == null) {
                            ((GOHomeActivity) activity).inflateSplashscreenView();
                        }
                        break;
                    }
                    case 2: {
                        if (TextUtils.isEmpty("")) {
                            currentState = 4;
                            processNextState();

                        } else {
                            pub = pubManager.getPub(language);
                            if(pub != null) {
                                Bitmap bmp = pub.getBitmap(activity, language);
                                if(bmp != null) {
                                    View view = ((GOHomeActivity) activity).inflatePubView();
                                    final ImageView img = (ImageView) view.findViewById(R.id.pub_img);

                                    pubManager.onDisplayPub(pub, language);

                                    img.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(
                                                    Intent.ACTION_VIEW,
                                                    Uri.parse(pubManager.getClickUrl(pub, language))
                                            );
                                            handler.removeCallbacks(pubTimeout);
                                            currentState = 4;
                                            dismissPub(false);
                                            activity.startActivity(intent);
                                        }
                                    });

                                    img.setImageBitmap(bmp);
                                    currentState = 3;

                                    handler.postDelayed(pubTimeout, pubManager.getDisplayTime());


                                } else {
                                    currentState = 4;
                                    processNextState();
                                }
                            } else {
                                currentState = 4;
                                processNextState();
                            }
                        }
                        break;
                    }
                    // Rebuilds the ad view and its click handler when the view is missing after
                    // recreation. The pub field is not saved in the Bundle, so after the process
                    // is recreated it is null and the flow skips to step 4.
                    case 3: {
                        if(((GOHomeActivity) activity).getPubView() == null) {
                            if(pub != null) {
                                View view = ((GOHomeActivity) activity).inflatePubView();
                                Bitmap bmp = pub.getBitmap(activity, language);
                                if (bmp != null) {
                                    final ImageView img = (ImageView) view.findViewById(R.id.pub_img);

                                    pubManager.onDisplayPub(pub, language);

                                    img.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(
                                                    Intent.ACTION_VIEW,
                                                    Uri.parse(pubManager.getClickUrl(pub, language))
                                            );
                                            handler.removeCallbacks(pubTimeout);
                                            currentState = 4;
                                            dismissPub(false);
                                            activity.startActivity(intent);
                                        }
                                    });

                                    img.setImageBitmap(bmp);
                                }
                            } else {
                                currentState = 4;
                                processNextState();
                            }
                        }
                        break;
                    }
                    case 4: {
                        // shouldShowTeaser returns false, so this step goes straight to STATE_DONE
                        // in the same call.
                        if (!shouldShowTeaser(activity)) {
                            currentState = STATE_DONE;
                            processNextState();
                            break;
                        }

                        // When the teaser is shown, the flow records the teaser key in preferences
                        // and parks in step 5 until the next processNextState call reveals the
                        // content.
                        activity.startActivityForResult(GOTeaserUtils.getTeaserIntent(activity, false), TEASER_REQUEST_CODE);
                        SharedPreferences prefs = activity.getSharedPreferences(
                                GOUtils.SHARED_PREFS, Context.MODE_PRIVATE);
                        // commit writes to disk synchronously before the step changes.
                        prefs.edit().putBoolean(GOUtils.getTeaserKey(), true).commit();

                        currentState = 5;
                        break;
                    }
                    case 5: {
                        final View flipperView = activity.findViewById(R.id.slidingmenumain);
                        flipperView.setVisibility(View.VISIBLE);

                        // The first reveal pops and any later reveal fades in slowly.
                        if (!this.animationPlayed) {
                            flipperView.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.pop_animation));
                            this.animationPlayed = true;
                        } else {
                            flipperView.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.fade_in_slow));
                        }

                        currentState = STATE_DONE;
                        processNextState();
                        break;
                    }
                    // Also covers paths that never ran step 5, such as forceEndState. In that case
                    // it reveals the content itself, but hides the splash and pops only when a
                    // splash view exists; animationPlayed is set either way, so later calls change
                    // nothing on screen.
                    case STATE_DONE: {
                        if (!animationPlayed) {
                            final View flipperView = activity.findViewById(R.id.slidingmenumain);
                            flipperView.setVisibility(View.VISIBLE);

                            View splashView = activity.findViewById(R.id.splash_screen);
                            if (splashView != null) {
                                splashView.setVisibility(View.GONE);
                                flipperView.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.pop_animation));
                            }
                            this.animationPlayed = true;
                        }

                        if (firstStart) {
                            ((GOHomeActivity) activity).onAllStateProcessed();

                            firstStart = false;
                        }

                        break;
                    }
                }
            }
        }

        private boolean shouldShowTeaser(Context context) {
            // The teaser is disabled.
            return false;
        }

        /**
         * Only sets the step and does not run it; the next processNextState call performs the
         * STATE_DONE work.
         */
        public void forceEndState() {
            currentState = STATE_DONE;
        }

        /**
         * A notification id wins over a nested intent. Both branches remove their extra, so a
         * re-delivered intent is not handled twice, and both skip the rest of the launch sequence
         * through forceEndState. A nested intent is ignored when the activity was opened from
         * recent tasks.
         */
        public void handleIntent(Intent intent) {
            if(activity != null && intent != null) {

                String notificationId = intent.getStringExtra(GONotificationManager.EXTRA_NOTIFICATION_ID);
                if (notificationId != null) {
                    GONotificationManager.from(activity).processNotification(notificationId, true);

                    intent.removeExtra(GONotificationManager.EXTRA_NOTIFICATION_ID);

                    this.forceEndState();
                } else if (
                        intent.getParcelableExtra(GOHomeActivity.EXTRA_INTENT) != null &&
                        (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0
                        ) {
                    Intent startIntent = intent.getParcelableExtra(GOHomeActivity.EXTRA_INTENT);

                    // Any failure in the metrics call or the start is swallowed; the extra is
                    // still removed and the end state is still forced.
                    try {
                        // The event is sent only when a category is present; the action and label
                        // may be null.
                        if(startIntent.hasExtra(EXTRA_METRIC_CATEGORY)) {
                            GOMetricsManager.from(activity).sendEvent(
                                    startIntent.getStringExtra(EXTRA_METRIC_CATEGORY),
                                    startIntent.getStringExtra(EXTRA_METRIC_ACTION),
                                    startIntent.getStringExtra(EXTRA_METRIC_LABEL),
                                    null
                            );
                        }

                        // The home activity is exported, so the nested intent may come from another
                        // app: only the app's own one-fragment screen (a reminder's detail) is started.
                        if (new ComponentName(activity, GOOneFragmentActivity.class).equals(
                                startIntent.resolveActivity(activity.getPackageManager()))) {
                            activity.startActivity(startIntent);
                        }
                    } catch(Exception e) {

                    }
                    // Together with the flag written in saveState, this keeps the nested intent
                    // from being replayed after recreation.
                    intent.removeExtra(GOHomeActivity.EXTRA_INTENT);

                    this.forceEndState();
                }
            }
        }

        /**
         * A null Bundle resets the flow to STATE_START. The activity must already be set, because
         * a saved true flag makes this method edit the activity's intent.
         */
        public void restoreState(Bundle savedInstanceState) {
            this.currentState = savedInstanceState != null ? savedInstanceState.getInt(GOUtils.getStartingStateKey(), STATE_START) : STATE_START;
            this.onboardingDisplayed = savedInstanceState != null ? savedInstanceState.getBoolean("ONBOARDING_KEY", false) : false;

            final boolean forgetExtraIntent = savedInstanceState != null ? savedInstanceState.getBoolean(STATE_KEY_FORGET_EXTRA_INTENT, false) : false;
            if (forgetExtraIntent) {
                activity.getIntent().removeExtra(EXTRA_INTENT);
            }
        }

        /**
         * Requires a non-null activity. The flag is true when EXTRA_INTENT is absent, whether it
         * was consumed or was never there.
         */
        public void saveState(Bundle outState) {
            outState.putInt(GOUtils.getStartingStateKey(), this.currentState);
            outState.putBoolean("ONBOARDING_KEY", this.onboardingDisplayed);
            outState.putBoolean(STATE_KEY_FORGET_EXTRA_INTENT, !activity.getIntent().hasExtra(EXTRA_INTENT));
        }

        /**
         * Needs texture_view in the current layout. Video playback runs only inside the listener,
         * once the surface exists.
         */
        private void setupVideoTexture() {
            final TextureView textureView = (TextureView) activity.findViewById(R.id.texture_view);
            textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(final SurfaceTexture surface, int width, int height) {

                    if (activity != null) {

                        mediaPlayer = new MediaPlayer();
                        // The Surface wraps the TextureView's SurfaceTexture and is released in
                        // releaseMediaPlayer.
                        videoSurface = new Surface(surface);
                        mediaPlayer.setSurface(videoSurface);
                        AssetFileDescriptor afd = activity.getResources().openRawResourceFd(R.raw.na2016_video_4_inch);
                        try {
                            // The offset and declared length limit reading to this raw resource
                            // inside the package file.
                            mediaPlayer.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getDeclaredLength());

                            mediaPlayer.setOnPreparedListener(
                                    new MediaPlayer.OnPreparedListener() {
                                        @Override
                                        public void onPrepared(MediaPlayer mp) {
                                            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                            mp.start();
                                        }
                                    }
                            );

                            // On normal completion, the player is freed, the video view is removed
                            // from the layout and the flow moves on to the ad step.
                            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    releaseMediaPlayer();
                                    textureView.setVisibility(View.GONE);
                                    currentState = 2;
                                    processNextState();
                                }
                            });

                            mediaPlayer.prepare();
                        }  catch (Exception e) {
                            releaseMediaPlayer();
                            textureView.setVisibility(View.GONE);
                            currentState = 2;
                            processNextState();
                        } finally {
                            // The descriptor is closed on both the success and the failure path,
                            // and errors from closing are ignored.
                            try { afd.close(); } catch (IOException e) { }
                        }
                    }
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    // Frees the player when the surface goes away. Returning true tells
                    // TextureView to release the SurfaceTexture itself.
                    releaseMediaPlayer();
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {

                }
            });
        }

        /**
         * Repeated calls do nothing, because mediaPlayer is nulled on the first one.
         */
        public void releaseMediaPlayer() {
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
                videoSurface.release();
                videoSurface = null;
            }
        }
    }
}
