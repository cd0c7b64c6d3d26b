/*
 * Describes a text row in a detail list whose text loses one outer paragraph wrapper before it
 * reaches DescriptionItem. newView inflates the details_description_list_item layout.
 */
package com.allevan.android.goevent.goframework.widget.detail.item;

import android.content.Context;
import android.view.ViewGroup;

import greendroid.widget.item.DescriptionItem;
import greendroid.widget.itemview.ItemView;

import pt.optimus.optimusalive2011.R;

public class GODescriptionItem extends DescriptionItem {

	public GODescriptionItem() {
		this(null);
	}

	public GODescriptionItem(String text) {
		super(removeParagraphTag(text));
	}

	@Override
	public ItemView newView(Context context, ViewGroup parent) {
		return createCellFromXml(context,
				R.layout.details_description_list_item, parent);
	}

	/**
	 * "  <p>Hi</p> " becomes "Hi". Only one outer pair is removed. Text not wrapped is returned
	 * untrimmed, and null passes through unchanged.
	 */
	protected static String removeParagraphTag(String text) {
		if (text != null) {
			String trimmed = text.trim();
			if (trimmed.startsWith("<p>") && trimmed.endsWith("</p>"))
				text = trimmed.substring("<p>".length(), trimmed.length()
						- "</p>".length());
		}
		return text;
	}
}
