/*
 * Divider row in a detail list; newView inflates details_separator_list_cell and holds no data.
 */
package com.allevan.android.goevent.goframework.widget.detail.item;

import android.content.Context;
import android.view.ViewGroup;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

import pt.optimus.optimusalive2011.R;

public class GOSeparatorItem extends Item {

	@Override
	public ItemView newView(Context context, ViewGroup parent) {
		return createCellFromXml(context, R.layout.details_separator_list_cell, parent);
	}

}
