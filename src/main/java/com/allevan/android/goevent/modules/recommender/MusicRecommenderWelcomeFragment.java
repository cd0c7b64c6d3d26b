/*
 * Shows the music recommender's welcome screen, where the user picks the sources to analyse and
 * then runs through any logins those sources need before the analysis screen opens. Building the
 * view records that the recommender has been used, styles the texts and presets three checkboxes:
 * favorites, Facebook and Spotify. A tap on the start button sends a metrics event, then runs
 * Facebook login if that box is checked, then Spotify connection if that box is checked, and
 * finally opens MusicRecommenderAnalysisFragment. Facebook results arrive through the
 * FacebookUserListener callbacks, and Spotify login results arrive through onActivityResult.
 */
package com.allevan.android.goevent.modules.recommender;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.Session;
import com.allevan.android.goevent.derivation.Config_Android;
import com.allevan.android.goevent.derivation.Constants;
import com.allevan.android.goevent.gcframework.GCOneFragmentActivity;
import com.allevan.android.goevent.gcframework.sqlite.GCSQLiteUtils;
import com.allevan.android.goevent.gcframework.util.GCToastUtils;
import com.allevan.android.goevent.gcframework.util.GCViewUtils;
import com.allevan.android.goevent.goframework.GOFragment;
import com.allevan.android.goevent.goframework.facebook.GOFacebook;
import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.goframework.manager.GOFavoriteManager;
import com.allevan.android.goevent.goframework.manager.GOImageManager;
import com.allevan.android.goevent.goframework.manager.GOMetricsManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProvider;
import com.allevan.android.goevent.goframework.util.GOFontHelper;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.modules.base.audio.streamingservice.spotify.SpotifyUtils;
import com.allevan.android.goevent.root.mobile.GOMainMobileActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pt.optimus.optimusalive2011.R;

public class MusicRecommenderWelcomeFragment extends GOFragment implements GOFacebook.FacebookUserListener {

	/**
	 * Used only to post the Facebook listener unregistration, so it runs after onUserConnected has
	 * returned rather than inside that callback.
	 */
	private Handler handler = new Handler();

	private Button startButton;
	private CheckBox favoritesCheck;
	private CheckBox facebookCheck;
	private CheckBox spotifyCheck;

	/**
	 * Set in onAttach; connectSpotify reads it and does nothing once the activity has been
	 * released.
	 */
	private WeakReference<Activity> activityRef;

