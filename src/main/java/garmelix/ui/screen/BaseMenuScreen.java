package garmelix.ui.screen;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import garmelix.Main2;
import garmelix.MapData;
import garmelix.actor.FormScreen;
import garmelix.actor.Fonts;
import garmelix.actor.Game;
import garmelix.actor.MessageBox;
import garmelix.command.Codes;
import garmelix.command.OutgoingMessage;
import garmelix.common.DialogCallback;
import garmelix.game.unit.Item;
import garmelix.game.unit.Unit;
import garmelix.net.Logger;
import garmelix.text.Font;

/**
 * Base of every full-screen view the canvas shows instead of the map (menus, lists, chat, order,
 * skills): a parchment background with a header image and the title, a soft-key PopupMenu and
 * usually a MessageBox. The canvas (Game) paints the current screen with paint(), passes keys to
 * handleKey(), touches to the onPointer hooks, and the item its soft keys pick from popupMenu to
 * executeItem(); commands a screen does not handle itself end in handleCommand() here.
 * <p>
 * A choice of the screen's own selection (a TextMenuScreen row, a "\id" link of a text) goes to
 * the server as message CHOICE (sub 0, body: int value); a server command item (type 30) as its
 * own message, see sendServerCommand().
 */
public abstract class BaseMenuScreen {

	/** message number (Codes index) of a choice: body int value */
	public static final int CHOICE = 50;

	/** inputMode: the arrows move the selection */
	public static final byte MODE_DEFAULT = 0;

	/** inputMode: the arrows change the amount of the selected item (quick or rearrange mode) */
	public static final byte MODE_SELECT = 1;

	/** font ids (rows of Fonts.get): the header line, item names, hints, list rows */
	public static final byte HEADER_FONT = 4;
	public static final byte ITEM_FONT = 1;
	public static final byte HINT_FONT = 5;
	/** the Font.draw style of list rows (0 = the font's own colour) */
	public static final byte textKind = 0;

	/** background of the screens */
	private static final int BACKGROUND = 0xE9D9B0;

	/** outline and divider colour of the screens */
	protected static final int LINE_COLOR = 0x511E08;

	/** colour of highlighted texts (Widget.highlight); a screen may switch it to editColor */
	public static int highlightColor = 0x1A3A8B;

	/** highlight colour while a value is being edited */
	public static int editColor = 0xB02010;

	/** colour of the frame around a selected slot, and the normal highlight colour */
	public static int selectionColor = 0x1A3A8B;

	/**
	 * image ids (MapData.getImage): the header bar at the top of every screen, as high as the
	 * HEADER_FONT line plus 8, so screens may lay out by either
	 */
	public static short headerImageId = -1;
	/** markers above and below a list scrolled vertically */
	public static short scrollUpIconId = -1;
	public static short scrollDownIconId = -1;
	/** markers left and right of a row scrolled sideways */
	public static short leftArrowId = -1;
	public static short rightArrowId = -1;
	/** the selection bar under a menu row */
	public static short selectBarId = -1;
	/** five 13x13 stars in a row */
	public static short starsImageId = -1;
	/** tile sheet of empty slots, MapData.startCell cells */
	public static short slotsImageId = -1;

	/** the kind of screen last opened (-107 chat) */
	public static int mode = 0;

	/** 1 while the number keys act as shortcuts (handleSpecialKey), 0 to turn them off */
	public static int actionMode = 1;

	/** the screen shown now, and the main menu that exitToMenu returns to (null: the map) */
	public static BaseMenuScreen activeScreen;
	public static BaseMenuScreen mainScreen;

	/** the caption shown in the header */
	public static String title = "";

	/** the soft-key menus of the screen */
	public PopupMenu popupMenu;

	/** the text area of the screen (descriptions, text, links), created by setBounds */
	public MessageBox messageBox;

	/** the kind of list an ItemListScreen shows (the value given to its constructor) */
	public short screenType;

	/** the form the screen opened over the canvas, if any */
	public FormScreen form;

	/** an item picked for this screen on another screen (BagView in its pick mode) */
	public Item selectedItem;

	/** MODE_DEFAULT or MODE_SELECT */
	public byte inputMode = MODE_DEFAULT;

