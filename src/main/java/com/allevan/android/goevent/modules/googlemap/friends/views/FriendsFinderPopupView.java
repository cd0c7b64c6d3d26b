/*
 * Builds the popup's widgets and routes every change through FriendsFinderPopupPresenter. The
 * presenter redraws through updatePopupViews and updateFriendsList. Switch changes, the action
 * button and list taps go back to the presenter and to the picker's map listener. The prompt shows
 * only the first missing requirement, in a fixed priority, and stores the matching step in action
 * so the button knows what to run.
 */
package com.allevan.android.goevent.modules.googlemap.friends.views;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.allevan.android.goevent.gcframework.util.GCViewUtils;
import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.util.PermissionHelper;
import com.allevan.android.goevent.modules.googlemap.friends.adapters.FriendsFinderListAdapter;
import com.allevan.android.goevent.modules.googlemap.friends.models.Friend;
import com.allevan.android.goevent.modules.googlemap.friends.presenters.FriendsFinderPopupPresenter;

import java.util.ArrayList;
import java.util.List;

import pt.optimus.optimusalive2011.R;

/**
 * The friends popup under the map's filter bar: a prompt when something is missing (festival
 * period, Facebook, location permission or provider), the switches sharing my position and hiding
 * my friends, the error of the last update, and the friends who share theirs.
 */
public class FriendsFinderPopupView extends LinearLayout {

   /**
    * The button's current step, written by updatePopupViews together with the prompt and read by
    * onAction; ACTION_NONE goes with a hidden button.
    */
   private static final int ACTION_NONE = 0, ACTION_FACEBOOK = 1, ACTION_PERMISSION = 2, ACTION_SETTINGS = 3;

   private final GoMapFriendsPickerView picker;
   private final FriendsFinderPopupPresenter presenter;
   private final TextView messageView, errorView;
   private final Button actionButton;
   private final Switch shareSwitch, hideSwitch;
   private final FriendsFinderListAdapter adapter;
   private int action = ACTION_NONE;
   /**
    * True while code sets the switches, so their listeners do not echo the change back to the
    * presenter and the map listener.
    */
   private boolean updating;

