/*
 * Detail-list row for one tag, with a title and colour fixed at construction; newView inflates
 * details_tag_list_item.
 */
package com.allevan.android.goevent.goframework.widget.detail.item;

import android.content.Context;
import android.view.ViewGroup;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

import pt.optimus.optimusalive2011.R;

public class GOTagItem extends Item {

	private String tagTitle;
	/**
	 * Colour int stored as passed, with no conversion.
	 */
	private int tagColor;

	public GOTagItem(String tagTitle, int tagColor) {
		this.tagTitle = tagTitle;
		this.tagColor = tagColor;
	}

	@Override
	public ItemView newView(Context context, ViewGroup parent) {
		return createCellFromXml(context, R.layout.details_tag_list_item,
				parent);
	}

	public int getTagColor() {
		return this.tagColor;
	}

	public String getTagTitle() {
		return this.tagTitle;
	}

}
