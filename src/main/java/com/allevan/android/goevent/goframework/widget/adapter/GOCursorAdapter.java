/*
 * Adapts an Android Cursor to a list adapter and can hide chosen rows without changing the cursor
 * itself. Each constructor makes the data set observer and then calls init, which stores the
 * cursor, resolves the id column and registers both observers on it. Every position-based call
 * first maps the adapter position to a cursor row through the sorted hiddenPositions list, then
 * moves the shared cursor there. The dataValid flag is shared state: init and changeCursor set it,
 * the data set observer toggles it, and a content change sets it from the requery result.
 * Subclasses supply newView and bindView.
 */
package com.allevan.android.goevent.goframework.widget.adapter;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class GOCursorAdapter extends BaseAdapter {

	/**
	 * Sentinel idColumn value meaning the "_id" column is looked up by name; it is kept in
	 * idColumn so changeCursor can repeat the lookup for each new cursor.
	 */
	public static final int MODE_AUTO = -2;
	private boolean autoRequery;
	private Cursor cursor;
	private Context context;
	/**
	 * False with no cursor, after onInvalidated, or when a requery fails; while false getCount
	 * reports 0 and getView throws.
	 */
	private boolean dataValid;

	private DataSetObserver dataSetObserver;
	/**
	 * Resolved column read by getItemId; -1 when there is no cursor.
	 */
	private int idColumnIndex;
	/**
	 * Requested column or MODE_AUTO, kept so the index can be resolved again when the cursor
	 * changes.
	 */
	private int idColumn;
	private CursorContentObserver contentObserver;
    /**
     * Holds cursor positions, not adapter positions, ascending as translatePosition needs. Cleared
     * whenever the cursor is replaced.
     */
    private List<Integer> hiddenPositions = new ArrayList<Integer>();

	public GOCursorAdapter(Context context, Cursor cursor) {
		this.dataSetObserver = new CursorDataSetObserver();
        init(context, cursor, MODE_AUTO, true);
	}

	public GOCursorAdapter(Context context, Cursor cursor,
			int idColumn) {
		this.dataSetObserver = new CursorDataSetObserver();
		init(context, cursor, idColumn, true);
	}

	public GOCursorAdapter(Context context, Cursor cursor, int idColumn, boolean autoRequery) {
		this.dataSetObserver = new CursorDataSetObserver();
		init(context, cursor, idColumn, autoRequery);
	}

	public GOCursorAdapter(Context context, Cursor cursor, boolean autoRequery) {
		this.dataSetObserver = new CursorDataSetObserver();
		init(context, cursor, MODE_AUTO, autoRequery);
	}

	/**
	 * Creates a fresh content observer each call, but registers observers only when a cursor is
	 * given; with a null cursor the adapter starts empty and invalid.
	 */
	protected void init(Context context, Cursor cursor, int idColumn, boolean autoRequery) {
		boolean hasCursor;
		if (cursor != null) {
			hasCursor = true;
		} else {
			hasCursor = false;
		}
		this.autoRequery = autoRequery;
		this.cursor = cursor;
		this.dataValid = hasCursor;
		this.context = context;
		this.idColumn = idColumn;
		if (!hasCursor) {
			this.idColumnIndex = -1;
		} else {
			if (MODE_AUTO == idColumn) {
				// getColumnIndexOrThrow throws IllegalArgumentException when the cursor has no
				// "_id" column.
				this.idColumnIndex = cursor.getColumnIndexOrThrow("_id");
			} else {
				this.idColumnIndex = idColumn;
			}
		}
		this.contentObserver = new CursorContentObserver();
		if (hasCursor) {
			cursor.registerContentObserver(this.contentObserver);
			cursor.registerDataSetObserver(this.dataSetObserver);
		}
	}

	public int getIdColumnIndex() {
		return this.idColumnIndex;
	}

	public Cursor getCursor() {
		return this.cursor;
	}

	public int getCount() {
		if (this.dataValid && this.cursor != null) {
			// Hidden rows are subtracted, so a cursor of 10 rows with 2 hidden reports 8.
			return this.cursor.getCount() - hiddenPositions.size();
		} else {
			return 0;
		}
	}

    // Maps an adapter position to a cursor position, skipping the hidden ones
    private int translatePosition(int position) {
        // Walks the ascending hidden list and shifts past each hidden row at or below the running
        // value; with hidden [1,3], position 2 becomes 3 at row 1, then 4 at row 3. Unsorted input
        // would give wrong rows.
        int translated = position;
        for (int i : hiddenPositions) {
            if (translated >= i) {
                translated++;
            }
        }
        return translated;
    }

    public void ignorePositionInAdapter(int position) {
        // Takes an adapter position, so it hides the row currently shown there, not the raw cursor
        // row of that number.
        int i = translatePosition(position);
        // Skipping duplicates keeps getCount from subtracting the same row twice; the sort keeps
        // the order translatePosition needs. No observers are notified here.
        if(!hiddenPositions.contains(i)) {
            hiddenPositions.add(i);
            Collections.sort(hiddenPositions);
        }
    }

	public Object getItem(int position) {
        int i = translatePosition(position);

		if (this.dataValid && this.cursor != null) {
			// Returns the shared cursor itself, so the item's row changes whenever another call
			// moves the cursor.
			this.cursor.moveToPosition(i);
			return this.cursor;
		} else {
			return null;
		}
	}

	public long getItemId(int position) {
        int i = translatePosition(position);
        // A failed move, such as a translated position past the end, yields id 0.
        if (this.dataValid && this.cursor != null
                && this.cursor.moveToPosition(i)) {
			return this.cursor.getLong(this.idColumnIndex);
		} else {
			return 0L;
		}
	}

	public boolean hasStableIds() {
		return true;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
        int i = translatePosition(position);
        if (!this.dataValid)
			throw new IllegalStateException(
					"this should only be called when the cursor is valid");
		// Unlike getDropDownView, a failed move is an error here.
		if (!this.cursor.moveToPosition(i)) {
			throw new IllegalStateException("couldn't move cursor to position "
					+ i);
		}
		// A recycled view is reused and only rebound, so bindView must reset everything it sets.
		if (convertView == null) {
			convertView = newView(this.context, this.cursor, parent);
		}
		bindView(convertView, this.context, this.cursor);
		return convertView;
	}

	public View getDropDownView(int position, View convertView, ViewGroup parent) {
        int i = translatePosition(position);
        View view;
		if (this.dataValid) {
			// The move result is ignored here, and an invalid adapter returns null instead of
			// throwing.
			this.cursor.moveToPosition(i);
			if (convertView == null) {
				convertView = newDropDownView(this.context,
						this.cursor, parent);
			}
			bindView(convertView, this.context, this.cursor);
			view = convertView;
		} else {
			view = null;
		}
		return view;
	}

	/**
	 * Drop-down rows use the same view as normal rows unless a subclass overrides this.
	 */
	public View newDropDownView(Context context, Cursor cursor,
			ViewGroup parent) {
		return newView(context, cursor, parent);
	}

	public abstract void bindView(View view, Context context,
			Cursor cursor);

	public abstract View newView(Context context, Cursor cursor,
			ViewGroup parent);

	public void changeCursor(Cursor cursor) {
		// Passing the current cursor again does nothing; otherwise the old cursor is unregistered
		// and closed, so the adapter owns every cursor handed to it.
		if (cursor != this.cursor) {
            // Hidden positions name rows of the old cursor and would point at unrelated rows in
            // the new one.
            hiddenPositions.clear();
            if (this.cursor != null) {
				this.cursor.unregisterContentObserver(this.contentObserver);
				this.cursor.unregisterDataSetObserver(this.dataSetObserver);
				this.cursor.close();
			}
			this.cursor = cursor;
			if (cursor != null) {
				cursor.registerContentObserver(this.contentObserver);
				cursor.registerDataSetObserver(this.dataSetObserver);
				if (MODE_AUTO == this.idColumn) {
					this.idColumnIndex = cursor.getColumnIndexOrThrow("_id");
				} else {
					this.idColumnIndex = this.idColumn;
				}
				this.dataValid = true;
				notifyDataSetChanged();
			} else {
				this.idColumnIndex = -1;
				this.dataValid = false;
				// A null cursor invalidates the list instead of just reporting a change.
				notifyDataSetInvalidated();
			}
		}
	}

	/**
	 * Returns "" for null and otherwise the cursor's own toString.
	 */
	public CharSequence convertToString(Cursor cursor) {
		CharSequence value;
		if (cursor == null) {
			value = "";
		} else {
			value = cursor.toString();
		}
		return value;
	}

	private class CursorContentObserver extends ContentObserver {
		public CursorContentObserver() {
			// new Handler() binds to the constructing thread's Looper, so the adapter must be
			// built on a thread that has one; change callbacks run on that thread.
			super(new Handler());
		}

		/**
		 * Returning true makes changes triggered by this cursor itself reach onContentChanged as
		 * well.
		 */
		public boolean deliverSelfNotifications() {
			return true;
		}

		public void onChange(boolean selfChange) {
			onContentChanged();
		}
	}

	private class CursorDataSetObserver extends DataSetObserver {
		private CursorDataSetObserver() {

		}

		public void onChanged() {
			GOCursorAdapter.this.dataValid = true;
			GOCursorAdapter.this.notifyDataSetChanged();
		}

		public void onInvalidated() {
			GOCursorAdapter.this.dataValid = false;
			GOCursorAdapter.this.notifyDataSetInvalidated();
		}
	}

	/**
	 * Requeries only when autoRequery is on and the cursor is open; the requery result becomes
	 * dataValid, so a failed requery empties the list.
	 */
	protected void onContentChanged() {
		if (this.autoRequery && this.cursor != null
				&& !this.cursor.isClosed()) {
			Log.v("Cursor", "Auto requerying " + this.cursor
					+ " due to update");
			this.dataValid = this.cursor.requery();
		}
	}
}
