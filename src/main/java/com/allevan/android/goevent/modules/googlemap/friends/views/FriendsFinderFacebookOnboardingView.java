/*
 * Shows one onboarding stage that asks the user to log in to Facebook with friends permission. The
 * view reads the current Facebook status from FriendsFinderManager when it is built, styles the
 * inherited button and title, and listens to the manager. Each status change is stored, and
 * updateStage then redraws the subtitles and the validity icon. When friends permission is
 * granted, updateStage moves the parent fragment to its next stage. The listener is added in the
 * constructor and removed on detach, and the location and friends-list callbacks do nothing.
 */
package com.allevan.android.goevent.modules.googlemap.friends.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.allevan.android.goevent.gcframework.util.GCViewUtils;
import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.goframework.manager.GOImageManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.modules.googlemap.friends.managers.FriendsFinderManager;
import com.allevan.android.goevent.modules.googlemap.friends.models.Friend;

import java.util.List;

import pt.optimus.optimusalive2011.R;

public class FriendsFinderFacebookOnboardingView extends FriendsFinderOnboardingView implements FriendsFinderManager.FriendFinderManagerListener {

    /**
     * While this is null, updateStage does nothing.
     */
    private FriendsFinderManager.FacebookFriendsFinderStatus facebookStatus;
    private Drawable ctaDrawable;

    private OnClickListener ctaClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Login starts from the parent fragment's activity. This view sees the result only
            // through onFacebookUserFriendPermissionChanged.
            FriendsFinderManager manager = FriendsFinderManager.from(getContext());
            manager.loginFacebook(parentFragment.getActivity());
        }
    };

    public FriendsFinderFacebookOnboardingView(Context context, FriendsFinderOnboardingFragment parent) {
        super(context, parent);

        facebookStatus = FriendsFinderManager.from(getContext()).getFacebookFriendsFinderStatus();
        // The drawable is looked up by design name and placed on the left side of the button in
        // updateStage.
        ctaDrawable = GOImageManager.from(getContext()).getDesignDrawable("friends_finder_facebook_login_bigbutton");

        mCTAButton.setOnClickListener(ctaClickListener);
        mCTAButton.setTextColor(GOColorManager.from(getContext()).getColorStateList("white"));
        GCViewUtils.setBackground(mCTAButton, GOColorManager.from(getContext())
                .getButtonBackgroundDrawable("facebook", "facebook_alt", "facebook_alt", "facebook_alt", 0, R.dimen.friends_finder_onboard_cta_button_corner_radius));
        mCTAButton.setText(GOTextManager.from(getContext()).getString(106503));
        mTitleTextView.setText(GOTextManager.from(getContext()).getString(106513));

        // The listener is registered after the fields are set, so a status callback finds
        // ctaDrawable and the button ready.
        FriendsFinderManager.from(getContext()).addListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removing the listener on detach stops manager callbacks from redrawing a view that is no
        // longer on screen.
        FriendsFinderManager.from(getContext()).removeListener(this);
    }

    @Override
    public void updateStage() {
        if (facebookStatus != null) {
            switch (facebookStatus) {
                case OPENED_WITH_FRIENDS_PERMISSION:
                case NOT_YET_CONNECTED:
                case USER_DISCONNECTED:
                    // Granted and the two not-connected states share the neutral subtitle. Only
                    // the granted state shows the valid icon on the right; the others leave that
                    // side empty.
                    mCTAButton.setCompoundDrawablesWithIntrinsicBounds(
                            ctaDrawable,
                            null,
                            facebookStatus == FriendsFinderManager.FacebookFriendsFinderStatus.OPENED_WITH_FRIENDS_PERMISSION ? getCTAValidityDrawable(true) : null,
                            null);
                    mSubtitleTextView.setText(GOTextManager.from(getContext()).getString(106536));
                    mSubtitleTextView.setTextColor(GOColorManager.from(getContext()).getColor("list_cell_title"));
                    mSubtitle2TextView.setText(GOTextManager.from(getContext()).getString(106514));
                    //if everything is fine then go to the next page
                    if (facebookStatus == FriendsFinderManager.FacebookFriendsFinderStatus.OPENED_WITH_FRIENDS_PERMISSION) {
                        // This runs after the texts are set, on every updateStage call that sees
                        // the granted status.
                        parentFragment.nextStage();
                    }
                    break;
                case OPENED_WITHOUT_FRIENDS_PERMISSION:
                    // Connected without friends permission shows the invalid icon and a red
                    // subtitle, and the stage does not advance.
                    mCTAButton.setCompoundDrawablesWithIntrinsicBounds(
                            ctaDrawable,
                            null,
                            getCTAValidityDrawable(false),
                            null);
                    mSubtitleTextView.setText(GOTextManager.from(getContext()).getString(106515));
                    mSubtitleTextView.setTextColor(GOColorManager.from(getContext()).getColor("red"));
                    mSubtitle2TextView.setText(GOTextManager.from(getContext()).getString(106516));
                    break;
            }
        }
    }

    @Override
    public void onLocationProviderChanged() {
    }

    @Override
    public void onFacebookUserFriendPermissionChanged(FriendsFinderManager.FacebookFriendsFinderStatus facebookFriendsFinderStatus) {
        // The new status is stored before redrawing, because updateStage reads only the field.
        this.facebookStatus = facebookFriendsFinderStatus;
        updateStage();
    }

    @Override
    public void onFriendsListUpdated(List<Friend> friends) {
    }

    @Override
    public void onFriendsListUpdateError(int errorCode) {
    }
}
