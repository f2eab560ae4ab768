/*
 * Runs one screen in one of two modes, branched on screenType: -7 and -11 show a scrolling help
 * page whose lines and links loadHelp builds from a resource, while -5 shows a ten-row table of
 * the hero's equipped item slots beside a stats panel. In table mode menuItems is the shared
 * state: resetMenu refills it from the player, and the popup commands (48 auto-fill, 74 pick from
 * bag, 86 place) change the player's items and then refill it. Painting builds the stats text only
 * while the message box is empty, so each resetMenu, which clears the box, causes a rebuild on the
 * next paint.
 */
package garmelix.ui.screen;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import garmelix.Main2;
import garmelix.MapData;
import garmelix.actor.Fonts;
import garmelix.actor.Game;
import garmelix.actor.MessageBox;
import garmelix.command.Codes;
import garmelix.text.Strings;
import garmelix.game.unit.Item;
import garmelix.game.unit.Unit;
import garmelix.game.unit.Player;
import garmelix.game.unit.UnitGroup;
import garmelix.net.Logger;

/**
 * Hero help menu items selection
 */
public final class HelpView extends ItemListScreen {
	/**
	 * items shown in the slot table
	 */
	private Item[] menuItems = null;

	/**
	 * draw back button
	 */
	public static void drawBackButton(Graphics g, short x, short y) {
		// Frame first, then a 37x23 region from unit image 0, drawn one pixel right and four
		// pixels down inside it.
		ItemListScreen.drawFrame(g, x, y);
		Game.drawRegion(g, UnitGroup.getUnitImage((byte) 0), 0, 0, 37, 23, 0,
				x + 1, y + 3 + 1, 0);
	}

	/**
	 * draw help button
	 */
	public static void drawHelpButton(Graphics g, short x, short y) {
		// Same layout as the back button, but with a 25x23 region from item icon 0.
		ItemListScreen.drawFrame(g, x, y);
		Game.drawRegion(g, Item.getIcon(0), 0, 0, 25, 23, 0,
				x + 1, y + 3 + 1, 0);
	}

	/**
	 * clears the slot table and refills it from the hero's items
	 */
	private void resetMenu() {
		// The table is created once with 10 entries, one per row that mapMenuKey and moveCursor
		// allow. Later calls null every entry so that no item from an earlier fill is left behind.
		if (menuItems == null) {
			menuItems = new Item[10];
		} else {
			for (byte i = 0; i < menuItems.length; i++) {
				menuItems[i] = null;
			}
		}
		Player.instance.fillTypedSlots(menuItems);
		// Emptying the box makes the next table-mode paint rebuild the stats text.
		messageBox.clear();
	}

	/**
	 * Load help page from file
	 */
	public static HelpView loadHelp(short index) throws IOException {
		// The resource name is the index in decimal, so index 12 reads "/garmelix/help/12".
		final String path = index + "";
		// Computed once and passed to every link on the page.
		final boolean isWide = ItemListScreen.isWideId(index);
		InputStream i;
		// A missing resource returns null rather than throwing, so callers must check the result.
		if ((i = Main2.instance.getClass().getResourceAsStream(
				"/garmelix/help/" + path)) == null) {
			return null;
		}
		// Built with the -11 layout, so it gets full-width text bounds and a one-entry popup.
		final HelpView result = new HelpView((short) -11);
		result.reload();
		// The whole resource is read into one buffer sized by available() and decoded with the
		// platform default charset.
		byte[] buffer = new byte[i.available()];
		i.read(buffer);
		i.close();
		String line = new String(buffer);
		// each line is "<link id> <text>"; ids above zero become links
		while ((line != null) && !line.equals("")) {
			String todo;
			if (line.indexOf("\n") > 0) {
				todo = line.substring(0, line.indexOf("\n") - 1);
				line = line.substring(line.indexOf("\n") + 1);
			} else {
				todo = line;
				line = null;
			}
			// The rest of the text has already been advanced, so continue moves on to the next
			// line; a blank line is skipped like a comment.
			if (todo.startsWith("#") || todo.startsWith("//") || todo.length() == 0) {
				continue;
			}
			// The id is the text before the first space. The text keeps that leading space, so "12
			// Combat" gives id 12 and text " Combat".
			final short id = Short.parseShort(todo
					.substring(0, todo.indexOf(" ")));
			final String text = (todo.substring(todo.indexOf(" ")));
			// A link row gets a 5-pixel gap, then its text and a link anchored at the row's top.
			// The cursor is then pushed to at least 38 pixels below that top, so with top 100 the
			// next row starts no higher than 138.
			if (id > 0) {
				final MessageBox m = result.messageBox;
				m.cursorY += 5;
				final int top = m.cursorY;
				m.addText(text, Fonts.bodyFont, (byte) 34, false, -1);
				m.addLink(id, (short) 1, (short) top, isWide);
				if (m.cursorY < (top + 8 + 30)) {
					m.cursorY = (top + 8 + 30);
				}
			} else {
				// A plain row only gets the 5-pixel gap before its text.
				result.messageBox.cursorY += 5;
				result.messageBox.addTextDefault(text, Fonts.bodyFont, false, -1);
			}
		}
		return result;
	}