	static {
		// This loads the images only if the MIDlet already exists when the class is first used.
		// The constructor tries again for any id still at -1.
		loadImages();
	}

	protected BaseMenuScreen() {
		loadImages();
		// Constructing a screen makes it the active screen at once.
		activeScreen = this;
	}

	/**
	 * Loads the images the ids above name. MapData.cacheImage locks on Main2.instance, so they can
	 * only be loaded once the MIDlet exists; until then the ids stay -1 (no image).
	 */
	private static void loadImages() {
		// Before the MIDlet exists nothing is loaded. The ids stay -1 and the next screen
		// constructed retries them.
		if (Main2.instance == null) {
			return;
		}
		try {
			// Each image is loaded only while its id is still -1, so repeated calls do not load it
			// twice.
			if (headerImageId < 0) {
				headerImageId = MapData.cacheImage("header.png");
			}
			if (scrollUpIconId < 0) {
				scrollUpIconId = MapData.cacheImage("scrollUp.png");
			}
			if (scrollDownIconId < 0) {
				scrollDownIconId = MapData.cacheImage("scrollDown.png");
			}
			if (leftArrowId < 0) {
				leftArrowId = MapData.cacheImage("arrowLeft.png");
			}
			if (rightArrowId < 0) {
				rightArrowId = MapData.cacheImage("arrowRight.png");
			}
			if (selectBarId < 0) {
				selectBarId = MapData.cacheImage("select.png");
			}
			if (starsImageId < 0) {
				starsImageId = MapData.cacheImage("stars.png");
			}
			if (slotsImageId < 0) {
				slotsImageId = MapData.cacheImage("slots.png");
			}
		} catch (Exception e) {
			// An exception stops the images after the failing one; they stay -1 and are retried by
			// the next constructor.
			Logger.log("screen images: " + e.toString());
		}
	}

	/**
	 * @return the height of the header image, 0 while it is missing
	 */
	private static int headerHeight() {
		Image header = MapData.getImage(headerImageId);
		// When the header image is missing this gives 0, while paint() then draws a bar of font
		// height plus 4; rowCount lays out as if there were no header.
		return header == null ? 0 : header.getHeight();
	}

	/**
	 * Copies a list of units of any kind (Item[], UnitGroup[]) into a plain Unit[].
	 *
	 * @return null for null
	 */
	public static Unit[] asUnits(Unit[] list) {
		if (list == null) {
			return null;
		}
		Unit[] units = new Unit[list.length];
		// Only the references are copied: the new array holds the same unit objects.
		System.arraycopy(list, 0, units, 0, list.length);
		return units;
	}

	/**
	 * How many 37-pixel list rows fit between the top and the soft-key bar (10 pixels of that bar
	 * plus room for the lower scroll marker).
	 *
	 * @param belowHeader true when the list starts 10 pixels below the header image
	 */
	public static byte rowCount(boolean belowHeader) {
		int top = belowHeader ? headerHeight() + 10 : 10;
		// Example: a 320-pixel canvas, a 30-pixel header and a bottomMargin of 20 give top 40 and
		// (320 - 40 - 20 - 30) / 37 = 6 rows.
		int rows = (Game.canvas.getHeight() - top - PopupMenu.bottomMargin - 30) / 37;
		// At least one row is always returned, even on a very short canvas.
		return (byte) (rows < 1 ? 1 : rows);
	}

	/**
	 * Marks a unit cell as active (a filled green square in its top right corner) or inactive (a
	 * grey outlined square).
	 */
	public static void drawActiveMark(Graphics g, short x, short y, boolean inactive, boolean active) {
		if (g == null) {
			return;
		}
		int oldColor = Game.getColor(g);
		// With both flags set, the grey outline is drawn over the green square.
		if (active) {
			Game.setColor(g, 0x2E8B2E);
			g.fillRect(x + 22, y + 2, 5, 5);
		}
		if (inactive) {
			Game.setColor(g, 0x808080);
			// drawRect with size 4 covers the same 5x5 pixels as the fillRect above.
			g.drawRect(x + 22, y + 2, 4, 4);
		}
		Game.setColor(g, oldColor);
	}

