/*
 * Holds the endpoint addresses and file-name patterns for the app's remote services. Each root
 * picks its production or preproduction host from Build.isServerProductionMode() when the class is
 * initialized. Every path is then built by concatenating onto a root, so each static field must
 * stay declared after the fields it uses. Many constants are format patterns whose %d and %s
 * placeholders the caller fills with String.format, in the order they appear.
 */
package com.allevan.android.goevent.goframework.util;

public class GOWebServiceUtils {
	
	public static final int PICTURE_TITLE_MAX_LENGTH = 200;
	public static final int PICTURE_AUTHOR_MAX_LENGTH = 50;
	
	/**
	 * Regex counterpart to the format below: String.format(OTA_FILE_SCHEDULE_SQLIT_FORMAT, 12)
	 * gives "schedule_12.sqlite", which this pattern matches.
	 */
	public static final String OTA_FILE_SCHEDULE_SQLITE = "schedule_\\d+.sqlite";
	public static final String OTA_FILE_SCHEDULE_SQLIT_FORMAT = "schedule_%d.sqlite";
	
	/**
	 * Being static final, the chosen host is fixed for the life of the process, even if the mode
	 * changes later.
	 */
	private static final String s3Root = Build.isServerProductionMode() ? "https://data.example/" : "https://preprod-data.example/";
	private static final String s3AppRoot = s3Root + "festival/2016/";
	public static final String OTA_HOST = s3AppRoot + "latest/";
	public static final String OTA_PATH_FILE_VERSION = OTA_HOST + "version";
	public static final String OTA_PATH_FILE_SCHEDULE_ZIP = OTA_HOST + "schedule.zip";
	/**
	 * Takes one %d version number: 3 yields the "data-v3.zip" file under OTA_HOST.
	 */
	public static final String OTA_PATH_FILE_DATA_ZIP_FORMAT = OTA_HOST + "data-v%d.zip";

	/**
	 * Unlike OTA_HOST, this points at the app root itself, without the "latest/" folder.
	 */
	public static final String TEASER_HOST = s3AppRoot;
	
	public static final String MAP_HOST = s3AppRoot + "maps/";
	public static final String MAP_PATH_FILE_VERSION = MAP_HOST + "version";
	public static final String MAP_PATH_FILE_DATA_ZIP_FORMAT = MAP_HOST + "maps-v%d.zip";
	
	//Service API2 Push Notifications
	public static final String PUSH_BASE_ROOT = Build.isServerProductionMode() ? "https://api2.example/" : "https://preprod-api2.example/";
	public static final String PUSH_API_BASE_PATH = PUSH_BASE_ROOT + "alerts/android/";
	public static final String PUSH_API_REGISTER_PATH = PUSH_API_BASE_PATH + "register.php";
	public static final String PUSH_API_UNREGISTER_PATH = PUSH_API_BASE_PATH + "unregister.php";

	private static final String api1Root = Build.isServerProductionMode() ? "https://api1.example/" : "https://preprod-api1.example/";
	//Service API1 Photos
	private static final String photosHost = api1Root + "photos/festival-2016/";
	public static final String PICTURE_PATH_GET_ALBUMS = photosHost + "list/lang-%d/%s/";
	/**
	 * Arguments go album id, then language number, then the final string. A %d given a String
	 * throws IllegalFormatConversionException, so the order must match.
	 */
	public static final String PICTURE_PATH_GET_ALBUM_PICTURES = photosHost + "album-%s/pictures/list/lang-%d/%s/";
	public static final String PICTURE_PATH_POST_ALBUM_PICTURE = photosHost + "album-%s/pictures/add/%s/";
	
	//Service API1 Videos
	private static final String videosHost = api1Root + "videos/festival-2016/";
	public static final String VIDEOS_PATH_GET_VIDEOS = videosHost + "list/lang-%d/%s/";
	
	//Service API1 Newsletters
	private static final String newslettersHost = api1Root + "newsletters/festival-2016/";
	public static final String NEWSLETTER_PATH_ADD_EMAIL = newslettersHost + "add/%s/";

	//Service API1 News
	public static final String NEWS_BASE = api1Root + "news/festival-2016/rss/lang-%d/%s/";
	
