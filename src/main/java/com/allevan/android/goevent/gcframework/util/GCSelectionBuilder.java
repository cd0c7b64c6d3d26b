/*
 * Accumulates a table name, a selection string and its arguments, then runs query or delete on a
 * SQLiteDatabase with them.
 */
package com.allevan.android.goevent.gcframework.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds a selection for one table, from several where() clauses that are ANDed together.
 */
public class GCSelectionBuilder {
	private String table;
	private final StringBuilder selection = new StringBuilder();
	private final List<String> selectionArgs = new ArrayList<String>();

	public GCSelectionBuilder table(String table) {
		this.table = table;
		return this;
	}

	/**
	 * Appends a clause, ANDed with the earlier ones. An empty selection is ignored.
	 */
	public GCSelectionBuilder where(String selection, String... selectionArgs) {
		if (TextUtils.isEmpty(selection)) {
			return this;
		}
		if (this.selection.length() > 0) {
			this.selection.append(" AND ");
		}
		// Parentheses keep an OR inside a clause grouped. where("a = ?", "1").where("b = ? OR c =
		// ?", "2", "3") gives "(a = ?) AND (b = ? OR c = ?)" with args 1, 2, 3.
		this.selection.append("(").append(selection).append(")");
		if (selectionArgs != null) {
			// Arguments keep their call order, which must match the order of the ? placeholders.
			this.selectionArgs.addAll(Arrays.asList(selectionArgs));
		}
		return this;
	}

	private String getSelection() {
		// With no clauses the selection is null, so query returns every row and delete removes
		// every row.
		return selection.length() > 0 ? selection.toString() : null;
	}

	private String[] getSelectionArgs() {
		return selectionArgs.isEmpty() ? null : selectionArgs.toArray(new String[selectionArgs.size()]);
	}

	public Cursor query(SQLiteDatabase db, String[] columns, String orderBy) {
		return db.query(table, columns, getSelection(), getSelectionArgs(), null, null, orderBy);
	}

	public int delete(SQLiteDatabase db) {
		return db.delete(table, getSelection(), getSelectionArgs());
	}
}
