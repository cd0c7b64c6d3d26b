/*
 * Uses two fragment systems: the drawer menus are support fragments, and the content screens are
 * platform fragments in R.id.content_frame, so lookups, the back stack and result forwarding go
 * through both managers. GOHomeActivity.State receives this activity in onCreate, and the
 * GOHomeActivity methods below are its hooks for the splash view, the pub view and the final step.
 * GOActivityHandler gets every lifecycle callback and answers service lookups. The onboarding flag
 * in shared preferences decides whether the right menu exists and whether the drawers can be
 * swiped open.
 */
package com.allevan.android.goevent.root.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.allevan.android.goevent.derivation.onboarding.GOOnboardingFragment;
import com.allevan.android.goevent.gcframework.GCIntent;
import com.allevan.android.goevent.gcframework.drawable.AutoColorDrawableAutoPressed;
import com.allevan.android.goevent.goframework.GOActivityHandler;
import com.allevan.android.goevent.goframework.GOBaseActivity;
import com.allevan.android.goevent.goframework.GOFragment;
import com.allevan.android.goevent.goframework.GOFragmentWrapper;
import com.allevan.android.goevent.goframework.manager.GOBeaconManager;
import com.allevan.android.goevent.goframework.manager.GOColocatorManager;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.goframework.util.PermissionHelper;
import com.allevan.android.goevent.root.GOHomeActivity;
import com.allevan.android.goevent.root.mobile.menubar.MenuBar;
import com.allevan.android.goevent.root.mobile.menubar.MenuBarOwner;

import pt.optimus.optimusalive2011.R;

/**
 * The launcher: splash, then the feature screens in R.id.content_frame between the left menu
 * (LeftMenuFragment) and the right menu (RightMenuFragment); onboarding on the first start.
 */
public class GOMainMobileActivity extends FragmentActivity implements GOHomeActivity, GOBaseActivity, MenuBarOwner {

   /**
    * When this extra or the post-onboarding restart extra is true, onCreate forces State to its
    * end state before handling the intent.
    */
   private static final String EXTRA_LANGUAGE_CHANGED = "com.allevan.android.goevent.LANGUAGE_CHANGED";