	/**
	 * Draws a frame of two lines around a 30x28 cell: in the highlight colour for an active cell,
	 * grey for an inactive one.
	 */
	public static void drawOutline(Graphics g, short x, short y, boolean inactive, boolean active) {
		if (g == null) {
			return;
		}
		int oldColor = Game.getColor(g);
		// active wins over inactive; a cell that is neither gets the line colour.
		Game.setColor(g, active ? highlightColor : (inactive ? 0x808080 : LINE_COLOR));
		// drawRect covers width + 1 pixels, so this is the 30x28 outer line, and the next call
		// draws the line just inside it.
		g.drawRect(x, y, 29, 27);
		g.drawRect(x + 1, y + 1, 27, 25);
		Game.setColor(g, oldColor);
	}

	/**
	 * Draws the frame of a 30x38 link button: a slot 3 pixels down, so that the icon drawn at y + 4
	 * sits inside it and a label fits below.
	 */
	public static void drawFrame(Graphics g, short x, short y) {
		if (g == null) {
			return;
		}
		int oldColor = Game.getColor(g);
		Game.setColor(g, 0xD8C49A);
		// The fill covers exactly the inside of the frame drawn next: x + 1 to x + 28 and y + 4 to
		// y + 29.
		g.fillRect(x + 1, y + 4, 28, 26);
		Game.setColor(g, LINE_COLOR);
		g.drawRect(x, y + 3, 29, 27);
		Game.setColor(g, oldColor);
	}

	/**
	 * The item type that equips the equipment slot of the given type (1 to 6), which the canvas
	 * lists with selectItem.
	 *
	 * @return -1 for a type that no slot takes
	 */
	public static short getItemId(byte slotType) {
		// For slot types 1 to 6 the item type has the same number: slot 3 gives 3, while 0 or 7
		// give -1.
		return (slotType >= 1) && (slotType <= 6) ? slotType : -1;
	}

	/**
	 * Help pages from 100 up describe items, and their links are drawn as item buttons; pages
	 * below 100 link with unit buttons.
	 */
	public static boolean isWideId(short page) {
		return page >= 100;
	}

	/**
	 * Places the screen's text area. A description area (autoScroll) keeps x and scrolls long
	 * texts by itself; a page area lets the arrows move between the "\id" links of its text, and
	 * starts at x 16 (MessageBox's own margin), keeping the right edge.
	 */
	protected final void setBounds(short x, short y, short width, short height, boolean autoScroll) {
		if (autoScroll) {
			this.messageBox = new MessageBox(x, y, width, height, true, false);
		} else {
			// For x below 16 the width shrinks by the difference, so the right edge stays: x 4 and
			// width 200 give width 188, still ending at 204. For x of 16 or more the width is
			// kept, so the box ends x - 16 further left.
			if (x < 16) {
				width = (short) (width - (16 - x));
			}
			this.messageBox = new MessageBox((short) 16, y, width, height, false, false, true);
		}
	}

	/**
	 * @return how many 30-pixel cells (2 pixels apart) fit across the screen, leaving 16 pixels at
	 *         each side for the scroll arrows unless wide
	 */
	protected byte getColumnCount(boolean wide) {
		// Each cell takes 32 pixels (30 plus the 2-pixel gap). A 240-pixel canvas gives (240 - 32)
		// / 32 = 6 columns, or 7 when wide; the result is never below 1.
		int count = (Game.canvas.getWidth() - (wide ? 0 : 32)) / 32;
		return (byte) (count < 1 ? 1 : count);
	}

