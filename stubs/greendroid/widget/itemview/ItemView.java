// Stand-in for the GreenDroid library, which is not served here.
package greendroid.widget.itemview;

import greendroid.widget.item.Item;

/** Implemented by the root view of each item layout. */
public interface ItemView {

   void prepareItemView();

   void setObject(Item item);
}
