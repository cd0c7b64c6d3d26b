package com.allevan.android.goevent.modules.base.audio.streamingservice.spotify;

/**
 * The premium flag is fixed at construction; SpotifyService builds a new handler for each request.
 */
public abstract class SpotifyHandler
{
	protected final boolean mPremium;

	/**
	 * Instantiates a new spotify handler.
	 *
	 * @param pIsPremium the user premium information
	 */
	public SpotifyHandler(boolean pIsPremium)
	{
		this.mPremium = pIsPremium;
	}

	
	public boolean isUserPremium() {
		return mPremium;
	}

}
