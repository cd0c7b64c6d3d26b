package com.allevan.android.goevent.goframework.widget.adapter;

/** Marks the adapters that fill list cells from a cursor; nothing is called through it. */
public interface BaseCursorAdapter {
}
