package com.allevan.android.goevent.goframework.manager;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.widget.ListView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;

import pt.optimus.optimusalive2011.R;

/**
 * The manager class in charge of the color of the application elements.
 * The colors are listed in the "colors.xml" resource file. Most requests to the color referencing a color ID is thus mapped to the file.
 *
 */
@SuppressWarnings("deprecation")
public class GOColorManager implements GOManager {
	/**
	 * The alpha multiplier used to convert a normal color to a pressed color.
	 * 
	 */
	public static final double PRESSED_ALPHA_MODIFIER = 0.5;
	
	private static GOColorManager instance;
	
	/**
	 * @param context Any Context has access to the instance.
	 * @return The unique instance of the Manager.
	 */
	public static GOColorManager from(Context context){
		// The first caller's context builds the instance and later contexts are ignored. The color
		// table is never rebuilt, not even by flush.
		if (instance == null)
			instance = new GOColorManager(context);
		return instance;
	}
	
	/**
	 * The color resources caches for improved performance.
	 * 
	 */
	private final HashMap<String, WeakReference<ColorStateList>> colorStateListCache = new HashMap<String, WeakReference<ColorStateList>>();
	/**
	 * Filled once in the constructor, mapping R.color field names to resolved color values.
	 */
	private final HashMap<String, Integer> colorValues = new HashMap<String, Integer>();
	
	private Context appContext;
	
	GOColorManager(Context context) {
		// The singleton keeps the application context so it does not hold on to an Activity. The
		// passed context is kept only when no application context is available.
		appContext = context.getApplicationContext();
		if (appContext == null) appContext = context;
		
		// Every color declared in R.color is resolved once here and keyed by its field name, so
		// later lookups by name need neither reflection nor resource access.
		final Field[] fields = R.color.class.getDeclaredFields();
		String[] colorNames = new String[fields.length];
		int[] colorValues = new int[fields.length];
		for (int i = 0; i < fields.length; i++) {
		    colorNames[i] = fields[i].getName();
			try {
				// A field that cannot be read or resolved is stored as 0, the same value getColor
				// returns for unknown names.
				colorValues[i] = context.getResources().getColor(fields[i].getInt(null));
			} catch (Exception e) {
				colorValues[i] = 0;
			}
		}
		
		for (int i = 0; i < fields.length; i++) {
			this.colorValues.put(colorNames[i], colorValues[i]);
		}
	}

	/**
	 * Returns 0 for a null or unknown name, the same value as fully transparent black.
	 * getColorStateList treats 0 as no color at all.
	 */
	public final int getColor(String colorId) {
		return colorId != null && colorValues.containsKey(colorId) ? colorValues.get(colorId) : 0;
	}

	/**
	 * Removes the default ListView separator and its padding.
	 *
	 * @param listView The ListView to remove the separator from.
	 */
	public final void removeDefaultListSeparatorColor(ListView listView){
		listView.setDivider(null);
		listView.setDividerHeight(0);
	}

	/**
	 * Sets the ListView separator using the given color and default height and padding.
	 * 
	 * @param listView The ListView that will have the color.
	 * @param colorId The method converts the color ID (in the "colors.xml" file) to the final color.
	 */
	public final void setListSeparatorColor(ListView listView, String colorId){
		// The divider is inset by cell_padding on the left and right.
		listView.setDivider(new InsetDrawable(createFilledDrawable(getColor(colorId)), appContext.getResources().getDimensionPixelSize(R.dimen.cell_padding), 0, appContext.getResources().getDimensionPixelSize(R.dimen.cell_padding), 0));
		// This must follow setDivider, which resets the divider height from the drawable's own
		// height.
		listView.setDividerHeight(appContext.getResources().getDimensionPixelSize(R.dimen.divider_height));
	}
	
	/**
	 * Gets the ColorStateList for a default themed button.
	 * 
	 */
	public final ColorStateList getButtonTextColorStateList() {
		return getButtonTextColorStateList("button_text", "button_text_pressed", "button_text_disabled");
	}
	
