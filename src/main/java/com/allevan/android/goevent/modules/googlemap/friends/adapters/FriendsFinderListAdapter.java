/*
 * Backs a list of friends, each row showing a name and a rounded picture loaded by Picasso. When
 * the list is empty, a placeholder Friend with a null position is added, so getCount never returns
 * 0. The row at the placeholder's index returns the caller's emptyView instead of an inflated
 * cell. Normal cells are inflated once, themed through GOColorManager, and reuse their views
 * through a ViewHolder.
 */
package com.allevan.android.goevent.modules.googlemap.friends.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.allevan.android.goevent.gcframework.util.GCViewUtils;
import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.modules.googlemap.friends.models.Friend;
import com.allevan.android.goevent.modules.googlemap.friends.utils.RoundedImageTransformation;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import pt.optimus.optimusalive2011.R;

public class FriendsFinderListAdapter extends BaseAdapter {

    private Context context;
    private List<Friend> friends;
    private Friend emptyFriend;
    private View emptyView;

    public FriendsFinderListAdapter(Context context, List<Friend> friends, View emptyView){
        this.context = context;
        this.friends = friends;
        this.emptyFriend = new Friend();
        this.emptyView = emptyView;
        this.addPlaceholderIfEmpty();
    }

    /**
     * Adds the placeholder to whatever list is held, so a list passed in from outside gets the
     * extra element too.
     */
    private void addPlaceholderIfEmpty(){
        if(this.friends.size() == 0)
            this.friends.add(this.emptyFriend);
    }

    @Override
    public boolean isEmpty() {
        // Counts as empty when only the placeholder (null position) remains, even though getCount
        // then returns 1.
        return this.friends.size() == 0 || (this.friends.size() == 1 && this.friends.get(0).getPostion() == null);
    }

    public void cleanData()
    {
        // Swaps in a new list rather than clearing the old one, so a list the caller passed in is
        // left as it was.
        this.friends = new ArrayList<>();
        this.addPlaceholderIfEmpty();

        this.notifyDataSetChanged();
    }

    public void setFriends(List<Friend> friends)
    {
        this.friends = friends;
        this.addPlaceholderIfEmpty();

        this.notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        return this.friends.size();
    }

    @Override
    public Object getItem(int i) {
        return this.friends.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so item ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int postion, View cell, ViewGroup viewGroup) {

        TextView nameView;
        ImageView pictureView;

        if(this.friends.get(postion).getPostion() == null)
            return this.emptyView;

        // A recycled emptyView carries no ViewHolder tag, so it must not reach the cast below; a
        // fresh cell is inflated instead.
        if(cell == null || cell == this.emptyView)
        {

            cell = LayoutInflater.from(this.context).inflate(R.layout.friends_finder_friend_cell, viewGroup, false);
            GCViewUtils.setBackground(cell, GOColorManager.from(this.context).getStateListColorDrawable("transparent", "tagpickercontainer_background_pressed"));

            nameView = (TextView) cell.findViewById(R.id.ff_cell_name);

            nameView.setTextColor(GOColorManager.from(this.context).getColorStateList("tagpickercontainer_text", "tagpickercontainer_text_selected", "tagpickercontainer_text_selected"));

            pictureView = (ImageView) cell.findViewById(R.id.ff_cell_picture);

            ViewHolder holder = new ViewHolder(nameView, pictureView);

            cell.setTag(holder);

        }
        else
        {
            ViewHolder holder = (ViewHolder) cell.getTag();

            nameView = holder.nameView;
            pictureView = holder.pictureView;
        }

        nameView.setText(this.friends.get(postion).getName());

        // Loading into a recycled ImageView replaces its earlier request; the default image shows
        // until the rounded picture arrives.
        Picasso.with(this.context).load(this.friends.get(postion).getPicture()).transform(new RoundedImageTransformation()).placeholder(R.drawable.friends_finder_facebook_default).into(pictureView);

        return cell;
    }


    /**
     * Holds the name and picture views found at inflation, so recycled cells skip findViewById.
     */
    private class ViewHolder
    {
        public TextView nameView;
        public ImageView pictureView;

        public ViewHolder(TextView nameView,ImageView pictureView){
            this.nameView = nameView;
            this.pictureView = pictureView;
        }
    }
}
