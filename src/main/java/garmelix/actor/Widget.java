/*
 * Base for items held by a MessageBox: the box sets x, y and style directly, and subclasses supply
 * size and painting. By default an item has no text, rejects every font in canSelect and is not
 * selectable. highlight and resetColor swap the colour between BaseMenuScreen.highlightColor and
 * MessageBox.defaultColor.
 */
package garmelix.actor;

import javax.microedition.lcdui.Graphics;

import garmelix.ui.screen.BaseMenuScreen;
import garmelix.text.Font;

public abstract class Widget {
   public short y;
   public int colorState;
   public short x;
   public int color;
   public byte style;

   /**
    * colorState always becomes 2; the second argument is not used.
    */
   public final void setColor(int color, int ignoredState) {
      this.color = color;
      this.colorState = 2;
   }

   public final void resetColor() {
      this.color = MessageBox.defaultColor;
      this.colorState = 0;
   }

   public String getText() {
      return null;
   }

   public abstract short getHeight();

   public abstract short getWidth();

   public boolean canSelect(Font font) {
      return false;
   }

   public abstract void paint(Graphics graphics, short x, short y, byte style);

   public final void highlight() {
      this.setColor(BaseMenuScreen.highlightColor, 2);
   }

   /**
    * MessageBox treats a value above 0 as selectable and returns it from getSelectedValue.
    */
   public int getSelectability() {
      return 0;
   }
}
