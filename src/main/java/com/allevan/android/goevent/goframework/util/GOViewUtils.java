/*
 * Styles an EditText with GOColorManager colors: a transparent rectangle outlined in the
 * disabled-button color as background, plus text and hint colors.
 */
package com.allevan.android.goevent.goframework.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.EditText;

import com.allevan.android.goevent.gcframework.util.GCViewUtils;
import com.allevan.android.goevent.goframework.manager.GOColorManager;

import pt.optimus.optimusalive2011.R;

public class GOViewUtils {
    @SuppressWarnings("deprecation")
	public static final void dressEditText(EditText view) {
		// A null view is ignored silently.
		if (view != null) {
            GCViewUtils.setBackground(view, createStrokeDrawable(view.getContext(), GOColorManager.from(view.getContext()).getColor("button_background_disabled")));
	    	view.setTextColor(GOColorManager.from(view.getContext()).getColor("holo_theme"));
	    	view.setHintTextColor(GOColorManager.from(view.getContext()).getColor("text_hint"));
		}
	}
	
	/**
	 * The fill stays transparent so only the outline shows. The stroke width comes from a
	 * dimension resource, rounded to whole pixels by getDimensionPixelSize.
	 */
	private static Drawable createStrokeDrawable(Context context, int strokeColor) {
	    GradientDrawable drawable = new GradientDrawable();
	    drawable.setColor(Color.TRANSPARENT);
	    drawable.setShape(GradientDrawable.RECTANGLE);
	    drawable.setStroke(context.getResources().getDimensionPixelSize(R.dimen.edit_text_size), strokeColor);
	    return drawable;
	}
}
