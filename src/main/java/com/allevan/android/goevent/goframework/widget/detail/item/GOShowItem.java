/*
 * Mutable holder for one show row in a detail list, with times, tags, venue, price, tickets link,
 * show id and a locate intent. There is no constructor, so callers fill the public fields directly
 * before the view is bound. newView inflates details_show_list_item.
 */
package com.allevan.android.goevent.goframework.widget.detail.item;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import com.allevan.android.goevent.goframework.manager.GOTagManager;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

import java.util.Date;

import pt.optimus.optimusalive2011.R;

public class GOShowItem extends Item {

	public Date startTime;
	public Date endTime;
	public Date startDate;
	public GOTagManager.Tag[] tags;
	public String title;
	public String venueTitle;
	public String price;
	public String ticketsUrl;
	public int showId;
	public Intent locateIntent;
	
	/**
	 * Both flags default to false and are set by the caller to mark the row's place in a run of
	 * shows.
	 */
	public boolean isFirst = false;
	public boolean isLast = false;

	@Override
	public ItemView newView(Context context, ViewGroup parent) {
		return createCellFromXml(context, R.layout.details_show_list_item,
				parent);
	}

}