	/**
	 * Method used to get the ColorStateList for a font in a button
	 * 
	 * @param textColor color of text
	 * @param textColorPressed color of text when the button is pressed
	 * @param textColorDisabled color of text when button is disabled
	 * @return ColorStateList with the designated colors if none are cached, 
	 * otherwise returns the cached colors
	 */
	public final ColorStateList getButtonTextColorStateList(final int textColor, final int textColorPressed, final int textColorDisabled) {
		// Locale.US keeps the digits ASCII, so equal colors always give the same key. Colors print
		// as signed ints, e.g. opaque white 0xFFFFFFFF gives "-1".
		String key = String.format(Locale.US, "%d-%d-%d", textColor, textColorPressed, textColorDisabled);
		
		// Entries are weak, so a list no longer referenced elsewhere may be collected. Its cleared
		// entry stays in the map and is rebuilt on the next request.
		WeakReference<ColorStateList> ref = colorStateListCache.get(key);
		ColorStateList colorStateList;
		if  (ref != null) {
			colorStateList = ref.get();
			if (colorStateList != null)
				return colorStateList;
		}
		
		int[][] states;
		int[] colors;

		// The first matching entry wins. Disabled comes first so a disabled button never shows the
		// pressed color, and the wildcard goes last because it matches every state.
		states = new int[][] {
		    new int[] {-android.R.attr.state_enabled},
				new int[] {android.R.attr.state_pressed},
		    StateSet.WILD_CARD
		};
		colors = new int[] {
			textColorDisabled,
			textColorPressed,
			textColor
		};

		colorStateList = new ColorStateList(states, colors);
        colorStateListCache.put(key, new WeakReference<ColorStateList>(colorStateList));
		return colorStateList;
	}
	
	/**
	 * Gets the ColorStateList for a themed button.
	 * 
	 * @param textColorId The font color in the button when it is available.
	 * @param textColorPressedId The font color in the button when it is pressed.
	 * @param textColorDisabledId The font color in the button when it is unavailable.
	 */
	public final ColorStateList getButtonTextColorStateList(String textColorId, String textColorPressedId, String textColorDisabledId) {
		return getButtonTextColorStateList(
			getColor(textColorId),
			getColor(textColorPressedId),
			getColor(textColorDisabledId)
		);
	}

	/**
	 * Gets the Drawable for a themed button.
	 *
	 * @param rounded True if and only if it should be a rounded drawable.
	 */
	public final Drawable getButtonBackgroundRectDrawable(boolean rounded) {
		// rounded passes the button_radius_size resource; 0 gives square corners.
		return getButtonBackgroundDrawable(
			"button_background",
			"button_background_pressed",
			"button_background_selected",
			"button_background_disabled",
			GradientDrawable.RECTANGLE,
			rounded ? R.dimen.button_radius_size : 0
		);
	}
	
	/**
	 * Gets the Drawable for a themed button.
	 *
	 * @param scaledCornerRadiusId The ID of the Resource defining the corner radius of the Drawable.
	 */
	public final Drawable getButtonBackgroundRoundedRectDrawable(int scaledCornerRadiusId) {
		return getButtonBackgroundDrawable(
			"button_background",
			"button_background_pressed",
			"button_background_selected",
			"button_background_disabled",
			GradientDrawable.RECTANGLE,
			scaledCornerRadiusId
		);
	}
	
	/**
	 * Gets the Drawable for a themed button.
	 *
	 * @param shape The shape constant of the Drawable.
	 */
	public final Drawable getButtonBackgroundDrawable(int shape) {
		return getButtonBackgroundDrawable(
			"button_background",
			"button_background_pressed",
			"button_background_selected",
			"button_background_disabled",
			shape,
			0
		);
	}
	
	/**
	 * Gets the Drawable for a themed button.
	 * 
	 * @param shape The shape constant of the Drawable.
	 */
	public final Drawable getButtonRoundedBackgroundDrawable(
		String backgroundColorId,
		String backgroundColorPressedId,
		String backgroundColorSelectedId,
		String backgroundColorDisabledId,
		int shape
	) {
		return getButtonBackgroundDrawable(
			backgroundColorId,
			backgroundColorPressedId,
			backgroundColorSelectedId,
			backgroundColorDisabledId,
			shape,
			R.dimen.button_radius_size
		);
	}

