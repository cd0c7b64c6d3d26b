/*
 * Connects the friends finder popup view to the shared FriendsFinderManager. The presenter
 * registers itself as a manager listener when it is built, and each manager callback becomes a
 * refresh of the popup's state or of its friends list. The popup state is built from five manager
 * values, and the Facebook friends-permission flag among them is derived from the manager's
 * Facebook status. A local toggle for showing friends on the map starts true and changes only
 * through showHideFriendsOnMap.
 */
package com.allevan.android.goevent.modules.googlemap.friends.presenters;

import android.app.Activity;

import com.allevan.android.goevent.modules.googlemap.friends.managers.FriendsFinderManager;
import com.allevan.android.goevent.modules.googlemap.friends.models.Friend;
import com.allevan.android.goevent.modules.googlemap.friends.views.FriendsFinderPopupView;

import java.util.List;

public class FriendsFinderPopupPresenter implements FriendsFinderManager.FriendFinderManagerListener{

    private FriendsFinderPopupView popupView;
    private FriendsFinderManager manager;

    private Boolean friendVisible;

    /**
     * The view must already have a context, because the manager is looked up from it. Callbacks
     * can arrive as soon as addListener returns.
     */
    public FriendsFinderPopupPresenter(FriendsFinderPopupView popupView){
        this.popupView = popupView;
        this.manager = FriendsFinderManager.from(this.popupView.getContext());
        manager.addListener(this);
        friendVisible = true;
    }

    public Boolean isFriendVisibleOnMap(){return friendVisible;}

    public void updatePopupState(){
        // A null status skips the update completely and leaves the popup as it was.
        if (manager.getFacebookFriendsFinderStatus() != null){
            // The two groups differ only in the third argument, which is true only with friends
            // permission. Any status not listed here leaves the view untouched.
            switch (manager.getFacebookFriendsFinderStatus()){
                case OPENED_WITH_FRIENDS_PERMISSION:
                    popupView.updatePopupViews(
                            manager.isLocationProvidersEnabled(),
                            manager.isLocationPermissionGranted(),
                            true,
                            manager.isFriendSharingActivated(),
                            manager.isFriendFinderInActivePeriod()
                    );
                    break;
                case USER_DISCONNECTED:
                case NOT_YET_CONNECTED:
                case OPENED_WITHOUT_FRIENDS_PERMISSION:
                    popupView.updatePopupViews(
                            manager.isLocationProvidersEnabled(),
                            manager.isLocationPermissionGranted(),
                            false,
                            manager.isFriendSharingActivated(),
                            manager.isFriendFinderInActivePeriod()
                    );
                    break;
            }
        }
    }

    public void facebookLogin(){
        // The view's context is cast to Activity, so a view built on any other kind of context
        // throws ClassCastException here.
        manager.loginFacebook((Activity)popupView.getContext());
    }

    public void changePositionSharing(Boolean isShared){
        manager.setPositionSharing(isShared);
    }

    public void updateFriendsList(){
        // The list is read fresh from the manager each time instead of being passed in.
        popupView.updateFriendsList(
            manager.getFriends(),
            manager.isFriendFinderInActivePeriod()
        );
    }

    public void showHideFriendsOnMap(){
        friendVisible = !friendVisible;
    }

    @Override
    public void onFriendsListUpdated(List<Friend> friends) {
        updateFriendsList();
    }

    @Override
    public void onFriendsListUpdateError(int errorCode) {
        // The error code is not used. A null list together with the current active-period flag is
        // what signals the failure to the view.
        popupView.updateFriendsList(
                null,
                manager.isFriendFinderInActivePeriod()
        );
    }

    @Override
    public void onLocationProviderChanged() {
        // The state is refreshed first, and then the share checkbox is forced off when providers
        // are disabled or permission is missing. Nothing here turns the checkbox back on.
        updatePopupState();
        if (!manager.isLocationProvidersEnabledAndPermissionGranted()) {
            popupView.updateSharePositionCheckbox(false);
        }
    }

    @Override
    public void onFacebookUserFriendPermissionChanged(FriendsFinderManager.FacebookFriendsFinderStatus facebookFriendsFinderStatus) {
        updatePopupState();
        // Any status other than friends permission granted, including the not-connected ones,
        // unticks position sharing.
        if (facebookFriendsFinderStatus != FriendsFinderManager.FacebookFriendsFinderStatus.OPENED_WITH_FRIENDS_PERMISSION) {
            popupView.updateSharePositionCheckbox(false);
        }
    }
}
