/*
 * Builds a player screen from audioplayer_full, fills its three zone containers with the
 * subclass's layouts, and then keeps them current from GOAudioManager. onCreate must run before
 * connect, because it fetches the manager that connect and disconnect use. The subclass passes
 * getPlayerReceiver to connect, with flags that choose status events, progress events or both. The
 * receiver checks those flags as each event arrives and runs the matching abstract update methods
 * on the main thread. fatalError replaces the zones with the audioplayer_error view, taking its
 * texts from a sync error bundle when one is given.
 */
package com.allevan.android.goevent.modules.base.audio;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.allevan.android.goevent.gcframework.widget.StatefulView;
import com.allevan.android.goevent.goframework.GOSyncingFragment;
import com.allevan.android.goevent.goframework.manager.GOAudioManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;

import pt.optimus.optimusalive2011.R;

/**
 * A player screen: the streaming-service, current-track and tracks zones of the subclass (a layout
 * id of -1 leaves a zone out) and an error view, kept up to date from GOAudioManager's events.
 */
public abstract class AbstractAudioPlayerFragment extends GOSyncingFragment {

   /**
    * These are the same keys AbstractAudioPlaylistService writes as its prefix plus ERROR_TITLE
    * and ERROR_SUBTITLE, so its failure bundle can be passed straight to fatalError.
    */
   private static final String ERROR_TITLE = "com.allevan.android.goevent.util.GCSyncService.ERROR_TITLE";
   private static final String ERROR_SUBTITLE = "com.allevan.android.goevent.util.GCSyncService.ERROR_SUBTITLE";

   protected GOAudioManager mAudioManager;
   /**
    * Each zone is null when its layout id was not positive, so subclass update methods must check
    * for null before touching it.
    */
   protected View mStreamingZone;
   protected View mCurrentTrackZone;
   protected View mTracksZone;

   /**
    * Bound to the main looper, so events delivered on another thread are posted to the UI thread,
    * where views may be changed.
    */
   private final Handler handler = new Handler(Looper.getMainLooper());
   /**
    * Set only by connect and read only by playerReceiver. An event whose flag is off is dropped
    * before anything is posted.
    */
   private boolean statusConnected;
   private boolean progressConnected;

   private final GOAudioManager.AudioListener playerReceiver = new GOAudioManager.AudioListener() {
      @Override
      public void onAudioStatus(final int status, final int sessionId, final Bundle data) {
         // One status event refreshes both zones in a single runnable, the current-track zone
         // first.
         if (statusConnected) onMain(new Runnable() {
            @Override
            public void run() {
               updateCurrentTrackZone(status, sessionId, data);
               updateTracksZone(status, sessionId, data);
            }
         });
      }

      @Override
      public void onAudioProgress(final int status, final int sessionId, final Bundle data) {
         if (progressConnected) onMain(new Runnable() {
            @Override
            public void run() {
               updateProgress(status, sessionId, data);
            }
         });
      }
   };

   protected abstract int getCurrentTrackZoneLayoutId();

   protected abstract int getTracksZoneLayoutId();

   protected abstract int getStreamingServiceButtonLayoutId();

   protected abstract void updateCurrentTrackZone(int status, int sessionId, Bundle data);

   protected abstract void updateTracksZone(int status, int sessionId, Bundle data);

   protected abstract void updateProgress(int status, int sessionId, Bundle data);

   public abstract boolean isFull();

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // connect and disconnect use this manager, so they must not be called before onCreate.
      mAudioManager = GOAudioManager.from(getActivity());
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      final View root = inflater.inflate(R.layout.audioplayer_full, container, false);
      // The zones always go into fixed container ids of audioplayer_full; a subclass only chooses
      // what fills each one.
      mStreamingZone = addZone(inflater, root, R.id.audioplayer_streaming_zone, getStreamingServiceButtonLayoutId());
      mCurrentTrackZone = addZone(inflater, root, R.id.audioplayer_current_track_zone, getCurrentTrackZoneLayoutId());
      mTracksZone = addZone(inflater, root, R.id.audioplayer_tracks_zone, getTracksZoneLayoutId());
      return root;
   }

   private static View addZone(LayoutInflater inflater, View root, int containerId, int layoutId) {
      // Any id of 0 or below skips the zone, not only -1. The container then stays empty and the
      // field is null.
      if (layoutId <= 0) return null;
      final ViewGroup container = (ViewGroup) root.findViewById(containerId);
      // Inflating against the container gives the zone that container's layout params. Attaching
      // it by hand lets the method return the zone itself rather than the container.
      final View zone = inflater.inflate(layoutId, container, false);
      container.addView(zone);
      return zone;
   }

   /** The listener to pass to connect and disconnect. */
   protected GOAudioManager.AudioListener getPlayerReceiver() {
      return playerReceiver;
   }

   /** Listens to the player: its statuses (the two zones) and/or its progress. */
   protected void connect(GOAudioManager.AudioListener receiver, boolean status, boolean progress) {
      // The flags are fragment fields, so a later connect also overwrites them for an earlier
      // registration.
      statusConnected = status;
      progressConnected = progress;
      mAudioManager.addAudioListener(receiver);
   }

   protected void disconnect(GOAudioManager.AudioListener receiver) {
      mAudioManager.removeAudioListener(receiver);
   }

   protected void fatalError(Activity activity) {
      fatalError(activity, null);
   }

   /** Hides the zones and shows the error, with the sync's title and subtitle when given. */
   protected void fatalError(Activity activity, Bundle error) {
      // Returns silently when the fragment is detached or has no view yet or any more, since the
      // error view is looked up through getView.
      if (activity == null || getView() == null) return;
      final GOTextManager tm = GOTextManager.from(activity);
      final String title = error != null ? error.getString(ERROR_TITLE) : null;
      final String subtitle = error != null ? error.getString(ERROR_SUBTITLE) : null;
      final StatefulView errorView = (StatefulView) getView().findViewById(R.id.audioplayer_error);
      // Each string falls back on its own. A bundle with only a title still gets the default
      // subtitle, and a null bundle gets both defaults.
      errorView.setErrorTitle(title != null ? title : tm.getString(112));
      errorView.setErrorSubtitle(subtitle != null ? subtitle : tm.getString(50701));
      errorView.setState(668);
      // Zones left out at creation are null and are skipped.
      for (View zone : new View[] { mStreamingZone, mCurrentTrackZone, mTracksZone }) {
         if (zone != null) zone.setVisibility(View.GONE);
      }
   }

   private void onMain(Runnable runnable) {
      // On the main thread the update runs at once and finishes before the listener call returns;
      // on any other thread it is queued on the handler.
      if (Looper.myLooper() == Looper.getMainLooper()) {
         runnable.run();
      } else {
         handler.post(runnable);
      }
   }
}