	/**
	 * Gets the Drawable for a themed button.
	 * 
	 * @param backgroundColorId The color of the Drawable in its default state.
	 * @param backgroundColorPressedId The color of the Drawable in its pressed state.
	 * @param backgroundColorSelectedId The color of the Drawable in its selected state.
	 * @param backgroundColorDisabledId The color of the Drawable in its unavailable state.
	 * @param shape The shape constant of the Drawable.
	 * @param cornerRadiusResId The ID of the Resource defining the corner radius of the Drawable. Ignored if the shape is not RECTANGLE.
	 */
	public final Drawable getButtonBackgroundDrawable(
		String backgroundColorId,
		String backgroundColorPressedId,
		String backgroundColorSelectedId,
		String backgroundColorDisabledId,
		int shape,
		int cornerRadiusResId
	) {
		StateListDrawable buttonBackground = null;
		// A null default color gives a null Drawable. A null optional id only leaves that state
		// out, so the view falls back to the default entry.
		if (backgroundColorId != null) {
			buttonBackground = new StateListDrawable();
			
			// Order matters since the first matching state wins: disabled, then pressed, then
			// focused and selected, then the wildcard default.
			if (backgroundColorDisabledId != null) buttonBackground.addState(
				new int[] { -android.R.attr.state_enabled },
				createShapedDrawable(getColor(backgroundColorDisabledId), shape, cornerRadiusResId)
			);
			if (backgroundColorPressedId != null) buttonBackground.addState(
				new int[] { android.R.attr.state_pressed },
				createShapedDrawable(getColor(backgroundColorPressedId), shape, cornerRadiusResId)
			);
			// Focused and selected share the selected color.
			if (backgroundColorSelectedId != null) {
				buttonBackground.addState(
					new int[] { android.R.attr.state_focused },
					createShapedDrawable(getColor(backgroundColorSelectedId), shape, cornerRadiusResId)
				);
				buttonBackground.addState(
					new int[] { android.R.attr.state_selected },
					createShapedDrawable(getColor(backgroundColorSelectedId), shape, cornerRadiusResId)
				);
			}
			buttonBackground.addState(
				StateSet.WILD_CARD,
				createShapedDrawable(getColor(backgroundColorId), shape, cornerRadiusResId)
			);
		}
		return buttonBackground;
	}

	/**
	 * Gets the stroked Drawable for a themed button.
	 *
	 * @param rounded True if and only if it should be a rounded drawable.
	 */
	public final Drawable getStrokedButtonBackgroundDrawable(boolean rounded) {
		return getStrokedButtonBackgroundDrawable(
			"button_background",
			"button_background_pressed",
			"button_background_selected",
			"button_background_disabled",
			rounded ? R.dimen.button_radius_size : 0
		);
	}

	/**
	 * Gets the stroked Drawable for a themed button.
	 * 
	 * @param backgroundColorId The color of the Drawable in its default state.
	 * @param backgroundColorPressedId The color of the Drawable in its pressed state.
	 * @param backgroundColorSelectedId The color of the Drawable in its selected state.
	 * @param backgroundColorDisabledId The color of the Drawable in its unavailable state.
	 * @param cornerRadiusResId The ID of the Resource defining the corner radius of the Drawable.
	 */
	public final Drawable getStrokedButtonBackgroundDrawable(
		String backgroundColorId,
		String backgroundColorPressedId,
		String backgroundColorSelectedId,
		String backgroundColorDisabledId,
		int cornerRadiusResId
	) {
		StateListDrawable buttonBackground = null;
		if (backgroundColorId != null) {
			buttonBackground = new StateListDrawable();
			
			if (backgroundColorDisabledId != null) buttonBackground.addState(
				new int[] { -android.R.attr.state_enabled },
				createStrokedDrawable(getColor(backgroundColorDisabledId), cornerRadiusResId)
			);
			if (backgroundColorPressedId != null) buttonBackground.addState(
				new int[] { android.R.attr.state_pressed },
				createStrokedDrawable(getColor(backgroundColorPressedId), cornerRadiusResId)
			);
			if (backgroundColorSelectedId != null) {
				buttonBackground.addState(
					new int[] { android.R.attr.state_focused },
					createStrokedDrawable(getColor(backgroundColorSelectedId), cornerRadiusResId)
				);
				buttonBackground.addState(
					new int[] { android.R.attr.state_selected },
					createStrokedDrawable(getColor(backgroundColorSelectedId), cornerRadiusResId)
				);
			}
			buttonBackground.addState(
				StateSet.WILD_CARD,
				createStrokedDrawable(getColor(backgroundColorId), cornerRadiusResId)
			);
		}
		return buttonBackground;
	}	
	
