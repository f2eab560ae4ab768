/*
 * Keeps a scrollable list of Widgets, mostly TextLabels made by wrapping marked-up text to the box
 * width, and paints those inside its clip area. Text enters through addText: wrapText turns it
 * into positioned labels, then addItem appends them below cursorY or addAt inserts them at the
 * top. Items are stored in absolute coordinates, and scrollX and scrollY are subtracted only when
 * painting. An enabled box also tracks one highlighted selectable item, which selectNext and
 * selectPrevious move, scrolling 6 pixels when the target is out of view. Each paintLines call
 * also advances the automatic scrolling.
 */
package garmelix.actor;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import garmelix.ui.screen.IconItem;
import garmelix.ui.screen.TextLabel;
import garmelix.text.Font;
import garmelix.net.Logger;

public final class MessageBox extends Widget {
   // selected by the digit after a "\f" marker in the text
   private static Font[] fonts = new Font[]{Fonts.font0, Fonts.font1, Fonts.font2, Fonts.font3, Fonts.font4, Fonts.font5, Fonts.font6, Fonts.font7};
   /**
    * When set, every paint steps the selection downward and loops back to the top after reaching
    * the end.
    */
   private boolean autoScroll;
   private short width;
   private Vector lines;
   /**
    * When set and autoScroll is off, each paint pans the content sideways through scrollX.
    */
   private boolean scrolling;
   private byte lineGap;
   /**
    * Number of paints auto-scroll waits at the top before it starts moving.
    */
   private byte pauseFrames;
   private short height;
   /**
    * Offset from the box top where the next appended text row begins; 0 means nothing has been
    * appended yet.
    */
   public int cursorY;
   private short scrollY;
   /**
    * Furthest bottom and right edges of any item, measured from the box origin.
    */
   private int contentHeight;
   private int contentWidth;
   public static int defaultColor = -16777216;
   /**
    * Selection only works while this is true; otherwise findSelectable and getSelectedValue both
    * give -1.
    */
   private boolean enabled;
   private short scrollX;
   /**
    * Frame counter shared by the bottom pause of auto-scroll and the horizontal pan.
    */
   private short tick;
   /**
    * Index in lines of the highlighted item, or -1 when nothing is selected.
    */
   private int selectedIndex;

   /**
    * Builds an enabled box at x = 16 with auto-scroll off; the x argument and the three flags are
    * ignored.
    */
   public MessageBox(short ignoredX, short y, short width, short height, boolean ignoredAutoScroll, boolean ignoredFlag, boolean ignoredOption) {
      this.tick = 0;
      this.lineGap = 2;
      this.pauseFrames = 10;
      this.enabled = false;
      this.selectedIndex = -1;
      this.x = 16;
      this.y = y;
      this.width = width;
      this.height = height;
      this.autoScroll = false;
      this.scrollX = 0;
      this.scrollY = 0;
      this.scrolling = false;
      this.enabled = true;
      this.lines = new Vector();
      if(!this.enabled) {
         this.autoScroll = true;
      }

   }

   /**
    * Builds a disabled box at the given position.
    */
   public MessageBox(short x, short y, short width, short height, boolean autoScroll, boolean ignored) {
      this.tick = 0;
      this.lineGap = 2;
      this.pauseFrames = 10;
      this.enabled = false;
      this.selectedIndex = -1;
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
      this.autoScroll = autoScroll;
      this.scrollX = 0;
      this.scrollY = 0;
      this.scrolling = false;
      this.lines = new Vector();
   }