	/**
	 * Draws a list of text rows from y down, the selected one over the selection bar.
	 *
	 * @param anchor Graphics anchor of the texts within their rows (HCENTER, RIGHT, else left;
	 *            VCENTER, BOTTOM, else top)
	 * @param style Font.draw style of the rows (0 = the font's own colour)
	 */
	protected final void drawList(Graphics g, short y, String[] rows, byte selected, byte anchor, Font font, byte style) {
		if ((g == null) || (rows == null) || (font == null)) {
			return;
		}
		int width = Game.canvas.getWidth();
		// Rows sit 6 pixels further apart than the font height: a 14-pixel font gives a 20-pixel
		// pitch.
		int pitch = font.height + 6;
		Image bar = MapData.getImage(selectBarId);
		for (int i = 0; i < rows.length; i++) {
			int top = y + i * pitch;
			// A selected index outside the list, such as -1, draws no bar.
			if (i == selected) {
				if (bar != null) {
					Game.drawRegion(g, bar, 0, 0, bar.getWidth(), bar.getHeight(), 0, width / 2, top + pitch / 2,
							Graphics.HCENTER | Graphics.VCENTER);
				} else {
					int oldColor = Game.getColor(g);
					Game.setColor(g, highlightColor);
					// Without the bar image the selection is a frame from x 12 to width - 13, one
					// pitch high.
					g.drawRect(12, top, width - 25, pitch - 1);
					Game.setColor(g, oldColor);
				}
			}
			// A null row keeps its place and can still show the selection bar, but has no text.
			if (rows[i] == null) {
				continue;
			}
			int x = 16;
			if ((anchor & Graphics.HCENTER) != 0) {
				x = (width - font.stringWidth(rows[i])) / 2;
			} else if ((anchor & Graphics.RIGHT) != 0) {
				x = width - 16 - font.stringWidth(rows[i]);
			}
			int textY = top;
			if ((anchor & Graphics.VCENTER) != 0) {
				// Example: pitch 20 and a 14-pixel font put the text 3 pixels below the row top.
				textY = top + (pitch - font.height) / 2;
			} else if ((anchor & Graphics.BOTTOM) != 0) {
				textY = top + pitch - font.height;
			}
			font.draw(g, rows[i], x, textY, style);
		}
	}

	/**
	 * Paints the background, the header image and the title over it; a screen in MODE_SELECT gets
	 * a mark at the right of the header. Screens paint their content after calling this.
	 */
	public void paint(Graphics g) {
		if (g == null) {
			return;
		}
		int width = Game.canvas.getWidth();
		Game.setColor(g, BACKGROUND);
		g.fillRect(0, 0, width, Game.canvas.getHeight());
		// This is only the fallback height; a loaded header image uses its own height instead.
		int headerHeight = Game.fontHeight(HEADER_FONT) + 4;
		Image header = MapData.getImage(headerImageId);
		if (header != null) {
			headerHeight = header.getHeight();
			Game.drawRegion(g, header, 0, 0, header.getWidth(), headerHeight, 0, width / 2, 0, Graphics.HCENTER | Graphics.TOP);
		} else {
			Game.setColor(g, LINE_COLOR);
			g.fillRect(0, 0, width, headerHeight);
		}
		Font font = Fonts.highlightFont;
		if ((title != null) && (font != null)) {
			font.draw(g, title, (width - font.stringWidth(title)) / 2, (headerHeight - font.height) / 2, (byte) 0);
		}
		if (this.inputMode == MODE_SELECT) {
			Game.setColor(g, editColor);
			g.fillRect(width - 12, (headerHeight - 6) / 2, 6, 6);
		}
	}

	/**
	 * The key hook for the arrows, fire and other keys: up and down move through the text's links
	 * (or scroll it), fire chooses the selection, any other key goes to handleSpecialKey.
	 */
	public void handleKey(int keyCode) {
		int action = 0;
		try {
			// getGameAction throws for a code that is not a key of the device. action then stays 0
			// and the key goes to handleSpecialKey.
			action = Game.canvas.getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
			// not a key code of this device
		}
		switch (action) {
		case Canvas.UP:
			if (this.messageBox != null) {
				this.messageBox.selectPrevious();
			}
			break;
		case Canvas.DOWN:
			if (this.messageBox != null) {
				this.messageBox.selectNext();
			}
			break;
		case Canvas.FIRE:
			// Fire acts like '*' in handleSpecialKey: it chooses the screen's own selection.
			executeItem(null);
			break;
		default:
			try {
				handleSpecialKey(keyCode);
			} catch (IOException e) {
				Logger.log("handleSpecialKey: " + e.toString());
			}
		}
	}

