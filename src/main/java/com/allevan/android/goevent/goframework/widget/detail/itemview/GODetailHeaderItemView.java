/*
 * Binds a GODetailHeaderItem by setting the title. It shows the image only when the item has a
 * photo suffix, and passes type, id and suffix to GOImageManager to load the thumbnail.
 */
package com.allevan.android.goevent.goframework.widget.detail.itemview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allevan.android.goevent.goframework.manager.GOImageManager;
import com.allevan.android.goevent.goframework.widget.detail.item.GODetailHeaderItem;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

import pt.optimus.optimusalive2011.R;

/** Root of details_header_list_item: the object's photo, when it has one, over its title. */
public class GODetailHeaderItemView extends LinearLayout implements ItemView {

   public GODetailHeaderItemView(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   @Override
   public void prepareItemView() {
   }

   @Override
   public void setObject(Item object) {
      final GODetailHeaderItem item = (GODetailHeaderItem) object;
      ((TextView) findViewById(R.id.title)).setText(item.getTitle());
      final ImageView image = findViewById(R.id.image);
      // Visibility is set on every bind, so a recycled header does not keep showing a photo for an
      // object that has none.
      image.setVisibility(TextUtils.isEmpty(item.getPhotoSuffix()) ? View.GONE : View.VISIBLE);
      // This call is made even when the image is hidden.
      GOImageManager.from(getContext()).setThumbnailImage(image, item.getObjectType(), item.getObjectId(), item.getPhotoSuffix());
   }
}