   /**
    * Saves the caller's clip, then clips to the box widened by 5 pixels on each side. It paints
    * only the items that overlap that area after scrolling, advances whichever scroll mode is
    * active, and restores the clip at the end.
    */
   public final void paintLines(Graphics graphics, byte style) {
      if(graphics != null && this.lines != null) {
         short clipX = (short)Game.getClipX(graphics);
         short clipY = (short)Game.getClipY(graphics);
         short clipWidth = (short)Game.getClipWidth(graphics);
         short clipHeight = (short)Game.getClipHeight(graphics);
         graphics.setClip(this.x - 5, this.y, this.width + 10, this.height);

         for(int i = 0; i < this.lines.size(); ++i) {
            Widget item = (Widget)this.lines.elementAt(i);
            // Items are culled with the same 5-pixel margin as the clip, so partly visible items
            // are still drawn and the clip trims them.
            if(item.x - this.scrollX <= this.x + this.width + 5 && item.x - this.scrollX + item.getWidth() >= this.x - 5
                  && item.y - this.scrollY <= this.y + this.height + 5 && item.y - this.scrollY + item.getHeight() >= this.y - 5) {
               item.paint(graphics, this.scrollX, this.scrollY, style);
            }
         }

         // Once the text end fits (isAtBottom), it waits 10 more paints, then jumps back to the
         // top and re-arms the 10-paint pause. At the top it counts that pause down, and after
         // that it calls selectNext on each paint, which moves the highlight or scrolls 6 pixels.
         if(this.autoScroll) {
            if(this.isAtBottom()) {
               if(this.tick < 10) {
                  ++this.tick;
               } else {
                  this.scrollY = 0;
                  this.tick = 0;
                  this.pauseFrames = 10;
               }
            } else if(this.scrollY == 0 && this.pauseFrames > 0) {
               --this.pauseFrames;
            } else {
               this.selectNext();
            }
         } else if(this.scrolling) {
            // scrollX moves one pixel only when tick is 0; a nonzero tick climbs and drops back to
            // 0 once it passes 1.
            if(this.tick == 0) {
               ++this.scrollX;
               if(this.scrollX + this.width + 10 >= this.contentWidth) {
                  if(this.tick < 10) {
                     ++this.tick;
                  } else {
                     this.scrollX = 0;
                     this.tick = 0;
                  }
               }
            } else {
               ++this.tick;
               if(this.tick > 1) {
                  this.tick = 0;
               }
            }
         }

         // The caller's clip comes back even when no scrolling happened, so later drawing is not
         // confined to the box.
         graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      }
   }

   /**
    * Moves the highlight to the previous selectable item if it is fully visible. Otherwise it
    * scrolls up 6 pixels, so repeated calls bring the item into view first. With no earlier
    * selectable item, it still scrolls up until item 0 is visible.
    */
   public final void selectPrevious() {
      int target;
      if((target = this.findSelectable(this.selectedIndex, false)) >= 0) {
         if(this.isItemVisible(target)) {
            ((Widget)this.lines.elementAt(this.selectedIndex)).resetColor();
            ((Widget)this.lines.elementAt(target)).highlight();
            this.selectedIndex = target;
         } else {
            this.scrollY = (short)(this.scrollY - 6);
         }
      } else if(!this.isItemVisible(0)) {
         this.scrollY = (short)(this.scrollY - 6);
      }

   }

   /**
    * Scans from startIndex in the given direction and returns the first index whose item has
    * selectability above 0, skipping startIndex itself. It returns -1 when disabled, when there
    * are no lines, or when startIndex is already at the end it would move away from. A negative
    * start is clamped to 0, so a forward search from -1 skips item 0. Example: start 2 forward,
    * item 3 unselectable and item 4 selectable gives 4.
    */
   private int findSelectable(int startIndex, boolean searchForward) {
      if(!this.enabled) {
         return -1;
      } else if(this.lines == null || startIndex >= this.lines.size() - 1 && searchForward || startIndex <= 0 && !searchForward) {
         return -1;
      } else {
         int step = searchForward?1:-1;
         if(startIndex < 0) {
            startIndex = 0;
         }

         int currentIndex = startIndex;

         while(currentIndex < this.lines.size() && searchForward || currentIndex >= 0 && !searchForward) {
            if(((Widget)this.lines.elementAt(currentIndex)).getSelectability() > 0 && currentIndex != startIndex) {
               return currentIndex;
            }

            currentIndex += step;
         }

         return -1;
      }
   }

   /**
    * Mirror of selectPrevious going downward; with nothing selectable ahead it keeps scrolling 6
    * pixels until isAtBottom holds.
    */
   public final void selectNext() {
      int target;
      if((target = this.findSelectable(this.selectedIndex, true)) >= 0) {
         if(this.isItemVisible(target)) {
            ((Widget)this.lines.elementAt(this.selectedIndex)).resetColor();
            ((Widget)this.lines.elementAt(target)).highlight();
            this.selectedIndex = target;
         } else {
            this.scrollY = (short)(this.scrollY + 6);
         }
      } else if(!this.isAtBottom()) {
         this.scrollY = (short)(this.scrollY + 6);
      }

   }

