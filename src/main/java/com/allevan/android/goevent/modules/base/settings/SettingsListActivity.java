/*
 * Builds a four-row settings list in code, with an adapter that reads each row's state from the
 * app's shared preferences on every bind, so the activity caches nothing. A tap on a switch row
 * flips the stored flag and applies its side effect: push registration for notifications, indoor
 * location start or stop for the colocator. It then calls notifyDataSetChanged so every row
 * re-reads the preferences. The reminder row opens a single-choice dialog backed by GOAlertManager
 * instead; the dialog stores the choice and triggers the same redraw.
 */
package com.allevan.android.goevent.modules.base.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.allevan.android.goevent.gcframework.GCFragmentActivity;
import com.allevan.android.goevent.goframework.GOBaseActivity;
import com.allevan.android.goevent.goframework.gcm.GCMPackageHelper;
import com.allevan.android.goevent.goframework.gcm.GOGCMRegistrationService;
import com.allevan.android.goevent.goframework.manager.GOAlertManager;
import com.allevan.android.goevent.goframework.manager.GOColocatorManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.root.GoeventApplication;

import pt.optimus.optimusalive2011.R;

/**
 * The settings list: reminder time before a favourite's show, notifications, sounds and the
 * indoor location opt-out. Opened as a modal (PRESENT_AS_MODAL), which GCFragmentActivity animates.
 */
public class SettingsListActivity extends GCFragmentActivity implements GOBaseActivity, AdapterView.OnItemClickListener {

   /**
    * Row positions. They index TITLES and are matched against ListView positions in getView, isOn
    * and onItemClick, so reordering them means reordering TITLES too.
    */
   private static final int REMINDER = 0;
   private static final int NOTIFICATIONS = 1;
   private static final int SOUNDS = 2;
   private static final int INDOOR_LOCATION = 3;
   /** Text ids of the rows' titles, in row order. */
   private static final int[] TITLES = {100530, 100531, 100532, 100533};

   /**
    * The row count comes from TITLES. Item and id are just the position, since the rows hold no
    * data of their own.
    */
   private final BaseAdapter adapter = new BaseAdapter() {
      @Override
      public int getCount() {
         return TITLES.length;
      }

      @Override
      public Object getItem(int position) {
         return position;
      }

      @Override
      public long getItemId(int position) {
         return position;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         // Reuses the recycled row when one is given. Both views' visibility is set on every bind
         // because a recycled row may have shown the other kind.
         View row = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.settings_list_item, parent, false);
         Context context = SettingsListActivity.this;
         ((TextView) row.findViewById(R.id.settings_title)).setText(GOTextManager.from(context).getString(TITLES[position]));
         TextView value = (TextView) row.findViewById(R.id.settings_value);
         CheckBox check = (CheckBox) row.findViewById(R.id.settings_check);
         // The reminder row shows a text value, the label for the stored time before, in place of
         // a checkbox.
         if (position == REMINDER) {
            value.setText(GOAlertManager.getStringAlertTimeBefore(context, GOAlertManager.from(context).getAlertTimeBefore()));
            value.setVisibility(View.VISIBLE);
            check.setVisibility(View.GONE);
         } else {
            value.setVisibility(View.GONE);
            check.setVisibility(View.VISIBLE);
            check.setChecked(isOn(position));
         }
         return row;
      }
   };

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      ListView list = new ListView(this);
      // A view id lets the platform save and restore the list's state when the activity is
      // recreated.
      list.setId(android.R.id.list);
      list.setAdapter(adapter);
      list.setOnItemClickListener(this);
      setContentView(list);
      // The menu bar can be absent, so the title view is only added when there is one.
      if (getMenuBar() != null) {
         TextView title = new TextView(this);
         title.setText(GOTextManager.from(this).getString(100513));
         title.setTypeface(Typeface.DEFAULT_BOLD);
         title.setGravity(Gravity.CENTER_VERTICAL);
         getMenuBar().setCenterView(title);
      }
   }

   private SharedPreferences prefs() {
      return getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE);
   }

   /**
    * Maps a switch row to its stored flag. Notifications and sounds default to on when never set.
    * The indoor location row shows on while the disable flag is false, so it is the inverse of the
    * stored value.
    */
   private boolean isOn(int position) {
      switch (position) {
         case NOTIFICATIONS: return prefs().getBoolean(GOUtils.getNotification(), true);
         case SOUNDS: return prefs().getBoolean(GOUtils.getSound(), true);
         default: return !prefs().getBoolean(GOUtils.getColocatorDisable(), false);
      }
   }

   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      if (position == REMINDER) {
         showReminderChoices();
         return;
      }
      // The new value is the inverse of what the row shows now. For indoor location it is written
      // back inverted again, because the preference holds the opt-out.
      boolean on = !isOn(position);
      switch (position) {
         case NOTIFICATIONS:
            prefs().edit().putBoolean(GOUtils.getNotification(), on).commit();
            // Turning notifications on re-runs the application's push registration. Turning them
            // off sends the registration service the unregister action named by GCMPackageHelper.
            if (on) {
               ((GoeventApplication) getApplication()).initGCM();
            } else {
               startService(new Intent(this, GOGCMRegistrationService.class)
                     .setAction(GCMPackageHelper.getActionUnregisterIntentName(this)));
            }
            break;
         case SOUNDS:
            prefs().edit().putBoolean(GOUtils.getSound(), on).commit();
            break;
         case INDOOR_LOCATION:
            prefs().edit().putBoolean(GOUtils.getColocatorDisable(), !on).commit();
            // After the flag is stored, GOColocatorManager is asked to start or stop to match it.
            GOColocatorManager.from(this).startStopIfNeeded();
            break;
      }
      // Redraws every row, which re-reads the preferences through isOn and the alert manager.
      adapter.notifyDataSetChanged();
   }

   /**
    * Dialog labels are built from GOAlertManager's choice values in the same order, so the index
    * picked in the dialog maps straight back to a choice. The current choice is pre-checked with
    * getAlertTimeChoiceIndex.
    */
   private void showReminderChoices() {
      final GOAlertManager alertManager = GOAlertManager.from(this);
      long[] choices = alertManager.getAlertTimeBeforeChoices();
      CharSequence[] labels = new CharSequence[choices.length];
      for (int i = 0; i < choices.length; i++) {
         labels[i] = GOAlertManager.getStringAlertTimeBefore(this, choices[i]);
      }
      new AlertDialog.Builder(this)
            .setTitle(GOTextManager.from(this).getString(TITLES[REMINDER]))
            .setSingleChoiceItems(labels, alertManager.getAlertTimeChoiceIndex(), new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  // Stores the picked index, then redraws so the reminder row's value text changes
                  // before the dialog closes.
                  alertManager.setAlertTimeBeforeIndex(which);
                  adapter.notifyDataSetChanged();
                  dialog.dismiss();
               }
            })
            .show();
   }

   @Override
   public String getMetricsViewName() {
      // Name this screen is reported under in metrics.
      return "/settings";
   }
}
