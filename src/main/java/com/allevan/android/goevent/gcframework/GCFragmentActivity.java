/*
 * Base activity that forwards lifecycle, options-menu, search and start-activity calls to a
 * GOActivityHandler created in the constructor. onCreate applies a theme from the EXTRA_THEME
 * extra before calling super, builds a MenuBar with a back-arrow left button only when no theme
 * was given and an action bar exists, and hides the action bar when EXTRA_HIDE_ACTION_BAR is set.
 * getMenuBar and resetMenuBar expose that menu bar through the MenuBarOwner interface.
 */
package com.allevan.android.goevent.gcframework;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.allevan.android.goevent.gcframework.drawable.AutoColorDrawableAutoPressed;
import com.allevan.android.goevent.goframework.GOActivityHandler;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.root.mobile.menubar.MenuBar;
import com.allevan.android.goevent.root.mobile.menubar.MenuBarOwner;

import pt.optimus.optimusalive2011.R;

public abstract class GCFragmentActivity extends Activity implements MenuBarOwner {

    private GOActivityHandler activityHandler;
    private MenuBar menuBar;
    private ImageView customLeftButton;

    public GCFragmentActivity() {
        // Built in the constructor, so the handler exists before any lifecycle callback reaches
        // it.
        activityHandler = new GOActivityHandler(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        boolean hasTheme = false;

        if (getIntent() != null) {
            hasTheme = getIntent().hasExtra(GCIntent.EXTRA_THEME);
            if (hasTheme) {
                // The theme must be set before super.onCreate so it applies to the window.
                setTheme(getIntent().getIntExtra(GCIntent.EXTRA_THEME, R.style.Goevent));
            }
        }
        super.onCreate(savedInstanceState);

        // With a theme extra or no action bar, menuBar stays null and getMenuBar returns null.
        if (!hasTheme && getActionBar() != null) {

            customLeftButton = new ImageView(this);
            customLeftButton.setImageDrawable(new AutoColorDrawableAutoPressed(this, "menubar_button_modalarrow", "menubar_global"));
            customLeftButton.setContentDescription(GOTextManager.from(this).getString(100101));
            customLeftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The arrow closes the activity.
                    finish();
                }
            });

            menuBar = new MenuBar(this, customLeftButton, null);
        }

        if (getIntent().getBooleanExtra(GCIntent.EXTRA_HIDE_ACTION_BAR, false)) {
            getActionBar().hide();
        }

        // The handler sees onCreate only after the theme and menu bar are in place.
        activityHandler.onCreate(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The handler gets the first chance; the framework default runs only when it reports the
        // item as not handled.
        return (!activityHandler.onOptionsItemSelected(item)) ? super.onOptionsItemSelected(item) : true;
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        activityHandler.onContentChanged();
    }

    @Override
    protected void onStart() {
        // Each lifecycle override calls super first, then the handler.
        super.onStart();
        activityHandler.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityHandler.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        activityHandler.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        activityHandler.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        activityHandler.onDestroy();
    }

    @Override
    public boolean onSearchRequested() {
        return activityHandler.onSearchRequested();
    }

    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // The handler is told only after the activity has been started.
        activityHandler.startActivity(intent);
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        activityHandler.startActivityForResult(intent, requestCode);
    }

    public boolean onFastBackgroundDrawingRequested() {
        // Defaults to true; GCOneFragmentActivity reads its answer from the intent instead.
        return true;
    }

    public Object getGoeventService(String name) {
        return activityHandler.getGoeventService(name);
    }


    @Override
    public MenuBar getMenuBar() {
        return menuBar;
    }

    @Override
    public void resetMenuBar() {
        // Restores the original back arrow if another left button was set; needs menuBar to have
        // been built in onCreate.
        if (menuBar.getCustomLeftButton() != customLeftButton) {
            menuBar.setCustomLeftButton(customLeftButton);
        }
    }

}
