/*
 * Runs the full-screen audio player. It reads the stream URL and audio type from the fragment
 * arguments, merging in the background playback arguments when the playing flag is set, and
 * derives a session id from the URL. It then builds the current-track zone, the share and detail
 * actions, an optional streaming-service login block and, for list types, a track list. Playback
 * state arrives through base-class callbacks that compare the reported session with this screen's
 * sessionId before touching views. Types that need a sync service get their tracks and start
 * playback in onShowData, while the other types start a single item in onStart. Token checks and
 * login results end in showZones or reportConnectionError, which drive the serviceListener built
 * in onCreateView.
 */
package com.allevan.android.goevent.modules.base.audio.player;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.allevan.android.goevent.gcframework.GCIntent;
import com.allevan.android.goevent.gcframework.drawable.AutoColorDrawableAutoPressed;
import com.allevan.android.goevent.gcframework.util.GCToastUtils;
import com.allevan.android.goevent.gcframework.util.GCViewUtils;
import com.allevan.android.goevent.gcframework.view.AutoColorTextView;
import com.allevan.android.goevent.goframework.audio.GOAudioConstants;
import com.allevan.android.goevent.goframework.audio.GOAudioTrackItem;
import com.allevan.android.goevent.goframework.audio.GOAudioUtils;
import com.allevan.android.goevent.goframework.facebook.FacebookShareFragment;
import com.allevan.android.goevent.goframework.manager.GOAudioManager;
import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.goframework.manager.GOImageManager;
import com.allevan.android.goevent.goframework.manager.GOMetricsManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.util.GOFontHelper;
import com.allevan.android.goevent.goframework.widget.AudioPlayerButton;
import com.allevan.android.goevent.goframework.widget.GOListViewCellAccessorized;
import com.allevan.android.goevent.modules.base.audio.AbstractAudioPlayerFragment;
import com.allevan.android.goevent.modules.base.audio.AbstractAudioPlaylistService;
import com.allevan.android.goevent.modules.base.audio.AudioServiceConnectionListener;
import com.allevan.android.goevent.modules.base.audio.AudioUtils;
import com.allevan.android.goevent.modules.base.audio.streamingservice.spotify.SpotifyUtils;

import greendroid.widget.AsyncImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pt.optimus.optimusalive2011.R;

/**
 * Registers itself as the touch listener of its content view, so every touch on that view reaches
 * the fling detector.
 */
public class AudioPlayerFullFragment extends AbstractAudioPlayerFragment implements View.OnTouchListener {

	@SuppressWarnings("unused")
	private final static String TAG = AudioPlayerFullFragment.class.getSimpleName();

	/**
	 * Derived from audioUrl in onCreate and compared with the session of the audio manager's
	 * current track. A mismatch means the status belongs to other audio, so this screen shows
	 * loading or restarts playback.
	 */
	private int sessionId;

	private String audioUrl;
	private GOAudioConstants.AudioType audioType;

	/**
	 * Created only in onShowData, so it stays null for types without a track list, and
	 * updateTracksZone then does nothing.
	 */
	private TrackAdapter tracksAdapter;
	/**
	 * Filled from the sync result. When a sync service is required, updateCurrentTrackZone and
	 * updateProgress do nothing until this list is non-null and non-empty.
	 */
	private ArrayList<GOAudioTrackItem> tracks;

	/**
	 * Bound to the looper of the thread that constructs the fragment; the serviceListener
	 * callbacks post their view changes through it.
	 */
	private Handler handler = new Handler();

	/**
	 * Assigned in onCreateView only when a streaming-service logo exists for the type. When it is
	 * null, showZones and reportConnectionError skip the listener step.
	 */
	private AudioServiceConnectionListener serviceListener;

	// indicate if the tracks' list needs to reload its data
	private boolean pendingReload = false;

	private GestureDetector gestureDetector;
	/**
	 * Set once a login screen has been launched from here, and saved in onSaveInstanceState so
	 * recreation keeps it. While it is true, isOutdated neither launches login again nor runs the
	 * base outdated check, and always returns false.
	 */
	private boolean spotifyLoginPresented = false;

	/**
	 * Turns a downward fling on the content view into closing the host activity.
	 */
	private class FlingListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

