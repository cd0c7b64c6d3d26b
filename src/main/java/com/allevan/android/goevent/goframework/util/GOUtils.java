/*
 * Supplies the string keys used to store app settings and maps numeric base-type codes to their
 * names. Most getters return a fixed key that ends in a shared suffix. getTutorialKey and
 * getTaquin build their key from their argument instead. A SparseArray built once at class load
 * links BaseType codes to Name strings. getTypeForName and getNameForType both read that table, so
 * the two interfaces and the table must stay in step.
 */
package com.allevan.android.goevent.goframework.util;

import android.util.SparseArray;

import com.allevan.android.goevent.goframework.manager.GOTutorialManager;

public class GOUtils {
	
	/**
	 * As interface members these fields are implicitly public static final. The same strings go
	 * into typeNames, so editing one here changes what getTypeForName accepts and what
	 * getNameForType returns.
	 */
	public interface Name {
		static final String EVENT = "event";
		static final String ARTIST = "artist";
		static final String SHOW = "show";
		static final String PERFORMANCE = "performance";
		static final String VENUE = "venue";
	}
	
	/**
	 * Codes 6 and 7 have no entry in typeNames, so getNameForType returns null for them. No code 5
	 * is defined.
	 */
	public interface BaseType {
		static final int EVENT = 0;
		static final int SHOW = 1;
		static final int ARTIST = 2;
		static final int PERFORMANCE = 3;
		static final int VENUE = 4;
		static final int DATE = 6;
		static final int HTML = 7;
	}

	public static final String SHARED_PREFS = "goevent";
	public static final String NOTIFICATION_PREFS = "notifications";
	public static final String BEACON_PREFS = "beacons";

	public static String getGCMPrefs() {
		return "gcm_nosalive-2016";
	}
	
	public static String getGcUserIdKey() {
		return "gc_user_id";
	}

	public static String getApplicationVersionKey() {
		return "application_version_nosalive-2016";
	}

	public static String getFavoriteKey() {
		return "favorites_nosalive-2016";
	}

	public static String getTermOfUseKey() {
		return "termsofuse_nosalive-2016";
	}
	
	public static String getAlertTimeKey() {
		return "alert_time_before_nosalive-2016";
	}

	public static String getStartingStateKey() {
		return "state_nosalive-2016";
	}

	public static String getTeaserKey() {
		return "teaser_displayed_nosalive-2016";
	}
	
	public static String getFbPlacesOnMapKey() {
		return "fb_places_first_time_nosalive-2016";
	}
	
	public static String getPubKey() {
		return "pubs_nosalive-2016";
	}
	
	public static String getMapLocalKey() {
		return "map_version_key_nosalive-2016";
	}
	
	public static String getMapServerKey() {
		return "map_server_key_nosalive-2016";
	}
	
	/**
	 * The key is built on each call from type.toString(), placed before the common suffix. A null
	 * type throws NullPointerException.
	 */
	public static String getTutorialKey(GOTutorialManager.Type type) {
		return "tutorial_displayed_" + type.toString() + "_nosalive-2016";
	}
	
	public static String getDeviceId() {
		return "device_id_nosalive-2016";
	}
	
	public static String getAudioQuizBestScore() {
		return "audio_quiz_best_score_nosalive-2016";
	}
	
	/**
	 * Unlike getTutorialKey, the argument goes after the suffix. String concatenation turns a null
	 * categoryId into the text "null" rather than throwing.
	 */
	public static String getTaquin(String categoryId) {
		return "taquin_nosalive-2016_" + categoryId;
	}
	
	public static String getDeezer() {
		return "deezer_nosalive-2016";
	}
	
	public static String getLanguage() {
		return "language_nosalive-2016";
	}
	
	public static String getNotification() {
		return "notification_nosalive-2016";
	}
	
	public static String getNotificationSound() {
		return "notification_sound_nosalive-2016";
	}
	
	public static String getNotificationVibration() {
		return "notification_vibration_nosalive-2016";
	}
	
	public static String getSound() {
		return "sound_nosalive-2016";
	}
	
	public static String getGcUser() {
		return "gc_user_nosalive-2016";
	}

	public static String getMusicRecommenderHasBeenUsed() {
		return "music_recommender_has_been_used_nosalive-2016";
	}

	public static String getMusicRecommenderHasResults() {
		return "music_recommender_has_results_nosalive-2016";
	}

	public static String getFirstFavoriteAnimationPerformed() {
		return "favorite_reminder_animation_performed_nosalive-2016";
	}
	
	public static String getFacebookPrefId() {
		return "facebook_nosalive-2016";
	}
	
	public static String getRdioAccessToken() {
		return "rdio_access_token_nosalive-2016";
	}
	
	public static String getRdioAccessTokenSecret() {
		return "rdio_access_token_secret_nosalive-2016";
	}
	
	public static String getMetricsKey() {
		return "metrics_nosalive-2016";
	}
	
	public static String getMetricsFacebookIdKey() {
		return "metrics_facebook_id_nosalive-2016";
	}
	
	public static String getMetricsFacebookIdentityTimeKey() {
		return "metrics_facebook_identity_time_nosalive-2016";
	}
	
	public static String getFriendsFinderOnboardingStageKey() {
		return "friends_finder_onboarding_stage_nosalive-2016";
	}
	
	public static String getFriendsFinderSharingActivated() {
		return "friends_finder_sharing_activated_nosalive-2016";
	}
	
	public static String getFriendsFinderMaxFiendsOnMapKey() {
		return "friends_finder_max_friends_on_map_nosalive-2016";
	}
	
	public static String getSpotifyAccessToken() {
		return "spotifyAccessToken_nosalive-2016";
	}
	
	public static String getSpotifyTokenExpiration() {
		return "spotiftTokenExpiration_nosalive-2016";
	}

	public static String getSpotifyIsPremium() { return "spotifyIsPremium_nosalive-2016"; }

	public static String getSpotifyUserId() { return "spotifyUserId_nosalive-2016"; }

	public static String getSpotifyRefreshToken() { return "spotifyRefreshToken_nosalive-2016"; }
	
	public static String getColocatorDisable() { return "colocatorDisable_nosalive-2016"; }

	public static String getOnboardingStepKey() { return "onboarding_step_nosalive-2016"; }

	public static String getOnboardingKey() { return "onboarding_nosalive-2016"; }
	
	/**
	 * The static initializer below fills this once with five code-to-name pairs, and nothing
	 * writes to it after that.
	 */
	private static SparseArray<String> typeNames = new SparseArray<String>();
	static {
		typeNames.put(BaseType.EVENT, Name.EVENT);
		typeNames.put(BaseType.ARTIST, Name.ARTIST);
		typeNames.put(BaseType.SHOW, Name.SHOW);
		typeNames.put(BaseType.PERFORMANCE, Name.PERFORMANCE);
		typeNames.put(BaseType.VENUE, Name.VENUE);
	}
	
	/**
	 * Scans the entries in order, comparing each value with equals; for "venue" it returns key 4.
	 * A name with no match, including null, returns 0, which is also BaseType.EVENT, so callers
	 * cannot tell "event" from an unknown name.
	 */
	public static int getTypeForName(String name) {
		for (int i = 0, l = typeNames.size(); i < l; i++) {
			if (typeNames.valueAt(i).equals(name)) return typeNames.keyAt(i);
		}
		return 0;
	}
	
	/**
	 * Direct keyed lookup: 3 gives "performance". DATE, HTML or any unmapped code gives null from
	 * SparseArray.get.
	 */
	public static String getNameForType(int type) {
		return typeNames.get(type); 
	}
}
