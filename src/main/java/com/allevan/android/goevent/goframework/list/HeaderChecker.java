/*
 * Lets a list adapter ask row by row for the section title to show; setCursor gives the
 * implementation the cursor it works over.
 */
package com.allevan.android.goevent.goframework.list;

import android.content.Context;
import android.database.Cursor;

/**
 * Decides the section header of a list row. computeHeader writes it into reusable and returns it,
 * or returns an empty or null text when the row starts no section.
 */
public interface HeaderChecker<T> {
   StringBuilder computeHeader(Context context, Cursor cursor, StringBuilder reusable);

   void setCursor(Cursor cursor);
}
