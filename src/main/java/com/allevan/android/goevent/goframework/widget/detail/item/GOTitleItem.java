/*
 * Title row built on GODescriptionItem, so a title wrapped in one outer paragraph tag pair is
 * unwrapped; it uses its own details_title_list_item layout.
 */
package com.allevan.android.goevent.goframework.widget.detail.item;

import android.content.Context;
import android.view.ViewGroup;

import greendroid.widget.itemview.ItemView;

import pt.optimus.optimusalive2011.R;

public class GOTitleItem extends GODescriptionItem {

	public GOTitleItem(String title) {
		super(title);
	}

	@Override
	public ItemView newView(Context context, ViewGroup parent) {
		return createCellFromXml(context, R.layout.details_title_list_item,
				parent);
	}

}
