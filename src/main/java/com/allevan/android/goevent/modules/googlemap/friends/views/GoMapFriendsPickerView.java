/*
 * A text button in the filter bar that owns the friends popup. It creates FriendsFinderPopupView
 * and wraps it in a focusable PopupWindow. A click closes the popup, redirects to onboarding or
 * opens the popup, depending on the friends finder status. The popup calls back through the
 * package-private methods for the map listener, onboarding and friend taps, and the selected state
 * follows whether the popup is open.
 */
package com.allevan.android.goevent.modules.googlemap.friends.views;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.allevan.android.goevent.derivation.FeatureHelper;
import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.modules.googlemap.friends.managers.FriendsFinderManager;
import com.allevan.android.goevent.modules.googlemap.friends.models.Friend;

/**
 * The friends entry of the map's filter bar. A tap leads a user without Facebook friends access
 * through the friends finder onboarding, else opens the friends popup under the bar.
 */
public class GoMapFriendsPickerView extends TextView {

   /**
    * How the map hears of the popup's two switches and of a friend picked in the list.
    */
   public interface GoMapFriendsPickerViewListener {
      void needToHideFriends(Boolean needToHideFriends);

      void onFriendClicked(Friend friend);

      void onSharePositionChanged(Boolean activated);
   }

   private final FriendsFinderPopupView popupView;
   private final PopupWindow popupWindow;
   private GoMapFriendsPickerViewListener listener;

   public GoMapFriendsPickerView(Context context) {
      super(context);
      // 12dp converted to pixels for this screen: at density 2 this gives 24 px of padding on each
      // side.
      final int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
      setPadding(pad, pad, pad, pad);
      setGravity(Gravity.CENTER);
      setText(GOTextManager.from(context).getString(106540));
      setTextColor(GOColorManager.from(context).getColorStateList("tagpickercontainer_text", "tagpickercontainer_text_selected", "tagpickercontainer_text_selected"));
      popupView = new FriendsFinderPopupView(context, this);
      // The last argument makes the window focusable, so back and outside touches can dismiss it.
      // The background set next is what a PopupWindow needs on older platform levels for outside
      // touches to dismiss it.
      popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
      popupWindow.setBackgroundDrawable(new ColorDrawable(GOColorManager.from(context).getColor("application_general_background")));
      popupWindow.setOutsideTouchable(true);
      popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
         @Override
         public void onDismiss() {
            // Clears the selected look however the popup closes: a tap on the button, an outside
            // touch, back, a friend pick or detachment.
            setSelected(false);
         }
      });
      setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View v) {
            if (popupWindow.isShowing()) {
               popupWindow.dismiss();
            } else if (FriendsFinderManager.from(getContext()).getFacebookFriendsFinderStatus()
                  != FriendsFinderManager.FacebookFriendsFinderStatus.OPENED_WITH_FRIENDS_PERMISSION) {
               startOnboarding();
            } else {
               // Refreshed before showing, so the popup never opens with stale prompts or friends.
               refreshFriendPickerView();
               setSelected(true);
               popupWindow.showAsDropDown(GoMapFriendsPickerView.this);
            }
         }
      });
   }

   public void setListener(GoMapFriendsPickerViewListener listener) {
      this.listener = listener;
   }

   GoMapFriendsPickerViewListener getListener() {
      return listener;
   }

   /** The popup's presenter, which listens to the friends finder. */
   public FriendsFinderManager.FriendFinderManagerListener getFriendFinderManagerListener() {
      // Handed out so that friends finder updates can reach the popup's presenter.
      return popupView.getPresenter();
   }

   public void refreshFriendPickerView() {
      popupView.getPresenter().updatePopupState();
      popupView.getPresenter().updateFriendsList();
   }

   /** The Facebook step, in its own screen; the user comes back to the map when it is done. */
   void startOnboarding() {
      // Closed first, so the popup is not left open behind the onboarding screen.
      popupWindow.dismiss();
      getContext().startActivity(FeatureHelper.createModalFragmentActivity(getContext(), FriendsFinderOnboardingFragment.class));
   }

   /** A friend picked in the list: the map shows them. */
   void onFriendClicked(Friend friend) {
      popupWindow.dismiss();
      if (listener != null) listener.onFriendClicked(friend);
   }

   @Override
   protected void onDetachedFromWindow() {
      super.onDetachedFromWindow();
      // A PopupWindow still showing after its anchor is detached would leak its window.
      popupWindow.dismiss();
   }
}