	//Service API1 Forms
	private static final String formsHost = api1Root + "forms/festival-2016/";
	public static final String FORM_PATH_GET = formsHost + "form-0/lang-%d/%s/";
	
	//Service API1 Pubs
	private static final String pubsHost = api1Root + "pubs/festival-2016/";
	public static final String PUB_PATH_GET_PUBS = pubsHost + "list/%s/";
	/**
	 * Takes two numbers, pub id then language, before the final string.
	 */
	public static final String PUB_PATH_VIEW_PUB = pubsHost + "pub-%d/view/lang-%d/%s/";
	public static final String PUB_PATH_URL_PUB = pubsHost + "pub-%d/url/lang-%d/%s/";
	
	//Service API1 Twitter
	private static final String twitterHost = api1Root + "twitter/festival-2016/list/";
	/**
	 * The result limit of 30 is fixed in the path and is not a placeholder.
	 */
	public static final String TWITTER_USER_TIMELINE = twitterHost + "userId-%s/limit-30/%s/";
	public static final String TWITTER_SEARCH = twitterHost + "search-%s/limit-30/%s/";

	//Services API3
	private static final String api3Root = Build.isServerProductionMode() ? "https://api3.example/" : "https://preprod-api3.example/";
	
	//Service API3 Account
	private static final String accountHost = api3Root + "account/festival-2016";
	/**
	 * accountHost has no trailing slash, so each path under it begins with "/".
	 */
	public static final String GC_ACCOUNT_LOGIN_BASE = accountHost + "/user/";
	public static final String GC_ACCOUNT_FAVORITES_LIST = accountHost + "/user-%s/favorites/list/";
	public static final String GC_ACCOUNT_FAVORITES_UPDATE = accountHost + "/user-%s/favorites/update/";
	
	//Service API3 Music Recommender
	public static final String MR_BASE_URL = api3Root + "musicrecommender/festival-2016";
	/**
	 * The user id is %d here, so it must be an integral value, while the friends-finder paths take
	 * their user as %s.
	 */
	public static final String MR_FB_LIKES = MR_BASE_URL + "/user-%d/likes/";
	public static final String MR_USER_RECOMMENDATIONS = MR_BASE_URL + "/user-%d/recommendations/";
	public static final String MR_RECOMMENDATIONS = MR_BASE_URL + "/recommendations/";

	//Service API3 Friends Finder
	public static final String FF_BASE_URL = api3Root + "friendfinder/festival-2016/user/%s/";
	/**
	 * FF_BASE_URL already holds one %s, so this path and the location path each take a single user
	 * argument.
	 */
	public static final String FF_FRIENDS_LIST = FF_BASE_URL + "friends/";
	public static final String FF_UPDATE_LOCATION = FF_BASE_URL + "location/";
	
	private static final String spotifyHost = api3Root + "spotify/";
	public static final String SPOTIFY_TOKEN_SWAP = spotifyHost + "swap";
	public static final String SPOTIFY_TOKEN_REFRESH = spotifyHost + "refresh";

	//S3 Image Base
	public static final String S3_IMAGES_BASE = Build.isServerProductionMode() ? "https://images.example/" : "https://preprod-images.example/";
	
	public static final String S3_IMAGES = S3_IMAGES_BASE + "festival-2016/cddabd57/";
	
	/**
	 * Takes one %s image name, so "main" gives the "mobile/main.jpg" file under S3_IMAGES.
	 */
	public static final String S3_IMAGE_SCHEDULE = S3_IMAGES + "mobile/%s.jpg";
	
	//Service CDN 
	private static final String cdnApiRoot = Build.isServerProductionMode() ? "https://cdn-api1.example/" : "https://preprod-api1.example/";
	
	//Service API1 Alert
	private static final String alertsHost = cdnApiRoot + "alerts/festival-2016/";
	/**
	 * In preproduction mode the CDN root equals the api1 preproduction root. Only in production do
	 * alerts come from a separate host.
	 */
	public static final String ALERT_PATH_GET_LIST = alertsHost + "list/lang-%d/%s/";
	public static final String ALERT_PATH_GET_ITEM = alertsHost + "alert-%s/lang-%d/%s/";
}
