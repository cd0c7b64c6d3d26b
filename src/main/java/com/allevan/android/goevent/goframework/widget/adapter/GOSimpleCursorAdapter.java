/*
 * Renders each cursor row into a GOListViewCell with an optional header, a title, two subtitles, a
 * tag bar colour and a thumbnail. newView configures a cell from the constructor settings and
 * attaches a CellTag of reusable buffers. bindView then fills that cell from the current row,
 * using formatters, a header checker and image column names that subclasses can override. The
 * column named in the constructor becomes the adapter's id column, and changeCursor fetches a new
 * header checker for each cursor.
 */
package com.allevan.android.goevent.goframework.widget.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.allevan.android.goevent.gcframework.sqlite.GCCursor;
import com.allevan.android.goevent.goframework.format.CursorFormatter;
import com.allevan.android.goevent.goframework.format.CursorSimpleStringFormatter;
import com.allevan.android.goevent.goframework.list.HeaderChecker;
import com.allevan.android.goevent.goframework.manager.GOImageManager;
import com.allevan.android.goevent.goframework.tag.ListCellTagFormatter;
import com.allevan.android.goevent.goframework.widget.GOListViewCell;

public class GOSimpleCursorAdapter extends GOCursorAdapter implements
		BaseCursorAdapter {

	/**
	 * Static defaults used by the shorter constructors; changing them affects adapters created
	 * afterwards.
	 */
	private static GOListViewCell.CellSize defaultCellSize = GOListViewCell.CellSize.Large;
	private static boolean defaultHasIndex = false;
	private static int defaultSubtitleMaxLines = 1;

	/**
	 * These initializers run after the superclass constructor, so a subclass override of these
	 * getters runs before that subclass's own fields are set.
	 */
	private CursorFormatter titleFormatter = getTitleFormatter();
	private CursorFormatter subtitleFormatter = getSubtitleFormatter();
	private CursorFormatter subtitle2Formatter = getSubtitle2Formatter();
	private HeaderChecker<?> headerChecker;
	private GOListViewCell.CellSize cellSize;
	private final ListCellTagFormatter tagFormatter;
	private boolean hasIndex;
	private int subtitleMaxLines;


	public GOSimpleCursorAdapter(Context context, Cursor c, String field) {
		this(context, c, field, defaultCellSize);
	}

	public GOSimpleCursorAdapter(Context context, Cursor c, String field, GOListViewCell.CellSize cellSize) {
		this(context, c, field, cellSize, null);
	}

	public GOSimpleCursorAdapter(Context context, Cursor c, String field, GOListViewCell.CellSize cellSize, ListCellTagFormatter tagFormatter) {
		this(context, c, field, cellSize, tagFormatter, defaultHasIndex);
	}

	public GOSimpleCursorAdapter(Context context, Cursor c, String field, GOListViewCell.CellSize cellSize, ListCellTagFormatter tagFormatter, boolean hasIndex) {
		this(context, c, field, cellSize, tagFormatter, hasIndex, defaultSubtitleMaxLines);
	}

	public GOSimpleCursorAdapter(Context context, Cursor c, String field, GOListViewCell.CellSize cellSize, ListCellTagFormatter tagFormatter, boolean hasIndex, int subtitleMaxLines) {
		// The cursor must be non-null here; the named field's index becomes the id column, so
		// getItemId returns that column read as a long.
		super(context, c, c.getColumnIndexOrThrow(field));
		// getHeaderChecker returns null by default, which turns off headers.
		this.headerChecker = getHeaderChecker(c);
		this.cellSize = cellSize;
		this.tagFormatter = tagFormatter;
		this.hasIndex = hasIndex;
		this.subtitleMaxLines = subtitleMaxLines;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final GOListViewCell listViewCell = instanciateView(context);
		listViewCell.setSize(this.cellSize);
		listViewCell.setTagBarEnabled(this.tagFormatter != null);
		listViewCell.setHasIndex(this.hasIndex);
		listViewCell.setSubtitleLineCount(this.subtitleMaxLines);
		// One CellTag per view; its buffers are handed back to the formatters on each rebind of a
		// recycled cell.
		listViewCell.setTag(new CellTag());
		return listViewCell;
	}

	protected GOListViewCell instanciateView(Context context) {
		return new GOListViewCell(context);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final GOListViewCell listViewCell = (GOListViewCell) view;
		final CellTag tag = (CellTag) view.getTag();

		// Divider is shown by default and hidden above a non-empty header, or on cursor row 0 when
		// there is no header checker.
		listViewCell.setDividerVisible(true);

		if (this.headerChecker != null) {
			// The cell's own header buffer is passed in, so computeHeader can write into it.
			StringBuilder headerText = headerChecker.computeHeader(context, cursor, tag.headerText);
			listViewCell.setHeader(headerText);
			if (!TextUtils.isEmpty(headerText)) {
				listViewCell.setDividerVisible(false);
			}
		} else {
			listViewCell.setHeader(null);
			if (cursor.getPosition() == 0) {
				listViewCell.setDividerVisible(false);
			}
		}

		if (this.titleFormatter != null) {
			listViewCell.setTitle(this.titleFormatter.set(context, tag.titleText, cursor));
		}
		if (this.subtitleFormatter != null) {
			listViewCell.setSubtitle(this.subtitleFormatter.set(context, tag.subtitleText, cursor));
		}
		if (this.subtitle2Formatter != null) {
			listViewCell.setSubtitle2(this.subtitle2Formatter.set(context, tag.subtitle2Text, cursor));
		}

		if (this.tagFormatter != null) {
			// getTagColor calls the tag formatter, which this check guarantees is non-null.
			listViewCell.setTagBarColor(getTagColor(context, cursor));
		}

		// Runs on every bind, so a recycled cell either gets a new image or has its image hidden.
		processImage(context, cursor, listViewCell);
	}

	@Override
	public void changeCursor(Cursor c) {
		// Superclass swap runs first, closing the old cursor, before the header checker is
		// replaced for the new one.
		super.changeCursor(c);
		this.headerChecker = getHeaderChecker(c);
		if (this.headerChecker != null) {
			this.headerChecker.setCursor(c);
		}
	}

	public HeaderChecker<?> getHeaderChecker(Cursor c) {
		return null;
	}

	public CursorFormatter getTitleFormatter() {
		return new CursorSimpleStringFormatter("Title");
	}

	public CursorFormatter getSubtitleFormatter() {
		return new CursorSimpleStringFormatter("Subtitle");
	}

	public CursorFormatter getSubtitle2Formatter() {
		return new CursorSimpleStringFormatter("Subtitle2");
	}

	public int getTagColor(Context context, Cursor cursor) {
		return this.tagFormatter.getTagColorForCurrentItem(context, cursor);
	}

	protected void processImage(Context context, Cursor cursor,
			GOListViewCell itemView) {
		final int type;
		// getColumnIndex returns -1 for a missing column, and a missing type column is treated
		// like type -1.
		int typeColumnIndex = cursor.getColumnIndex(getImageColumnType());
		if (typeColumnIndex != -1)
			type = cursor.getInt(typeColumnIndex);
		else
			type = -1;
		if (type != -1) {
			int idColumnIndex = cursor.getColumnIndex(getImageColumnId());
			// The image is set only when both the type and id columns exist and the type is not
			// -1; the "PhotoSuffix" value is passed along with them.
			if (idColumnIndex != -1) {
				GOImageManager.from(context).setThumbnailImage(
						itemView.getImageView(), type, cursor.getInt(idColumnIndex), GCCursor.getString(cursor, "PhotoSuffix"));
				return;
			}
		}
		// Any other case hides the image view, so a recycled cell does not keep an old picture.
		itemView.hideImageView();
	}

	protected String getImageColumnId() {
		return "Id";
	}

	protected String getImageColumnType() {
		return "ObjectType";
	}

	/**
	 * Reusable per-cell buffers for header and text formatting.
	 */
	private static class CellTag {
		public StringBuilder headerText = new StringBuilder();
		public StringBuilder titleText = new StringBuilder();
		public StringBuilder subtitleText = new StringBuilder();
		public StringBuilder subtitle2Text = new StringBuilder();
	}

}
