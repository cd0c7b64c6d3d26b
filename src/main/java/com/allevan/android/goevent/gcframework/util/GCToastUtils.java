/*
 * Shows a custom toast built from the go_toast layout, with a rounded solid-colour background, an
 * optional icon and optional text, placed at the bottom of the screen. Every public overload ends
 * in makeToast; they differ only in duration and in whether text, an icon resource or both are
 * passed. A resId of zero or less hides the icon and empty or null text hides the text view. The
 * toast is already shown when it is returned, so callers get it back only to cancel or change it.
 */
package com.allevan.android.goevent.gcframework.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.allevan.android.goevent.goframework.manager.GOColorManager;

import pt.optimus.optimusalive2011.R;

/**
 * Toast utils to show custom toasts.
 *
 */
public class GCToastUtils {
	
	/**
	 * Sentinel colour names: makeToast maps these two to fixed grey and red, and looks any other
	 * value up by name through GOColorManager.
	 */
	public static final String DEFAULT_BACKGROUND = "DEFAULT_BACKGROUND";
	public static final String ERROR_DEFAULT = "ERROR_DEFAULT";
		
	private GCToastUtils() { }

	public static final Toast showShortToast(Context context, String text, String color) {
		// A resId of 0 gives a text-only toast, because makeToast shows the icon only for ids
		// above zero.
		return showShortToast(context, text, 0, color);
	}

	public static final Toast showLongToast(Context context, String text, String color) {
		return showLongToast(context, text, 0, color);
	}
	
	public static final Toast showShortToast(Context context, int resId, String color) {
		// Null text hides the text view, giving an icon-only toast.
		return showShortToast(context, null, resId, color);
	}

	public static final Toast showLongToast(Context context, int resId, String color) {
		return showLongToast(context, null, resId, color);
	}
	
	public static final Toast showShortToast(Context context, String text, int resId, String color) {
		return makeToast(context, text, resId, Toast.LENGTH_SHORT, color);
	}

	public static final Toast showLongToast(Context context, String text, int resId, String color) {
		return makeToast(context, text, resId, Toast.LENGTH_LONG, color);
	}

	private static final Toast makeToast(Context context, String text, int resId, int duration, String color) {
		View layout = LayoutInflater.from(context).inflate(R.layout.go_toast, null);

		Resources res = context.getResources();

		// For example, passing ERROR_DEFAULT replaces color with #ff0000 and parses it into an int
		// for the background.
		if (DEFAULT_BACKGROUND.equals(color)) {
			color = "#555555";
			GCViewUtils.setBackground(layout, createBackground(context, Color.parseColor(color)));
		} else if (ERROR_DEFAULT.equals(color)) {
			color = "#ff0000";
			GCViewUtils.setBackground(layout, createBackground(context,  Color.parseColor(color)));
		} else {
			GCViewUtils.setBackground(layout, createBackground(context, GOColorManager.from(context).getColor(color)));
		}

		ImageView icon = (ImageView) layout.findViewById(R.id.image);
		if (resId > 0) {
			icon.setImageResource(resId);
		} else {
			icon.setVisibility(View.GONE);
		}

		TextView text_tv = (TextView) layout.findViewById(R.id.text);
		if(!TextUtils.isEmpty(text)) {
			text_tv.setText(text);
		} else {
			text_tv.setVisibility(View.GONE);
		}

		Toast t = new Toast(context);
		// Anchored to the bottom with a vertical offset in pixels taken from the toast_y_offset
		// dimension.
		t.setGravity(Gravity.BOTTOM, 0, res.getDimensionPixelOffset(R.dimen.toast_y_offset));
		t.setDuration(duration);
		t.setView(layout);
		t.show();

		return t;
	}

	private static Drawable createBackground(Context context, int color) {

		GradientDrawable backgroundGradient = new GradientDrawable();
		backgroundGradient.setColor(color);
		backgroundGradient.setShape(GradientDrawable.RECTANGLE);

		// The corner radius is read from the button_radius_size dimension as whole pixels.
		backgroundGradient.setCornerRadius(context.getResources().getDimensionPixelSize(R.dimen.button_radius_size));

		return backgroundGradient;
	}
}
