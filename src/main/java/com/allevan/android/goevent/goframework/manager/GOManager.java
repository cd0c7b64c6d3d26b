/*
 * The common contract of the app's singleton managers, which lets them all be reset through flush.
 */
package com.allevan.android.goevent.goframework.manager;

import android.content.Context;

/**
 * A manager kept by GoeventApplication; flush reloads what it holds (after an update, for one).
 */
public interface GOManager {
   void flush( Context context );
}
