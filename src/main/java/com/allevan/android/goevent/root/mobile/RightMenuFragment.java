/*
 * Builds a side menu with a user zone (Facebook login state, name and favorites count), a sponsor
 * image, settings and music recommender buttons, and a two-page pager of favorites and
 * notifications switched by a hand-built tab bar. onCreate registers a local broadcast receiver
 * for favorite counts, which onDestroy removes. onCreateView builds every view and then registers
 * for Facebook user callbacks, which onDestroyView removes. Those callbacks switch the user zone
 * between the profile views and the login button. Tab state is shared through tabbarButtons:
 * getTabbarButton fills it and highlightTab reads it. The hosting code calls onOpen and
 * onFirstComplexFavoriteAdded to select and animate the favorites page.
 */
package com.allevan.android.goevent.root.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.Session;
import com.allevan.android.goevent.derivation.FeatureHelper;
import com.allevan.android.goevent.gcframework.GCIntent;
import com.allevan.android.goevent.gcframework.drawable.AutoColorDrawable;
import com.allevan.android.goevent.gcframework.drawable.AutoColorDrawableAutoPressed;
import com.allevan.android.goevent.gcframework.util.GCSingleClickListener;
import com.allevan.android.goevent.gcframework.util.GCToastUtils;
import com.allevan.android.goevent.gcframework.view.AspectRatioImageView;
import com.allevan.android.goevent.gcframework.widget.segmented.GCSegmentedViewItem;
import com.allevan.android.goevent.goframework.GOBackground;
import com.allevan.android.goevent.goframework.GOBaseActivity;
import com.allevan.android.goevent.goframework.facebook.GOFacebook;
import com.allevan.android.goevent.goframework.manager.GOAccountManager;
import com.allevan.android.goevent.goframework.manager.GOAlertManager;
import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.goframework.manager.GOConfigManager;
import com.allevan.android.goevent.goframework.manager.GOImageManager;
import com.allevan.android.goevent.goframework.manager.GOLocaleManager;
import com.allevan.android.goevent.goframework.manager.GOMetricsManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.util.GOIntentHelper;
import com.allevan.android.goevent.goframework.util.GOInternalUrlHelper;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.modules.base.settings.SettingsListActivity;
import com.allevan.android.goevent.modules.recommender.MusicRecommenderResultsFragment;
import com.allevan.android.goevent.modules.recommender.MusicRecommenderWelcomeFragment;

import de.timroes.android.listview.EnhancedListView;

import java.util.Locale;

import pt.optimus.optimusalive2011.R;

public class RightMenuFragment extends Fragment implements GOFacebook.FacebookUserListener {

	/**
	 * Read in onCreate to pick the loader id, and also put as true into the favorites page's
	 * arguments.
	 */
	public static final String EXTRA_IS_RIGHT_MENU = "com.allevan.android.goevent.extras.EXTRA_IS_RIGHT_MENU";
	/**
	 * When true in this fragment's arguments, the favorites page uses the retro-compatible
	 * fragment instead of the standard one.
	 */
	public static final String EXTRA_IS_SHOW_MODE = "com.allevan.android.goevent.extras.EXTRA_IS_SHOW_MODE";

	private ViewPager viewPager;
	private RightMenuPagerAdapter pagerAdapter;

	private View rootView;
	private Activity activity;
	private ImageView userImage;
	private ImageView userImageOverlay;
	private View userInfoTextsLayout;
	private TextView userNameText;
	private TextView favoritesCountText;
	private View facebookLoginLayout;

	/**
	 * Both are set only in onCreate: true with loader id 22 when the argument is present and true,
	 * otherwise false with 23.
	 */
	protected boolean mIsRightMenu;
	protected int mLoaderId;

