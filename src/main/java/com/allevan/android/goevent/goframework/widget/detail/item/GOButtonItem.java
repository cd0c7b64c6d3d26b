/*
 * Describes one button row in a detail list: it holds a label, an image name and a click listener,
 * and newView inflates the details_button_list_item layout. The getters hand these values to
 * whatever binds the inflated view.
 */
package com.allevan.android.goevent.goframework.widget.detail.item;

import android.content.Context;
import android.view.ViewGroup;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

import pt.optimus.optimusalive2011.R;

public class GOButtonItem extends Item {

	String text;
	String imageName;
	android.view.View.OnClickListener clickListener;

	/**
	 * Arguments are stored as given with no checks; a null listener or text is returned unchanged
	 * by the getters.
	 */
	public GOButtonItem(String text, String imageName,
			android.view.View.OnClickListener clickListener) {
		this.text = text;
		this.imageName = imageName;
		this.clickListener = clickListener;
	}

	@Override
	public ItemView newView(Context context, ViewGroup parent) {
		return createCellFromXml(context, R.layout.details_button_list_item,
				parent);
	}

	public String getText() {
		return this.text;
	}

	public String getImageName() {
		return this.imageName;
	}
	
	public android.view.View.OnClickListener getOnClickListener() {
		return this.clickListener;
	}

}
