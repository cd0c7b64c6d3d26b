/*
 * Plays short raw sound resources, each named by a SoundEffect constant, unless the stored sound
 * preference is off; when no preference has been saved, sound is on. Each call creates its own
 * MediaPlayer, and one shared completion listener stops and releases that player when playback
 * ends.
 */
package com.allevan.android.goevent.gcframework.util;

import android.content.Context;
import android.media.MediaPlayer;

import com.allevan.android.goevent.goframework.util.GOUtils;

import pt.optimus.optimusalive2011.R;

/**
 * Utils to play GoEvent sound effects.
 *
 */
public class GCSoundUtils {
	
	/**
	 * Sound effects list.
	 *
	 */
	public enum SoundEffect {
		Push(R.raw.push),
		PinDrop(R.raw.pin_drop),
		PinUp(R.raw.pin_up),
		FavoritesIn(R.raw.favourites_in),
		FavoritesOut(R.raw.favourites_out),
		QuizKO(R.raw.quiz_ko),
		QuizOK(R.raw.quiz_ok),
		Toc1(R.raw.toc1),
		Toc2(R.raw.toc2),
		Toc3(R.raw.toc3)
		;

		int resourceId;
		
		SoundEffect(int resourceId) {
			this.resourceId = resourceId;
		}
	}

	/**
	 * A single instance serves every player because it acts only on the player passed in.
	 */
	private static MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		
		@Override
		public void onCompletion(MediaPlayer mp) {
			mp.stop();
			mp.release();
		}
	};
	
	public static void playSound(Context context, SoundEffect effect) {
		if (context.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE).getBoolean(GOUtils.getSound(),true)) {
			MediaPlayer player = MediaPlayer.create(context, effect.resourceId);
			// MediaPlayer.create returns null when the player cannot be created; in that case
			// nothing plays and no error is raised.
			if (player != null) {
				player.setOnCompletionListener(completionListener);
				player.start();
			}
		}
	}
	
}
