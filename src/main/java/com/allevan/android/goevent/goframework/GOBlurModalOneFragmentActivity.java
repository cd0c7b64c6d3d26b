/*
 * Shows a single fragment as a full-screen modal with no action bar, a black window and a blurred
 * frame behind the content. It closes when the close button is tapped or when a mostly downward
 * fling starts on that button. Touches on the button are fed to a GestureDetector and then
 * returned as unhandled, so the click listener still fires. The layout comes from
 * getBaseContentIdResId, and onFastBackgroundDrawingRequested returns false, which opts out of the
 * standard background that GOActivityHandler.onCreate paints for activities returning true.
 */
package com.allevan.android.goevent.goframework;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.allevan.android.goevent.gcframework.GCIntent;
import com.allevan.android.goevent.gcframework.util.GCBlurEffectUtils;
import com.allevan.android.goevent.goframework.manager.GOImageManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;

import pt.optimus.optimusalive2011.R;

public class GOBlurModalOneFragmentActivity extends GOOneFragmentActivity {
	private GestureDetector gestureDetector;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if(getActionBar()!=null){
        	getActionBar().hide();
        }
        
        final ImageView closeButton = (ImageView) findViewById(R.id.close);
        closeButton.setImageDrawable((GOImageManager.from(this).getDesignAutocoloredDrawable("modaldialog_button_close")));
        closeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        closeButton.setContentDescription(GOTextManager.from(this).getString(105));
        
        // The listener is attached before gestureDetector is assigned below; touches only arrive
        // after onCreate returns, so the field is set by then.
        closeButton.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				gestureDetector.onTouchEvent(event);
				// Returning false leaves the event for the click listener, so a tap still closes
				// the modal.
				return false;
			}
		});
        
        gestureDetector = new GestureDetector(this, new FlingDismissListener());
        
        // With the button gone, fling-to-dismiss is gone too, because the detector only ever sees
        // touches on that button.
        if(getIntent().getBooleanExtra(GCIntent.EXTRA_HIDE_DISMISS_ARROW,false)){
        	closeButton.setVisibility(View.GONE);
        }
        
        
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        GCBlurEffectUtils.executeBlurAsyncTask(findViewById(R.id.frame));
    }
	
	
	@Override
	protected int getBaseContentIdResId() {
		return R.layout.go_modal_blurred_base_fragment;
	}
	
	@Override
	public boolean onFastBackgroundDrawingRequested() {
		return false;
	}
	
	// Closes the modal on a mostly vertical downward fling
	private class FlingDismissListener extends GestureDetector.SimpleOnGestureListener{
		@Override
		public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
			// A fling with velocityY 1200 and velocityX 300 is downward and mostly vertical, so it
			// finishes; velocityY -1200 (upward) or velocityX 1500 does not.
			if(Math.abs(velocityY)>Math.abs(velocityX) && velocityY>0){
				finish();
			}
			return super.onFling(event1, event2, velocityX, velocityY);
		}
	}

}
