/*
 * Shows a Facebook onboarding screen that loops a video from a raw resource on a TextureView and
 * ends onboarding once a Facebook user connects. The constructor gives the inherited
 * call-to-action button a handler that opens a Facebook session through GOFacebook, and registers
 * this view as a GOFacebook user listener; onUserConnected then calls the parent fragment's
 * finishOnboarding. The MediaPlayer and its Surface are created when the texture becomes available
 * and are freed through releaseMediaPlayer, which both the texture-destroyed and
 * playback-completed paths call. The user listener is unregistered after the view detaches, in a
 * runnable posted to the handler.
 */
package com.allevan.android.goevent.derivation.onboarding;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.facebook.Session;
import com.allevan.android.goevent.gcframework.drawable.AutoColorDrawableAutoPressed;
import com.allevan.android.goevent.gcframework.util.GCToastUtils;
import com.allevan.android.goevent.goframework.facebook.GOFacebook;
import com.allevan.android.goevent.goframework.manager.GOTextManager;

import java.io.IOException;

import pt.optimus.optimusalive2011.R;

public class GOFacebookOnboardingView extends GOOnboardingView implements GOFacebook.FacebookUserListener {

    /**
     * Built with the looper of the thread that constructs the view; used only to defer
     * unregistering in onDetachedFromWindow.
     */
    private Handler handler = new Handler();
    private Activity activity;
    private MediaPlayer mediaPlayer;
    private Surface videoSurface;

    /**
     * Only starts the session: the successful connection is not handled in sessionOpened but
     * arrives later through onUserConnected, because the view is registered as a user listener.
     */
    private OnClickListener ctaClickListener = new OnClickListener() {
        @Override

        public void onClick(View v) {

            GOFacebook facebook = GOFacebook.from(getContext());
            // The session runs against the parent fragment's activity, whose onActivityResult
            // passes login results back to GOFacebook.
            facebook.execute(parentFragment.getActivity(), new GOFacebook.FacebookSessionTask(facebook) {
                @Override
                public void sessionOpened(Context context, Session session) {

                }

                @Override
                public void sessionClosed(Context context) {
                    // A closed session is reported to the user as a short error toast whose text
                    // comes from GOTextManager.
                    GCToastUtils.showShortToast(context, GOTextManager.from(context).getUSString(50707, GOTextManager.from(context).getString(132)), GCToastUtils.ERROR_DEFAULT);
                }

                @Override
                public void permissionsEnsured(Context context) {
                }

                @Override
                public void permissionsDenied(Context context) {

                }
            });
        }
    };

    public GOFacebookOnboardingView(Context context, GOOnboardingFragment parentFragment, Activity activity) {
        super(context, parentFragment, activity);

        // Stored before setupViews so the texture callback's null check sees the activity passed
        // in.
        this.activity = activity;

        GOTextManager textManager = GOTextManager.from(context);
        // Runs after the superclass constructor has inflated its layout, so findViewById can reach
        // the texture view.
        setupViews();


        AutoColorDrawableAutoPressed icon = new AutoColorDrawableAutoPressed(context, "onboarding_facebook_icon", "white");

        mCTAButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        mCTAButton.setOnClickListener(ctaClickListener);
        mCTAButton.setText(textManager.getString(100014));

        // Paired with the unregister in onDetachedFromWindow, so connection events stop reaching a
        // detached view.
        GOFacebook.from(context).registerUserListener(context, this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // The unregister is deferred to a later turn of the handler's loop instead of running
        // inside the detach callback.
        handler.post(new Runnable() {
            @Override
            public void run() {
                GOFacebook.from(getContext()).unregisterUserListener(GOFacebookOnboardingView.this);
            }
        });
    }

    /**
     * This screen has nothing to refresh when the parent fragment resumes.
     */
    @Override
    public void updateCurrentStep() {

    }

    @Override
    public void onUserConnected(Context context, Bundle properties) {
        // Any connection finishes onboarding; the properties bundle is not read.
        parentFragment.finishOnboarding();
    }

    @Override
    public void onUserDisconnected(Context context) {
        // A disconnect is treated like "not connected", which does nothing here.
        onUserNotConnected(context);
    }

    @Override
    public void onUserNotConnected(Context context) {
    }

    private void setupViews() {
        final TextureView textureView =  (TextureView)findViewById(R.id.texture_view);
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(final SurfaceTexture surface, int width, int height) {

                // Without an activity no player is created and the texture stays blank.
                if (activity!=null) {
                    mediaPlayer = new MediaPlayer();
                    videoSurface = new Surface(surface);
                    mediaPlayer.setSurface(videoSurface);
                    // The descriptor is closed in the finally block whether setup succeeds or
                    // throws.
                    AssetFileDescriptor afd = activity.getResources().openRawResourceFd(R.raw.na_fb_4_inch);
                    try {
                        mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());

                        // Once prepared, playback starts on the music stream and is set to loop.
                        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                mp.start();
                                mp.setLooping(true);
                            }
                        });

                        // If playback ever completes, the player and surface are freed and the
                        // texture view is hidden.
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                releaseMediaPlayer();
                                textureView.setVisibility(View.GONE);
                            }
                        });
                        mediaPlayer.prepare();
                    }
                    catch (Exception e) {
                    } finally {
                        try { afd.close(); } catch (IOException e) { }
                    }

                }

            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                releaseMediaPlayer();
                // Returning true tells the TextureView that it may release the SurfaceTexture
                // itself, since the player using it has just been released.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });
    }

    /**
     * The fields are nulled, so a second call does nothing.
     */
    public void releaseMediaPlayer() {
        // videoSurface is assigned right after mediaPlayer in the texture callback, so it is
        // non-null whenever mediaPlayer is.
        if (mediaPlayer!=null) {
            mediaPlayer.release();
            videoSurface.release();
        }
        mediaPlayer = null;
        videoSurface = null;
    }

}
