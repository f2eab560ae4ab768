/*
 * Shows either a text message in a MessageBox or a centred list of item strings, depending on
 * which constructor ran. Keys and pointer presses move the selection. The selected value,
 * values[selectedIndex] in menu state or the message box's own selection, switches the popup's
 * left items through updateSelection. Releasing the pointer on a row selects it, then hands the
 * popup's fire item to executeItem. paint and setText lock on the screen so text is not replaced
 * during drawing.
 */
package garmelix.ui.screen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import garmelix.MapData;
import garmelix.actor.Fonts;
import garmelix.actor.Game;
import garmelix.actor.MessageBox;
import garmelix.net.Logger;

public final class TextMenuScreen
extends BaseMenuScreen
{  
    //message text
    static private final short STATE_SHOW_MESSAGE = -108;
    //menu
    static private final short STATE_SHOW_MENU    = -109;

    /**
     * Stays 0 until a constructor sets one of the two states; paint, keys and getSelectedValue act
     * only on those two.
     */
    private short state = 0;

    //  menu data
    private String[] items; //item texts
    /**
     * Read with selectedIndex, so it needs at least as many entries as items.
     */
    private int[] values; //item values
    /**
     * Kept between 0 and items.length - 1 by handleKey and the pointer handlers.
     */
    private byte selectedIndex; //current selection

    /**
     * Creates a screen that shows a text message
     * @param caption
     * @param title
     * @param text
     */
    public TextMenuScreen(String caption, String title, String text) {
        super();
        state = STATE_SHOW_MESSAGE;
        // Fonts.caption is static, so the most recently built screen sets the caption for everyone
        // reading it.
        Fonts.caption = caption;
        this.title = title;
        // Example: a 240x320 canvas, a 30 px header and a bottomMargin of 20 give a box at (16,
        // 38) sized 210 by 248.
        messageBox = new MessageBox((short) 16, 
                (short) (Game.getImageHeight(MapData.getImage(headerImageId)) + 8), 
                (short)(Game.canvas.getWidth() - 30),
                (short)(Game.canvas.getHeight() - Game.getImageHeight(MapData.getImage(headerImageId)) - 22 - PopupMenu.bottomMargin),
                false, false, true);
        messageBox.addTextDefault(text, Fonts.defaultFont, false, -1);

        // items stays null in message state, so itemAt returns -1 and pointer input selects
        // nothing.
        popupMenu = new PopupMenu();
    }

    public TextMenuScreen(String caption, String title, String[] items, int[] values) {
        super();
        state = STATE_SHOW_MENU;
        Fonts.caption = caption;
        this.title = title;
        this.items = items;
        this.values = values;
        
        selectedIndex = 0;
        popupMenu = new PopupMenu();
    }

    public final void paint(Graphics g) {
        synchronized (this) {
            super.paint(g);
            
            switch (state) {
                case STATE_SHOW_MENU:
                    // Without the image no bar is drawn, but the items still are.
                    Image selectBar = MapData.getImage(MapData.cacheImage("select.png"));
                    // show items
                    short y = firstItemY();
                    for (byte i = 0; i < items.length; ++i) {
                        if (i == selectedIndex) {
                            if (selectBar != null) Game.drawRegion(g, selectBar, 0, 0, 
                                    Game.getImageWidth(selectBar), Game.getImageHeight(selectBar),
                                    0, 
                                    (Game.canvas.getWidth() - Game.getImageWidth(selectBar)) / 2, 
                                    y, 
                                    0);
                        }
                        short width = (short) Fonts.menuFont.stringWidth(items[i]);
                        Fonts.menuFont.drawString(g, items[i],
                                (Game.canvas.getWidth() - width) / 2, 
                                y,
                                0);
                        y += itemHeight();
                    }

                    break;

                case STATE_SHOW_MESSAGE:
                    messageBox.paintLines(g, (byte) 0);
                    break;
            }

            // Drawn last so the popup lies over the items or message.
            popupMenu.paintPopup(g);
        }
    }

    public final void updateSelection() {
        // Left items are switched off first and on again only when the selected value is zero or
        // more.
        popupMenu.setLeftItemsFlag(true, false);
        if (getSelectedValue() >= 0) {
            popupMenu.setLeftItemsFlag(true, true);
        }
    }
   
    private static short firstItemY() {
        return (short) (10 + Game.getImageHeight(MapData.getImage(headerImageId)));
    }
    
    private static short itemHeight() {
        return (short) (2 + Fonts.menuFont.height);
    }
    
    protected final void pointerMoved(int x, int y) {
    }
    
    // index of the menu row under the point, or -1 outside the item column
    private byte itemAt(int x, int y) {
        if (items == null) return -1;
        
        // The hit area is the width of the select bar image, centred like the bar.
        short left = (short)((Game.canvas.getWidth()  - Game.getImageWidth(MapData.getImage(selectBarId))) / 2);
        short top = firstItemY();
        short w = (short) Game.getImageWidth(MapData.getImage(selectBarId));
        short h = (short) (items.length * itemHeight());
        
        if (x < left || x > left + w) {
            return -1;
        }
        // Points above the first row or below the last are outside the menu.
        if (y < top || y > top + h) 
            return -1;
        
        // Example: top 40, row height 16 and y 70 give (70-40)/16 = 1. A y exactly at top + h
        // gives items.length, which both callers reject.
        return (byte) ((y - top) / itemHeight());
    }
    
    public final void onPointerPressed(int x, int y) {
        byte itemIndex = -1;
        switch (state) {
            case STATE_SHOW_MENU:
                itemIndex = itemAt(x, y);
                if (itemIndex >= 0 && itemIndex < items.length) {
                    // A press only moves the highlight; the action runs on release.
                    selectedIndex = itemIndex;
                }
                break;
        }
    }
    
    public final void onPointerReleased(int x, int y) {
        byte itemIndex = -1;
        switch (state) {
            case STATE_SHOW_MENU:
                itemIndex = itemAt(x, y);
                if (itemIndex >= 0 && itemIndex < items.length) {
                    selectedIndex = itemIndex;
                } else {
                    // A release off the rows chooses nothing.
                    break;
                }
                if (popupMenu != null) {
                    // Runs before handleFire so the left items reflect the row just released on.
                    updateSelection();
                    
                    UnitInfo item = popupMenu.handleFire(false, false, true);
        
                    try {
                        executeItem(item);
                    } catch (Exception e) {
                        // Errors from the item's action are logged, not passed on.
                        Logger.logError("TextMenuScreen.onPointerReleased: " + e.toString());
                    }
                }
                
                break;
        }
    }
    
    /**
     * Returns 0 in any other state.
     */
    protected final int getSelectedValue() {
        int value = 0;

        switch (state) {
            case STATE_SHOW_MENU:
                value = values[selectedIndex];
                break;
            case STATE_SHOW_MESSAGE:
                value = messageBox.getSelectedValue();
                break;
        }

        return value;
    }

    public final void handleKey(int key) {
        // Accepts a raw key code equal to Canvas.DOWN or any key whose game action is DOWN.
        if (key == Canvas.DOWN || Canvas.DOWN == Game.canvas.getGameAction(key)) {
            switch (state) {
                case STATE_SHOW_MENU:
                    // The selection stops at the last row instead of wrapping.
                    if (selectedIndex < items.length - 1) selectedIndex++;
                    break;
                case STATE_SHOW_MESSAGE:
                    messageBox.selectNext();
                    break;
            }
        } else if (key == Canvas.UP || Canvas.UP == Game.canvas.getGameAction(key)) {
            switch (state) {
                case STATE_SHOW_MENU:
                    if (selectedIndex > 0) selectedIndex--;
                    break;
                case STATE_SHOW_MESSAGE:
                    messageBox.selectPrevious();
                    break;
            }
        }
        // the left soft command follows the new selection
        updateSelection();
    }

    public final void setText(String text) {
        // Clears the old text first so the new text replaces it rather than being appended.
        synchronized (this) {
            messageBox.clear();
            messageBox.addTextDefault(text, Fonts.defaultFont, false, -1);
        }
    }
    
}