	/**
	 * Gets the stroked Drawable for a themed button.
	 *
	 * @param rounded True if and only if it should be a rounded drawable.
	 */
	public final Drawable getStrokedButtonBackgroundDrawableAutoPressed(boolean rounded) {
		return getStrokedButtonBackgroundDrawableAutoPressed(
			"rightMenu_favoritesZone_text",
			rounded ? R.dimen.button_radius_size : 0
		);
	}

	/**
	 * Gets the stroked Drawable for a themed button, the pressed color being derived from the given color.
	 * 
	 * @param cornerRadiusResId The ID of the Resource defining the corner radius of the Drawable.
	 */
	public final Drawable getStrokedButtonBackgroundDrawableAutoPressed(String backgroundColorId, int cornerRadiusResId) {
		// Only pressed and default entries exist here, so disabled, focused and selected all show
		// the normal color.
		StateListDrawable buttonBackground = null;
		if (backgroundColorId != null) {
			final int color = getColor(backgroundColorId);
			final int colorPressed = colorAsPressed(color);
			buttonBackground = new StateListDrawable();
			buttonBackground.addState(
				new int[] { android.R.attr.state_pressed },
				createStrokedDrawable(colorPressed, cornerRadiusResId)
			);
			buttonBackground.addState(
				StateSet.WILD_CARD,
				createStrokedDrawable(color, cornerRadiusResId)
			);
		}
		return buttonBackground;
	}	
	
	/**
	 * Generates a ColorStateList from the given Resource ID.
	 * 
	 * @param colorId The ID of the Resource in the "colors.xml" file.
	 */
	public final ColorStateList getColorStateList(String colorId) {
		return getColorStateList(colorId, null);
	}

	/**
	 * Generates a ColorStateList by pairing two Resources.
	 * If colorId is null, returns null.
	 * 
	 * @param colorId Given normally, the ID of the Resource in the "colors.xml" file.
	 * @param colorPressedId Given normally, the ID of the Resource in the "colors.xml" file.
	 */
	public final ColorStateList getColorStateList(String colorId, String colorPressedId) {
		return getColorStateList(colorId, colorPressedId, null);
	}
	
