/*
 * Builds an AlertDialog from the activities that PackageManager resolves for the stored intent,
 * sorted by display label. With none, the dialog shows only a message and OK. Otherwise, picking
 * row n takes the n-th ResolveInfo, reports it to GOMetricsManager, and starts a copy of the
 * intent aimed at that exact package and activity, so the system's own chooser never appears.
 */
package com.allevan.android.goevent.goframework.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.allevan.android.goevent.goframework.manager.GOMetricsManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;

import java.util.Collections;
import java.util.List;

import pt.optimus.optimusalive2011.R;

/**
 * A dialog listing the apps that handle an intent. Picking one sends a social metric (network =
 * the app's package, action = shareId, target = the screen's metrics name) and starts it.
 */
public class GOIntentChooser {

   private final Context context;
   private final Intent intent;
   private final String shareId;
   private final String metricsViewName;

   public GOIntentChooser(Context context, Intent intent, String shareId, String metricsViewName) {
      this.context = context;
      this.intent = intent;
      this.shareId = shareId;
      this.metricsViewName = metricsViewName;
   }

   public Dialog createDialog(final Activity activity) {
      final PackageManager pm = context.getPackageManager();
      // Flags 0 lists every matching activity, not only those in the default category.
      final List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);
      Collections.sort(apps, new ResolveInfo.DisplayNameComparator(pm));
      // Text 114 is the share label, the one on the button that opens this dialog.
      final AlertDialog.Builder builder = new AlertDialog.Builder(activity)
            .setTitle(GOTextManager.from(context).getString(114));
      if (apps.isEmpty()) {
         return builder.setMessage(R.string.go_intent_chooser_no_app).setPositiveButton(android.R.string.ok, null).create();
      }
      // labels and apps share indices after the sort, which is what lets which index straight into
      // apps in the click listener.
      final CharSequence[] labels = new CharSequence[apps.size()];
      for (int i = 0; i < labels.length; i++) {
         labels[i] = apps.get(i).loadLabel(pm);
      }
      return builder.setItems(labels, new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            final ActivityInfo app = apps.get(which).activityInfo;
            GOMetricsManager.from(context).sendSocial(app.packageName, shareId, metricsViewName);
            // Copying the intent leaves the stored one unaimed, so the dialog can be built again
            // and any app picked.
            activity.startActivity(new Intent(intent).setClassName(app.packageName, app.name));
         }
      }).setNegativeButton(android.R.string.cancel, null).create();
   }
}
