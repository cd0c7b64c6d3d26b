// Stand-in for the GreenDroid library, which is not served here.
package greendroid.widget.item;

public abstract class DescriptionItem extends Item {

   public String text;

   public DescriptionItem(String text) {
      this.text = text;
   }
}