	/**
	 * create new help screen
	 */
	public HelpView(short screenIndex) {
		super(screenIndex);
		// Any failure here is logged and swallowed, so the screen may come back partly set up.
		try {
			Game.canvas.init();
			Item.loadIcons();
			switch (screenIndex) {
			// Both help layouts sit below the header, 5 pixels in from each side, with a single
			// right popup entry and title string 118.
			case -11:
			case -7: {
				setBounds(
						(short) 5,
						(byte) (Game.fontHeight(BaseMenuScreen.HEADER_FONT) + 8),
						(short) (Game.canvas.getWidth() - 10),
						(short) (Game.canvas.getHeight()
								- Game.fontHeight(BaseMenuScreen.HEADER_FONT)
								- PopupMenu.bottomMargin - 40), false);

				popupMenu = new PopupMenu(null, (new byte[] {
					55
				}), null);
				title = Strings.get(118, null);
				break;
			}
			// The table layout is 75 pixels narrower than the canvas. Bounds and popup each have
			// their own try, so a failure in one still lets the other run.
			case -5: {
				try {
					setBounds(
							(short) 5,
							(short) (Game.fontHeight(MapData
									.getType(BaseMenuScreen.HEADER_FONT)) + 8),
							(short) (Game.canvas.getWidth() - 75),
							(short) (Game.canvas.getHeight()
									- Game.fontHeight(MapData
											.getType(BaseMenuScreen.HEADER_FONT))
									- 22 - PopupMenu.bottomMargin), true);
				} catch (Exception e) {
					Logger
							.log("resetText");
				}
				try {
					popupMenu = new PopupMenu(new byte[] { 74, 86 },
							(new byte[] { 51, 55, 95 }), null);
					// An extra popup entry whose weight and count both come from Codes entry 90.
					UnitInfo i = new UnitInfo((byte) 30);
					i.weight = Codes.codes[90];
					i.setShortPart((short) 269);
					i.count = Codes.codes[90];
					popupMenu.addItem(false, i);
				} catch (Exception e) {
					Logger.log("popupMenu create");
				}
				title = Strings.get(93, null);
				// Counts the 32-pixel rows that fit. For example, height 320, all fonts 16 high
				// and bottom margin 20 give (320-16-10-16-16-20)/32 = 242/32 = 7.
				visibleCount = (byte) ((Game.canvas.getHeight()
						- Game.fontHeight(MapData.getType(BaseMenuScreen.HEADER_FONT))
						- 10
						- Game.fontHeight(MapData.getType(BaseMenuScreen.ITEM_FONT))
						- Game.fontHeight(MapData.getType(BaseMenuScreen.HINT_FONT))
						- PopupMenu.bottomMargin) / 32);
				// Starts on the first row and then sets the popup flags for that row.
				currentColumn = 0;
				cursor = 0;
				updateSelection();
				break;
			}
			}
		} catch (Exception e) {
			Logger.log("HelpView " + e);
		}
	}

