/*
 * Description row for a photo credit, shown in its own details_photo_credit_list_item layout.
 */
package com.allevan.android.goevent.goframework.widget.detail.item;

import android.content.Context;
import android.view.ViewGroup;

import greendroid.widget.itemview.ItemView;

import pt.optimus.optimusalive2011.R;

public class GOPhotoCreditItem extends GODescriptionItem {

	public GOPhotoCreditItem(String credit) {
		super("\u00a9 " + credit);
	}
	
	@Override
	public ItemView newView(Context context, ViewGroup parent) {
		return createCellFromXml(context, R.layout.details_photo_credit_list_item,
				parent);
	}

}