   private final GOActivityHandler activityHandler = new GOActivityHandler(this);
   /**
    * Holds a reference to this activity from onCreate to onDestroy, and its progress is saved and
    * restored across recreation.
    */
   private final GOHomeActivity.State state = new GOHomeActivity.State();
   private DrawerLayout drawer;
   private MenuBar menuBar;
   private ImageView leftButton;
   private ImageView rightButton;
   /** A merged content update (GOUpdateService) makes the screens anew on the new data. */
   private final BroadcastReceiver otaReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         // recreate rebuilds the activity through onSaveInstanceState and a new onCreate, so the
         // fragments and State come back from saved state.
         recreate();
      }
   };

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.main_mobile);
      activityHandler.onCreate(savedInstanceState);

      drawer = (DrawerLayout) findViewById(R.id.slidingmenumain);
      // Only the right menu hears of opening and closing; the left menu gets no callback.
      drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
         @Override
         public void onDrawerOpened(View drawerView) {
            if (drawerView.getId() == R.id.right_menu_frame && rightMenu() != null) {
               rightMenu().onOpen();
            }
         }

         @Override
         public void onDrawerClosed(View drawerView) {
            if (drawerView.getId() == R.id.right_menu_frame && rightMenu() != null) {
               rightMenu().onClosed();
            }
         }
      });
      leftButton = menuButton(R.id.menubar_left_menu, "menubar_button_leftmenu", GravityCompat.START);
      rightButton = menuButton(R.id.menubar_right_menu, "menubar_button_rightmenu", GravityCompat.END);
      // Both buttons are kept so that resetMenuBar can restore them after a screen replaces them.
      menuBar = new MenuBar(this, leftButton, rightButton);

      boolean onboarded = isOnboardingCompleted();
      // Menus are added only on a fresh start; after recreation the fragment manager restores
      // them.
      if (savedInstanceState == null) {
         FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
               .replace(R.id.left_menu_frame, new LeftMenuFragment());
         // Before onboarding no right menu is created, so rightMenu() returns null and the drawer
         // listeners check for that.
         if (onboarded) {
            Bundle args = new Bundle();
            args.putBoolean(RightMenuFragment.EXTRA_IS_RIGHT_MENU, true);
            RightMenuFragment rightMenu = new RightMenuFragment();
            rightMenu.setArguments(args);
            transaction.replace(R.id.right_menu_frame, rightMenu);
         }
         // commitNow adds the menus synchronously, so the left menu lookup just below finds it;
         // with an asynchronous commit it would still be missing.
         transaction.commitNow();
         if (onboarded) {
            ((LeftMenuFragment) getSupportFragmentManager().findFragmentById(R.id.left_menu_frame)).open(0);
         }
      }
      if (!onboarded) {
         // Locked closed, neither drawer can be swiped open, but openDrawer from the menu buttons
         // still works.
         drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
      }

      state.activity = this;
      // Restored first, so the forced end state and the new intent apply on top of any saved
      // progress.
      state.restoreState(savedInstanceState);
      Intent intent = getIntent();
      if (intent.getBooleanExtra(EXTRA_LANGUAGE_CHANGED, false)
            || intent.getBooleanExtra(GOOnboardingFragment.EXTRA_RESTART_AFTER_ONBOARDING, false)) {
         state.forceEndState();
      }
      state.handleIntent(intent);
      state.processNextState();
      // Registered only after startup is set up, and unregistered in onDestroy.
      LocalBroadcastManager.getInstance(this).registerReceiver(otaReceiver, new IntentFilter(GCIntent.ACTION_OTA));
   }

   /**
    * Builds the menu bar button for the drawer at gravity. A tap closes that drawer if it is open;
    * otherwise it closes both and opens this one, so at most one drawer is open at a time.
    */
   private ImageView menuButton(int id, String imageName, final int gravity) {
      ImageView button = new ImageView(this);
      button.setId(id);
      button.setImageDrawable(new AutoColorDrawableAutoPressed(this, imageName, "menubar_global"));
      // 12dp by hand: at density 3 the side padding is 36 px, with none at top and bottom.
      int padding = (int) (12 * getResources().getDisplayMetrics().density);
      button.setPadding(padding, 0, padding, 0);
      button.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            if (drawer.isDrawerOpen(gravity)) {
               drawer.closeDrawer(gravity);
            } else {
               drawer.closeDrawers();
               drawer.openDrawer(gravity);
            }
         }
      });
      return button;
   }

   private boolean isOnboardingCompleted() {
      // False until the onboarding key has been written, including on a first start when the
      // preferences are empty.
      return getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE).getBoolean(GOUtils.getOnboardingKey(), false);
   }

   private RightMenuFragment rightMenu() {
      return (RightMenuFragment) getSupportFragmentManager().findFragmentById(R.id.right_menu_frame);
   }

   /**
    * Content screens are platform fragments, so they are looked up with getFragmentManager rather
    * than the support manager.
    */
   private android.app.Fragment content() {
      return getFragmentManager().findFragmentById(R.id.content_frame);
   }

   /**
    * Needs a public no-argument constructor. onFragmentActive is called before the screen is
    * shown, and any reflection failure returns null, after which both callers do nothing.
    */
   private GOFragment newFragment(Class<? extends GOFragment> fragmentClass, Bundle args) {
      try {
         GOFragment fragment = fragmentClass.getConstructor().newInstance();
         fragment.setArguments(args);
         fragment.onFragmentActive();
         return fragment;
      } catch (Exception e) {
         return null;
      }
   }

   /** Shows the screen in the content frame above the current one (back returns to it). */
   public void pushFragment(GOFragment from, Class<? extends GOFragment> fragmentClass, Bundle args) {
      GOFragment fragment = newFragment(fragmentClass, args);
      if (fragment != null) {
         android.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
         // Animations stay on unless the args ask for none; null args keep them.
         if (args == null || !args.getBoolean(GOFragment.ARGS_NO_TRANSITION_ANIMATION, false)) {
            transaction.setCustomAnimations(R.animator.fade_in_set, R.animator.fade_out_set, R.animator.fade_in_set, R.animator.fade_out_set);
         }
         // commitAllowingStateLoss lets the push happen after onSaveInstanceState without
         // throwing, at the cost of losing it if the activity is later restored.
         transaction.replace(R.id.content_frame, fragment).addToBackStack(null).commitAllowingStateLoss();
      }
   }

   /** Shows the screen in the content frame in place of the current ones. */
   public void replaceFragment(Class<? extends GOFragment> fragmentClass, Bundle args) {
      GOFragment fragment = newFragment(fragmentClass, args);
      if (fragment != null) {
         // A null name with INCLUSIVE pops every pushed screen, so the new screen becomes the only
         // one and back no longer steps through old screens.
         getFragmentManager().popBackStackImmediate(null, android.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
         // Screens may have changed the bar, so it goes back to the drawer buttons before the new
         // screen arrives.
         resetMenuBar();
         getFragmentManager().beginTransaction().setCustomAnimations(R.animator.fade_in_set, R.animator.fade_out_set)
               .replace(R.id.content_frame, fragment).commitAllowingStateLoss();
         // Both drawers close so the new screen is visible.
         drawer.closeDrawers();
      }
   }

   // GOHomeActivity

   @Override
   public View inflateSplashscreenView() {
      // The action bar is hidden for the splash; onAllStateProcessed shows it again once
      // onboarding is complete.
      if (getActionBar() != null) {
         getActionBar().hide();
      }
      // With attach true, inflate returns main_root, so the splash view is looked up inside it by
      // id.
      return getLayoutInflater().inflate(R.layout.splash_screen, (ViewGroup) findViewById(R.id.main_root), true)
            .findViewById(R.id.splash_screen);
   }

   @Override
   public View getSplashscreenView() {
      return findViewById(R.id.splash_screen);
   }

   @Override
   public View inflatePubView() {
      // As for the splash, inflate returns the root, so the pub view is found by id.
      return getLayoutInflater().inflate(R.layout.pub_view, (ViewGroup) findViewById(R.id.main_root), true)
            .findViewById(R.id.pub_view);
   }

   @Override
   public View getPubView() {
      return findViewById(R.id.pub_view);
   }

   /** The main view is shown: onboarding on the first start, else the action bar and beacons. */
   @Override
   public void onAllStateProcessed() {
      // Read from preferences again here rather than taking the value computed in onCreate.
      if (!isOnboardingCompleted()) {
         if (getActionBar() != null) {
            getActionBar().hide();
         }
         state.onboardingDisplayed = true;
         // A recreated activity may already show the onboarding, so it is added only when the
         // content frame holds something else.
         if (!(content() instanceof GOOnboardingFragment)) {
            getFragmentManager().beginTransaction().replace(R.id.content_frame, new GOOnboardingFragment()).commitAllowingStateLoss();
         }
      } else {
         if (getActionBar() != null) {
            getActionBar().show();
         }
         // Beacon monitoring and the colocator start only once onboarding is complete.
         GOBeaconManager.from(this).checkPermissionToStartMonitoring(this);
         GOColocatorManager.from(this).startStopIfNeeded();
      }
   }

   // GOBaseActivity

   @Override
   public Object getGoeventService(String name) {
      return activityHandler.getGoeventService(name);
   }

   @Override
   public boolean onFastBackgroundDrawingRequested() {
      return true;
   }

   @Override
   public String getMetricsViewName() {
      return "NO_ANALYTICS";
   }

   // MenuBarOwner

   @Override
   public MenuBar getMenuBar() {
      return menuBar;
   }

   @Override
   public void resetMenuBar() {
      // Puts back the drawer buttons built in onCreate, undoing any custom buttons a screen set.
      menuBar.setCustomLeftButton(leftButton);
      menuBar.setCustomRightButton(rightButton);
      menuBar.resetCenterView();
   }

   // lifecycle, results

   @Override
   protected void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      // Later getIntent calls see this intent rather than the launch one.
      setIntent(intent);
      state.handleIntent(intent);
   }

   @Override
   protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // State's progress goes into the same bundle that onCreate later passes to restoreState.
      state.saveState(outState);
   }

   @Override
   protected void onStart() {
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
      // Unregistered here, so a late broadcast cannot call recreate on a destroyed activity.
      LocalBroadcastManager.getInstance(this).unregisterReceiver(otaReceiver);
      state.releaseMediaPlayer();
      // Drops State's reference to the destroyed activity.
      state.activity = null;
      activityHandler.onDestroy();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // The handler gets the first chance at a menu item; the platform gets it only when the
      // handler declines.
      return activityHandler.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
   }

   @Override
   public void onBackPressed() {
      // Back first closes an open drawer, then lets a wrapping content screen consume it, and only
      // then pops the back stack or finishes.
      if (drawer.isDrawerOpen(GravityCompat.START) || drawer.isDrawerOpen(GravityCompat.END)) {
         drawer.closeDrawers();
      } else if (!(content() instanceof GOFragmentWrapper) || !((GOFragmentWrapper) content()).onBackPressed()) {
         super.onBackPressed();
      }
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // For example, 0x10005 shifts to 1 and stops here, while a plain 5 shifts to 0 and goes on.
      if ((requestCode >> 16) != 0) {
         return; // a support fragment's own request: delivered by super
      }
      // The Bluetooth request is handled here and goes no further; monitoring starts only when the
      // user agreed.
      if (requestCode == GOBeaconManager.REQUEST_CODE_ENABLE_BLUETOOTH) {
         if (resultCode == RESULT_OK) {
            GOBeaconManager.from(this).startMonitoring();
         }
         return;
      }
      // Any other plain code goes to every support fragment and then to the content screen, so one
      // result can reach several of them.
      for (Fragment fragment : getSupportFragmentManager().getFragments()) {
         fragment.onActivityResult(requestCode, resultCode, data);
      }
      if (content() != null) {
         content().onActivityResult(requestCode, resultCode, data);
      }
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      // The same upper-16-bit routing as in onActivityResult.
      if ((requestCode >> 16) != 0) {
         return;
      }
      // Requests made directly on this activity, such as the popup's repeat request through
      // ActivityCompat, arrive here with plain codes and reach PermissionHelper first.
      PermissionHelper.with(this).onRequestPermissionsResult(requestCode, permissions, grantResults);
      for (Fragment fragment : getSupportFragmentManager().getFragments()) {
         fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
      if (content() != null) {
         content().onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
   }
}
