/*
 * Holds the title and the object type, id and photo suffix for the header row of a detail list;
 * newView inflates details_header_list_item. All values are fixed at construction and read through
 * getters.
 */
package com.allevan.android.goevent.goframework.widget.detail.item;

import android.content.Context;
import android.view.ViewGroup;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

import pt.optimus.optimusalive2011.R;

public class GODetailHeaderItem extends Item {

	private CharSequence title;
	/**
	 * Type, id and suffix match the three values GOSimpleCursorAdapter passes to
	 * GOImageManager.setThumbnailImage for list thumbnails.
	 */
	private int objectType;
	private int objectId;
	private String photoSuffix;

	public GODetailHeaderItem(CharSequence title, int objectType, int objectId, String photoSuffix) {
		this.title = title;
		this.objectType = objectType;
		this.objectId = objectId;
		this.photoSuffix = photoSuffix;
	}

	@Override
	public ItemView newView(Context context, ViewGroup parent) {
		return createCellFromXml(context, R.layout.details_header_list_item,
				parent);
	}

	public CharSequence getTitle() {
		return this.title;
	}

	public int getObjectType() {
		return this.objectType;
	}

	public String getPhotoSuffix() {
		return this.photoSuffix;
	}

	public int getObjectId() {
		return this.objectId;
	}

}