   /**
    * Only y is shifted, by offsetY, and both x and y are restored afterwards, even when painting
    * throws. This keeps the stored position fixed. A style of 0 means the box uses its own style.
    */
   public final void paint(Graphics graphics, short offsetX, short offsetY, byte style) {
      short oldX = this.x;
      short oldY = this.y;
      this.y = (short)(this.y - offsetY);

      try {
         if(style == 0) {
            this.paintLines(graphics, this.style);
         } else {
            this.paintLines(graphics, style);
         }
      } catch (Exception e) {
         Logger.log("drawTS" + e.toString());
      }

      this.x = oldX;
      this.y = oldY;
   }

   /**
    * True once the end of the appended text, cursorY, lies within the box height after scrolling;
    * for example cursorY 120, scrollY 20 and height 100 gives true.
    */
   private boolean isAtBottom() {
      return this.cursorY - this.scrollY > this.height?false:true;
   }

   public final short getHeight() {
      return this.height;
   }

   public final short getWidth() {
      return this.width;
   }

   /**
    * Works in two passes. The first cuts the text into pieces at the markers. The second lays each
    * piece out at a running x and y, relative to the box, producing TextLabels.
    */
   private static Vector wrapText(String text, Font font, short x, short width, byte lineGap) {
      Vector widgets = new Vector();
      Vector candidateWidgets = new Vector();
      String segment = "";

      // split at the "\n", "\f<font digit>" and "\id<number> " markers; each piece keeps the marker it starts with
      while(text.length() > 0) {
         if(text.startsWith("\n")) {
            segment = "\n";
         } else if(text.startsWith("\f")) {
            segment = "\f";
         } else if(text.startsWith("\\id")) {
            segment = "\\id";
         }

         if(segment.length() > 0) {
            // Strips the marker itself, 1 character for "\n" or "\f" and 3 for "\\id", and keeps
            // its kind in segment to glue back on the front of the piece.
            text = text.substring(!segment.equals("\f") && !segment.equals("\n")?(segment.equals("\\id")?3:0):1);
         }

         int idx;
         // idx ends up as the earliest of the three markers still in the text. For example
         // "ab\f1c\nd" yields the pieces "ab", "\f1c" and "\nd".
         if((idx = text.indexOf("\n")) < 0 || text.indexOf("\f") < idx && text.indexOf("\f") >= 0) {
            idx = text.indexOf("\f");
         }

         if(idx < 0 || text.indexOf("\\id") < idx && text.indexOf("\\id") >= 0) {
            idx = text.indexOf("\\id");
         }

         if(idx < 0) {
            candidateWidgets.addElement(segment + text);
            text = "";
         } else {
            candidateWidgets.addElement(segment + text.substring(0, idx));
            text = text.substring(idx);
         }
      }

      int id = 0;
      short currentWidth = x;
      short y = 0;

      for(int i = 0; i < candidateWidgets.size(); ++i) {
         boolean newLine = false;
         String line = candidateWidgets.elementAt(i).toString();
         if(line.startsWith("\n")) {
            line = line.substring(1);
            newLine = true;
            // A line break resets x to the indent; y moves down further below using the current
            // font.
            currentWidth = x;
         } else if(line.startsWith("\f")) {
            // The single digit after "\f" picks the font, and that font stays in force for every
            // later piece.
            font = fonts[Integer.parseInt(line.substring(1, 2))];
            line = line.substring(2);
         } else if(line.startsWith("\\id")) {
            try {
               // The number runs up to the first space; that space is dropped, and the id stays
               // attached to every later label.
               id = Integer.parseInt(line.substring(3, line.indexOf(" ")));
               line = line.substring(line.indexOf(" ") + 1);
            } catch (Exception e) {
               Logger.log(e.getMessage());
            }
         }

         // too wide: keep what fits and push the rest onto a new line
         if(currentWidth + font.stringWidth(line) >= width - 4) {
            int usedWidth = 0;
            String head = "";
            boolean lineFull = false;
            // If even the first word will not fit, or there is no usable space, the piece is cut
            // by characters at the first prefix that reaches the limit. When the row is already
            // full, k = 0 matches, head is empty and the whole piece moves to the next row.
            if(currentWidth + font.stringWidth(line.substring(0, line.indexOf(" ") + 1)) >= width - 4 || line.indexOf(" ") <= 0) {
               boolean split = false;

               for(int k = 0; k < line.length(); ++k) {
                  if(currentWidth + font.stringWidth(line.substring(0, k)) >= width - 4) {
                     head = line.substring(0, k);
                     line = line.substring(k);
                     split = true;
                     break;
                  }
               }

               if(!split) {
                  head = line;
                  line = "";
               }
            } else {
               // Otherwise whole words, each with its trailing space, are taken while they still
               // fit.
               while(!lineFull && line.indexOf(" ") >= 0) {
                  String word = line.substring(0, line.indexOf(" ") + 1);
                  if(currentWidth + usedWidth + font.stringWidth(word) > width - 4) {
                     lineFull = true;
                  } else {
                     head = head + word;
                     line = line.substring(line.indexOf(" ") + 1);
                     usedWidth = font.stringWidth(head);
                  }
               }
            }

            // The overflow is queued as a "\n" piece followed by the remainder, so the loop lays
            // it out on a new row and may split it again.
            candidateWidgets.insertElementAt("\n", i + 1);
            if(line.length() > 0) {
               candidateWidgets.insertElementAt(line, i + 2);
            }

            line = head;
         }

         if(newLine) {
            y += font.height + lineGap;
         }

         // Empty pieces, such as a bare line break, make no label but still move y.
         if(line.length() > 0) {
            widgets.addElement(new TextLabel(line, currentWidth, y, font, id));
            currentWidth += font.stringWidth(line);
         }
      }

      return widgets;
   }

