package com.allevan.android.goevent.root.mobile.menubar;

/**
 * An activity that shows a MenuBar.
 */
public interface MenuBarOwner {
   /** Null when the activity has no action bar. */
   MenuBar getMenuBar();

   /** Puts back the activity's own buttons. */
   void resetMenuBar();
}