	protected Handler mHandler = new Handler();
	/**
	 * Stays true until setActiveFragment is first called, and nothing shown sets it back; onOpen
	 * selects the favorites tab only while it is true.
	 */
	private Boolean defaultTabPending = true;
	/**
	 * Tab buttons keyed by tab id (0 favorites, 1 notifications), so highlightTab can reach them
	 * by pager position.
	 */
	private SparseArray<GCSegmentedViewItem> tabbarButtons = new SparseArray<GCSegmentedViewItem>();

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// Keeps the host activity itself rather than the passed context; the click listeners and
		// Facebook calls below use this field.
		this.activity = getActivity();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Missing arguments count the same as a false flag, giving loader id 23.
		if (getArguments() != null
				&& getArguments().getBoolean(EXTRA_IS_RIGHT_MENU, false)) {
			mIsRightMenu = true;
			mLoaderId = 22;
		} else {
			mIsRightMenu = false;
			mLoaderId = 23;
		}

		cachedText = null;

		// Registered for the whole fragment lifetime, not just the view's, and unregistered in
		// onDestroy with the same receiver instance.
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(favoritesCountReceiver,
				new IntentFilter(GOFavoritesFragment.BROADCAST_FAV_COUNT));
	}

	private String cachedText;

	private GCSingleClickListener sponsorClickListener = new GCSingleClickListener() {
		@Override
		public void onSingleClick(View v) {
			// The link is read on each click, so a changed text value takes effect without
			// rebuilding the view.
			final String sponsorLink = GOTextManager.from(activity).getString(100516);
			try {
				Intent intent;
				// Internal links open only when the helper reports them available; otherwise
				// nothing opens, but the metrics event below is still sent.
				if (sponsorLink.startsWith("internal://")) {
					if (GOInternalUrlHelper.isAvailable(getContext(), sponsorLink)) {
						intent = GOInternalUrlHelper.getIntent(getContext(), sponsorLink);
						activity.startActivity(intent);
					}
				} else {
					intent = GOIntentHelper.getUrlIntent(getContext(), sponsorLink);
					activity.startActivity(intent);
				}

				// Skipped when starting the activity throws, since the exception jumps straight to
				// the catch.
				GOMetricsManager.from(v.getContext()).sendEvent("sponsor_right_menu", "clic", null, null);
			} catch (Exception e) {
				Log.e(LeftMenuFragment.class.getSimpleName(), "Error opening sponsor link", e);
			}
		}
	};
	private GCSingleClickListener settingsClickListener = new GCSingleClickListener() {
		@Override
		public void onSingleClick(View v) {
			Intent intent = new Intent(activity, SettingsListActivity.class);
			// Asks the settings screen to present itself as a modal.
			intent.putExtra(GCIntent.EXTRA_PRESENT_AS_MODAL, true);
			startActivity(intent);
		}
	};

	private GCSingleClickListener musicRecommenderClickListener = new GCSingleClickListener() {
		@Override
		public void onSingleClick(View v) {
			SharedPreferences prefs = activity.getSharedPreferences(GOUtils.SHARED_PREFS,
					Context.MODE_PRIVATE);
			Intent intent;
			// The flag defaults to false, so a user who never finished the recommender gets the
			// welcome screen instead of the results.
			if (prefs.getBoolean(GOUtils.getMusicRecommenderHasResults(), false)) {
				intent = FeatureHelper.createModalFragmentActivity(activity,
						MusicRecommenderResultsFragment.class);
			} else {
				intent = FeatureHelper.createModalFragmentActivity(activity,
						MusicRecommenderWelcomeFragment.class);
			}
			startActivity(intent);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.right_menu, null);

		String lang = GOLocaleManager.from(getActivity()).getLanguageStringCode();
		Drawable userInfoZoneDrawable = GOImageManager.from(getActivity()).getDesignDrawable("rightmenu_userinfozone_background");

        View actualUserinfoLayout = rootView.findViewById(R.id.userinfo_layout);
        actualUserinfoLayout.setBackgroundDrawable(userInfoZoneDrawable);
		// Shrinks the zone below the background's natural height by the negative-margin dimension,
		// e.g. a 300 px drawable and a 20 px dimension give 280 px.
		actualUserinfoLayout.getLayoutParams().height = userInfoZoneDrawable.getMinimumHeight()
				- getResources().getDimensionPixelSize(R.dimen.ios7_negative_margin);


		// Picks a per-language asset, e.g. language code "en" gives "rightmenu_sponsor_button_en".
		String sponsorDrawableName = String.format(Locale.US, "rightmenu_sponsor_button_%s", lang);
		AutoColorDrawable sponsorDrawable = (AutoColorDrawable) GOImageManager.from(getContext()).getDesignAutocoloredDrawable(sponsorDrawableName);
		// With no drawable for this language, the sponsor view keeps its layout defaults and gets
		// no listener.
		if (sponsorDrawable != null) {
            AspectRatioImageView sponsorImageView = (AspectRatioImageView) rootView.findViewById(R.id.sponsor);
            sponsorImageView.setImageDrawable(sponsorDrawable);
            sponsorImageView.setContentDescription(GOTextManager.from(activity).getString(100517));
            // An empty link text makes the image purely decorative, with no click handling.
            if (TextUtils.isEmpty(GOTextManager.from(activity).getString(100516))) {
                sponsorImageView.setClickable(false);
            } else {
                sponsorImageView.setOnClickListener(sponsorClickListener);
            }
        }

		GOConfigManager.from(activity).getString("cashless_provider_info");

		viewPager = rootView.findViewById(R.id.pager);
		// The child fragment manager ties the two pages' lifecycle to this fragment rather than to
		// the activity.
		pagerAdapter = new RightMenuPagerAdapter(getChildFragmentManager());
		viewPager.setAdapter(pagerAdapter);

		GOBackground.setBackground(viewPager, getContext());

		LinearLayout tabbarLayout = rootView.findViewById(R.id.tabbar);

		// Zero width with weight 1 makes the buttons split the tab bar equally; the same params
		// object serves both.
		LinearLayout.LayoutParams segmentedViewLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
		segmentedViewLp.gravity = Gravity.CENTER;
		// Both buttons must be added here, because getTabbarButton is what stores them in
		// tabbarButtons and highlightTab reads both entries.
		tabbarLayout.addView(getTabbarButton(RightMenuPagerAdapter.FAVORITES_TAB), segmentedViewLp);
		tabbarLayout.addView(getTabbarButton(RightMenuPagerAdapter.NOTIFICATIONS_TAB), segmentedViewLp);


		userImage = rootView.findViewById(R.id.user_image);
		userImageOverlay = rootView.findViewById(R.id.user_image_overlay);
		userImageOverlay.setImageDrawable(GOImageManager.from(activity).getDesignDrawable("rightmenu_userinfozone_userimageborder"));


		userInfoTextsLayout = rootView.findViewById(R.id.userinfo_texts_layout);
		userNameText = userInfoTextsLayout.findViewById(R.id.user_name);
		userNameText.setTextColor(GOColorManager.from(getContext()).getColor("rightMenu_userInfoZone_text"));
		favoritesCountText = userInfoTextsLayout.findViewById(R.id.user_favorites);
		favoritesCountText.setTextColor(GOColorManager.from(getContext()).getColor("rightMenu_userInfoZone_text"));


		facebookLoginLayout = rootView.findViewById(R.id.facebook_login_layout);
		ImageView facebookButton = facebookLoginLayout.findViewById(R.id.facebook_login_button);
		String facebookLoginButtonImageName = String.format(Locale.US, "rightmenu_userinfozone_button_facebooklogin_%s", lang);
		Drawable facebookLoginButtonImage = GOImageManager.from(getContext()).getDesignAutocoloredDrawable(facebookLoginButtonImageName);
		facebookButton.setImageDrawable(facebookLoginButtonImage);
		facebookButton.setContentDescription(GOTextManager.from(activity).getString(100518));
		// The login button only starts the flow; the profile views change through loginFacebook
		// and the listener callbacks.
		facebookButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				loginFacebook();
			}
		});

		ImageView buttonSettings = rootView.findViewById(R.id.settings);
		buttonSettings.setImageDrawable(new AutoColorDrawableAutoPressed(getContext(), "rightmenu_userinfozone_button_settings", "white"));
		buttonSettings.setOnClickListener(settingsClickListener);
		buttonSettings.setContentDescription(GOTextManager.from(activity).getString(100513));

		ImageView buttonMusicRecommender = rootView.findViewById(R.id.music_recommender);
		buttonMusicRecommender.setImageDrawable(new AutoColorDrawableAutoPressed(getContext(), "rightmenu_button_musicrecommender_android", "white"));
		buttonMusicRecommender.setOnClickListener(musicRecommenderClickListener);
		buttonMusicRecommender.setContentDescription(GOTextManager.from(activity).getString(100520));

		// Init facebook
        GOFacebook.from(activity).registerUserListener(activity, this);
		// The listener is registered only after every view the callbacks touch has been assigned
		// above.
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Paired with the registration in onCreateView so callbacks stop once the views they
		// update are gone.
		GOFacebook.from(activity).unregisterUserListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(favoritesCountReceiver);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards activity results to GOFacebook so a login started from this fragment can
		// complete.
		GOFacebook.from(activity).onActivityResult(activity, requestCode, resultCode, data);
	}

	/**
	 * Shows the profile views at once, before the session opens; sessionClosed below only shows a
	 * toast and does not switch the views back.
	 */
	public void loginFacebook() {
		userImage.setVisibility(View.VISIBLE);
		userInfoTextsLayout.setVisibility(View.VISIBLE);
		userImageOverlay.setVisibility(View.VISIBLE);
		facebookLoginLayout.setVisibility(View.GONE);
		final GOFacebook facebook = GOFacebook.from(activity);
		facebook.execute(activity, new GOFacebook.FacebookSessionTask(facebook) {
			@Override
			public void sessionOpened(Context context, Session session) {}

			@Override
			public void sessionClosed(Context context) {
				// Error text 50707 is fetched in its US form and filled with text 132.
				GCToastUtils.showShortToast(context,
						GOTextManager.from(context).getUSString(50707, GOTextManager.from(context).getString(132)),
						GCToastUtils.ERROR_DEFAULT);
            }

			@Override
			public void permissionsEnsured(Context context) {
			}

			@Override
			public void permissionsDenied(Context context) {
			}
		});
	}


	@Override
	public void onUserConnected(Context context, Bundle user) {
		userImage.setVisibility(View.VISIBLE);
		userInfoTextsLayout.setVisibility(View.VISIBLE);
		userImageOverlay.setVisibility(View.VISIBLE);
		facebookLoginLayout.setVisibility(View.GONE);

		// The displayed name comes from the "name" entry of the user bundle; the image is loaded
		// into userImage by the static helper.
		userNameText.setText(user.getString("name"));

		GOFacebook.from(context);
		GOFacebook.loadFacebookUserImage(userImage);
	}

	@Override
	public void onUserDisconnected(Context context) {
		// A disconnect is handled exactly like never having logged in.
		onUserNotConnected(context);
	}

	@Override
	public void onUserNotConnected(Context context) {
		// Clears image, name and favorites count, so a later login never briefly shows the
		// previous user's data.
		userImage.setVisibility(View.GONE);
		userImage.setImageDrawable(null);
		userInfoTextsLayout.setVisibility(View.GONE);
		userNameText.setText(null);
		favoritesCountText.setText(null);
		userImageOverlay.setVisibility(View.GONE);
		facebookLoginLayout.setVisibility(View.VISIBLE);
	}


	/**
	 * Switching tabs first puts the favorites page in front before its list is animated.
	 */
	public void onFirstComplexFavoriteAdded() {
		// switch tab to favorites and show animations for the list
		setActiveFragment(RightMenuPagerAdapter.FAVORITES_TAB);
		LayoutAnimationController controller = new LayoutAnimationController(
				AnimationUtils.loadAnimation(activity, R.anim.fade_in));

		// Without a view, only the tab switch happens: no animation and no alert.
		if (getView() != null) {
            // The list is found through this fragment's view tree because the favorites page is a
            // child fragment inside the pager.
            final EnhancedListView favoritesList = (EnhancedListView) getView().findViewById(R.id.fav_list);
            favoritesList.setLayoutAnimation(controller);
            favoritesList.setLayoutAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Listener and animation are cleared after one run so later list changes are
                    // not faded in again and the alert is not shown twice.
                    favoritesList.setLayoutAnimationListener(null);
                    favoritesList.setLayoutAnimation(null);

                    // show alert message if enabled
                    if (GOAlertManager.from(getContext()).areAlertsEnabled() && GOAlertManager.from(getContext()).getAlertTimeBefore() > 0) {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(buildAlertMessage())
                                .setPositiveButton(GOTextManager.from(activity).getString(100), null);
                        final AlertDialog alert = builder.create();

                        alert.show();
                    }
                }
            });
        }
	}

	/**
	 * Assumes the host is a GOBaseActivity; any other host makes the cast throw.
	 */
	public Object getGoeventService(String name) {
		return ((GOBaseActivity) activity).getGoeventService(name);
	}


	public void onClosed() {}

	/**
	 * A missing account service is tolerated, in which case only the tab selection runs.
	 */
	public void onOpen() {
		GOAccountManager accountManager = (GOAccountManager) getGoeventService("account");
		if (accountManager != null) {
			accountManager.update(true);
		}
		if (defaultTabPending) {
			// set active tab to favorites, as it is the default one
			setActiveFragment(RightMenuPagerAdapter.FAVORITES_TAB);
		}
	}

	/**
	 * A lead time of -1 gives fixed text 51804; any other value is turned into a readable duration
	 * and inserted into the format text 100514.
	 */
	private String buildAlertMessage() {
		final GOTextManager tm = GOTextManager.from(activity);
		final String message;

		if (GOAlertManager.from(activity).getAlertTimeBefore() == -1) {
			message = tm.getString(51804);
		} else {
			String parsedValue = GOAlertManager.getStringAlertTimeBefore(activity,
					GOAlertManager.from(activity).getAlertTimeBefore());

			message = String.format(Locale.US, tm.getString(100514), parsedValue);
		}

		return message;
	}

	/**
	 * A non-static inner class, so getArguments and viewPager below refer to the enclosing
	 * fragment.
	 */
	public class RightMenuPagerAdapter extends FragmentPagerAdapter {

		public static final int FAVORITES_TAB = 0;
		public static final int NOTIFICATIONS_TAB = 1;

		public RightMenuPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * FragmentPagerAdapter calls this only when no page exists yet for the position, so each
		 * page and its listener registration are created once per fragment manager state.
		 */
		@Override
		public Fragment getItem(int position) {
			GORightMenuSubFragment fragment;
			Bundle arguments = new Bundle();

			switch (position) {
				case FAVORITES_TAB:
					if (getArguments() != null && getArguments().getBoolean(EXTRA_IS_SHOW_MODE, false)) {
						fragment = new GOFavoritesRetroCompatibleFragment();
					} else {
						fragment = new GOFavoritesFragment();
					}

					// Only the favorites page receives the right-menu flag; the notifications page
					// gets an empty bundle.
					arguments.putBoolean(EXTRA_IS_RIGHT_MENU, true);
					break;
				case NOTIFICATIONS_TAB:
					fragment = new GONotificationsListFragment();
					break;
				// Positions other than 0 and 1 give null, but getCount limits the pager to those
				// two.
				default:
					return null;
			}

			fragment.setArguments(arguments);

			// Every sub-fragment is also a page change listener, so each page learns when the
			// visible page changes.
			viewPager.addOnPageChangeListener(fragment);

			return fragment;
		}

		@Override
		public int getCount() {
			return 2;
		}
	}

	/**
	 * The pending flag is cleared even when the pager is not built yet, so a call before
	 * onCreateView stops onOpen from choosing the default tab later.
	 */
	public void setActiveFragment(int firstFragment) {
		defaultTabPending = false;
		if (viewPager != null && pagerAdapter != null) {
			// Switches without scrolling animation, then syncs the tab buttons, which a direct
			// pager change would not do.
			viewPager.setCurrentItem(firstFragment, false);
			highlightTab(firstFragment);
		}
	}

	/**
	 * The button id is the tab id, so the click handler can use v.getId() as the pager position;
	 * favorites starts selected to match the pager's first page.
	 */
	public GCSegmentedViewItem getTabbarButton(int tabId) {
		GCSegmentedViewItem newSegmentedItem = new GCSegmentedViewItem(getContext());
		GOTextManager mTextManager = GOTextManager.from(getContext());

		// An id other than the two tabs gets no text or selection state, but is still stored and
		// wired to switch pages.
		if (tabId == RightMenuPagerAdapter.FAVORITES_TAB) {
			String favoritesText = mTextManager.getString(100501);
			newSegmentedItem.setText(favoritesText);
			newSegmentedItem.setContentDescription(favoritesText);
			newSegmentedItem.setSelected(true);
		} else if (tabId == RightMenuPagerAdapter.NOTIFICATIONS_TAB) {
			String notificationText = mTextManager.getString(106801);
			newSegmentedItem.setText(notificationText);
			newSegmentedItem.setContentDescription(notificationText);
			newSegmentedItem.setSelected(false);
		}

		final ColorStateList textColor = GOColorManager.from(getContext()).getColorStateList("barcontainer_text");
		newSegmentedItem.setTextColor(textColor);
		newSegmentedItem.setId(tabId);
		newSegmentedItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				viewPager.setCurrentItem(v.getId(), false);
				highlightTab(v.getId());
			}
		});
		newSegmentedItem.setGravity(Gravity.CENTER);
		newSegmentedItem.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_small_alt));
		tabbarButtons.put(tabId, newSegmentedItem);
		return newSegmentedItem;
	}

	/**
	 * Deselects both buttons before selecting one, keeping exactly one highlighted; the tab must
	 * be 0 or 1 and both buttons must already exist.
	 */
	private void highlightTab(int tab) {
		tabbarButtons.get(RightMenuPagerAdapter.FAVORITES_TAB).setSelected(false);
		tabbarButtons.get(RightMenuPagerAdapter.NOTIFICATIONS_TAB).setSelected(false);
		tabbarButtons.get(tab).setSelected(true);
	}

	private BroadcastReceiver favoritesCountReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without the count extra is shown as zero favorites.
			int numberOfFavs = intent.getIntExtra(GOFavoritesFragment.BROADCAST_FAV_COUNT_KEY, 0);
			// The count is passed both to choose the plural form and as the format argument.
			String favoritesNumberText = GOTextManager.from(activity).getStringQuantity(100500, numberOfFavs, numberOfFavs);
			String numberOfFavoritesString = String.valueOf(numberOfFavs);
			// every occurrence of the count is shown in bold
			if (favoritesNumberText.contains(numberOfFavoritesString)) {
				// For example, a count of 3 with text "3 favorites" becomes "<b>3</b> favorites",
				// which Html.fromHtml then renders bold.
				favoritesNumberText = favoritesNumberText.replace(numberOfFavoritesString, String.format(Locale.US, "<b>%s</b>", numberOfFavoritesString));
			}
			CharSequence styledText = Html.fromHtml(favoritesNumberText);
			favoritesCountText.setText(styledText);
		}
	};
}