	/**
	 * Leaves the screen
	 */
	protected boolean confirmExit() {
		// Help pages leave through the canvas, and the table goes through the superclass exit.
		// Either way the exit is reported as handled.
		if ((screenType == -7) || (screenType == -11)) {
			Game.canvas.exit();
		} else {
			super.exitScreen((short) 0);
		}
		return true;
	}

	/**
	 * draw elements
	 */
	public void paint(Graphics g) {
		try {
			super.paint(g);
			if (screenType == -5) {
				try {
					paintPreview(g);
					// Every line below goes through one reused buffer, which is emptied after each
					// addTextDefault.
					if (messageBox.isEmpty()) {
						final StringBuffer b = new StringBuffer();
						try {
							b.append(Player.instance.getName());
							messageBox.addTextDefault(b.toString(),
									Fonts.bodyFont, false, -1);
							b.delete(0, b.toString().length());
							b
									.append(Strings.get(18, null))
									.append(": ").append(
											Strings
													.get(Player.instance.kind));
							messageBox.addTextDefault(b.toString(),
									Fonts.bodyFont, false, -1);
							b.delete(0, b.toString().length());
							b.append(Strings.get(102, null))
									.append(": ").append(
											Player.instance.getLevelText());
							messageBox.addTextDefault(b.toString(),
									Fonts.bodyFont, false, -1);
							b.delete(0, b.toString().length());
							// String 101 is filled with the current experience and the next level
							// number (level + 1).
							b.append(Strings
									.get(
											101,
											new String[] {
													String
															.valueOf(Player.instance
																	.getExpr()),
													String
															.valueOf(Player.instance
																	.getLevel() + 1) }));
							messageBox.addTextDefault(b.toString(),
									Fonts.bodyFont, false, -1);
							b.delete(0, b.toString().length());
							final String[] options = Player.instance.getOptions();
							for (byte i = 0; i < options.length; i++) {
								b.append(options[i]);
								messageBox.addTextDefault(b.toString(),
										Fonts.bodyFont, false, -1);
								b.delete(0, b.toString().length());
							}
						} catch (Exception e) {
							Logger.log("1 " + e);
						}
						// Each section has its own try, so a failure is logged with its section
						// number and the later sections are still added.
						try {
							if ((Player.instance.primaryItems != null)
									&& (Player.instance.primaryItems.length > 0)) {
								// The leading newline leaves a blank line before the section
								// header.
								b.append("\n");
								b
										.append(Strings.get(103, null))
										.append(": ");
								messageBox.addTextDefault(b.toString(),
										Fonts.bodyFont, false, -1);
								b.delete(0, b.toString().length());
								for (byte i = 0; i < Player.instance.primaryItems.length; i++) {
									b
											.append(
													Player.instance.primaryItems[i].text)
											.append(": ")
											.append(
													Player.instance.primaryItems[i].total);
									final int bonus;
									// A positive bonus appends " \f7+N\f1\n" and a negative one "
									// \f2-N\f1\n", so -3 becomes " \f2-3\f1\n". A zero bonus adds
									// nothing.
									if ((bonus = Player
											.lookupBonus((short) Player.instance.primaryItems[i].value)) > 0) {
										b.append(" ").append(
												"\f7").append(
												"+").append(
												Math.abs(bonus)).append(
												"\f1\n");
									} else if (bonus < 0) {
										b.append(" ").append(
												"\f2").append(
												"-").append(
												Math.abs(bonus)).append(
												"\f1\n");
									}
									messageBox.addTextDefault(b.toString(),
											Fonts.bodyFont, false, -1);
									b.delete(0, b.toString().length());
								}
							}
						} catch (Exception e) {
							Logger.log("2: " + e);
						}
						try {
							// Same format as the primary section, under header string 104.
							if ((Player.instance.secondaryItems != null)
									&& (Player.instance.secondaryItems.length > 0)) {
								b.append("\n");
								b
										.append(Strings.get(104, null))
										.append(": ");
								messageBox.addTextDefault(b.toString(),
										Fonts.bodyFont, false, -1);
								b.delete(0, b.toString().length());
								for (byte i = 0; i < Player.instance.secondaryItems.length; i++) {
									b
											.append(
													Player.instance.secondaryItems[i].text)
											.append(": ")
											.append(
													Player.instance.secondaryItems[i].total);
									final int bonus;
									if ((bonus = Player
											.lookupBonus((short) Player.instance.secondaryItems[i].value)) > 0) {
										b.append(" ").append(
												"\f7").append(
												"+").append(
												Math.abs(bonus)).append(
												"\f1\n");
									} else if (bonus < 0) {
										b.append(" ").append(
												"\f2").append(
												"-").append(
												Math.abs(bonus)).append(
												"\f1\n");
									}
									messageBox.addTextDefault(b.toString(),
											Fonts.bodyFont, false, -1);
									b.delete(0, b.toString().length());
								}
							}
						} catch (Exception e) {
							Logger.log("3: " + e);
						}
					}
				} catch (Exception e) {
					Logger.log("PopupMenu text " + e.getMessage());
				}
			} else if (messageBox != null) {
				messageBox.paintLines(g, (byte) 0);
			}
			// The popup is painted last so it draws over the content.
			popupMenu.paintPopup(g);

		} catch (Exception e) {
			Logger.log("HelpView.paint " + e.getMessage());
		}
	}