   public FriendsFinderPopupView(Context context, GoMapFriendsPickerView picker) {
      super(context);
      this.picker = picker;
      setOrientation(VERTICAL);
      LayoutInflater.from(context).inflate(R.layout.friends_finder_popup_view, this, true);
      final GOTextManager texts = GOTextManager.from(context);
      final GOColorManager colors = GOColorManager.from(context);
      messageView = (TextView) findViewById(R.id.ff_popup_message);
      errorView = (TextView) findViewById(R.id.ff_popup_error);
      errorView.setText(texts.getString(106544));
      actionButton = (Button) findViewById(R.id.ff_popup_action);
      actionButton.setTextColor(colors.getColor("button_text"));
      GCViewUtils.setBackground(actionButton, colors.getStateListColorDrawable("button_background", "button_background_pressed"));
      actionButton.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View v) {
            onAction();
         }
      });
      shareSwitch = (Switch) findViewById(R.id.ff_popup_share_switch);
      shareSwitch.setText(texts.getString(106541));
      shareSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(CompoundButton button, boolean checked) {
            if (updating) return;
            // The presenter hears of the change first; the map listener comes second and may be
            // unset.
            presenter.changePositionSharing(checked);
            if (FriendsFinderPopupView.this.picker.getListener() != null) {
               FriendsFinderPopupView.this.picker.getListener().onSharePositionChanged(checked);
            }
         }
      });
      hideSwitch = (Switch) findViewById(R.id.ff_popup_hide_switch);
      hideSwitch.setText(texts.getString(106542));
      hideSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(CompoundButton button, boolean checked) {
            if (updating) return;
            // The presenter toggles rather than taking checked. The map listener then receives the
            // inverse of the presenter's resulting visibility, so the map follows the presenter
            // rather than the switch.
            presenter.showHideFriendsOnMap();
            if (FriendsFinderPopupView.this.picker.getListener() != null) {
               FriendsFinderPopupView.this.picker.getListener().needToHideFriends(!presenter.isFriendVisibleOnMap());
            }
         }
      });

      final TextView emptyView = new TextView(context);
      emptyView.setText(texts.getString(106543));
      emptyView.setTextColor(colors.getColor("text_hint"));
      emptyView.setGravity(Gravity.CENTER);
      // The empty view reuses the message's left padding on all four sides so the two line up.
      final int pad = messageView.getPaddingLeft();
      emptyView.setPadding(pad, pad, pad, pad);
      adapter = new FriendsFinderListAdapter(context, new ArrayList<Friend>(), emptyView);
      final ListView list = (ListView) findViewById(R.id.ff_popup_list);
      list.setAdapter(adapter);
      list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final Friend friend = (Friend) adapter.getItem(position);
            // A friend without a position cannot be shown on the map, so the tap is ignored.
            // updateFriendsList already leaves such friends out, and this check repeats that guard
            // when the tap happens.
            if (friend.getPostion() != null) FriendsFinderPopupView.this.picker.onFriendClicked(friend);
         }
      });

      // Assigned last. The listeners above read presenter only when they fire, which is after this
      // assignment.
      presenter = new FriendsFinderPopupPresenter(this);
   }

   FriendsFinderPopupPresenter getPresenter() {
      return presenter;
   }

   /**
    * Checks the requirements in priority order and prompts for the first one missing: active
    * period, then Facebook, then location permission, then location providers. For example, with
    * facebookOk and locationPermissionGranted both false, only the Facebook prompt and button
    * appear. When all hold, message and button stay null and both views are hidden.
    */
   public void updatePopupViews(boolean locationProvidersEnabled, boolean locationPermissionGranted, boolean facebookOk,
         boolean sharingActivated, boolean inActivePeriod) {
      final GOTextManager texts = GOTextManager.from(getContext());
      String message = null;
      String button = null;
      action = ACTION_NONE;
      if (!inActivePeriod) {
         // Outside the period there is nothing the user can do, so no button is offered and action
         // stays ACTION_NONE.
         message = texts.getString(106549);
      } else if (!facebookOk) {
         message = texts.getString(106536);
         button = texts.getString(106503);
         action = ACTION_FACEBOOK;
      } else if (!locationPermissionGranted) {
         message = texts.getString(106545);
         button = texts.getString(106546);
         action = ACTION_PERMISSION;
      } else if (!locationProvidersEnabled) {
         message = texts.getString(106547);
         button = texts.getString(106548);
         action = ACTION_SETTINGS;
      }
      messageView.setText(message);
      messageView.setVisibility(message != null ? VISIBLE : GONE);
      actionButton.setText(button);
      actionButton.setVisibility(button != null ? VISIBLE : GONE);

      // Sharing is possible only when no prompt is shown. A disabled switch is also forced off,
      // whatever sharingActivated says.
      final boolean canShare = inActivePeriod && facebookOk && locationPermissionGranted && locationProvidersEnabled;
      updating = true;
      shareSwitch.setEnabled(canShare);
      shareSwitch.setChecked(canShare && sharingActivated);
      // The hide switch takes the presenter's current visibility rather than a parameter.
      hideSwitch.setChecked(!presenter.isFriendVisibleOnMap());
      updating = false;
      // The hide switch and the list need only the period and Facebook, not location, so a user
      // without location access can still see and hide friends.
      hideSwitch.setVisibility(inActivePeriod && facebookOk ? VISIBLE : GONE);
      findViewById(R.id.ff_popup_list).setVisibility(inActivePeriod && facebookOk ? VISIBLE : GONE);
   }

   /** A null list means the last update failed. Friends without a position are left out. */
   public void updateFriendsList(List<Friend> friends, boolean inActivePeriod) {
      // The error shows only within the active period. A null list also returns early, leaving the
      // adapter's previous friends in place.
      errorView.setVisibility(friends == null && inActivePeriod ? VISIBLE : GONE);
      if (friends == null) return;
      // Filtered into a new list, so the caller's list is not modified.
      final List<Friend> located = new ArrayList<>();
      for (Friend friend : friends) {
         if (friend.getPostion() != null) located.add(friend);
      }
      adapter.setFriends(located);
   }

   /**
    * Sets the switch from outside without running its listener, so neither the presenter nor the
    * map listener hears of the change.
    */
   public void updateSharePositionCheckbox(boolean checked) {
      updating = true;
      shareSwitch.setChecked(checked);
      updating = false;
   }

   /**
    * Runs the step stored in action by the last updatePopupViews; ACTION_NONE has no case and does
    * nothing. The context is cast to Activity, so this view must be created with an activity
    * context.
    */
   private void onAction() {
      final Activity activity = (Activity) getContext();
      switch (action) {
         case ACTION_FACEBOOK:
            picker.startOnboarding();
            break;
         case ACTION_PERMISSION:
            PermissionHelper.with(activity).checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, new PermissionHelper.RequestPermissionListener() {
               @Override
               public void onRequestPermissionsGranted(int requestCode, String[] permissions, int[] grantResults) {
                  // On a grant the presenter recomputes the popup state, so the permission prompt
                  // can be replaced.
                  presenter.updatePopupState();
               }

               // On a refusal nothing changes, and the prompt and button stay for another try.
               @Override
               public void onRequestPermissionsRefused(int requestCode, String[] permissions, int[] grantResults) {
               }

               @Override
               public void moreExplanationsNeeded(String permission, int requestCode) {
                  // The popup's prompt is the explanation: ask the system again.
                  ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
               }
            });
            break;
         case ACTION_SETTINGS:
            // The popup is not told the outcome here; it is refreshed the next time the picker
            // opens it through refreshFriendPickerView.
            activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            break;
      }
   }
}
