/*
 * Fixed-size 30 by 38 widget for a help page. Its style picks a help or back button, its kind
 * picks a sample graphic drawn over it, and it is framed when colorState is 2. The kind is also
 * the value getSelectability returns.
 */
package garmelix.ui.screen;

import javax.microedition.lcdui.Graphics;

import garmelix.actor.Game;
import garmelix.actor.Widget;
import garmelix.game.unit.Unit;

public final class IconItem
  extends Widget
{
  private short kind;
  
  public IconItem(short k, short x, short y)
  {
    this.kind = k;
    this.x = x;
    this.y = y;
  }
  
  public final short getWidth()
  {
    return 30;
  }
  
  public final short getHeight()
  {
    return 38;
  }
  
  /**
   * A help page's link icon: its kind is the linked page, so the arrows select it and the box
   * reports the page as the selected value.
   */
  public int getSelectability()
  {
    return this.kind;
  }
  
  /**
   * Narrows the clip to the icon's 30-pixel column at the parent offset, keeping the vertical
   * clip, so the overlay cannot spill sideways. The saved clip x and width are restored at the
   * end.
   */
  public final void paint(Graphics g, short xOffset, short yOffset, byte parentStyle)
  {
    short clipWidth = (short)Game.getClipWidth(g);
    short clipX = (short)Game.getClipX(g);
    g.setClip((short)(this.x - xOffset), Game.getClipY(g), 30, Game.getClipHeight(g));
    // Style 1 selects the help button; any other style selects the back button.
    if (this.style == 1) {
      HelpView.drawHelpButton(g, (short)(this.x - xOffset), (short)(this.y - yOffset));
    } else {
      HelpView.drawBackButton(g, (short)(this.x - xOffset), (short)(this.y - yOffset));
    }
    // Kinds 1 to 5 draw a Unit label or star sample with a fixed text or count, while 6 and 7 draw
    // an outline with opposite flags. Any other kind adds nothing.
    switch (this.kind)
    {
    case 1: 
      Unit.drawCornerLabel(g, (short)(this.x - xOffset), (short)(this.y - yOffset), "7");
      
      break;
    case 2: 
      Unit.drawCenteredLabel(g, (short)(this.x - xOffset), (short)(this.y - yOffset), "12");
      
      break;
    case 3: 
      Unit.drawStars(g, (short)(this.x - xOffset), (short)(this.y - yOffset), (byte)2);
      
      break;
    case 4: 
      Unit.drawNameLabel(g, (short)(this.x - xOffset), (short)(this.y - yOffset), "142");
      
      break;
    case 5: 
      Unit.drawBadgeLabel(g, (short)(this.x - xOffset), (short)(this.y - yOffset), "3");
      
      break;
    case 6: 
      BaseMenuScreen.drawOutline(g, (short)(this.x - xOffset), (short)(this.y - yOffset), false, true);
      
      break;
    case 7: 
      BaseMenuScreen.drawOutline(g, (short)(this.x - xOffset), (short)(this.y - yOffset), true, false);
    }
    // The selected link (highlighted by its box) is framed.
    if (this.colorState == 2) {
      Unit.drawSelection(g, (short)(this.x - xOffset), (short)(this.y - yOffset + 3));
    }
    g.setClip(clipX, Game.getClipY(g), clipWidth, Game.getClipHeight(g));
  }
}