	/**
	 * Method used to get or create a ColorStateList from the given colors.
	 * A color of 0 is treated as absent.
	 * 
	 * @param color color to be used on list
	 * @param colorPressed color when the element in the list is being pressed
	 * @param colorSelected color when the element is selected on the list
	 * @return the ColorStateList with the colors available or from cache if previously 
	 * created
	 */
	public final ColorStateList getColorStateList(int color, int colorPressed, int colorSelected) {
		// Uses the same Locale.US key scheme as the button text lists, built from the input
		// colors.
		String key = String.format(Locale.US, "%d-%d-%d-%d",color,colorPressed, colorSelected,colorPressed);
		
		// Checks if colorStateList exists in cache, if not - adds it to cache
		WeakReference<ColorStateList> ref = colorStateListCache.get(key);
		ColorStateList colorStateList;
		if  (ref != null) {
			colorStateList = ref.get();
			if (colorStateList != null)
				return colorStateList;
		}
		
		int[][] states;
		int[] colors;
		// A color of 0 counts as absent, so a fully transparent color cannot serve as a pressed or
		// selected color. With pressed and selected, the list is pressed, selected, focused
		// (pressed color), default. With pressed only, it is pressed, focused, default. With
		// selected only, it is selected, default. With neither, it holds the default alone.
		if (colorPressed != 0) {
			if (colorSelected != 0) {
				if (colorPressed != 0) {
					states = new int[][] {
						new int[] { android.R.attr.state_pressed },
						new int[] { android.R.attr.state_selected },
						new int[] { android.R.attr.state_focused },
						StateSet.WILD_CARD
					};
					colors = new int[] {
						colorPressed,
						colorSelected,
						colorPressed,
						color
					};
				} else {
					states = new int[][] {
						new int[] { android.R.attr.state_pressed },
						new int[] { android.R.attr.state_selected },
						StateSet.WILD_CARD
					};
					colors = new int[] {
						colorPressed,
						colorSelected,
						color
					};
				}
			} else if (colorPressed != 0) {
				states = new int[][] {
					new int[] { android.R.attr.state_pressed },
					new int[] { android.R.attr.state_focused },
					StateSet.WILD_CARD
				};
				colors = new int[] {
					colorPressed,
					colorPressed,
					color
				};
			} else {
				states = new int[][] {
					new int[] { android.R.attr.state_pressed },
					StateSet.WILD_CARD
				};
				colors = new int[] {
					colorPressed,
					color
				};
			}
		} else {
			if (colorSelected != 0) {
				if (colorPressed != 0) {
					states = new int[][] {
						new int[] { android.R.attr.state_selected },
						new int[] { android.R.attr.state_focused },
						StateSet.WILD_CARD
					};
					colors = new int[] {
						colorSelected,
						colorPressed,
						color
					};
				} else {
					states = new int[][] {
						new int[] { android.R.attr.state_selected },
						StateSet.WILD_CARD
					};
					colors = new int[] {
						colorSelected,
						color
					};
				}
			} else {
				if (colorPressed != 0) {
					states = new int[][] {
						new int[] { android.R.attr.state_focused },
						StateSet.WILD_CARD
					};
					colors = new int[] {
						colorPressed,
						color
					};
				} else {
					states = new int[][] {
						StateSet.WILD_CARD
					};
					colors = new int[] {
						color
					};
				}
			}
		}
		colorStateList = new ColorStateList(states, colors);
        colorStateListCache.put(key, new WeakReference<ColorStateList>(colorStateList));
		return colorStateList;
	}
	
	/**
	 * Generates a ColorStateList by pairing three Resources.
	 * If colorId is null, returns null.
	 * 
	 * @param colorId Given normally, the ID of the Resource in the "colors.xml" file.
	 * @param colorPressedId Given normally, the ID of the Resource in the "colors.xml" file.
	 * @param colorSelectedId Given normally, the ID of the Resource in the "colors.xml" file.
	 */
	public final ColorStateList getColorStateList(String colorId, String colorPressedId, String colorSelectedId) {
		// A null colorId returns null. Null pressed or selected ids become 0 through getColor and
		// drop out of the list.
		return colorId == null ? null : 
			getColorStateList(
				getColor(colorId),
				getColor(colorPressedId),
				getColor(colorSelectedId)
			)
		;
	}
	
	/**
	 * Generates a ColorStateList with a pressed color from a given color.
	 * 
	 * @param colorId The ID of the Resource in the "colors.xml" file.
	 */
	public final ColorStateList getColorStateListWithPressedColor(String colorId) {
		// The derived color serves as both pressed and selected. An unknown name yields 0, whose
		// pressed form is also 0, so the list holds only the default entry.
		int colorNum = getColor(colorId);
		int pressedColor = colorAsPressed(colorNum);
		return getColorStateList(colorNum, pressedColor, pressedColor);
	}
	
	/**
	 * Generates a StateListDrawable by defining the color for one state.
	 * 
	 * @param color The ID of the Resource in the "colors.xml" file.
	 */
	public final StateListDrawable getStateListColorDrawable(String color) {
		return getStateListColorDrawable(color, null);
	}
	
	/**
	 * Generates a StateListDrawable by defining the color for two states.
	 * If pressedColor is null, the normal color is used when pressed.
	 * 
	 * @param color The ID of the Resource in the "colors.xml" file.
	 * @param pressedColor The ID of the Resource in the "colors.xml" file.
	 */
	public final StateListDrawable getStateListColorDrawable(String color, String pressedColor) {
		return getStateListColorDrawable(color, pressedColor, null);
	}
	