	/**
	 * Shared by all three checkboxes, so any change recomputes the button state from all of them.
	 * Unchecking the last checked box disables the start button.
	 */
	private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			startButton.setEnabled(favoritesCheck.isChecked() || facebookCheck.isChecked() || spotifyCheck.isChecked());
		}
	};

	/**
	 * Facebook takes precedence. When it is checked, the Spotify step and the analysis step are
	 * reached later from the Facebook callbacks rather than here.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			sendMetrics();
			if (facebookCheck.isChecked()) {
				connectFacebook();
			} else {
				if (spotifyCheck.isChecked()) {
					connectSpotify();
				} else {
					openAnalysis();
				}
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Keeps this instance and its fields, such as the handler and the activity reference,
		// across configuration changes, while the view is still rebuilt here each time.
		setRetainInstance(true);

		// Written synchronously with commit each time the view is created, so the flag is stored
		// as soon as the screen is shown.
		getActivity().getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE).edit()
				.putBoolean(GOUtils.getMusicRecommenderHasBeenUsed(), true).commit();

		final GOTextManager TEXT = GOTextManager.from(getContext());

		View v = inflater.inflate(R.layout.music_recommender_intro, container, false);
		v.setBackgroundColor(Color.WHITE);

		ImageView img = (ImageView) v.findViewById(R.id.spotify_logo);
		img.setImageDrawable(GOImageManager.from(getActivity()).getDesignDrawable("spotify_logo_small"));

		((TextView)v.findViewById(R.id.title)).setText(TEXT.getString(104400));
		((TextView)v.findViewById(R.id.title)).setTextColor(Color.BLACK);
		((TextView)v.findViewById(R.id.title)).setTypeface(GOFontHelper.getSpotifyBold(getContext()));

		((TextView)v.findViewById(R.id.body)).setText(TEXT.getString(104401));
		((TextView)v.findViewById(R.id.body)).setTextColor(Color.BLACK);
		((TextView)v.findViewById(R.id.body)).setTypeface(GOFontHelper.getSpotify(getContext()));

		((TextView)v.findViewById(R.id.bubble_title)).setText(TEXT.getString(104403));
		((TextView)v.findViewById(R.id.bubble_title)).setTextColor(Color.BLACK);
		((TextView)v.findViewById(R.id.bubble_title)).setTypeface(GOFontHelper.getSpotify(getContext()));

		startButton = (Button)v.findViewById(R.id.btn_mr);
		startButton.setTextColor(Color.WHITE);
		GCViewUtils.setBackground(startButton, GOColorManager.from(getContext()).getSpotifyButtonBackgroundRectDrawable());
		// Sets the button text with kerning applied.
		GOFontHelper.setKerningText(TEXT.getString(104402), startButton);
		startButton.setOnClickListener(clickListener);
		startButton.setTypeface(GOFontHelper.getSpotifyBold(getContext()));

		favoritesCheck = (CheckBox)v.findViewById(R.id.check_favorites);
		favoritesCheck.setButtonDrawable(getContext().getResources().getDrawable(R.drawable.music_recommender_check));
		((TextView)v.findViewById(R.id.text_favorites)).setTextColor(Color.BLACK);
		((TextView)v.findViewById(R.id.text_favorites)).setTypeface(GOFontHelper.getSpotify(getContext()));
		// When favorites are disabled the checkbox is hidden and gets no listener. Otherwise it
		// starts checked and enabled only if favorites exist, so a user with no favorites cannot
		// tick it.
		if (Config_Android.Features.Favorite.MODE != Constants.FavoriteMode.Disabled) {
			((TextView)v.findViewById(R.id.text_favorites)).setText(TEXT.getString(104404));
			favoritesCheck.setChecked(hasFavorites());
			favoritesCheck.setEnabled(favoritesCheck.isChecked());
			favoritesCheck.setOnCheckedChangeListener(checkedChangeListener);
		} else {
			favoritesCheck.setVisibility(View.GONE);
		}

		facebookCheck = (CheckBox)v.findViewById(R.id.check_facebook);
		facebookCheck.setButtonDrawable(getContext().getResources().getDrawable(R.drawable.music_recommender_check));
		((TextView)v.findViewById(R.id.text_facebook)).setTextColor(Color.BLACK);
		((TextView)v.findViewById(R.id.text_facebook)).setText(TEXT.getString(104405));
		((TextView)v.findViewById(R.id.text_facebook)).setTypeface(GOFontHelper.getSpotify(getContext()));
		// Both Facebook and Spotify start checked. Each is checked before its listener is
		// attached, so no listener call fires during setup.
		facebookCheck.setChecked(true);
		facebookCheck.setOnCheckedChangeListener(checkedChangeListener);

		spotifyCheck = (CheckBox)v.findViewById(R.id.check_spotify);
		spotifyCheck.setButtonDrawable(getContext().getResources().getDrawable(R.drawable.music_recommender_check));
		((TextView)v.findViewById(R.id.text_spotify)).setTextColor(Color.BLACK);
		((TextView)v.findViewById(R.id.text_spotify)).setText(TEXT.getString(110002));
		((TextView)v.findViewById(R.id.text_spotify)).setTypeface(GOFontHelper.getSpotify(getContext()));
		spotifyCheck.setChecked(true);
		spotifyCheck.setOnCheckedChangeListener(checkedChangeListener);

		v.setSoundEffectsEnabled(false);

		return v;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		activityRef = new WeakReference<Activity>(activity);
	}

	/**
	 * In Show mode, favorites are stored as show ids, so artists are counted through favorite
	 * shows whose object type is artist. For example, favorite shows {3, 7} become "3,7" in the IN
	 * clause. In other modes the favorite artists are counted directly. A null cursor or an empty
	 * result leaves the count at 0.
	 */
	private boolean hasFavorites() {
		int nbFav = 0;

		if (Config_Android.Features.Favorite.MODE == Constants.FavoriteMode.Show) {
			// Locale.US keeps the formatted integer in ASCII digits. The comma-separated id list
			// is placed straight into the IN clause.
			String query = String.format(Locale.US,
					"SELECT DISTINCT Artists.title AS Title, Artists._id AS Id FROM Shows, Artists WHERE Shows.object_type = %1$d AND Shows._id IN (%2$s) AND Artists._id = Shows.object_id ORDER BY Artists.sort_order",
					Integer.valueOf(GOUtils.BaseType.ARTIST), MusicRecommenderUtils.csvFromSet(GOFavoriteManager.from(getContext()).getShows()));
			Cursor cursor = GCSQLiteUtils.rawQuery(GOSQLiteProvider.getInstance(getContext()).getDatabase(), query);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					// The count is read only when the result has a first row, so an empty result
					// gives false.
					nbFav = cursor.getCount();
				}
				cursor.close();
			}
		} else {
			nbFav = GOFavoriteManager.from(getContext()).getArtists().size();
		}

		return nbFav > 0;
	}

	/**
	 * The event label lists the checked sources in the fixed order facebook, favorite, spotify.
	 * For example, Facebook and Spotify checked gives "facebook,spotify". Favorites count only
	 * when the feature is enabled.
	 */
	protected void sendMetrics() {
		List<String> items = new ArrayList<String>();
		
		if (facebookCheck.isChecked()) {
			items.add("facebook");
		}
		if (Config_Android.Features.Favorite.MODE != Constants.FavoriteMode.Disabled && favoritesCheck.isChecked()) {
			items.add("favorite");
		}
		if (spotifyCheck.isChecked()) {
			items.add("spotify");
		}
		
		GOMetricsManager.from(getContext()).sendEvent("feature_musicrecommender", "go_button", TextUtils.join(",", items), null);
	}

	/**
	 * Registers this fragment as the user listener. The outcome comes back through
	 * onUserConnected, onUserDisconnected or onUserNotConnected.
	 */
	private void connectFacebook() {
		GOFacebook.from(getActivity()).registerUserListener(getActivity(), this);
	}

	/**
	 * Stops listening after this first connection. If there is no open active session, a session
	 * task is run that continues the chain once the session opens or shows an error if it closes.
	 * With an open session, the chain continues at once with Spotify or the analysis.
	 */
	@Override
	public void onUserConnected(Context context, Bundle userData) {
		final GOFacebook FACEBOOK = GOFacebook.from(context);
		handler.post(new Runnable() {
			@Override public void run() {
				FACEBOOK.unregisterUserListener(MusicRecommenderWelcomeFragment.this);
			}
		});
		Session session = Session.getActiveSession();

		if (session == null || !session.isOpened()) {
			FACEBOOK.execute(getActivity(), new GOFacebook.FacebookSessionTask(FACEBOOK) {

				// Permission outcomes are ignored here. Only the session opening or closing moves
				// the flow on.
				@Override public void permissionsEnsured(Context context) {}
				@Override public void permissionsDenied(Context context) {}

				@Override public void sessionClosed(Context context) {
					showErrorToast(context);
				}

				@Override public void sessionOpened(Context context, Session session) {
					if (spotifyCheck.isChecked()) {
						connectSpotify();
					} else {
						openAnalysis();
					}
				}
			});
		} else {
			if (spotifyCheck.isChecked()) {
				connectSpotify();
			} else {
				openAnalysis();
			}
		}
	}

	/**
	 * A valid token goes straight to the analysis. An invalid but refreshable token is refreshed,
	 * then either opens the analysis or falls back to a full login if the refresh fails. Otherwise
	 * a full login starts.
	 */
	private void connectSpotify() {
		if (activityRef.get() != null) {
			if (SpotifyUtils.isTokenValid(activityRef.get())) {
				openAnalysis();
			} else {
				if (SpotifyUtils.canRefreshToken(activityRef.get())) {
					SpotifyUtils.refreshToken(activityRef.get(), new SpotifyUtils.TokenSwapListener() {
						@Override public void onSwapped() {
							openAnalysis();
						}

						@Override public void onFailure() {
							loginSpotify();
						}
					});
				} else {
					loginSpotify();
				}
			}
		}
	}

	private void loginSpotify() {
		// onActivityResult handles results that carry SPOTIFY_LOGIN_REQUEST_CODE.
		SpotifyUtils.login(getActivity());
	}

	/**
	 * A disconnect ends the chain: the listener is removed and an error is shown.
	 */
	@Override
	public void onUserDisconnected(Context context) {
		GOFacebook.from(context).unregisterUserListener(this);
		showErrorToast(context);
	}

	/**
	 * Runs the session task only while the fragment is attached. The listener is removed only if
	 * the session closes; sessionOpened does nothing, so nothing here continues to Spotify or the
	 * analysis.
	 */
	@Override
	public void onUserNotConnected(Context context) {
		if (getActivity() != null) {
			final GOFacebook FACEBOOK = GOFacebook.from(context);
			FACEBOOK.execute(getActivity(), new GOFacebook.FacebookSessionTask(FACEBOOK) {

				@Override public void permissionsEnsured(Context context) {}
				@Override public void permissionsDenied(Context context) {}

				@Override public void sessionClosed(Context context) {
					FACEBOOK.unregisterUserListener(MusicRecommenderWelcomeFragment.this);
					showErrorToast(context);
				}
				@Override
				public void sessionOpened(Context context, Session session) {}

			});

		}
	}

	private void showErrorToast(Context context) {
		GCToastUtils.showShortToast(context,
				GOTextManager.from(context).getUSString(50707, GOTextManager.from(context).getString(132)),
				"ERROR_DEFAULT");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result is first forwarded to the active Facebook session so that its login can
		// complete, before the Spotify request code is checked.
		final Session session = Session.getActiveSession();
		if (session != null) {
			session.onActivityResult(getActivity(), requestCode, resultCode, data);
		}

		// Spotify login request
		if (requestCode == SpotifyUtils.SPOTIFY_LOGIN_REQUEST_CODE) {
			SpotifyUtils.onLoginActivityResult(getContext(), requestCode, resultCode, data, new SpotifyUtils.SpotifyConnectionListener() {
				@Override public void onConnectionSucceed(int spotifyResultCode) {
					openAnalysis();
				}

				// Unchecking the box runs the shared listener, which updates the start button; the
				// user must tap it again to continue.
				@Override public void onConnectionFailed(int spotifyResultCode) {
					spotifyCheck.setChecked(false);
				}
			});
		}
	}

	/**
	 * Does nothing once the fragment is detached. The extras carry each box's checked state,
	 * including the favorites box when it is hidden. The host activity is cast to the modal
	 * container type or to the main activity, depending on isFragmentInModal.
	 */
	private void openAnalysis() {
		if (getActivity() != null) {
			Bundle extras = new Bundle();
			extras.putBoolean(MusicRecommenderAnalysisFragment.EXTRA_USE_FAVORITES, favoritesCheck.isChecked());
			extras.putBoolean(MusicRecommenderAnalysisFragment.EXTRA_USE_FACEBOOK, facebookCheck.isChecked());
			extras.putBoolean(MusicRecommenderAnalysisFragment.EXTRA_USE_SPOTIFY, spotifyCheck.isChecked());

			if (isFragmentInModal()) {
				((GCOneFragmentActivity)getActivity()).replaceFragment(MusicRecommenderAnalysisFragment.class, extras);
			} else {
				((GOMainMobileActivity)getActivity()).replaceFragment(MusicRecommenderAnalysisFragment.class, extras);
			}
		}
	}

	@Override
	protected String getMetricsViewName() {
		return "/musicrecommender/welcome";
	}

	@Override
	public boolean onFastBackgroundDrawingRequested() {
		return false;
	}

}