	/**
	 * Keys without a game action, while actionMode is 1: '*' chooses the selection, '#' goes back.
	 */
	protected void handleSpecialKey(int keyCode) throws IOException {
		if (actionMode != 1) {
			return;
		}
		if (keyCode == Canvas.KEY_STAR) {
			executeItem(null);
		} else if (keyCode == Canvas.KEY_POUND) {
			// '#' goes through handleCommand as type 55, so a screen that handles 55 itself also
			// decides what '#' does.
			handleCommand(new UnitInfo((byte) 55));
		}
	}

	/**
	 * A touch on an open soft-key menu selects the item under it.
	 */
	public void onPointerPressed(int x, int y) {
		if ((this.popupMenu != null) && this.popupMenu.isOpen()) {
			// Touches on a closed menu are ignored here.
			this.popupMenu.handleTouch(x, y);
		}
	}

	/**
	 * Releasing a touch does nothing on a plain screen.
	 */
	public void onPointerReleased(int x, int y) {
	}

	/**
	 * Dragging does nothing on a plain screen.
	 */
	public void onPointerDragged(int x, int y) {
	}

	/**
	 * Recomputes which soft-key commands are offered for the current selection. A plain screen
	 * offers all its left commands.
	 */
	public void updateSelection() {
		if (this.popupMenu != null) {
			this.popupMenu.setLeftItemsFlag(true, true);
		}
	}

	/**
	 * The value of the screen's own selection: by default the id of the selected "\id" link of the
	 * message box.
	 *
	 * @return -1 when nothing is selected
	 */
	protected int getSelectedValue() {
		return this.messageBox == null ? -1 : this.messageBox.getSelectedValue();
	}

	/**
	 * Runs a soft-key menu item: an item that is not enabled is ignored, and null (the soft key
	 * picked no item) chooses the screen's own selection. Afterwards the commands are brought up
	 * to date.
	 */
	public void executeItem(UnitInfo item) {
		try {
			if (item == null) {
				int value = getSelectedValue();
				// A negative value means nothing is selected, and nothing is sent. The return
				// skips updateSelection.
				if (value >= 0) {
					sendChoice(value);
				}
				return;
			}
			// Only items whose isLocked() is true run. Others return here without updating the
			// selection.
			if (!item.isLocked()) {
				return;
			}
			handleCommand(item);
		} catch (IOException e) {
			Logger.log("executeItem: " + e.toString());
		}
		// This has its own try, so an exception from updateSelection is logged rather than thrown
		// to the canvas.
		try {
			updateSelection();
		} catch (Exception e) {
			Logger.log("updateSelection: " + e.toString());
		}
	}

	/**
	 * The commands every screen shares; screens handle their own first and pass the rest here.
	 * 30 sends a server command, 55 goes back to the previous screen, 102 closes the screen as its
	 * own 55 does, 95 returns to the main menu, 81 chooses the selection, 49 (a sub menu) is
	 * opened by the menu itself.
	 *
	 * @return false for a command no one handles
	 */
	public boolean handleCommand(UnitInfo item) throws IOException {
		if (item == null) {
			return false;
		}
		switch (item.getType()) {
		case 30:
			// The options become the dialog text, one per line. The command is sent only when the
			// dialog's ServerCommand.onStart runs.
			if ((item.options != null) && (item.options.length > 0)) {
				StringBuffer text = new StringBuffer();
				for (int i = 0; i < item.options.length; i++) {
					text.append(i > 0 ? "\n" : "").append(item.options[i]);
				}
				Game.showDialog(item.label != null ? item.label : item.getLabel(), text.toString(), "", new ServerCommand(this, item));
			} else {
				sendServerCommand(item);
			}
			return true;
		case 55:
			Game.canvas.pop();
			return true;
		case 102:
			// Passing 102 on as a new 55 item makes it reach a subclass's own handling of 55,
			// since handleCommand is overridable.
			return handleCommand(new UnitInfo((byte) 55));
		case 95:
			exitToMenu();
			return true;
		case 81:
			// The same as fire with no item picked: a negative value sends nothing.
			int value = getSelectedValue();
			if (value >= 0) {
				sendChoice(value);
			}
			return true;
		case 49:
			// 49 counts as handled, so it is not passed on as an unknown command.
			return true;
		default:
			return false;
		}
	}

