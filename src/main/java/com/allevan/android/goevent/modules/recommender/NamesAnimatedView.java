/*
 * Shows two lists of names as eight interleaved text rows: even rows hold the source names and odd
 * rows hold the compared names. Each list is packed into four lines and slid into view after
 * random delays. The row texts and the started flags for each side are saved in a Bundle, so the
 * animations replay after a restore.
 */
package com.allevan.android.goevent.modules.recommender;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.goframework.manager.GOLocaleManager;
import com.allevan.android.goevent.goframework.util.GOFontHelper;

import java.util.LinkedList;
import java.util.List;

import pt.optimus.optimusalive2011.R;

public class NamesAnimatedView extends LinearLayout {

	/**
	 * Row i belongs to side i % 2 and shows line i / 2 of that side's packed names.
	 */
	private TextView[] views = new TextView[8];
	private String[] texts = new String[8];
	/**
	 * Set on every set call, even when the list is null or empty and nothing is laid out.
	 */
	private boolean sourceAnimStarted = false;
	private boolean comparedAnimStarted = false;

	public NamesAnimatedView(Context context) {
		this(context, null);
	}

	public NamesAnimatedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
		initViews();
	}

	private void initViews() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		for (int i = 0; i < views.length; i++) {
			final TextView view;
			// Even rows (side 0, the source names) use the source layout in black, odd rows the
			// compared layout in green.
			if (i % 2 == 0) {
				view = (TextView) inflater.inflate(R.layout.music_recommender_source_name, this, false);
				view.setTextColor(Color.BLACK);
			} else {
				view = (TextView) inflater.inflate(R.layout.music_recommender_compared_name, this, false);
				view.setTextColor(GOColorManager.from(getContext()).getColor("spotify_green"));
			}

			view.setTypeface(GOFontHelper.getSpotifyBold(getContext()));

			view.setVisibility(INVISIBLE);
			views[i] = view;
			((LinearLayout.LayoutParams) view.getLayoutParams()).weight = 1;
			addView(view);
		}
	}

	public void setComparedNames(List<String> names) {
		layoutNames(1, names);
		comparedAnimStarted = true;
	}

	public void setSourceNames(List<String> names) {
		layoutNames(0, names);
		sourceAnimStarted = true;
	}

	/**
	 * Packs the names greedily, round-robin over four lines. Each pass gives an empty line the
	 * next name, or appends the next name to a line only if it fits. When a pass adds nothing,
	 * packing stops and any names left over are dropped. Width is read from row 0, so before
	 * layout, when the width is 0, only the first name of each line fits.
	 */
	private void layoutNames(final int side, List<String> names) {
		if (names == null || names.isEmpty()) {
			return;
		}

		final LinkedList<String> items = new LinkedList<String>(names);
		final TextPaint paint = views[side].getPaint();

		// Width of the ten-space separator that is appended between names.
		final float spaceSize = paint.measureText("          ");
		float lineSize = views[0].getWidth();
		boolean done;
		StringBuilder[] sbs = new StringBuilder[4];
		for (int i = 0; i < sbs.length; i++) {
			sbs[i] = new StringBuilder();
		}
		float[] lineWidths = new float[4];

		// Spread the names over four lines, adding to a line as long as the text fits the view width
		do {
			done = false;
			for (int i = 0; i < sbs.length && !items.isEmpty(); i++) {
				if (sbs[i].length() == 0) {
					String item = new String(items.removeFirst().toUpperCase(GOLocaleManager.from(getContext()).getLocale()));
					sbs[i].append(item);
					lineWidths[i] = paint.measureText(item);
					done = true;
				} else {
					String item = items.getFirst().toUpperCase(GOLocaleManager.from(getContext()).getLocale());
					float len = paint.measureText(item);
					if (lineWidths[i] + len + spaceSize < lineSize) {
						items.removeFirst();
						sbs[i].append("          ").append(item);
						// Tracks the line width so later fit checks include the separator and the
						// name.
						lineWidths[i] += spaceSize + paint.measureText(item);
						done = true;
					}
				}
			}
		} while (done);

		// Line k goes to row side + 2k. For side 1 that is rows 1, 3, 5 and 7; lines that stayed
		// empty give blank rows.
		for (int i = side; i < views.length; i+=2) {
			texts[i] = sbs[(i-side)/2].toString();
		}

		animateNames(side);
	}

	private void animateNames(final int side) {
		for (int i = side; i < views.length; i+=2) {
			final int index = i;

			// The delay is 500 + k * 200 ms, where k is a random integer from 0 to 9, so each row
			// appears after 500 to 2300 ms in random order.
			postDelayed(new Runnable() {
				@Override
				public void run() {
					final TextView view = views[index];
					view.setVisibility(VISIBLE);
					view.setText(texts[index]);
					view.setGravity(Gravity.CENTER_VERTICAL | (side == 0 ? Gravity.LEFT: Gravity.RIGHT));
					view.startAnimation(AnimationUtils.loadAnimation(getContext(), side == 0 ? R.anim.pass_right_to_left : R.anim.pass_left_to_right));
				}
			}, 500 + Math.round(Math.floor(Math.random() * 10)) * 200);
		}
	}

	@Override protected Parcelable onSaveInstanceState() {
		// The superclass state is discarded and only the Bundle is returned, which is why
		// onRestoreInstanceState passes EMPTY_STATE to super and casts the state to Bundle.
		super.onSaveInstanceState();
		Bundle state = new Bundle();
		state.putStringArray("linseText", texts);
		state.putBoolean("sourceAnimStarted", sourceAnimStarted);
		state.putBoolean("comparedAnimStarted", comparedAnimStarted);
		return state;
	}

	@Override protected void onRestoreInstanceState(Parcelable state) {
		super.onRestoreInstanceState(View.BaseSavedState.EMPTY_STATE);
		Bundle bundle = (Bundle)state;
		texts = bundle.getStringArray("linseText");
		sourceAnimStarted = bundle.getBoolean("sourceAnimStarted");
		comparedAnimStarted = bundle.getBoolean("comparedAnimStarted");
		// Replays the animation for each side already started, with new random delays.
		restoreAnimations();
	}

	private void restoreAnimations() {
		if (sourceAnimStarted) {
			animateNames(0);
		}

		if (comparedAnimStarted) {
			animateNames(1);
		}
	}

}