	/**
	 * Scroll menu
	 */
	public void handleKey(int code) {
		// On help pages, up and down move the link selection and every other key is dropped. Only
		// the table passes keys to the superclass.
		if ((screenType == -7) || (screenType == -11)) {
			if (Game.canvas.getGameAction(code) == Canvas.DOWN) {
				messageBox.selectNext();
			} else if (Game.canvas.getGameAction(code) == Canvas.UP) {
				messageBox.selectPrevious();
			}
			return;
		}
		super.handleKey(code);
	}

	/**
	 * Fills the slots of one item type with the best ranked free owned items
	 */
	private static void fillMenu(byte type, int last) {
		// Candidates are owned items with zero remaining. They fill the slots in turn; once every
		// slot is used, a later candidate replaces the first slot with a lower rank, not the
		// lowest one. For example, with last 2 and ranks A5, B3, C4, A and B fill the slots and C
		// replaces B.
		final Item[] menuItems = Player.instance.getTypedItems(type);
		final Item[] slots = new Item[last];
		short ringSlot = 0;
		// A null list from the player skips the loop, so nothing is equipped for that type.
		for (short i = 0; (menuItems != null) && (i < menuItems.length); i++) {
			if ((menuItems[i] != null) && menuItems[i].isOwned()
					&& (menuItems[i].getRemaining() == 0)) {
				if (slots[ringSlot] != null) {
					// all slots used: replace the first one with a lower rank
					for (short j = 0; j < last; j++) {
						if (slots[j].getRank((byte) 1) < menuItems[i]
								.getRank((byte) 1)) {
							slots[j] = menuItems[i];

							break;
						}
					}
				} else {
					slots[ringSlot] = menuItems[i];
					ringSlot++;
					if (ringSlot >= last) {
						ringSlot = 0;
					}
				}
			}
		}
		for (short i = 0; i < last; i++) {
			// Slots left empty when fewer items qualified are skipped.
			if (slots[i] != null)
			Player.instance.equipItem(slots[i]);
		}

	}