   /**
    * Wraps text to the box and either appends it below cursorY or inserts it at the top, giving
    * each label color as its background. It returns the summed height of the new rows, counting
    * one label per row. Null or empty text, or a null font, changes nothing and returns 0.
    */
   public final short addText(String text, Font font, byte indent, boolean insertAtTop, int color) {
      if(text != null && !text.equals("") && font != null) {
         short totalHeight = 0;
         Vector widgets = wrapText(text, font, (short)indent, this.width, this.lineGap);
         short lastY = 0;

         for(int i = 0; i < widgets.size(); ++i) {
            TextLabel item = (TextLabel)widgets.elementAt(i);
            item.bgColor = color;

            // Labels on the same row share a y, so a changed y marks a new row.
            boolean newLine = i == 0 || lastY != item.y;
            if(newLine) {
               lastY = item.y;
               totalHeight += item.getHeight();
            }

            if(!insertAtTop) {
               // The first appended text starts 5 pixels below the box top.
               if(this.cursorY == 0 || this.lines.size() == 0) {
                  this.cursorY = 5;
               }

               item.y = (short)(item.y + this.cursorY);
               this.addItem(item);
            } else {
               item.y = (short)(item.y + 5);
               this.addAt(item, i, newLine);
            }
         }

         TextLabel last = (TextLabel)widgets.lastElement();
         if(!insertAtTop) {
            // addItem already added this.y to the label, so subtracting it makes cursorY
            // box-relative again. Example: box y 40, label y 45, height 12 and lineGap 2 give
            // cursorY 19.
            this.cursorY = last.y + last.getHeight() - this.y + this.lineGap;
         }

         return totalHeight;
      } else {
         return 0;
      }
   }

   public final short addTextDefault(String text, Font font, boolean insertAtTop, int color) {
      return this.addText(text, font, (byte)0, insertAtTop, color);
   }

   /**
    * Inserts at index after converting to absolute coordinates. When the item starts a new row,
    * every later item is pushed down by its height plus lineGap, and cursorY grows by the same
    * amount, so appended text still lands below.
    */
   private void addAt(Widget item, int index, boolean newLine) {
      if(item != null) {
         if(this.lines == null) {
            this.lines = new Vector();
         }

         item.x = (short)(item.x + this.x);
         item.y = (short)(item.y + this.y);
         this.lines.insertElementAt(item, index);
         // The selection keeps its item: an item inserted at or above it moves it down.
         if(this.selectedIndex >= index) {
            ++this.selectedIndex;
         }
         if(newLine) {
            // shift everything below down by one line
            for(int i = index + 1; i < this.lines.size(); ++i) {
               Widget item2;
               (item2 = (Widget)this.lines.elementAt(i)).y = (short)(item2.y + item.getHeight() + this.lineGap);
               if(this.contentHeight < item2.y + item2.getHeight() - this.y) {
                  this.contentHeight = item2.y + item2.getHeight() - this.y;
               }
            }
         }

         if(this.contentWidth < item.x + item.getWidth() - this.x) {
            this.contentWidth = item.x + item.getWidth() - this.x;
         }

         if(newLine) {
            this.cursorY += item.getHeight() + this.lineGap;
         }
      }

   }

