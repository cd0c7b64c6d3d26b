/*
 * Lazily loads typefaces from assets and uses them to decorate TextView text. It can prefix a
 * string with an icon glyph drawn in the icon font, and it can space letters apart by inserting
 * scaled non-breaking spaces. Typefaces and the icon span are cached in static fields, so each
 * asset is loaded once per process and the same instances are shared by every caller.
 */
package com.allevan.android.goevent.goframework.util;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ScaleXSpan;
import android.util.TypedValue;
import android.widget.TextView;

import pt.optimus.optimusalive2011.R;

public class GOFontHelper {

    public static final int ICON_CLOCK = 1;
    public static final int ICON_LOCATE = 2;

    /**
     * Each is created on first request and reused afterwards; Typeface.createFromAsset throws if
     * the asset cannot be read.
     */
    private static Typeface iconTypeface;
    private static Typeface spotifyTypeface;
    private static Typeface spotifyBoldTypeface;

    /**
     * A single span instance shared by every string built by getSpannableStringWithIcon.
     */
    private static CustomTypefaceSpan iconSpan;

    private static Typeface getIconTypeface(Context context) {
        if (null == iconTypeface) {
            iconTypeface = Typeface.createFromAsset(context.getAssets(), "GOIcons.otf");
        }
        return iconTypeface;
    }

    public static Typeface getSpotify(Context context) {
        if (null == spotifyTypeface) {
            spotifyTypeface = Typeface.createFromAsset(context.getAssets(), "CircularSpotifyText-Book.otf");
        }
        return spotifyTypeface;
    }

    public static Typeface getSpotifyBold(Context context) {
        if (null == spotifyBoldTypeface) {
            spotifyBoldTypeface = Typeface.createFromAsset(context.getAssets(), "CircularSpotifyText-Bold.otf");
        }
        return spotifyBoldTypeface;
    }


    private static CustomTypefaceSpan getIconSpan(Context context) {
        if (null == iconSpan) {
            iconSpan = new CustomTypefaceSpan("GCIcons", getIconTypeface(context));
        }
        return iconSpan;
    }

    private static String getIconCode(int icon) {
        switch (icon) {
            case ICON_CLOCK:
                return "C";
            case ICON_LOCATE:
                return "L";
        }

        return null;
    }

    /**
     * Mutates the caller's builder by prepending the icon letter and a space; an empty builder
     * returns null and is left unchanged. Example: ICON_CLOCK with "10:00" yields "C 10:00", with
     * the icon font applied only to index 0 so the letter renders as a glyph.
     */
    public static SpannableString getSpannableStringWithIcon(Context context, int icon, StringBuilder text) {
        if (0 == text.length()) {
            return null;
        }

        text.insert(0, getIconCode(icon));
        text.insert(1, " ");

        SpannableString ss = new SpannableString(text);
        ss.setSpan(getIconSpan(context), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }


    public static void setKerningText(CharSequence input, TextView textView){
        TypedValue value = new TypedValue();
        // resolveRefs true follows resource references, so value holds the final float rather than
        // a reference.
        textView.getContext().getResources().getValue(R.dimen.spotify_kerning, value, true);

        float kerning = value.getFloat();

        CharSequence output = applyKerning(input, kerning);
        textView.setText(output);
    }

    /** Inserts a horizontally scaled non-breaking space between each pair of characters. */
    private static Spannable applyKerning(CharSequence src, float kerning) {
        if (src == null) return null;
        Spannable result;

        // Strings shorter than two characters have no gap to fill and are only wrapped as a
        // Spannable.
        int end = src.length();
        if (end < 2) {
            if (src instanceof SpannableString) {
                result = (SpannableString) src;
            } else {
                result = new SpannableString(src);
            }
        } else {
            SpannableStringBuilder builder;
            // A SpannableStringBuilder input is edited in place, so the caller's object changes
            // too.
            if (src instanceof SpannableStringBuilder) {
                builder = (SpannableStringBuilder) src;
            } else {
                builder = new SpannableStringBuilder(src);
            }
            for (int i = end - 1; i >= 1; --i) {
                builder.insert(i, "\u00A0");
                builder.setSpan(new ScaleXSpan(kerning), i, i + 1,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            result = builder;
        }

        return result;
    }

}
