/*
 * A base fragment that starts a GCSyncService and shows its progress. The service reports back
 * through a GCDetachableResultReceiver placed in the Intent. Each status and bundle is stored,
 * then dispatched to onShowLoading, onShowData or onShowError. When a new view is built, the
 * fragment either starts a new sync or replays the stored status with animated false. A
 * pull-to-refresh layout, if the view has one, restarts the sync and stops spinning once the sync
 * ends.
 */
package com.allevan.android.goevent.goframework;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import com.allevan.android.goevent.gcframework.util.GCDetachableResultReceiver;

import pt.optimus.optimusalive2011.R;

/**
 * A fragment whose data comes from a GCSyncService. The service's statuses reach the onShow*
 * hooks with animated true; a state replayed for a new view comes with animated false.
 */
public abstract class GOSyncingFragment extends GOFragment implements GCDetachableResultReceiver.Receiver {

   /**
    * The Intent extra key under which the receiver is handed to the service.
    */
   private static final String EXTRA_STATUS_RECEIVER = "com.allevan.android.goevent.util.GCSyncService.STATUS_RECEIVER";
   /**
    * These three result codes are compared against resultCode in onResultReceived and show().
    */
   private static final int STATUS_RUNNING = 0xBEEF;
   private static final int STATUS_FINISHED = 0xCAFE;
   private static final int STATUS_ERROR = 0xDEAD;

   private GCDetachableResultReceiver receiver;
   /**
    * Starts at 0, which matches no status, so before any result show() does nothing and
    * isOutdated() is true.
    */
   private int lastStatus;
   /**
    * Never null: a null result bundle is replaced by Bundle.EMPTY, so the hooks can read it
    * directly.
    */
   private Bundle lastData = Bundle.EMPTY;
   private SwipeRefreshLayout refreshLayout;

   /** The service that fetches the data, or null when there is nothing to sync. */
   protected abstract Intent getSyncingIntent();

   /** Whether a new view syncs again: until a sync has succeeded. */
   protected boolean isOutdated() {
      return lastStatus != STATUS_FINISHED;
   }

   protected boolean isFragmentRetained() {
      return false;
   }

   protected void onShowLoading(boolean animated, Bundle data) {
   }

   protected void onShowData(boolean animated, Bundle data) {
   }

   protected void onShowError(boolean animated, Bundle data) {
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // A retained fragment keeps lastStatus and lastData across a configuration change, which
      // lets onActivityCreated replay them instead of syncing again.
      setRetainInstance(isFragmentRetained());
      // The Handler binds to the looper of the thread running onCreate, normally the main thread,
      // so results arrive there.
      receiver = new GCDetachableResultReceiver(new Handler());
      receiver.setReceiver(this);
   }

   /** A layout's R.id.swipe_to_refresh syncs again when pulled. */
   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      final View refresh = view.findViewById(R.id.swipe_to_refresh);
      // A missing view, or one that is not a SwipeRefreshLayout, leaves pull-to-refresh off.
      refreshLayout = refresh instanceof SwipeRefreshLayout ? (SwipeRefreshLayout) refresh : null;
      if (refreshLayout != null) {
         refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
               reloadData();
            }
         });
      }
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      // For example, a retained fragment whose last status was finished replays onShowData(false,
      // …). One still running replays onShowLoading instead of starting a second sync. A fragment
      // with no syncing Intent only replays.
      if (lastStatus != STATUS_RUNNING && getSyncingIntent() != null && isOutdated()) {
         reloadData();
      } else {
         show(false);
      }
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      // Unhooks the fragment, so results that arrive after destruction reach no callbacks.
      receiver.setReceiver(null);
   }

   /** Starts the sync service. */
   protected void reloadData() {
      final Intent intent = getSyncingIntent();
      // getSyncingIntent() is called again here, so each sync uses a fresh Intent; with no Intent
      // or no activity nothing starts.
      if (intent == null || getActivity() == null) return;
      intent.putExtra(EXTRA_STATUS_RECEIVER, receiver);
      getActivity().startService(intent);
   }

   @Override
   public void onResultReceived(int resultCode, Bundle resultData) {
      lastStatus = resultCode;
      lastData = resultData != null ? resultData : Bundle.EMPTY;
      // The refresh spinner stays on while running and stops on finished or error.
      if (refreshLayout != null && resultCode != STATUS_RUNNING) {
         refreshLayout.setRefreshing(false);
      }
      // Live results are always shown with animated true.
      show(true);
   }

   private void show(boolean animated) {
      switch (lastStatus) {
         case STATUS_RUNNING:
            onShowLoading(animated, lastData);
            break;
         case STATUS_FINISHED:
            onShowData(animated, lastData);
            break;
         case STATUS_ERROR:
            onShowError(animated, lastData);
            break;
         // Covers the initial 0 and any unknown code: nothing is shown.
         default:
            break;
      }
   }
}