	/**
	 * Sends the choice of a value of this screen (message CHOICE, body int value).
	 */
	protected final void sendChoice(int value) {
		try {
			OutgoingMessage message = new OutgoingMessage(Codes.codes[CHOICE], (short) 4, (short) 0);
			message.putInt(value);
			// Every failure, including a null Logger.connection, is only logged; the choice is not
			// sent again.
			Logger.connection.send(message);
		} catch (Exception e) {
			Logger.log("sendChoice: " + e.toString());
		}
	}

	/**
	 * Sends a server command item (type 30): message item.weight, sub item.count; the body holds
	 * the selected value (int) when the item is marked, then, when it has ids and values, a byte
	 * count and that many pairs of short id and int value.
	 */
	final void sendServerCommand(UnitInfo item) {
		try {
			OutgoingMessage message = new OutgoingMessage(item.weight, (short) 0, item.count);
			// Bit value 4 of the flags' top byte, i.e. flags 0x04000000, adds the selected value.
			// That value is sent even when it is -1.
			if ((item.flags >> 24 & 4) == 4) {
				message.putInt(getSelectedValue());
			}
			if ((item.ids != null) && (item.values != null)) {
				// Only as many pairs as both arrays hold are sent. The count goes as one byte.
				int count = Math.min(item.ids.length, item.values.length);
				message.putByte((byte) count);
				for (int i = 0; i < count; i++) {
					message.putShort(item.ids[i]);
					message.putInt(item.values[i]);
				}
			}
			Logger.connection.send(message);
		} catch (Exception e) {
			Logger.log("server command: " + e.toString());
		}
	}

	/**
	 * A command of the form this screen opened (FormListener.onCommand) that the screen does not
	 * handle itself: the form is closed and the canvas shown again.
	 */
	public void onCommand(int index) {
		// The form is forgotten before the dialog is closed.
		this.form = null;
		Game.canvas.closeDialog();
	}

	/**
	 * Closes this screen and returns to the main menu, or to the map when there is none.
	 */
	public void exitToMenu() {
		Game.canvas.exit();
		// When there is no main menu, or this screen is the main menu, no screen is set after
		// exit. activeScreen then becomes mainScreen, which may be null.
		if ((mainScreen != null) && (mainScreen != this)) {
			Game.canvas.setScreen(mainScreen, true);
		}
		activeScreen = mainScreen;
	}

	/**
	 * Prepares a screen whose text area was just placed: it becomes the active screen, its text
	 * area is emptied and the arrows move the selection again.
	 */
	public void init() {
		activeScreen = this;
		// Only the input mode and the text area are reset; the soft-key menus stay as they are.
		this.inputMode = MODE_DEFAULT;
		if (this.messageBox != null) {
			this.messageBox.clear();
		}
	}

	/**
	 * The shown list changed (items dropped, another list chosen): the description of the old
	 * selection is dropped, so the screen writes it again, and the commands follow the selection.
	 */
	public void resetView() {
		if (this.messageBox != null) {
			this.messageBox.clear();
		}
		updateSelection();
	}

	/**
	 * New data arrived for the lists the screen shows: cached lists are read again and the view
	 * is reset.
	 */
	public void reload() {
		// forceRefresh is a static flag, so every ItemListScreen reads its lists again, not just
		// this one.
		ItemListScreen.forceRefresh = true;
		reset();
	}

	/**
	 * The screen is shown again (the one above it was closed): it becomes the active screen and
	 * its view is reset.
	 */
	public void reset() {
		activeScreen = this;
		resetView();
	}

	/**
	 * The answer to the question a server command with options asks: yes sends the command.
	 */
	private static final class ServerCommand extends DialogCallback {

		private final BaseMenuScreen screen;
		private final UnitInfo item;

		ServerCommand(BaseMenuScreen screen, UnitInfo item) {
			this.screen = screen;
			this.item = item;
		}

		public void onStart() {
			this.screen.sendServerCommand(this.item);
		}

		/**
		 * Answering no sends nothing.
		 */
		public void onStop() {
		}
	}
}
