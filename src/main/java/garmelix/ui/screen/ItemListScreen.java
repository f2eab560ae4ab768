/*
 * Base for list screens that show a column of item slots, keep a cursor and a scroll top per
 * column, and describe the selected item in a message box. handleKey moves the cursor or switches
 * column; in rearrange mode it changes the selected item's hp through moveItem instead. It then
 * refreshes the description when the selection changes. Subclasses supply lists through getItems
 * and the exit check through confirmExit. paintScreen draws the slots at the left edge and
 * paintPreview at the right edge; the first paint with no cursor selects element 0 of column 0.
 */
package garmelix.ui.screen;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import garmelix.MapData;
import garmelix.actor.Game;
import garmelix.game.ui.ScreenCache;
import garmelix.game.unit.Unit;
import garmelix.game.unit.Player;
import garmelix.net.Logger;
import garmelix.command.OutgoingMessage;

public abstract class ItemListScreen
  extends BaseMenuScreen
{
  /**
   * Makes the next needsReload call return true once; that call clears it.
   */
  public static boolean forceRefresh = false;
  /**
   * Number of slot rows drawn, and the window size that moveCursor keeps the cursor inside.
   */
  protected byte visibleCount;
  /**
   * First visible index for each of the two columns; selectAt and both paint methods use entry 0.
   */
  byte[] topIndexes = new byte[] {0, 0};
  /**
   * Per-column state passed to Unit.draw and Unit.describe; drawItems ors in 0x1 for the cursor's
   * item.
   */
  protected short[] columnStates = new short[] {0, 0};
  
  /**
   * Index into the current column's list, -1 until a first item is selected.
   */
  protected byte cursor = -1;
  protected byte currentColumn = -1;
  
  protected boolean rearrangeMode = false;
  
  public static final boolean isActionKey(short key)
  {
    switch (key)
    {
    case -5: 
    case -2: 
    case -1: 
    case 4: 
    case 8: 
    case 32: 
    case 64: 
      return true;
    }
    return false;
  }
  
  /**
   * Game.units is kept only for screen types -7 and -11; every other type drops it.
   */
  ItemListScreen(short screenType)
  {
    this.screenType = screenType;
    
    if ((screenType != -7) && (screenType != -11)) {
      Game.units = null;
    }
  }
  
  /**
   * drawRect adds one pixel to each size, so the frame covers 30 by 28 pixels.
   */
  protected static final void drawSlot(Graphics g, int x, int y)
  {
    Game.setColor(g, LINE_COLOR);
    g.drawRect(x, y, 29, 27);
  }
  
  /**
   * Draws visibleCount slots downward from (x, y), starting at list element index. The element
   * equal to current gets its state with 0x1 set.
   */
  private void drawItems(Graphics g, Unit[] list, short state, byte index, short x, short y, short current, boolean focus, boolean open)
  {
    if (g == null) {
      return;
    }
    short py = y;short local_x = x;byte elementIndex = index;short tabIndex = state;
    
    byte slotIndex = 0;
    // Rows are 37 pixels apart, or 32 for type -5; with visibleCount 3, slots sit at y, y+37 and
    // y+74.
    for (; slotIndex < this.visibleCount; py = (short)(py + (this.screenType != -5 ? 37 : 32)))
    {
      drawSlot(g, local_x, py);
      if (this.screenType != -5) {
        if ((list != null) && (list.length > index) && (elementIndex < list.length) && (list[elementIndex] != null)) {
          if (current == elementIndex) {
            list[elementIndex].draw(g, x, py, (short)(tabIndex | 0x1));
          } else {
            list[elementIndex].draw(g, x, py, tabIndex);
          }
        }
      } else {
        // tile shown in a slot that holds no item
        byte slot = -1;
        // Maps slot positions 0 to 9 onto a tile index; positions past 9 keep -1 and get no tile.
        switch (elementIndex)
        {
        case 0: 
          slot = 5;
          break;
        case 1: 
        case 2: 
        case 3: 
        case 4: 
          slot = 4;
          break;
        case 5: 
          slot = 2;
          break;
        case 6: 
          slot = 3;
          break;
        case 7: 
          slot = 1;
          break;
        case 8: 
          slot = 0;
          break;
        case 9: 
          slot = 6;
          break;
        }
        // The placeholder tile appears only in a slot with no item. Its x is (29 - tw /
        // startCell[0]) / 2 + 1 from the slot's left edge.
        if ((slot >= 0) && (slot <= 6) && ((list == null) || (list.length <= elementIndex) || (list[elementIndex] == null)))
        {
          int tw = Game.getTileWidth(slotsImageId);
          int tileCols = tw / MapData.startCell[0];
          Game.drawRegion(g, slotsImageId, MapData.startCell[0], MapData.startCell[1], slot, 0, local_x + (29 - tileCols) / 2 + 1, py - 1);
        }
        if ((list != null) && (list.length > index) && (elementIndex < list.length) && (list[elementIndex] != null)) {
          if (current == elementIndex) {
            list[elementIndex].draw(g, x, py, (short)(tabIndex | 0x1));
          } else {
            list[elementIndex].draw(g, x, py, tabIndex);
          }
        }
        // Type -5 also frames the cursor slot with drawSelection.
        if (elementIndex == current) {
          Unit.drawSelection(g, local_x, py);
        }
      }
      slotIndex = (byte)(slotIndex + 1);elementIndex = (byte)(elementIndex + 1);
    }
    if (list != null)
    {
      // The up arrow shows when the window does not start at element 0.
      if (index > 0)
      {
        Game.drawRegion(g, MapData.getImage(scrollUpIconId), 0, 0, Game.getImageWidth(MapData.getImage(scrollUpIconId)), Game.getImageHeight(MapData.getImage(scrollUpIconId)), 0, local_x + 14, y - 3, 3);
      }
      if ((index + this.visibleCount < list.length) && (this.screenType != -5)) {
        Game.drawRegion(g, MapData.getImage(scrollDownIconId), 0, 0, Game.getImageWidth(MapData.getImage(scrollDownIconId)), Game.getImageHeight(MapData.getImage(scrollDownIconId)), 0, x + 14, y + 37 * this.visibleCount + 3, 3);
      }
      // Type -5 compares against a fixed 10 slots instead of the list length; for example, top 6
      // with 4 visible hides the arrow.
      if ((this.screenType == -5) && (index + this.visibleCount < 10)) {
        Game.drawRegion(g, MapData.getImage(scrollDownIconId), 0, 0, Game.getImageWidth(MapData.getImage(scrollDownIconId)), Game.getImageHeight(MapData.getImage(scrollDownIconId)), 0, x + 14, y + 32 * this.visibleCount + 3, 3);
      }
    }
  }
  
  public void handleKey(int keyCode)
  {
    // The selection is captured before moving, so the description is rebuilt only on a change or
    // while the box is open.
    Unit oldItem = getSelectedItem();
    
    int gameAction = Game.canvas.getGameAction(keyCode);
    if (this.rearrangeMode) {
      // Up/down add +1/-1 and right/left add +10/-10 to the selected item's hp.
      switch (gameAction)
      {
      case Canvas.UP: 
        moveItem((short)1);
        break;
      case Canvas.DOWN: 
        moveItem((short)-1);
        break;
      case Canvas.RIGHT: 
        moveItem((short)10);
        break;
      case Canvas.LEFT: 
        moveItem((short)-10);
        break;
      }
    } else if (this.screenType > 0) {
      switch (gameAction)
      {
      case Canvas.UP: 
        moveColumn(true);
        break;
      case Canvas.DOWN: 
        moveColumn(false);
        break;
      case Canvas.LEFT: 
        moveCursor(false);
        break;
      case Canvas.RIGHT: 
        moveCursor(true);
      }
    } else {
      // Other types use one column: down steps forward and up steps back.
      switch (gameAction)
      {
      case Canvas.DOWN: 
        moveCursor(true);
        break;
      case Canvas.UP: 
        moveCursor(false);
      }
    }
    Unit selectedItem = getSelectedItem();
    if (this.screenType != -5)
    {
      if (oldItem != selectedItem) {
        refreshSelection();
      }
      if (((oldItem != selectedItem) || (this.messageBox.isOpen())) && (selectedItem != null)) {
        selectedItem.describe(this.messageBox, this.columnStates[this.currentColumn]);
      }
    }
  }
  
  /**
   * A new selection clears the info panel and updates the menu state for it.
   */
  private void refreshSelection()
  {
    this.messageBox.clear();
    updateSelection();
  }
  
  /**
   * A true argument moves to the previous column index. The cursor keeps its distance from the
   * window top: old top 2, cursor 5 and new top 0 give cursor 3. The cursor is then cut to
   * list.length - 1 if the new list is shorter.
   */
  private void moveColumn(boolean left)
  {
    // Until a first item is selected there is no column to move from.
    if (this.currentColumn < 0) {
      return;
    }
    short oldTop = this.topIndexes[this.currentColumn];
    
    byte newColumn = (byte)(this.currentColumn + (left ? -1 : 1));
    Unit[] list;
    // A null or empty target list keeps the current column and cursor.
    if ((list = getItems(newColumn)) != null)
    {
      if (list.length == 0)
      {
        return;
      } else {
        this.currentColumn = newColumn;
      }
    }
    else {
      return;
    }
    this.cursor = ((byte)(this.topIndexes[this.currentColumn] + (this.cursor - oldTop)));
    if ((list != null) && (list.length <= this.cursor)) {
      this.cursor  = ((byte)(list.length - 1));
    }
  }
  
  /**
   * A true argument steps the cursor forward. A step below 0 or past the list end is ignored.
   * Otherwise the column's top index follows, so the cursor stays within visibleCount rows.
   */
  protected void moveCursor(boolean up)
  {
    Unit[] list;
    // With type -5 a null list gets past this check; it moves nothing below.
    if (((list = getItems(this.currentColumn)) == null) && (this.screenType != -5)) {
      return;
    }
    byte newCursor;
    if ((newCursor = (byte)(this.cursor + (up ? 1 : -1))) < 0) {
      return;
    }
    
    if ((list != null) && (newCursor < list.length))
    {
      this.cursor = newCursor;
      if (this.topIndexes[this.currentColumn] > this.cursor) {
        this.topIndexes[this.currentColumn] = this.cursor;
      }
      // Example: with visibleCount 4 and top 0, moving the cursor from 3 to 4 sets top to 1.
      if (this.cursor - this.topIndexes[this.currentColumn] >= this.visibleCount) {
        this.topIndexes[this.currentColumn] = ((byte)(this.cursor - this.visibleCount + 1));
      }
    }
  }
  
  /**
   * In this base version only column 1 has a list, Game.units; all other columns, including
   * negative ones, give null.
   */
  protected Unit[] getItems(byte column)
  {
    if (column < 0) {
      return null;
    }
    if (column == 1) {
      return Game.units;
    }
    return null;
  }
  
  public boolean handleCommand(UnitInfo info)
    throws IOException
  {
    switch (info.getType())
    {
    case 55: 
      return confirmExit();
    case 78: 
      // Sets each non-null item's hp to its count; returns false when column 0 has no items.
      Unit[] list;
      if (((list = getItems((byte)0)) == null) || (list.length == 0)) {
        return false;
      }
      for (byte i = 0; i < list.length; i = (byte)(i + 1)) {
        if (list[i] != null) {
          list[i].setHp(list[i].getCount());
        }
      }
      return true;
    case 95: 
      exitToMenu();
      return true;
    case 84: 
      return sendSaveRequest();
    case 81: 
      return toggleRearrange();
    }
    return super.handleCommand(info);
  }
  
  /**
   * Writes power and then hp, as two ints, for each non-null item with hp above 0, and returns
   * whether any pair was written. A failing write is logged and the loop continues.
   */
  protected static boolean addToOrder(OutgoingMessage request, Unit[] list)
  {
    if (request == null) {
      return false;
    }
    if ((list == null) || (list.length == 0)) {
      return false;
    }
    boolean added = false;
    for (short i = 0; i < list.length; i = (short)(i + 1)) {
      if ((list[i] != null) && (list[i].getHp() > 0)) {
        try
        {
          request.putInt(list[i].getPower());
          request.putInt(list[i].getHp());
          added = true;
        }
        catch (Exception e)
        {
          Logger.log("addToOrder" + e.toString());
        }
      }
    }
    return added;
  }
  
  /**
   * Zeros positive hp in columns 0 and 1, then sends command 84 through the popup menu. It then
   * leaves rearrange mode and, except for type 0x4000, runs confirmExit. Any exception is logged
   * and returns false.
   */
  private boolean sendSaveRequest()
  {
    try
    {
      clearQuantities(getItems((byte)0));
      clearQuantities(getItems((byte)1));
      this.popupMenu.send((byte)84);
      if (this.rearrangeMode) {
        toggleRearrange();
      }
      if (this.screenType != 0x4000) {
        confirmExit();
      }
      return true;
    }
    catch (Exception e)
    {
      Logger.log("sendSaveRequest" + e.toString()); }
    return false;
  }
  
  /**
   * Null and empty lists are ignored; null items and items without positive hp are left as they
   * are.
   */
  private static void clearQuantities(Unit[] list)
  {
    if ((list == null) || (list.length == 0)) {
      return;
    }
    for (int i = 0; i < list.length; i++) {
      if ((list[i] != null) && (list[i].getHp() > 0)) {
        list[i].setHp(0);
      }
    }
  }
  
  /**
   * The left items flag is always set. Item 81's flag is cleared only when a column, a cursor and
   * a non-null selected item all exist.
   */
  public void updateSelection()
  {
    this.popupMenu.setLeftItemsFlag(true, false);
    if ((this.cursor < 0) || (this.currentColumn < 0)) {
      return;
    }
    if (getSelectedItem() != null)
    {
      this.popupMenu.setItemFlag((byte)81, false);
    }
  }
  
  protected abstract boolean confirmExit();
  
  /**
   * Leaves rearrange mode unless type is -1, and unlocks the canvas only when it is locked and the
   * connection is down. It then zeros hp in the player's slots and list, clears the screen cache,
   * refreshes the canvas and resets the active view.
   */
  protected final boolean exitScreen(short exitType)
  {
    if ((this.rearrangeMode) && (this.screenType != -1)) {
      toggleRearrange();
    }
    System.gc();
    if ((Game.canvas.isLocked()) && (!Logger.connection.isConnected())) {
      Game.canvas.setLocked(false);
    }
    clearQuantities(Player.instance.getSlots());
    ScreenCache.clear();
    clearQuantities(Player.instance.getListItems((byte)-1));
    Game.canvas.refresh();
    Game.canvas.getActiveView().reset();
    return true;
  }
  
  /**
   * Returns null when no column is chosen, when the list is null or empty, or when the cursor is
   * past its end.
   */
  protected Unit getSelectedItem()
  {
    if (this.currentColumn < 0) {
      return null;
    }
    Unit[] list;
    if (((list = getItems(this.currentColumn)) == null) || (list.length == 0)) {
      return null;
    }
    if (list.length <= this.cursor) {
      return null;
    }
    return list[this.cursor];
  }
  
  /**
   * Sets menu item 81's value and inputMode for the mode being entered, then flips the flag: 106
   * and MODE_SELECT on entry, 7 and MODE_DEFAULT on exit.
   */
  protected boolean toggleRearrange()
  {
    if (this.rearrangeMode) {
      this.popupMenu.setItemValue((short)7, (byte)81);
      inputMode = MODE_DEFAULT;
    } else {
      this.popupMenu.setItemValue((short)106, (byte)81);
      inputMode = MODE_SELECT;
    }
    this.rearrangeMode = (!this.rearrangeMode);
    return true;
  }
  
  /**
   * The second addHp flag is false for type 1 and for type 4 in column 1, and true otherwise.
   * Marking command 84 dirty lets the change go out through sendSaveRequest.
   */
  private boolean moveItem(short delta)
  {
    Unit item;
    if (!this.rearrangeMode) {
      return false;
    }
    if ((item = getSelectedItem()) == null) {
      return false;
    }
    if ((this.screenType == 1) || ((this.screenType == 4) && (this.currentColumn == 1))) {
      item.addHp(delta, false, true);
    } else {
      item.addHp(delta, true, true);
    }
    this.popupMenu.markDirty((byte)84);
    
    return true;
  }
  
  public String toString()
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append("screen type[").append(this.screenType).append("]\n");
    return buffer.toString();
  }
  
  /**
   * Maps a point below the header to a slot row and sets the cursor to topIndexes[0] plus that
   * row. Other types take x from 16 to 45 with 37-pixel rows. Type -5 takes the 29-pixel strip 16
   * pixels from the right edge with 32-pixel rows. Example: a header 20 high gives topY 30, so y
   * 110 is row (110 - 30) / 37 = 2.
   */
  protected final boolean selectAt(int x, int y)
  {
    byte index = -1;
    int topY = Game.getImageHeight(MapData.getImage(headerImageId)) + 10;
    if (y < topY) {
      return false;
    }
    if (this.screenType != -5)
    {
      if (y > topY + this.visibleCount * 37) {
        return false;
      }
      if ((x < 16) || (x > 45)) {
        return false;
      }
      index = (byte)((y - topY) / 37);
    }
    if (this.screenType == -5)
    {
      if (y > topY + (this.visibleCount << 5)) {
        return false;
      }
      if ((x < Game.canvas.getWidth() - 16 - 29) || (x > Game.canvas.getWidth() - 16)) {
        return false;
      }
      index = (byte)((y - topY) / 32);
    }
    if (index >= 0)
    {
      this.cursor = (byte)(this.topIndexes[0] + index);
      // Outside type -5, the message box is refilled for the new selection.
      if (this.screenType != -5)
      {
        this.messageBox.clear();
        Unit selectedItem = getSelectedItem();
        if (selectedItem != null) {
          selectedItem.describe(this.messageBox, this.columnStates[this.currentColumn]);
        }
      }
    }
    return index >= 0;
  }
  
  public void onPointerPressed(int x, int y) {}
  
  public void onPointerReleased(int x, int y) {}
  
  public void onPointerDragged(int x, int y) {}
  
  /**
   * Draws column 0 at x 16 below the header. While the message box is open the selection is
   * described again, then the box lines and the popup are painted over it.
   */
  protected final void paintScreen(Graphics g)
  {
    if (g == null) {
      return;
    }
    super.paint(g);
    
    boolean reload = false;
    if ((this.cursor < 0) && (this.cursor < 0))
    {
      Unit[] list;
      if (((list = getItems((byte)0)) != null) && (list.length > 0))
      {
        this.currentColumn = 0;
        this.cursor = 0;
        reload = true;
      }
      if (reload) {
        updateSelection();
      }
    }
    Unit[] list = getItems((byte)0);
    short originY = (short)(Game.getImageHeight(MapData.getImage(headerImageId)) + 10);
    drawItems(g, list, this.columnStates[0], this.topIndexes[0], (short)16, originY, this.cursor, true, false);
    if (this.messageBox.isOpen())
    {
      Unit selectedItem;
      if ((selectedItem = getSelectedItem()) != null) {
        selectedItem.describe(this.messageBox, this.columnStates[this.currentColumn]);
      }
    }
    if (this.messageBox != null) {
      this.messageBox.paintLines(g, (byte)0);
    }
    this.popupMenu.paintPopup(g);
  }
  
  /**
   * Like paintScreen, but the slots go 45 pixels from the right edge, matching selectAt's type -5
   * bounds, and the selection is not described again.
   */
  protected final void paintPreview(Graphics g)
  {
    if (g == null) {
      return;
    }
    super.paint(g);
    
    boolean reload = false;
    if ((this.cursor < 0) && (this.cursor < 0))
    {
      Unit[] list;
      if (((list = getItems((byte)0)) != null) && (list.length > 0))
      {
        this.currentColumn = 0;
        this.cursor = 0;
        reload = true;
      }
      if (reload) {
        updateSelection();
      }
    }
    Unit[] list = getItems((byte)0);
    short originY = (short)(Game.getImageHeight(MapData.getImage(headerImageId)) + 10);
    short originX = (short)(Game.canvas.getWidth() - 16 - 29);
    drawItems(g, list, this.columnStates[0], this.topIndexes[0], originX, originY, this.cursor, true, false);
    if (this.messageBox != null) {
      this.messageBox.paintLines(g, (byte)0);
    }
    this.popupMenu.paintPopup(g);
  }
  
  /**
   * Returns true when the list is null, holds a null entry or holds an entry with count 0. An
   * empty array returns false.
   */
  protected static boolean needsReload(Unit[] list)
  {
    if (forceRefresh)
    {
      forceRefresh = false;
      return true;
    }
    if (list == null) {
      return true;
    }
    for (short i = 0; i < list.length; i = (short)(i + 1))
    {
      if (list[i] == null) {
        return true;
      }
      if (list[i].getCount() == 0) {
        return true;
      }
    }
    return false;
  }
}
