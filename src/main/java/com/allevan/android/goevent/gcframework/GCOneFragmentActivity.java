/*
 * Hosts a single fragment in the R.id.fragment container of a base layout. The starting intent
 * names the fragment class in EXTRA_CLASS and its arguments in EXTRA_ARGS; on first creation
 * onCreate builds it through its no-argument constructor, and any failure finishes the activity.
 * replaceFragment later swaps in another fragment with a fade. Search, back and activity results
 * are routed to whatever fragment is in the container, and the title and fast-background flag come
 * from intent extras.
 */
package com.allevan.android.goevent.gcframework;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allevan.android.goevent.goframework.GOFragment;
import com.allevan.android.goevent.goframework.GOFragmentWrapper;

import pt.optimus.optimusalive2011.R;

public class GCOneFragmentActivity extends GCFragmentActivity {

    /**
     * Holds the Class object itself; the class needs a public no-argument constructor.
     */
    public static final String EXTRA_CLASS = "com.allevan.android.goevent.activity.EXTRA_CLASS";
    public static final String EXTRA_ARGS = "com.allevan.android.goevent.activity.EXTRA_ARGS";
    public static final String EXTRA_TITLE = "com.allevan.android.goevent.activity.EXTRA_TITLE";
    /**
     * Defaults to true when absent.
     */
    public static final String EXTRA_FAST_BACKGROUND = "com.allevan.android.goevent.activity.EXTRA_FAST_BACKGROUND";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setTitle shows the title in getMenuBar(), which is only built when the intent carried no
        // EXTRA_THEME; with a theme the title is not shown.
        if (getIntent().hasExtra(EXTRA_TITLE)) {
            setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        }

        FragmentManager fragmentManager = getFragmentManager();

        // Must precede the lookup below, which fails with IllegalArgumentException if the layout
        // has no R.id.fragment.
        setContentView(getBaseContentIdResId());

        if (findViewById(R.id.fragment) == null) {
            throw new IllegalArgumentException("Your base content XML need to have a R.id.fragment item...");
        }

        // On re-creation the FragmentManager restores the fragment from saved state, so adding it
        // again here would create a duplicate.
        if (savedInstanceState == null) {
            // During initial setup, plug in the fragment given by the intent.

            FragmentTransaction fragmentTransaction = null;
            try {
                fragmentTransaction = fragmentManager.beginTransaction();
                // Without EXTRA_CLASS this is null, getConstructor throws, and the catch finishes
                // the activity.
                Class fragmentClass = (Class) getIntent().getSerializableExtra(EXTRA_CLASS);
                Bundle args = getIntent().getParcelableExtra(EXTRA_ARGS);

                Fragment fragment = (Fragment) fragmentClass.getConstructor().newInstance();
                fragment.setHasOptionsMenu(true);
                fragment.setArguments(args);

                // Tagged with the class name, so it can also be found by tag.
                fragmentTransaction.replace(R.id.fragment, fragment, fragmentClass.getName());
                // Allows the commit even if the activity's state has already been saved.
                fragmentTransaction.commitAllowingStateLoss();

                if (fragment instanceof GOFragmentWrapper) {
                    ((GOFragmentWrapper) fragment).onFragmentActive();
                }

            } catch (Exception e) {
                // Covers a missing class, a class with no public no-argument constructor and a
                // class that is not a Fragment.
                finish();
            }
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // Without a menu bar the title is dropped, since super.setTitle is not called.
        if (getMenuBar() != null) {

            TextView view = new TextView(this);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            view.setGravity(Gravity.CENTER_VERTICAL);
            view.setTypeface(Typeface.DEFAULT_BOLD);
            view.setEllipsize(TextUtils.TruncateAt.END);
            view.setText(title);

            getMenuBar().setCenterView(view);
        }
    }

    /**
     * Returns the new fragment, or null after finishing the activity on failure; the transaction
     * is not added to the back stack, so back does not bring the old fragment back.
     */
    public Fragment replaceFragment(Class<? extends GOFragment> fragmentClass, Bundle args) {
        FragmentManager fragmentManager = getFragmentManager();

        FragmentTransaction fragmentTransaction = null;


        try {

            fragmentTransaction = fragmentManager.beginTransaction();

            GCFragment fragment = null;

            fragment = fragmentClass.getConstructor().newInstance();
            fragment.setHasOptionsMenu(true);
            fragment.setArguments(args);
            // Set before replace so the fade applies to this replacement.
            fragmentTransaction.setCustomAnimations(R.animator.fade_in_set, R.animator.fade_out_set);

            fragmentTransaction.replace(R.id.fragment, fragment);
            fragmentTransaction.commitAllowingStateLoss();

            // Marked active right after the commit is scheduled, without waiting for it to run.
            fragment.onFragmentActive();

            return fragment;

        } catch (Exception e) {
            finish();
        }

        return null;
    }

    @Override
    public boolean onSearchRequested() {
        // A hosted GOFragmentWrapper handles the search; any other fragment leaves it to the activity.
        Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment);
        return fragment instanceof GOFragmentWrapper ? ((GOFragmentWrapper) fragment).onSearchRequested() : super.onSearchRequested();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Assumes a fragment is in the container; this is how GOOnboardingFragment receives
        // Facebook login results.
        getFragmentManager().findFragmentById(R.id.fragment).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onFastBackgroundDrawingRequested() {
        // The fast background stays on unless the intent sets this extra to false.
        return getIntent().getBooleanExtra(EXTRA_FAST_BACKGROUND, true);
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment);
        // A hosted GOFragmentWrapper may consume back; the activity handles it when there is no
        // such fragment or it declines.
        if (!(fragment instanceof GOFragmentWrapper) || !((GOFragmentWrapper) fragment).onBackPressed()) {
            super.onBackPressed();
        }
    }

    /**
     * Subclasses may return another layout, which must still contain R.id.fragment.
     */
    protected int getBaseContentIdResId() {
        return R.layout.go_base_fragment;
    }
}