	/**
	 * Generates a StateListDrawable by defining the color for three states.
	 * If color is null, returns null. If pressedColor is null, the normal color is used when pressed, same for selected color.
	 * 
	 * @param color The ID of the Resource in the "colors.xml" file.
	 * @param pressedColor The ID of the Resource in the "colors.xml" file.
	 * @param selectedColor The ID of the Resource in the "colors.xml" file.
	 */
	public final StateListDrawable getStateListColorDrawable(String color, String pressedColor, String selectedColor) {
		StateListDrawable drawable = null;
		
		if (color != null) {
			drawable = new StateListDrawable();

			// The disabled entry reuses the selected color and exists only when selectedColor is
			// given. Being first, it wins over every other state.
			if (selectedColor != null) drawable.addState(new int[] { -android.R.attr.state_enabled }, createFilledDrawable(getColor(selectedColor)));
			// Pressed and selected exclude each other here, so a view that is both pressed and
			// selected skips both entries. It then gets the pressed color only if it is also
			// focused, and otherwise the default.
			if (pressedColor != null) drawable.addState(new int[] { android.R.attr.state_pressed, -android.R.attr.state_selected }, createFilledDrawable(getColor(pressedColor)));
			if (selectedColor != null) drawable.addState(new int[] { android.R.attr.state_selected, -android.R.attr.state_pressed }, createFilledDrawable(getColor(selectedColor)));
			// Focused reuses the pressed color and sits after the exclusive pressed and selected
			// entries.
			if (pressedColor != null) drawable.addState(new int[] { android.R.attr.state_focused }, createFilledDrawable(getColor(pressedColor)));
			drawable.addState(StateSet.WILD_CARD, createFilledDrawable(getColor(color)));
		}

		return drawable;
	}	
	
	/**
	 * Gets the pressed color value of a given color ID. The method converts the color ID (in the "colors.xml" file) to the color value before doing the calculation.
	 * 
	 * @param colorId The ID of the Resource in the "colors.xml" file.
	 */
	public final int colorNameAsPressedColor(String colorId) {
		return colorAsPressed(getColor(colorId));
	}
	
	/**
	 * Gets the pressed color value of a given color.
	 * 
	 * @param color The color value.
	 */
	public final int colorAsPressed(int color) {
		// Only alpha changes, and it is truncated: alpha 255 gives 127, alpha 1 gives 0. Red,
		// green and blue stay as they are, so 0 stays 0.
		return Color.argb(
			(int) (PRESSED_ALPHA_MODIFIER * Color.alpha(color)),
			Color.red(color),
			Color.green(color),
			Color.blue(color)
		);
	}
	
	@Override
	public void flush(Context context) {
		// Only the state-list cache is cleared; the color table built in the constructor stays as
		// it is.
		colorStateListCache.clear();
	}

	/**
	 * Generates a simple rectangular and filled Drawable of the given color.
	 * 
	 */
	private GradientDrawable createFilledDrawable(int color) {
		return createShapedDrawable(color, GradientDrawable.RECTANGLE, 0);
	}
	