			// Screen y grows downward, so a positive, dominant vertical velocity is a downward
			// fling. For example, vx=200 and vy=1500 finishes the activity, while vy=-1500 or
			// vx=1600 does not. The superclass result is returned either way.
			if ((Math.abs(velocityY) > Math.abs(velocityX)) && (velocityY > 0)) {
				getActivity().finish();
			}
			return super.onFling(e1, e2, velocityX, velocityY);
		}
	}

	/**
	 * Renders each track as a cell with a counter or play indicator on the left and the duration
	 * on the right. It reads the outer mAudioManager on every bind, so notifyDataSetChanged is
	 * enough to move the highlight.
	 */
	private class TrackAdapter extends ArrayAdapter<GOAudioTrackItem> {

		public TrackAdapter(final Context context, final List<GOAudioTrackItem> tracks) {
			super(context, 0, tracks);
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			final Context context = getContext();
			// Recycled views are cast directly, so the list must only receive cells created by
			// this adapter.
			GOListViewCellAccessorized cellAccessorized = (GOListViewCellAccessorized) convertView;

			// Views are built only for a new cell. The holder kept in the tag holds both left-hand
			// views so rebinding can swap them without creating new ones.
			if (cellAccessorized == null) {
				cellAccessorized = new GOListViewCellAccessorized(context);
				cellAccessorized.setTitleColor(GOColorManager.from(getContext()).getColorStateList("audioPlayerFull_trackInfo_text"));
				cellAccessorized.setSubtitleColor(GOColorManager.from(getContext()).getColorStateList("audioPlayerFull_trackInfo_text"));
				
				cellAccessorized.setBackgroundColor(GOColorManager.from(getContext()).getStateListColorDrawable("transparent", 
					"audioPlayer_tracksZone_cellItem_pressedBackgroundColor", 
					"audioPlayer_tracksZone_cellItem_selectedBackgroundColor"));
				
				cellAccessorized.setListSeparatorColor(GOColorManager.from(getContext()).getColor("audioPlayer_artistAndTrack_text"));

				final ViewHolder writeHolder = new ViewHolder();
				writeHolder.counter = new TextView(context);
				writeHolder.counter.setTextAppearance(context, R.style.Goevent_Widget_AudioPlayerItemView_Counter);
				cellAccessorized.setLeftAccessoryView(writeHolder.counter);
				// A freshly created view has no layout params until a parent adds it, so this line
				// must follow setLeftAccessoryView; the same applies to the duration view below.
				writeHolder.counter.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

				// Not attached here; it replaces the counter only on the current track while it
				// plays or prepares.
				writeHolder.playIndicator = new ImageView(context);
				writeHolder.playIndicator.setImageDrawable(GOImageManager.from(context).getDesignAutocoloredDrawable("audioplayer_trackszone_playindicator"));

				writeHolder.duration = new TextView(context);

				cellAccessorized.setRightAccessoryView(writeHolder.duration);
				writeHolder.duration.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

				cellAccessorized.setTag(writeHolder);
			}

			final ViewHolder readHolder = (ViewHolder) cellAccessorized.getTag();
			final GOAudioTrackItem item = getItem(position);

			cellAccessorized.getTitleView();
			cellAccessorized.setTitle(item.getTrackName());
			cellAccessorized.setSubtitle(item.getArtistName());
			readHolder.duration.setText(item.getTrackDuration());

			// Only the track the manager reports as current gets bold selected styling; every
			// other row takes the disabled branch.
			if (mAudioManager.isCurrentItem(item)) {
				final int audioStatus = mAudioManager.getPlayerStatus();
				applyBoldSelectedStyle(cellAccessorized.getTitleView());
				this.applySelectedStyle(cellAccessorized.getSubtitle());
				this.applySelectedStyle(readHolder.duration);

				// 1: playing, 2: preparing
				if ((audioStatus == 1) || 
					(audioStatus == 2)) {
					cellAccessorized.setLeftAccessoryView(readHolder.playIndicator);
				} else {
					readHolder.counter.setText(Integer.toString(position + 1));
					this.applySelectedStyle(readHolder.counter);
					cellAccessorized.setLeftAccessoryView(readHolder.counter);
				}
			} else {
				// Typeface, colours and the left view are all reset because a recycled cell may
				// previously have shown the current track in bold with the play indicator.
				cellAccessorized.getTitleView().setTypeface(null, Typeface.NORMAL);
				this.applyDisabledStyle(cellAccessorized.getTitleView());
				this.applyDisabledStyle(cellAccessorized.getSubtitle());
				this.applyDisabledStyle(readHolder.duration);

				readHolder.counter.setText(Integer.toString(position + 1));
				this.applyDisabledStyle(readHolder.counter);
				cellAccessorized.setLeftAccessoryView(readHolder.counter);
			}
			return cellAccessorized;
		}

		/**
		 * Builds a colour state list with the disabled key first and the selected key for the
		 * other two entries, so non-current rows still change colour when pressed or selected.
		 */
		private void applyDisabledStyle(final TextView cell_text) {
			final ColorStateList colors = GOColorManager.from(getContext()).getColorStateList("audioPlayer_artistAndTrack_text_disabled", 
				"audioPlayer_artistAndTrack_text_selected", 
				"audioPlayer_artistAndTrack_text_selected");
			cell_text.setTextColor(colors);
		}

		private void applySelectedStyle(final TextView cell_text) {
			final ColorStateList colors = GOColorManager.from(getContext()).getColorStateList("audioPlayer_artistAndTrack_text", 
				"audioPlayer_artistAndTrack_text_selected", 
				"audioPlayer_artistAndTrack_text_selected");
			cell_text.setTextColor(colors);
		}

		private void applyBoldSelectedStyle(final TextView cell_text) {
			applySelectedStyle(cell_text);
			cell_text.setTypeface(null, Typeface.BOLD);
		}
	}

	/**
	 * Per-cell holder stored in the view tag; duration sits on the right, and counter or
	 * playIndicator sits on the left.
	 */
	private static class ViewHolder {
		public ImageView playIndicator;
		public TextView counter;
		public TextView duration;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Restored before anything else so that isOutdated, which the base class may consult, sees
		// whether login was already presented.
		if(savedInstanceState != null){
			spotifyLoginPresented = savedInstanceState.getBoolean("didPresentSpotifyLogin", false);
		}
		// Arguments are mandatory, and their absence throws rather than showing an empty player.
		if (getArguments() == null) {
			throw new IllegalArgumentException("No Argument for this Fragment: that's impossible... " +
					"setArguments() - see source for required fields");
		} else if (getArguments().getBoolean("com.allevan.android.goevent.args.PLAYING", false)) {
			final Bundle args = GOAudioManager.getBackgroundArgs();
			if (args != null) {
				getArguments().putAll(args);
			}
		}
		audioUrl = getArguments().getString("com.allevan.android.goevent.args.AUDIO_URL");
		sessionId = GOAudioUtils.getSessionID(audioUrl);
		// The layout-id getters and the metrics name switch on audioType, so it must be assigned
		// here before super.onCreate.
		audioType = (GOAudioConstants.AudioType) getArguments().getSerializable("com.allevan.android.goevent.args.AUDIO_TYPE");

		super.onCreate(savedInstanceState);

		// Fed by onTouch, which receives every event on the content view.
		gestureDetector = new GestureDetector(getActivity(), new FlingListener());
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View contentView = null;
		// Without a type and a URL there is nothing to play, so the activity is closed and no view
		// is returned.
		if (audioType == null && audioUrl == null) {
			getActivity().finish();
		} else {
			final GOTextManager tm = GOTextManager.from(getContext());
			// The base class builds the zones using the layout ids returned by the getters further
			// down.
			contentView = super.onCreateView(inflater, container, savedInstanceState);
			contentView.setOnTouchListener(this);
			// A positive id means a track list layout exists for this type, so the list is
			// expected in the content view.
			if (getTracksZoneLayoutId() > 0) {
				GOColorManager.from(getContext()).setListSeparatorColor((ListView) contentView.findViewById(android.R.id.list), 
					"audioPlayer_artistAndTrack_text");
			}
			final AudioPlayerButton playerButton = (AudioPlayerButton) contentView.findViewById(R.id.audioplayer_current_track_zone_player_button);
			playerButton.setPlayDrawable(new AutoColorDrawableAutoPressed(getContext(), "audioplayer_button_play", "white"));
			playerButton.setPauseDrawable(new AutoColorDrawableAutoPressed(getContext(), "audioplayer_button_pause", "white"));
			playerButton.setStopDrawable(new AutoColorDrawableAutoPressed(getContext(), "audioplayer_button_stop", "white"));
			
			playerButton.getProgressCircle().setBackgroundPaintColor(GOColorManager.from(getContext()).getColor("audioPlayerWidgetFull_radialCounter_totalTime"));
			playerButton.getProgressCircle().setProgressPaintColor(GOColorManager.from(getContext()).getColor("audioPlayerWidgetFull_radialCounter_elapsedTime"));
			
			// Only toggles the manager; the button's visual state follows later through
			// updateCurrentTrackZone when status changes arrive.
			playerButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mAudioManager.togglePlayStop();
				}
			});

			((TextView) contentView.findViewById(R.id.audioplayer_current_track_zone_loading)).setText(tm.getString(110));
			((TextView) contentView.findViewById(R.id.audioplayer_current_track_zone_loading)).setTextColor(GOColorManager.from(getContext()).getColor("audioPlayerFull_trackInfo_text"));
			
			final AutoColorTextView txtShare = (AutoColorTextView) contentView.findViewById(R.id.audioplayer_current_track_zone_action_bar_sharing);
			txtShare.setTextColor(GOColorManager.from(getContext()).getColor("audioPlayerFull_trackInfo_text"));
			
			// Radio types use a different share label from track types.
			if (audioType.isRadio()) {
				txtShare.setText(tm.getString(101102));
			} else {
				txtShare.setText(tm.getString(101101));
			}
			
			// One darkening filter serves both the pressed and the disabled look.
			final PorterDuffColorFilter filter = new PorterDuffColorFilter(GOColorManager.from(getContext()).getColor("black_75"), PorterDuff.Mode.SRC_ATOP);
			
			txtShare.setPressedColorFilter(filter);
			txtShare.setDisabledColorFilter(filter);
			
			GCViewUtils.setBackground(txtShare, GOImageManager.from(getContext()).getStateListDrawable("transparent", "transparent"));
			
			txtShare.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					Intent sharingIntent = null;
					final GOAudioTrackItem item = mAudioManager.getCurrentTrack();
					// Without a current track the click does nothing: no intent and no metrics.
					if (item != null) {
						// A live item shares a formatted message built from two text strings plus
						// the share URL; any other item shares its track name, artist, share URL
						// and image.
						if (item.isLiveItem()) {
							// create a "custom" facebook sharing intent
							// for the radio if it's the live broadcasting
							final String shareMessage = String.format(Locale.US, tm.getString(101107), tm.getString(1));
							sharingIntent = FacebookShareFragment.createFacebookSharingIntent(getActivity(),
								shareMessage, null, null, item.getShareURL(), null);
						} else {
							// create a "track only" sharing intent
							// from the standard sharing intent builder
							sharingIntent = FacebookShareFragment.createFacebookSharingIntent(getActivity(),
								item.getTrackName(), item.getArtistName(), null, item.getShareURL(),
								item.getImageURL());
						}
						sharingIntent.putExtra(GCIntent.EXTRA_PRESENT_AS_MODAL, true);

						startActivity(sharingIntent);

						// Metrics use the radio or track action. The view name is built with
						// makePurePlayer true, so the NO_ANALYTICS argument does not hide the
						// player path here.
						final String action = item.isLiveItem() ?
							"share_radio" :
							"share_track";
						final String name = getMetricsViewName(true);
						final String network = "facebook";

						GOMetricsManager.from(getContext()).sendSocial(network, action, name);
						
						Bundle b = new Bundle();
				        b.putString("event_service",    network);
				        b.putString("event_type",       GOMetricsManager.userMetricsShareTypeForAction(action));
				        b.putString("event_identifier", getMetricsViewName(true));
				        
				        GOMetricsManager.from(getActivity()).sendUserEvent("share", b);
					}
				}
			});

			// Sharing stays inactive until status reaches playing or paused; setLoadingState turns
			// it off again.
			txtShare.activate(false);
			
			final AutoColorTextView txtDetail = (AutoColorTextView) contentView.findViewById(R.id.audioplayer_current_track_zone_action_bar_detail);
			txtDetail.setTextColor(GOColorManager.from(getContext()).getColor("audioPlayerFull_trackInfo_text"));
			txtDetail.setText(tm.getString(110014));
			txtDetail.setVisibility(View.VISIBLE);
			final PorterDuffColorFilter detailFilter = new PorterDuffColorFilter(GOColorManager.from(getContext()).getColor("black_75"), PorterDuff.Mode.SRC_ATOP);
			
			txtDetail.setPressedColorFilter(detailFilter);
			txtDetail.setDisabledColorFilter(detailFilter);
			
			GCViewUtils.setBackground(txtDetail, GOImageManager.from(getContext()).getStateListDrawable("transparent", "transparent"));
			
			// Launches login and records it, so isOutdated will not launch a second login screen.
			txtDetail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					SpotifyUtils.login(getActivity());
					spotifyLoginPresented = true;
				}
			});

			// display the streaming service brand
			if (AudioUtils.getStreamingServiceImageId(getContext(), audioType) != null) {
				final Button b = (Button) contentView.findViewById(R.id.audioplayer_streaming_service_button);
				b.setTypeface(GOFontHelper.getSpotifyBold(getActivity()));
				b.setTextColor(Color.WHITE);
				final ImageView logoView = (ImageView) contentView.findViewById(R.id.logo);
				logoView.setImageDrawable(AudioUtils.getStreamingServiceImageId(getContext(), audioType));
				final TextView topSponsorLabel = (TextView) contentView.findViewById(R.id.top_sponsor_label);
				final TextView bottomSponsorLabel = (TextView) contentView.findViewById(R.id.bottom_sponsor_label);
				// Captures the views of this block so that a later connection result can rearrange
				// them.
				this.serviceListener = new AudioServiceConnectionListener() {

					@Override
					public void onError() {
						// Posted through the handler so the toast is shown on the handler's
						// thread, whatever thread reported the error.
						handler.post(new Runnable() {
							@Override
							public void run() {
								GCToastUtils.showShortToast(getContext(), 
									GOTextManager.from(getContext()).getString(50701), 
									"ERROR_DEFAULT");
							}
						});
					}

					@Override
					public void onComplete(final Bundle args) {
						// The args are never read, so showZones can pass null.
						handler.post(new Runnable() {
							@Override
							public void run() {
								onShowLoading(true, Bundle.EMPTY);

								// Shows loading and releases the manager. pendingReload forces
								// onShowData to restart playback from the first track even when
								// the session already matches. The block then switches to the
								// connected look.
								mAudioManager.release(getActivity());

								pendingReload = true;
								reloadData();

								b.setVisibility(View.GONE);
								((LinearLayout.LayoutParams) logoView.getLayoutParams()).gravity = Gravity.CENTER;
								bottomSponsorLabel.setVisibility(View.GONE);
								topSponsorLabel.setVisibility(View.VISIBLE);
								topSponsorLabel.setText(GOTextManager.from(getContext()).getString(110003));
								txtDetail.setVisibility(View.INVISIBLE);
							}
						});
					}
				};

				// if the user has already logged in, display the success text, else, display the login button
				if (AudioUtils.isStreamingServiceConnected(getContext(), audioType)){
					txtDetail.setVisibility(View.INVISIBLE);
					b.setVisibility(View.GONE);
                    bottomSponsorLabel.setVisibility(View.GONE);
                    topSponsorLabel.setVisibility(View.VISIBLE);
                    topSponsorLabel.setText(GOTextManager.from(getContext()).getString(110003));
				} else {
                    topSponsorLabel.setVisibility(View.GONE);
					txtDetail.setVisibility(View.VISIBLE);
                    bottomSponsorLabel.setVisibility(View.VISIBLE);
                    bottomSponsorLabel.setText(GOTextManager.from(getContext()).getString(110004));
					GOFontHelper.setKerningText(tm.getString(AudioUtils.getStreamingServiceTextId(audioType)).toUpperCase(), b);
					GCViewUtils.setBackground(b, GOColorManager.from(getActivity()).getSpotifyButtonBackgroundRectDrawable());
					// The listener from AudioUtils receives serviceListener, so login success or
					// failure comes back through onComplete or onError.
					b.setOnClickListener(AudioUtils.getStreamingServiceListener(getActivity(), audioType, this.serviceListener));
				}
			}
			// Row clicks are wired only for the four list types, the same ones that
			// getTracksZoneLayoutId gives a list. A click plays the whole list starting at the
			// tapped row.
			switch (audioType) {
			case AudioTypePlaylist:
			case AudioTypeDeezerPlaylist:
			case AudioTypeSoundcloud:
			case AudioTypeSpotify:
				final ListView listView = (ListView) contentView.findViewById(android.R.id.list);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
						mAudioManager.playItems(tracks, position, getArguments());
					}
				});
				break;
			default:
				break;
			}
		}
		return contentView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// check for corner case where the user opened a playlist
		// with expired tokens that cannot be refreshed
		if (!TextUtils.isEmpty(audioUrl) && SpotifyUtils.isPlaylistUrl(audioUrl)
				&& !SpotifyUtils.isTokenValid(getActivity()) && !SpotifyUtils.canRefreshToken(getActivity())) {
			final Bundle data = new Bundle();
			data.putString("com.allevan.android.goevent.util.GCSyncService.ERROR_TITLE", GOTextManager.from(getActivity()).getString(106303));
			data.putString("com.allevan.android.goevent.util.GCSyncService.ERROR_SUBTITLE", GOTextManager.from(getActivity()).getString(106304));
			fatalError(getActivity(), data);
			if (mStreamingZone != null) {
				mStreamingZone.setVisibility(View.VISIBLE);
			}
		}
	}


	@Override
	public void onStart() {
		super.onStart();

		// Paired with disconnect in onStop, so status broadcasts reach this screen only while it
		// is started.
		connect(getPlayerReceiver(), true, true);

		final int localAudioStatus = mAudioManager.getPlayerStatus();
		// Becomes -1 when the manager has no current track.
		final int localAudioSession = mAudioManager.getCurrentTrack() == null ? -1 : 
			mAudioManager.getCurrentTrack().getSessionId();

		// Playback starts here only for types without a sync service; service types wait for
		// onShowData. For example, a live stream opened while other audio plays starts a single
		// item whose share URL is the stream URL.
		boolean invalidSignal = (localAudioSession != sessionId && !requiredService());

		if (invalidSignal) {
			final GOAudioTrackItem track = new GOAudioTrackItem(audioType, audioUrl);
			track.setShareURL(audioUrl);
			mAudioManager.playItem(track, getArguments());
		}

		// display the screen state
		this.updateCurrentTrackZone(localAudioStatus, localAudioSession, Bundle.EMPTY);
		this.updateTracksZone(localAudioStatus, localAudioSession, Bundle.EMPTY);
	}

	@Override
	public void onStop() {
		super.onStop();

		disconnect(getPlayerReceiver());
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Persists the login flag restored in onCreate.
		outState.putBoolean("didPresentSpotifyLogin", spotifyLoginPresented);
	}

	@Override
	protected Intent getSyncingIntent() {
		// A null intent means no sync is needed for this type, and requiredService is built on
		// that.
		return AudioUtils.getSyncingIntent(getContext(), audioType, audioUrl);
	}

	@Override
	protected boolean isOutdated() {
		// Only a playlist URL with an invalid token and no prior login launch triggers the token
		// path. That path always returns false, so no sync starts while the token is being
		// handled.
		boolean result = false;
		if(!spotifyLoginPresented && !TextUtils.isEmpty(audioUrl) 
				&& SpotifyUtils.isPlaylistUrl(audioUrl) && !SpotifyUtils.isTokenValid(getActivity())){
			if(SpotifyUtils.canRefreshToken(getActivity())){
				// The refresh runs asynchronously. On success the zones are shown; on failure
				// login is opened.
				SpotifyUtils.refreshToken(getActivity(), new SpotifyUtils.TokenSwapListener() {
					
					@Override
					public void onSwapped() {
						showZones();
					}
					
					@Override
					public void onFailure() {
						SpotifyUtils.login(getActivity());
					}
				});
			} else if(!spotifyLoginPresented) {
				SpotifyUtils.login(getActivity());
				spotifyLoginPresented = true;
			}
		} else if(!spotifyLoginPresented){
			result = super.isOutdated();
		}
		return result;
	}

	@Override
	protected int getCurrentTrackZoneLayoutId() {
		// List types get the small current-track zone, live types get the big one, and any other
		// type gets -1.
		switch (audioType) {
		case AudioTypePlaylist:
		case AudioTypeSpotify:
		case AudioTypeDeezerPlaylist:
		case AudioTypeSoundcloud:
			return R.layout.audioplayer_full_current_track_zone_little;
		case AudioTypeLive:
		case AudioTypeDeezerArtistLive:
		case AudioTypeDeezerLive:
			return R.layout.audioplayer_full_current_track_zone_big;
		default:
			return -1;
		}
	}

	@Override
	protected int getTracksZoneLayoutId() {
		// Only list types get a tracks zone; -1 leaves it out.
		switch (audioType) {
		case AudioTypePlaylist:
		case AudioTypeSpotify:
		case AudioTypeDeezerPlaylist:
		case AudioTypeSoundcloud:
			return R.layout.audioplayer_tracks_zone;
		default:
			return -1;
		}
	}

	@Override
	protected int getStreamingServiceButtonLayoutId() {
		// A button layout is used only when a logo drawable exists for the type.
		return AudioUtils.getStreamingServiceImageId(getContext(), audioType) != null ? 
			R.layout.audioplayer_streaming_service_button : -1;
	}

	
	@Override
	protected void updateCurrentTrackZone(final int audioStatus, final int audioSession, final Bundle data) {
		// Status broadcasts can arrive before the view exists or after the fragment is detached,
		// and are then ignored.
		if ((getActivity() == null) ||
			(getView() == null)) return;
		
		// check that, if the service is required, that the syncing was done.
		if ((requiredService() && (tracks != null && tracks.size() != 0)) ||
			(!requiredService())) {
			final AudioPlayerButton ppButton = (AudioPlayerButton) getView().findViewById(R.id.audioplayer_current_track_zone_player_button);
			// check the session
			if (audioSession == sessionId) {
				switch (audioStatus) {
					// error
					case 3:
						// An error that carries the login-needed flag opens login instead of a
						// toast. Otherwise a toast is shown, and types without a sync service also
						// get a fatal error.
						if (data.getBoolean(SpotifyUtils.NEED_SPOTIFY_LOGIN_ARG_KEY, false)){
							SpotifyUtils.login(getActivity());
						} else {
							if(getActivity() != null){
								GCToastUtils.showShortToast(getActivity(),
										GOTextManager.from(getActivity()).getString(101105),
										"ERROR_DEFAULT");
							}
							if(!requiredService()){
								fatalError(getActivity());
							}
						}
						break;
					// preparing
					case 2:
						setLoadingState();
						break;
					// playing
					case 1:
						// Shows pause if the manager can pause the current audio, and stop
						// otherwise.
						if (mAudioManager.isHandlingPause())
							ppButton.setState(AudioPlayerButton.State.Pause);
						else
							ppButton.setState(AudioPlayerButton.State.Stop);
						getView().findViewById(R.id.audioplayer_current_track_zone_loading).setVisibility(View.GONE);
						getView().findViewById(R.id.audioplayer_current_track_zone_track_infos).setVisibility(View.VISIBLE);
						((AutoColorTextView) getView().findViewById(R.id.audioplayer_current_track_zone_action_bar_sharing)).activate(true);
						break;
					// paused
					case 0:
						ppButton.setState(AudioPlayerButton.State.Play);
						getView().findViewById(R.id.audioplayer_current_track_zone_loading).setVisibility(View.GONE);
						getView().findViewById(R.id.audioplayer_current_track_zone_track_infos).setVisibility(View.VISIBLE);
						((AutoColorTextView) getView().findViewById(R.id.audioplayer_current_track_zone_action_bar_sharing)).activate(true);
						break;
				}
				// display the current track
				final GOAudioTrackItem currentTrack = mAudioManager.getCurrentTrack();
				// Track texts and the image are refreshed for every status of this session,
				// including error and preparing.
				if (currentTrack != null) {
					((TextView) getView().findViewById(R.id.audioplayer_current_track_zone_title)).setText(currentTrack.getTrackName());
					((TextView) getView().findViewById(R.id.audioplayer_current_track_zone_title)).
						setTextColor(GOColorManager.from(getContext()).getColor("audioPlayerFull_trackInfo_text"));
					
					((TextView) getView().findViewById(R.id.audioplayer_current_track_zone_subtitle)).setText(currentTrack.getArtistName());
					((TextView) getView().findViewById(R.id.audioplayer_current_track_zone_subtitle)).
						setTextColor(GOColorManager.from(getContext()).getColor("audioPlayerFull_trackInfo_text"));
					
					((TextView) getView().findViewById(R.id.audioplayer_current_track_zone_subtitle2)).setText(currentTrack.getTrackDuration());
					((TextView) getView().findViewById(R.id.audioplayer_current_track_zone_subtitle2)).
						setTextColor(GOColorManager.from(getContext()).getColor("audioPlayerFull_trackInfo_text"));
					
					// The default image size follows the layout chosen by
					// getCurrentTrackZoneLayoutId.
					if (getCurrentTrackZoneLayoutId() == R.layout.audioplayer_full_current_track_zone_big) {
						((AsyncImageView) getView().findViewById(R.id.audioplayer_current_track_zone_image)).
							setDefaultImageDrawable(GOImageManager.from(getContext()).
								getDesignDrawable("audioplayerwidget_artistpicture_defaultbig"));
					} else {
						((AsyncImageView) getView().findViewById(R.id.audioplayer_current_track_zone_image)).
							setDefaultImageDrawable(GOImageManager.from(getContext())
								.getDesignDrawable("audioplayerwidget_artistpicture_defaultsmall"));
					}
					
					((AsyncImageView) getView().findViewById(R.id.audioplayer_current_track_zone_image)).
						setUrl(currentTrack.getImageURL());
				}
			} else setLoadingState();
		}
	}

	/**
	 * True exactly when getSyncingIntent yields an intent, so it varies with audioType.
	 */
	protected boolean requiredService() {
		return this.getSyncingIntent() != null;
	}

	@Override
	protected void onShowData(final boolean animated, final Bundle data) {
		super.onShowData(animated, data);
		if (animated) {
			if ((getActivity() != null) && (getView() != null)) {

				// display the data and initialize the AudioManager
				if (data.containsKey(AbstractAudioPlaylistService.EXTRA_RESULT)) {
					tracks = data.getParcelableArrayList(AbstractAudioPlaylistService.EXTRA_RESULT);
					tracksAdapter = new TrackAdapter(getActivity(), tracks);

					final ListView listView = (ListView) getView().findViewById(android.R.id.list);
					listView.setAdapter(tracksAdapter);

					// An empty result is treated as a fatal error, and the list stays hidden.
					if (tracks.size() == 0) {
						fatalError(getActivity());
					} else {
						listView.setVisibility(View.VISIBLE);

						// integrity check
						int localAudioSession = -1;
						if (mAudioManager.getCurrentTrack() != null) {
							localAudioSession = mAudioManager.getCurrentTrack().getSessionId();
						}
						final int localAudioStatus = mAudioManager.getPlayerStatus();

						// Playback restarts from the first track when the manager is on another
						// session, or when a streaming login set pendingReload.
						boolean invalidSignal = (localAudioSession != sessionId);
						invalidSignal |= (pendingReload);

						if (invalidSignal) {
							mAudioManager.playItems(tracks, 0, getArguments());
							pendingReload = false;
						}

						// display the screen state
						this.updateCurrentTrackZone(localAudioStatus, localAudioSession, Bundle.EMPTY);
						this.updateTracksZone(localAudioStatus, localAudioSession, Bundle.EMPTY);

						// Scrolls the list to the manager's position, such as the row playing in
						// the background.
						listView.setSelection(mAudioManager.getPosition());
					}
				}
			}
		}
	}

	@Override
	protected void updateTracksZone(final int audioStatus, final int audioSession, final Bundle data) {
		// notify the adapter so we display everything correctly (correctly
		// get the current track)
		if (tracksAdapter != null) {
			tracksAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void updateProgress(final int audioStatus, final int audioSession, final Bundle data) {
		
		if ((getActivity() == null) || 
			(getView() == null)) return; 
		
		// check that, if the service is required, that the syncing was done.
		if ((requiredService() && (tracks != null && tracks.size() != 0)) ||
			(!requiredService())) {
			final AudioPlayerButton ppButton = (AudioPlayerButton) getView().findViewById(R.id.audioplayer_current_track_zone_player_button);
			// check the session
			if (audioSession == sessionId) {
				// what we are here after is just to inform the user of the
				// percentage played
				final GOAudioTrackItem currentTrack = mAudioManager.getCurrentTrack();
				if (currentTrack != null) {
					// Zero when the data carries no progress value.
					final int elapsedTime = data.getInt("com.allevan.android.goevent.gcframework.audio.PROGRESS", 0);
					final long trackDuration = currentTrack.getTrackDurationAsLong();
					
					// Items without a positive duration, such as live streams, leave the progress
					// untouched.
					if (trackDuration > 0) {
						// For example, elapsed 30 and duration 120 give 3000 / 120 = 25 percent.
						// Both values must use the same time unit.
						final int percentage = (int)((elapsedTime * 100) / trackDuration);
						ppButton.setProgress(percentage);
					}
				}
			}
		}
	}

	@Override
	protected void onShowError(final boolean animated, final Bundle data) {
		super.onShowError(animated, data);

		// Only the animated call escalates to a fatal error, and only while attached to an
		// activity.
		if (animated && (getActivity() != null)) {
			fatalError(getActivity(), data);
		}
	}

	@Override
	protected void onShowLoading(final boolean animated, final Bundle data) {
		super.onShowLoading(animated, data);
		// Only the animated call switches the current-track zone to loading.
		if (animated) {
			setLoadingState();
		}
	}

	/**
	 * Shows the loading label, hides the track infos and disables sharing until
	 * updateCurrentTrackZone reports playing or paused.
	 */
	private void setLoadingState() {
		if (getView() != null) {
			((AudioPlayerButton) getView().findViewById(R.id.audioplayer_current_track_zone_player_button))
					.setState(AudioPlayerButton.State.Loading);
			getView().findViewById(R.id.audioplayer_current_track_zone_loading).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.audioplayer_current_track_zone_track_infos).setVisibility(View.GONE);
			((AutoColorTextView) getView().findViewById(R.id.audioplayer_current_track_zone_action_bar_sharing)).activate(false);
		}
	}

	@Override
	protected String getMetricsViewName() {
		return this.getMetricsViewName(false);
	}

	/**
	 * With makePurePlayer false, the NO_ANALYTICS argument wins; otherwise the type picks a path,
	 * such as AudioTypePlaylist giving "/media/player/playlist/custom". A null or unlisted type
	 * also gives "NO_ANALYTICS".
	 */
	protected String getMetricsViewName(final boolean makePurePlayer) {
		if (!makePurePlayer && getArguments().getBoolean("com.allevan.android.goevent.goframework.args.NO_ANALYTICS", false)) {
			return "NO_ANALYTICS";
		} else if (audioType != null) {
			switch (audioType) {
			case AudioTypePlaylist:
				return String.format(Locale.US, "/media/player/playlist/%s", "custom");
			case AudioTypeLive:
				return String.format(Locale.US, "/media/player/radio/%s", "custom");
			case AudioTypeSpotify:
				return String.format(Locale.US, "/media/player/playlist/%s", "spotify");
			case AudioTypeDeezerLive:
			case AudioTypeDeezerArtistLive:
				return String.format(Locale.US, "/media/player/radio/%s", "deezer");
			case AudioTypeDeezerPlaylist:
				return String.format(Locale.US, "/media/player/playlist/%s", "deezer");
			case AudioTypeSoundcloud:
				return String.format(Locale.US, "/media/player/playlist/%s", "soundcloud");
			default:
				break;
			}
		}
		return "NO_ANALYTICS";
	}

	@Override
	public boolean onTouch(final View v, final MotionEvent event) {
		// Returning true consumes the down event, so the detector receives the whole gesture it
		// needs to recognise a fling.
		gestureDetector.onTouchEvent(event);
		return true;
	}

	@Override
	public boolean isFull() {
		// Marks this player as the full-screen variant.
		return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The login result is routed to showZones on success and to reportConnectionError on
		// failure.
		SpotifyUtils.onLoginActivityResult(getContext(), requestCode, resultCode, data, new SpotifyUtils.SpotifyConnectionListener() {
			
			@Override
			public void onConnectionSucceed(int resultCode) {
				showZones();
			}
			
			@Override
			public void onConnectionFailed(int resultCode) {
				reportConnectionError();
			}
		});
	}
	
	/**
	 * Mirrors a successful connection: it runs the listener's onComplete with null args, hides any
	 * error view, and makes the three zones visible.
	 */
	private void showZones(){
		// Without a view there are no zones to show; a new view syncs when it is created.
		if(getView() == null) return;
		if(serviceListener != null){
			serviceListener.onComplete(null);
		}
		final View errorView = getView().findViewById(R.id.audioplayer_error);
		if(errorView != null){
			errorView.setVisibility(View.GONE);
		}
		if(mStreamingZone != null){
			mStreamingZone.setVisibility(View.VISIBLE);
		}
		if(mCurrentTrackZone != null){
			mCurrentTrackZone.setVisibility(View.VISIBLE);
		}
		if(mTracksZone != null){
			mTracksZone.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Only raises the error toast through the listener; the screen layout is left unchanged.
	 */
	private void reportConnectionError(){
		if(serviceListener != null){
			serviceListener.onError();
		}
		
	}
}
