package com.allevan.android.goevent.goframework.util;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Turns a cursor into a list off the main thread and hands it to the listener on the main thread.
 * Listener and context are held weakly.
 */
public abstract class AbstractCursorAsyncTask extends AsyncTask<Cursor, Void, List> {

    public static interface OnCompleteListener {
        public void onComplete(List items);
    }

    private static final String tag = AbstractCursorAsyncTask.class.getSimpleName();

    /** Keep a weak reference to our listener so we don't necessarily hold up any GC. */
    private WeakReference<OnCompleteListener> listenerRef;
    private WeakReference<Context> contextRef;

    public AbstractCursorAsyncTask(Context context, OnCompleteListener listener) {
        this.listenerRef = new WeakReference<OnCompleteListener>(listener);
        this.contextRef = new WeakReference<Context>(context);
    }

    /**
     * If you want to end your activity but want to ensure your results never
     * trigger a listener, call this method from your onDestroy().
     */
    public void clearListener() {
        // With no reference left, onPostExecute logs and discards the result.
        this.listenerRef = null;
    }

    @Override
    protected List doInBackground(Cursor... params) {
        // If the context has been collected, or no cursor was passed, the task yields null without
        // reading a cursor. Only the first cursor is used.
        Context context = null == contextRef ? null : contextRef.get();
        if (null != context && params.length > 0) {
            return doPrepareItems(context, params[0]);
        }

        return null;
    }

    @Override
    protected void onPostExecute(List result) {
        // A collected or cleared listener means the result is logged and discarded.
        OnCompleteListener listener = null == listenerRef ? null : listenerRef.get();
        if (null != listener) {
            listener.onComplete(result);
        } else {
            Log.i(tag, "Dropping results on the floor");
        }
    }

    protected abstract List doPrepareItems(Context c, Cursor cursor);
}