	/**
	 * Generates a Drawable of the given shape and color.
	 * 
	 */
	private GradientDrawable createShapedDrawable(int color, int shape, int cornerRadiusResId) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(color);
		drawable.setShape(shape);
		// 0 is never a valid resource id, so it marks square corners and avoids a failing resource
		// lookup.
		if (cornerRadiusResId != 0) {
			drawable.setCornerRadius(appContext.getResources().getDimensionPixelSize(cornerRadiusResId));
		}
		return drawable;
	}

	/**
	 * Generates a simple rectangular and stroked Drawable of the given color.
	 * 
	 */
	private Drawable createStrokedDrawable(int color, int cornerRadiusResId) {
		GradientDrawable drawable = new GradientDrawable();
		// A transparent fill leaves only the stroke visible, and its width comes from
		// stroke_button_size.
		drawable.setColor(Color.TRANSPARENT);
		drawable.setShape(GradientDrawable.RECTANGLE);
		drawable.setStroke(appContext.getResources().getDimensionPixelSize(R.dimen.stroke_button_size), color);
		if (cornerRadiusResId != 0) {
			drawable.setCornerRadius(appContext.getResources().getDimensionPixelSize(cornerRadiusResId));
		}
		return drawable;
	}
	
	/**
	 * Gets the Drawable for a themed button. ONLY RECTANGULAR
	 * Shape of button is always rectangular with radius of 'spotify_button_radius' value
	 * Shape colors is always a single color.
	 * Can be disabled, pressed or normal state.
	 * This is a specific visual style to the spotify button.
	 * 
	 * @return Drawable with the Green Spotify button style with rectangular style.
	 */
	public Drawable getSpotifyButtonBackgroundRectDrawable() {
		// Always returns a drawable. Every non-default state uses the pressed color.
		StateListDrawable drawable = new StateListDrawable();

		drawable.addState(
			new int[] { -android.R.attr.state_enabled },
			createSpotifyFilledDrawable(getColor("spotify_green_pressed"))
		);
		
		drawable.addState(new int[] { android.R.attr.state_pressed }, createSpotifyFilledDrawable(getColor("spotify_green_pressed")));
		drawable.addState(new int[] { android.R.attr.state_focused }, createSpotifyFilledDrawable(getColor("spotify_green_pressed")));
		drawable.addState(new int[] { android.R.attr.state_selected }, createSpotifyFilledDrawable(getColor("spotify_green_pressed")));

		drawable.addState(
			StateSet.WILD_CARD,
			createSpotifyFilledDrawable(getColor("spotify_green"))
		);
		return drawable;
	}

	/**
	 * Generates a simple rectangular and filled (single color) Drawable with a color provided.
	 * Rectangular shape has a corner radius of 'spotify_button_radius' pixels
	 * 
	 * @param color the Color and background for the new Drawable.
	 * @return rectangular Drawable has one color chosen.
	 */
	private Drawable createSpotifyFilledDrawable(int color) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(color);
		drawable.setShape(GradientDrawable.RECTANGLE);
		// The radius is always applied, with no check for 0.
		drawable.setCornerRadius(appContext.getResources().getDimensionPixelSize(R.dimen.spotify_button_radius));
		return drawable;
	}
	
	/**
	 * Gets the Drawable for a stroke button with no fill.
	 * Colors depends on the state of the button.
	 * Shape of button is always rectangular with radius of 'spotify_button_radius' value
	 * Shape is stroke with no fill so background is transparent
	 * 
	 * @return Drawable with Transparent shaped background and colored stroke based on button state
	 */
	public Drawable getSpotifyButtonBackgroundTransparentRectDrawable() {
		StateListDrawable drawable = new StateListDrawable();

		drawable.addState(
			new int[] { -android.R.attr.state_enabled },
			createSpotifyStrokedDrawable(getColor("transparent_button_pressed"))
		);
		
		drawable.addState(new int[] { android.R.attr.state_pressed }, createSpotifyStrokedDrawable(getColor("transparent_button_pressed")));
		drawable.addState(new int[] { android.R.attr.state_focused }, createSpotifyStrokedDrawable(getColor("transparent_button_pressed")));
		drawable.addState(new int[] { android.R.attr.state_selected }, createSpotifyStrokedDrawable(getColor("transparent_button_pressed")));

		drawable.addState(
			StateSet.WILD_CARD,
			createSpotifyStrokedDrawable(getColor("transparent_button"))
		);
		return drawable;
	}

	/**
	 * Generates a simple rectangular and stroked Drawable of the given color.
	 * Stroke width is determined by 'stroke_button_size' value
	 * Rectangular shape has transparent fill and value 'spotify_button_radius' with 
	 * radius corners
	 */
	private Drawable createSpotifyStrokedDrawable(int color) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(Color.TRANSPARENT);
		drawable.setShape(GradientDrawable.RECTANGLE);
		drawable.setStroke(appContext.getResources().getDimensionPixelSize(R.dimen.stroke_button_size), color);
		drawable.setCornerRadius(appContext.getResources().getDimensionPixelSize(R.dimen.spotify_button_radius));
		return drawable;
	}
}