   /**
    * Converts the item to absolute coordinates by adding the box origin, then appends it. In an
    * enabled box with no selection, the first selectable item added becomes selected and
    * highlighted.
    */
   public final void addItem(Widget item) {
      if(item != null) {
         if(this.lines == null) {
            this.lines = new Vector();
         }

         item.x = (short)(item.x + this.x);
         item.y = (short)(item.y + this.y);
         this.lines.addElement(item);
         if(this.enabled && this.selectedIndex < 0 && item.getSelectability() > 0) {
            this.selectedIndex = this.lines.size() - 1;
            item.highlight();
         }

         if(this.contentHeight < item.y + item.getHeight() - this.y) {
            this.contentHeight = item.y + item.getHeight() - this.y;
         }

         if(this.contentWidth < item.x + item.getWidth() - this.x) {
            this.contentWidth = item.x + item.getWidth() - this.x;
         }
      }

   }

   /**
    * Returns the selected item's selectability as its value, or -1 when disabled or nothing is
    * selected.
    */
   public final int getSelectedValue() {
      Widget item;
      return (item = this.getItem(this.enabled?this.selectedIndex:-1)) != null?item.getSelectability():-1;
   }

   public final Widget getItem(int index) {
      return this.lines == null?null:(index >= 0 && index < this.lines.size()?(Widget)this.lines.elementAt(index):null);
   }

   public final boolean hasItem(byte index) {
      return this.lines == null?false:(index >= 0 && index < this.lines.size()?(this.lines.elementAt(index) != null?true:false):false);
   }

   /**
    * Empties the list and resets scrolling, content size, cursor and selection, but leaves enabled
    * as it is.
    */
   public final void clear() {
      this.scrollY = 0;
      this.scrollX = 0;
      this.pauseFrames = 10;
      this.tick = 0;
      if(this.lines != null) {
         this.lines.removeAllElements();
      }

      this.contentWidth = 0;
      this.contentHeight = 0;
      this.cursorY = 0;
      this.selectedIndex = -1;
   }

   /**
    * An enabled box takes a selection and is rewritten whenever the selection changes.
    */
   public final boolean isOpen() {
      return this.enabled;
   }

   /**
    * A box with no lines left has to be written again.
    */
   public final boolean isDirty() {
      return this.isEmpty();
   }

   /**
    * Replaces the text with a tier and its count; open enables the box.
    */
   public final void show(byte tier, byte count, boolean open) {
      this.clear();
      this.enabled = open;
      this.addTextDefault(tier + " / " + count, fonts[0], false, -1);
   }

   public final boolean isEmpty() {
      return this.lines != null && !this.lines.isEmpty()?false:true;
   }

   /**
    * Appends an IconItem built from icon and value; styled sets that item's style to 1.
    */
   public final void addLink(short icon, short ignored, short value, boolean styled) {
      Widget item = new IconItem(icon, (short)1, value);
      if(styled) {
         item.style = 1;
      }

      this.addItem(item);
   }

   /**
    * Returns the first index at or after start whose item accepts canSelect(font), or -1;
    * out-of-range indices are skipped.
    */
   public final int indexOfFrom(int start, Font font) {
      if(this.lines == null) {
         return -1;
      } else {
         for(int i = start; i < this.lines.size(); ++i) {
            Widget item;
            if((item = this.getItem(i)) != null && item.canSelect(font)) {
               return i;
            }
         }

         return -1;
      }
   }

   /**
    * Backward counterpart of indexOfFrom, inclusive of start.
    */
   public final int lastIndexOfFrom(int start, Font font) {
      if(this.lines == null) {
         return -1;
      } else {
         for(int i = start; i >= 0; --i) {
            Widget item;
            if((item = this.getItem(i)) != null && item.canSelect(font)) {
               return i;
            }
         }

         return -1;
      }
   }

   /**
    * Horizontally, it uses the same 5-pixel margin as painting. Vertically, the item must lie
    * wholly inside the box with its top at least 2 pixels below the box top. For example, box y
    * 40, scrollY 0 and item y 41 counts as hidden.
    */
   public final boolean isItemVisible(int index) {
      Widget item;
      if((item = this.getItem(index)) == null) {
         return false;
      } else if(item.x - this.scrollX > this.x + this.width + 5) {
         return false;
      } else if(item.x - this.scrollX + item.getWidth() < this.x - 5) {
         return false;
      } else if(item.y - this.scrollY - 2 < this.y) {
         return false;
      } else {
         return item.y - this.scrollY + item.getHeight() > this.y + this.height?false:true;
      }
   }
}
