// Stand-in for the GreenDroid library, which is not served here.
package greendroid.widget.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import greendroid.widget.itemview.ItemView;

public abstract class Item {

   public abstract ItemView newView(Context context, ViewGroup parent);

   /** Inflates a layout whose root implements ItemView. */
   public static ItemView createCellFromXml(Context context, int layoutId, ViewGroup parent) {
      return (ItemView) LayoutInflater.from(context).inflate(layoutId, parent, false);
   }
}
