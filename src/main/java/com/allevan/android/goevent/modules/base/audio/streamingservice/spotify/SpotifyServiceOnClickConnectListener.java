/*
 * A click listener that starts a Spotify login for an Activity without keeping that Activity
 * alive.
 */
package com.allevan.android.goevent.modules.base.audio.streamingservice.spotify;

import android.app.Activity;
import android.view.View;

import java.lang.ref.WeakReference;

public class SpotifyServiceOnClickConnectListener implements View.OnClickListener
{
	/**
	 * A weak reference lets the Activity be garbage-collected while this listener is still
	 * attached to a view.
	 */
	private WeakReference<Activity> activityRef;

	/**
	 * Instantiates a new spotify service on click connect listener.
	 */
	public SpotifyServiceOnClickConnectListener(Activity pActivity)
	{
		activityRef = new WeakReference<Activity>(pActivity);
	}

	@Override
	public void onClick(View pView)
	{
		final Activity activity = activityRef.get();
		// The click is ignored once the Activity has been collected.
		if (activity != null)
			SpotifyUtils.login(activityRef.get());
	}
}