	/**
	 * Handles popup menu commands
	 */
	public boolean handleCommand(UnitInfo i) throws IOException {
		switch ((byte) i.flags) {
		case 48: {
			// The slot counts per type (3, 4, 2 and 5 one each, 1 two, 6 four) total ten and match
			// the row-to-type map in mapMenuKey.
			fillMenu((byte) 3, 1);
			fillMenu((byte) 4, 1);
			fillMenu((byte) 2, 1);
			fillMenu((byte) 5, 1);
			fillMenu((byte) 1, 2);
			fillMenu((byte) 6, 4);
			resetMenu();
			return true;
		}
		case 74: {
			boolean hasFree;
			// An item counts as free here when its remaining is zero or less, and ownership is not
			// checked.
			final Item[] items = Player.instance.getTypedItems(mapMenuKey(cursor));
			hasFree = false;
			if (items != null) {
				for (byte j = 0; j < items.length; j++) {
					if ((items[j] != null) && items[j].getRemaining() <= 0) {
						hasFree = true;
						break;
					}
				}
			}
			if (!hasFree) {
				Game.showMessage(Strings.get(74, null),
						Strings.get(126, null));
			} else {
				Game.canvas.selectItem(BaseMenuScreen.getItemId(mapMenuKey(cursor)),
						true);
				resetView();
			}
			return true;
		}
		case 86: {
			final Unit[] menuItems;
			// Returns false when there is no table, the cursor is past its end or the row is
			// empty.
			if (((menuItems = getItems((byte) 0)) == null)
					|| (menuItems.length <= cursor)) {
				return false;
			}
			if (menuItems[cursor] == null) {
				return false;
			} else {
				// A failed placement shows a message, but the table, flags and view are refreshed
				// either way.
				if (!Player.instance.placeItem((Item) menuItems[cursor], null)) {
					Game.showMessage("qwer", "asdf");
				}
			}
			resetMenu();
			updateSelection();
			resetView();
			return true;
		}
		default:
			return super.handleCommand(i);
		}
	}

	/**
	 * updates menu items visibility
	 */
	public void updateSelection() {
		// Left flags are reset first. In table mode, an empty row then clears the flag of command
		// 74 and a filled row clears that of 86.
		this.popupMenu.setLeftItemsFlag(true, false);
		if (screenType == -5) {
			if (getSelectedItem() == null) {
				popupMenu.setItemFlag((byte) 74, false);
			} else {
				popupMenu.setItemFlag((byte) 86, false);
			}
		}
	}

	/**
	 * Maps a slot row to its item type
	 */
	private static byte mapMenuKey(byte index) {
		// Rows 0 to 9 map to item types and any other index gives -1.
		switch (index) {
		case 0: {
			return (byte) 3;
		}
		case 1:
		case 2:
		case 3:
		case 4: {
			return (byte) 6;
		}
		case 5: {
			return (byte) 1;
		}
		case 6: {
			return (byte) 1;
		}
		case 7: {
			return (byte) 4;
		}
		case 8: {
			return (byte) 2;
		}
		case 9: {
			return (byte) 5;
		}
		}
		return (byte) -1;
	}

	/**
	 * Returns the items shown in the slot table
	 */
	protected Unit[] getItems(byte type) {
		switch (screenType) {
		case -5: {
			// Returns the shared table array itself, so callers see the live slots.
			return menuItems;
		}
		default:
			return super.getItems(type);
		}
	}

	/**
	 * Changes table position
	 */
	protected void moveCursor(boolean forward) {

		// Only table mode moves, and only within rows 0 to 9. The top index then keeps the cursor
		// visible: with visibleCount 7 and top 0, moving to row 7 sets top to 1.
		if (screenType == -5) {
			byte p;
			if (forward) {
				p = (byte) (cursor + 1);
			} else {
				p = (byte) (cursor - 1);
			}
			if ((p < 0) || (p >= 10)) {
				return;
			}
			cursor = p;
			if (topIndexes[currentColumn] > cursor) {
				topIndexes[currentColumn] = cursor;
			}

			if ((cursor - topIndexes[currentColumn]) >= visibleCount) {
				topIndexes[currentColumn] = (byte) (cursor - visibleCount + 1);
			}
		}
	}

	public void reload() {
		// Table mode refills, sets flags and then reloads the superclass. Other modes do nothing
		// here.
		switch (screenType) {
		case -5: {
			resetMenu();
			updateSelection();
			super.reload();
			break;
		}
		}
	}

	/**
	 * Shown again (the bag it opened to equip from is closed): the slot table is filled again.
	 */
	public void reset() {
		if (screenType == -5) {
			resetMenu();
		}
		super.reset();
	}

	public void onPointerReleased(int x, int y) {
		// Only a release in table mode acts, picking the row under the point. Press and drag are
		// ignored.
		if (screenType == -5) {
			selectAt(x, y);
		}
	}

	public void onPointerDragged(int x, int y) {
	}

	public void onPointerPressed(int x, int y) {
	}
}
