/*
 * Turns a list's fast scroller on or off and, on API levels up to 19, replaces its thumb with one
 * shared drawable by reaching into private framework fields through reflection.
 * setFastScrollEnabled is the entry point: it calls applyThumbDrawable only when enabling, and on
 * API 19 and above it also installs a scroll listener that forces the scrollbar visible while
 * scrolling and hides it one second after scrolling stops. The thumb is cached in a weak reference
 * shared by all lists, so flush drops it and the next enable builds a new one.
 */
package com.allevan.android.goevent.gcframework.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.allevan.android.goevent.gcframework.drawable.AutoColorDrawable;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import pt.optimus.optimusalive2011.R;

/** Utils that enhance the fastscroller when available. 
 *  Sets the fastscroller thumb through reflection.
 *  <BR> <BR> 
 *  Methods:
 *  <UL>
 *  <LI> setFastScrollEnabled</LI> 
 *  </UL>
 *
 */
public class FastScrollCompatUtil {
	
	private final static String TAG = FastScrollCompatUtil.class.getSimpleName(); 
	/**
	 * Held weakly so the cached thumb can be collected once no list shows it; applyThumbDrawable
	 * rebuilds it whenever get() returns null.
	 */
	public static WeakReference<Drawable> sFastScrollThumb;
	
	public static void flush() {
		sFastScrollThumb = null;
	}
	
	private static void applyThumbDrawable(AbsListView list) {
		// Above API 19 nothing is done, so only two reflective paths remain: exactly 19 and below
		// 19.
		if (Build.VERSION.SDK_INT > 19) return;
		try {
			Field f = AbsListView.class.getDeclaredField("mFastScroller");
			f.setAccessible(true);
			Object  fastScrollerInstance = null;
			fastScrollerInstance = f.get(list);
			Field thumbDrawableField;
			if (Build.VERSION.SDK_INT == 19) {
				// The field name and type differ by level: on 19 the thumb is reached through a
				// field read back as an ImageView, below 19 through a Drawable field.
				thumbDrawableField = f.getType().getDeclaredField("mThumbImage");				
			}
			else {
				thumbDrawableField = f.getType().getDeclaredField("mThumbDrawable");
			}
	    	thumbDrawableField.setAccessible(true);
	    	Drawable drawable = null;
	    	if (sFastScrollThumb != null) drawable = sFastScrollThumb.get();
			if (drawable == null) {
				AutoColorDrawable thumbDrawable = new AutoColorDrawable(list.getContext(), list.getContext().getResources().getDrawable(R.drawable.fastscroll_thumb_custom), "holo_theme", "button_background_pressed");
				sFastScrollThumb = new WeakReference<Drawable>(thumbDrawable);
				drawable = thumbDrawable;
			}
			// Levels above 19 returned early, so this branch runs only on exactly 19.
			if (Build.VERSION.SDK_INT >= 19) {
				ImageView thumb = (ImageView) thumbDrawableField.get(fastScrollerInstance);
				thumb.setImageDrawable(drawable);
			}
			else {
		    	// Below 19 the thumb is set by calling the scroller's private
		    	// useThumbDrawable(Context, Drawable) instead of writing the field directly.
		    	Method useThumbDrawableMethod = fastScrollerInstance.getClass().getDeclaredMethod("useThumbDrawable", new Class<?>[] {Context.class, Drawable.class});
		    	useThumbDrawableMethod.setAccessible(true);
		    	useThumbDrawableMethod.invoke(fastScrollerInstance, new Object[]{list.getContext(), drawable});
			}
		} catch (Exception e) {
			// Any reflective failure, such as a missing field or method, a wrong cast or a null
			// scroller, is caught here and logged, and the list keeps the thumb it had.
			Log.e(TAG, "Error on fast scroll thumb: " + e.getCause());
		}
	}
	
	
	/** Enables/Disables the fastscroller setting the thumb. 
	 * Defines a listener on Kit Kat to keep the fast scrollbar always visible when fast scroll is on.
	 * */
	public static void setFastScrollEnabled(AbsListView list, boolean enabled) {
		if (list == null) { Log.e(TAG, "List is null"); return;}
		
		list.setFastScrollEnabled(enabled);
		if (enabled) {
			applyThumbDrawable(list);
		}
		if (Build.VERSION.SDK_INT >= 19) { //Always show fast scroll workaround
			if (enabled) {
				// Each enable installs a new listener, replacing any scroll listener already set
				// on the list.
				list.setOnScrollListener(new AbsListView.OnScrollListener() {
					private Handler handler = new Handler();
					private AbsListView scrolledView;
					
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
						ListAdapter adapter = view.getAdapter();
						// Lists with no adapter or with 20 or fewer items never force the bar
						// visible; for example 21 items qualify and 20 do not.
						boolean manyItems = adapter != null ? (adapter.getCount() > 20 ? true : false) : false;
						//Only show thumb on lists with more than 20 items
						if (manyItems) {
							// While the list is touched or flinging, the bar is forced visible and
							// any pending hide is cancelled so it does not disappear mid-scroll.
							if (scrollState != SCROLL_STATE_IDLE) {
								view.setFastScrollAlwaysVisible(true);
								handler.removeCallbacks(hideThumbRunnable);
							}
							else {
								scrolledView = view;
								// The view is stored for the runnable, which hides the bar 1000 ms
								// later unless a new scroll cancels it first.
								handler.postDelayed(hideThumbRunnable, 1000);
							}
						} else {
							handler.removeCallbacks(hideThumbRunnable);
						}
						
					}
					
					private Runnable hideThumbRunnable = new Runnable() {
						@Override
						public void run() {
							// scrolledView is cleared after hiding, so a hide that runs again
							// finds null and does nothing.
							if (scrolledView != null) {
								scrolledView.setFastScrollAlwaysVisible(false);
								scrolledView = null;
							}
						}
					};
					
					@Override
					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
						
					}
				});
			}
			else {
				// Disabling removes the listener, which also clears any scroll listener set on the
				// list elsewhere.
				list.setOnScrollListener(null);
			}
		}
	}

}
