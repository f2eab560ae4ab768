/*
 * Keeps two soft-key command menus, a left and a right list of UnitInfo entries plus optional
 * sub-menu lists, draws them above a bottom bar image and turns key, fire and touch input into a
 * chosen entry. The signed byte selection is the shared state: zero means both menus are closed,
 * -(i+1) focuses left entry i and i+1 focuses right entry i, while subSelection indexes the open
 * sub menu or is -1. Entries whose isHidden() reports true are the ones counted, listed, drawn and
 * navigated, and entries whose isLocked() is true are the ones that can be chosen. Callers fill
 * entries through the add and flag methods, call paintPopup each frame and pass input to
 * handleKey, handleFire or handleTouch, whose returned entry is the chosen command.
 */
package garmelix.ui.screen;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import garmelix.MapData;
import garmelix.actor.Fonts;
import garmelix.actor.Game;
import garmelix.net.Logger;
import garmelix.text.Strings;

public final class PopupMenu {
	
	public static int leftSoftKey = -6;
	public static int rightSoftKey = -7;
	/**
	 * Distance from the bottom edge; paintSoftKeys centres its labels at half of it, and
	 * handleTouch uses it as the lower limit of the touch band.
	 */
	public static byte bottomMargin = 10;
	
	/**
	 * Entries of the left menu in insertion order; position i is focused by selection -(i+1).
	 */
	private Vector leftItems;
	private Vector rightItems;
	/**
	 * One list per sub menu; the n-th type 49 entry counted by subMenuCountBefore opens
	 * subItems[n]. Null until a constructor or addSubItem creates it.
	 */
	private Vector[] subItems;
	/**
	 * Zero while closed, negative to focus leftItems[-selection-1], positive to focus
	 * rightItems[selection-1]; as a byte it can address at most 127 entries per menu.
	 */
	private byte selection = 0;
	/**
	 * Index into the open sub menu, or -1 while focus is in the main column; handleKey and
	 * handleFire reset it to -1 whenever the sub menu closes.
	 */
	private byte subSelection = -1;
	
	/**
	 * Maps a command type byte to the icon id stored as the short part of its entry; several types
	 * share an id, and any type not listed yields 0.
	 */
	public static short iconIdForType(byte type) {
		switch (type) {
		case (byte) 101:
			return 179;
		case (byte) 102:
			return 181;
		case (byte) 87:
			return 95;
		case (byte) 94:
			return 38;
		case (byte) 88:
			return 52;
		case (byte) 90:
			return 53;
		case (byte) 84:
			return 8;
		case (byte) 98:
			return 77;
		case (byte) 97:
			return 81;
		case (byte) 47:
			return 203;
		case (byte) 62:
			return 83;
		case (byte) 63:
			return 39;
		case (byte) 96:
		case (byte) 56:
			return 106;
		case (byte) 100:
			return 172;
		case (byte) 99:
			return 74;
		case (byte) 72:
			return 65;
		case (byte) 51:
			return 72;
		case (byte) 66:
			return 71;
		case (byte) 5:
			return 47;
		case (byte) 95:
			return 118;
		case (byte) 69:
			return 88;
		case (byte) 53:
			return 74;
		case (byte) 86:
			return 91;
		case (byte) 83:
			return 92;
		case (byte) 48:
			return 175;
		case (byte) 67:
			return 54;
		case (byte) 54:
			return 76;
		case (byte) 58:
			return 63;
		case (byte) 77:
			return 130;
		case (byte) 78:
			return 131;
		case (byte) 79:
			return 68;
		case (byte) 93:
			return 68;
		case (byte) 75:
			return 74;
		case (byte) 70:
			return 64;
		case (byte) 49:
			return 207;
		case (byte) 1:
			return 69;
		case (byte) 2:
			return 70;
		case (byte) 4:
			return 71;
		case (byte) 8:
			return 94;
		case (byte) 81:
			return 7;
		case (byte) 71:
			return 84;
		case (byte) 76:
			return 100;
		case (byte) 65:
			return 86;
		case (byte) 74:
			return 90;
		case (byte) 60:
			return 81;
		case (byte) 73:
			return 89;
		case (byte) 64:
			return 85;
		case (byte) 89:
			return 98;
		case (byte) 57:
			return 77;
		case (byte) 61:
			return 82;
		case (byte) 68:
			return 87;
		case (byte) 50:
		case (byte) 55:
			return 1;
		case (byte) 52:
			return 73;
		case (byte) 59:
			return 79;
		case (byte) 85:
			return 93;
		case (byte) -2:
			return 62;
		default:
			break;
		}

		

		return 0;
	}

	/**
	 * Loads menu.png through MapData on first use and keeps its cache id, with -1 meaning not yet
	 * loaded; later calls only look the image up by id. The two getters below follow the same
	 * pattern.
	 */
	private static Image getMenuImage() {
		if (menuImageId == -1) {
			menuImageId = MapData.cacheImage("menu.png");
		}
		return MapData.getImage(menuImageId);
	}

	private static Image getPopupItemImage() {
		if (popupItemImageId == -1) {
			popupItemImageId = MapData.cacheImage("popupMenuItem.png");
		}
		return MapData.getImage(popupItemImageId);
	}

	private static Image getPopupItemSelectImage() {
		if (popupItemSelectImageId == -1) {
			popupItemSelectImageId = MapData.cacheImage("popupMenuItemSelect.png");
		}
		return MapData.getImage(popupItemSelectImageId);
	}

	public static int getMenuWidth() {
		return Game.getImageWidth(getMenuImage());
	}

	/**
	 * Cache ids filled on first use by the image getters above; -1 means not loaded.
	 */
	private static short menuImageId = -1;
	private static short popupItemImageId = -1;
	private static short popupItemSelectImageId = -1;

	
	/**
	 * Draws the bar centred at the bottom and the two labels a quarter of its width left and right
	 * of the screen centre. For a 240 wide canvas and a 200 wide bar, the bar starts at x 20 and
	 * the labels sit at x 70 and 170, bottomMargin/2 = 5 pixels above the bottom edge.
	 */
	public static final void paintSoftKeys(Graphics g) {
		if (g == null) {
			return;
		}
		Game.drawRegion(g, getMenuImage(), 0, 0, Game.getImageWidth(getMenuImage()), Game.getImageHeight(getMenuImage()), 0,
				(Game.canvas.getWidth()-Game.getImageWidth(getMenuImage()))/2,
				Game.canvas.getHeight()-Game.getImageHeight(getMenuImage()),0);
		Fonts.highlightFont.drawString(g, Strings.get(42, null), Game.canvas.getWidth()/2
				-Game.getImageWidth(getMenuImage())/4, Game.canvas.getHeight() - bottomMargin/2, Graphics.HCENTER|Graphics.VCENTER);
		Fonts.highlightFont.drawString(g, Strings.get(43, null), Game.canvas.getWidth()/2
				+Game.getImageWidth(getMenuImage())/4, Game.canvas.getHeight() - bottomMargin/2, Graphics.HCENTER|Graphics.VCENTER);
	}

	/**
	 * Same bar as paintSoftKeys but with only the left label, string 146.
	 */
	public static final void paintOkKey(Graphics g) {
		if (g == null) {
			return;
		}
		Game.drawRegion(g, getMenuImage(), 0, 0, Game.getImageWidth(getMenuImage()), Game.getImageHeight(getMenuImage()), 0,
				(Game.canvas.getWidth()-Game.getImageWidth(getMenuImage()))/2,
				Game.canvas.getHeight()-Game.getImageHeight(getMenuImage()),0);
		Fonts.highlightFont.drawString(g, Strings.get(146, null), Game.canvas.getWidth()/2
				-Game.getImageWidth(getMenuImage())/4, Game.canvas.getHeight() - bottomMargin/2, Graphics.HCENTER|Graphics.VCENTER);
	}

	/**
	 * Starts with both menus empty and closed; subItems stays null until addSubItem is called.
	 */
	public PopupMenu() {
		leftItems = new Vector();
		rightItems = new Vector();
	}

	/**
	 * Types 52 and 51 are never added here, nor by updateItemState, so these paths never put them
	 * in a menu.
	 */
	private static void appendItem(Vector items, byte type, short iconId) {
		if (type == (byte) 52 || type == (byte) 51) {
			return;
		}
		if (items == null) {
			return;
		}
		items.addElement(new UnitInfo(type, iconId));
	}

	/**
	 * Every item goes to subItems[0], creating the array of length one or that list when missing,
	 * and is appended without a duplicate check.
	 */
	public final void addSubItem(byte type, UnitInfo item) {
		if (subItems == null) {
			subItems = new Vector[1];
			subItems[0] = new Vector();
		}
		if (subItems[0] == null) {
			subItems[0] = new Vector();
		}
		subItems[0].addElement(item);
	}

	/**
	 * Vector.contains compares by equals, so an item equal to one already in that menu is not
	 * added again.
	 */
	public final void addItem(boolean left, UnitInfo item) {
		if (left) {
			if (!leftItems.contains(item)) {
				leftItems.addElement(item);
			}
		} else {
			if (!rightItems.contains(item)) {
				rightItems.addElement(item);
			}
		}
	}

	public final void addTypedItem(boolean left, byte type, short value) {
		if (left) {
			appendItem(leftItems, type, value);
		} else {
			appendItem(rightItems, type, value);
		}
	}
	
	/**
	 * Builds each menu from its type array, giving every entry the icon id from iconIdForType; a
	 * null array gives an empty menu. subTypes yields one sub menu per row, so each row must be
	 * non-null. Types 51 and 52 are dropped by appendItem, so a menu can end up shorter than its
	 * array.
	 */
	public PopupMenu(byte[] leftTypes, byte[] rightTypes, byte[][] subTypes) {
		if (leftTypes != null) {
			leftItems = new Vector(leftTypes.length);
			for (int i = 0; i < leftTypes.length; i++) {
				addTypedItem(true, leftTypes[i], iconIdForType(leftTypes[i]));
			}
		} else {
			leftItems = new Vector();
		}
		if (rightTypes != null) {
			rightItems = new Vector(rightTypes.length);
			for (int i = 0; i < rightTypes.length; i++) {
				addTypedItem(false, rightTypes[i], iconIdForType(rightTypes[i]));
			}
		} else {
			rightItems = new Vector();
		}
		if (subTypes != null) {
			subItems = new Vector[subTypes.length];
			for (int i = 0; i < subTypes.length; i++) {
				subItems[i] = new Vector();
				for (int j = 0; j < subTypes[i].length; j++) {
					appendItem(subItems[i], subTypes[i][j], iconIdForType(subTypes[i][j]));
				}
			}
		}
		subSelection = -1;
	}
	
	/**
	 * Sets the short part of every entry of the type, not just the first one.
	 */
	private static void setItemValues(Vector items, byte type, short value) {
		if (items == null) {
			return;
		}
		for (int i = 0; i < items.size(); i++ ) {
			UnitInfo item;
			if ((item = (UnitInfo) items.elementAt(i)).getType() == type) {
				item.setShortPart(value);
			}
		}
	}
	
	public final void setItemValue(short value, byte type) {
		setItemValues(leftItems, type, value);
		setItemValues(rightItems, type, value);
	}
	
	/**
	 * value is packed: its low byte, through the byte cast, is matched against each entry's type,
	 * and shortPartOf(value) gives the short part. Every match gets hidden set to !show and, when
	 * exclusive, its short part replaced if it differs. When nothing matched and addNew is set,
	 * one new entry is built from value, except for types 52 and 51.
	 */
	private void updateItemState(Vector items, int value, boolean show, boolean addNew, boolean exclusive) {

		if (items == null) {
			return;
		}
		boolean found = false;
		for (int i = 0; i < items.size(); i++) {
			UnitInfo item = (UnitInfo) items.elementAt(i);
			if (item.getType() == (byte) value) {
				if (UnitInfo.shortPartOf(item.flags) != UnitInfo.shortPartOf(value)
					&& exclusive) {
					item.setShortPart(UnitInfo.shortPartOf(value));
				}
				found = true;
				item.setHidden(!show);
			}
		}
		if (!found && addNew) {
			if ((byte) value != (byte) 52 && (byte) value != (byte) 51) {
				items.addElement(new UnitInfo(value));
				// Only show forces the new entry's hidden flag; otherwise it keeps what
				// UnitInfo(int) sets.
				if (show) {
					UnitInfo item = (UnitInfo) items.elementAt(items.size() - 1);
					item.setHidden(false);
				}
			}
		}
	}

	
	/**
	 * Acts on type 100 entries of the right menu only, packed with their icon id, and never adds
	 * one.
	 */
	public final void setRightItemFlag(byte type, boolean show, boolean shiftedVertical) {
		int type2 = UnitInfo.packFields(iconIdForType((byte) 100), (byte) 100);
		updateItemState(rightItems, type2, show, false, false);
	}
	
	/**
	 * A missing entry is added to the left menu, while in the right menu only existing entries
	 * change.
	 */
	public final void setItemFlag(byte type, boolean show) {
		int type2 = UnitInfo.packFields(iconIdForType(type), type);
		updateItemState(leftItems, type2, show, true, false);
		updateItemState(rightItems, type2, show, false, false);
	}
	
	/**
	 * Counts entries whose isHidden() is true, the set the painters and navigation walk; null
	 * counts as zero.
	 */
	private static int countSelectable(Vector items) {
		if (items == null) {
			return 0;
		}
		int selectableItems = 0; 
		for (int i = 0; i < items.size(); i++) {
			if (((UnitInfo) items.elementAt(i)).isHidden()) {
				selectableItems++;
			}
		}
		return selectableItems;
	}
	
	/**
	 * Returns the position of the id-th (from zero) counted entry at or after start, or -1. With
	 * isHidden() of [false, true, true], start 0 and id 1, position 1 is passed as id 0 and 2 is
	 * returned.
	 */
	private static int indexOfSelectable(int start, Vector items, int id) {
		if (items == null) {
			return -1;
		}
		if (items.size() <= start) {
			return -1;
		}
		int c = 0;
		for (int i = start; i < items.size(); i++) {
			if (((UnitInfo) items.elementAt(i)).isHidden()) {
				if (c == id) {
					return i;
				} else {
					c++;
				}
			}
		}
		return -1;
	}

	/**
	 * Draws the bar turned 180 degrees, then a label per side: none with no counted entries, the
	 * entry's own label with exactly one, otherwise string 146 while that side is open or string
	 * 72 (left) or 73 (right) while closed. The open column comes last. Exceptions are logged, not
	 * thrown, so a bad index only skips the rest of the frame.
	 */
	public final void paintPopup(Graphics g) {
		if (g == null) {
			return;
		}
		try {
		Game.drawRegion(g, getMenuImage(), 0, 0, Game.getImageWidth(getMenuImage()), Game.getImageHeight(getMenuImage()),
				Sprite.TRANS_ROT180,
				(Game.canvas.getWidth()-Game.getImageWidth(getMenuImage()))/2,
				Game.canvas.getHeight()-Game.getImageHeight(getMenuImage()),0);

		UnitInfo item;
		// Draw left menu
		int cnt = 0;
		if ((cnt = countSelectable(leftItems)) > 0) {
			if (cnt > 1) {
				if (isLeftOpen()) {
					Fonts.highlightFont.drawString(g, Strings.get(146, null), Game.canvas.getWidth()/2
							-Game.getImageWidth(getMenuImage())/4, Game.canvas.getHeight() - Game.getImageHeight(getPopupItemImage())/2, Graphics.HCENTER|Graphics.VCENTER);
				} else {
					Fonts.highlightFont.drawString(g, Strings.get(72, null), Game.canvas.getWidth()/2
							-Game.getImageWidth(getMenuImage())/4, Game.canvas.getHeight() - Game.getImageHeight(getPopupItemImage())/2, Graphics.HCENTER|Graphics.VCENTER);
				}
			} else {
				// cnt is one here, so indexOfSelectable finds that entry and cannot return -1.
				item = (UnitInfo) leftItems.elementAt(indexOfSelectable(0, leftItems, 0));
				Fonts.highlightFont.drawString(g, item.getLabel(), Game.canvas.getWidth()/2
						-Game.getImageWidth(getMenuImage())/4, Game.canvas.getHeight() - Game.getImageHeight(getPopupItemImage())/2, Graphics.HCENTER|Graphics.VCENTER);
	
			}
		}

		if ((cnt = countSelectable(rightItems)) > 0) {
			if (cnt > 1) {
				if (isRightOpen()) {
					Fonts.highlightFont.drawString(g, Strings.get(146, null), Game.canvas.getWidth()/2
							+Game.getImageWidth(getMenuImage())/4, Game.canvas.getHeight() - Game.getImageHeight(getPopupItemImage())/2, Graphics.HCENTER|Graphics.VCENTER);
				} else {
					Fonts.highlightFont.drawString(g, Strings.get(73, null), Game.canvas.getWidth()/2
							+Game.getImageWidth(getMenuImage())/4, Game.canvas.getHeight() - Game.getImageHeight(getPopupItemImage())/2, Graphics.HCENTER|Graphics.VCENTER);
				}
			} else {
				item = (UnitInfo) rightItems.elementAt(indexOfSelectable(0, rightItems, 0));
				Fonts.highlightFont.drawString(g, item.getLabel(), Game.canvas.getWidth()/2
						+Game.getImageWidth(getMenuImage())/4, Game.canvas.getHeight() - Game.getImageHeight(getPopupItemImage())/2, Graphics.HCENTER|Graphics.VCENTER);
	
			}
		}
		if (selection == 0) {
			return;
		}
		drawPopupMenuItems(g, selection < 0);
		} catch (Exception e) {
			Logger.log("PopupMenu " + e.getMessage());
		}
	}

	/**
	 * Gives the sub menu number of the entry at position index-1 by counting type 49 entries
	 * before index, starting from -1, and always scans rightItems whichever side is open. With
	 * right types [49, 5, 49], index 3 counts two and returns 1, index 1 returns 0, and no type 49
	 * before index gives -1.
	 */
	private byte subMenuCountBefore(byte index) {
		if (index < 0)
			return -1;
		if (rightItems == null)
			return -1;
		byte cnt = -1;
		for (byte i = 0; i < index; i ++) {
			if (((UnitInfo) rightItems.elementAt(i)).getType() == (byte) 49) {
				cnt++;
			}
		}
		return cnt;
	}

	/**
	 * An entry can be chosen, and gets the highlight font, only when isLocked() is true, the flag
	 * enableItemsOfType sets.
	 */
	private static boolean isSelectable(UnitInfo item) {
		if (!item.isLocked()) {
			return false;
		}
		return true;
	}
	
	/**
	 * keyCode is compared with Canvas game-action constants, so it must be a game action, not a
	 * raw key code. Entries stack upward from the bar, so UP moves to a higher index and DOWN to a
	 * lower one; the left selection is negative, so the sign of the step flips there. A step skips
	 * entries that are not counted or not selectable and does nothing when none is found.
	 */
	public final void handleKey(int keyCode) {
		if (keyCode == Canvas.UP && isOpen()) {
			if (selection == 0) {
				return;
			}
			Vector items = selection < 0 ? leftItems : rightItems;
			if (subSelection < 0) {
				byte index = (byte) ((Math.abs(selection)) -1);
				byte ind = 1;
				boolean found = false;
				UnitInfo item;
				// Example: selection -2 focuses index 1; a match at index 3 gives ind 2 and
				// selection -4.
				while (index + ind < items.size()) {
					if (isSelectable(item = (UnitInfo) items.elementAt(index + ind))
						&& item.isHidden()) {
						found = true;
						break;
					}
					ind ++;
				}
				if (found) {
					if (selection < 0) {
						selection -= ind;
					} else {
						selection += ind;
					}
				}
			} else {
				byte ind;
				// Moves to the next selectable sub item above the current one and stays put at the
				// top.
				if ((ind = findSelectable((byte) (subSelection + 1), subMenuCountBefore((byte) Math.abs(selection))))
						!= -1) {
					subSelection = ind;
				}
			}
		}
		
		if (keyCode == Canvas.DOWN && isOpen()) {
			if (selection == 0) {
				return;
			}
			Vector items = selection < 0 ? leftItems : rightItems;
			if (subSelection < 0) {
				byte index = (byte) ((Math.abs(selection)) -1);
				byte ind = 1;
				boolean found = false;
				UnitInfo item;
				while (index - ind >= 0) {
					if (isSelectable(item = (UnitInfo) items.elementAt(index - ind))
						&& item.isHidden()) {
						found = true;
						break;
					}
					ind ++;
				}
				if (found) {
					if (selection < 0) {
						selection += ind;
					} else {
						selection -= ind;
					}
				}				
			} else {
				// Scans down from the sub item below the current one, keeping subSelection when no
				// selectable item exists.
				byte ind = (byte) (subSelection - 1);
				byte subMenuIndex = subMenuCountBefore((byte) Math.abs(selection));
				byte ind2 = -1;
				Vector sub;
				if (subItems != null) {
					if ((sub = subItems[subMenuIndex]) != null) {
						for (byte i = ind; i >= 0; i --) {
							if (isSelectable(itemAt(sub, i))) {
								ind2 = i;
								break;
							}
						}
					}
				}
				if (ind2 != -1) {
					subSelection = ind2;
				}
				if ((subMenuIndex  = subMenuCountBefore((byte) Math.abs(selection))) < 0) {
				}
			}
		}
		
		
		if ((keyCode == Canvas.LEFT || keyCode == Canvas.RIGHT)
				&& isOpen()) {
			if (subSelection < 0) {
				// the left menu opens its sub menu to the right and vice versa
				if (!((selection > 0 && keyCode == Canvas.LEFT) || (selection < 0 && keyCode == Canvas.RIGHT))) {
					return;
				}
				// Only a type 49 entry has a sub menu, as paintPopup draws it.
				if (itemAt(selection < 0 ? leftItems : rightItems, Math.abs(selection) - 1).getType() != (byte) 49) {
					return;
				}
				// Enters the sub menu at its first selectable item; with none, findSelectable
				// gives -1 and focus stays in the main column.
				byte subMenuIndex = subMenuCountBefore((byte) Math.abs(selection));
				subSelection = findSelectable((byte) 0, subMenuIndex);				
			} else {
				// Either horizontal key leaves an open sub menu.
				subSelection = -1;
			}
		}
	}

	/**
	 * An index of -1, as indexOfSelectable returns on no match, throws from Vector.elementAt.
	 */
	private static UnitInfo itemAt(Vector v, int index) {
		return (UnitInfo) v.elementAt(index);
	}
	
	/**
	 * Returns the chosen entry, or null when the press only opens, closes or moves a menu. Fire
	 * toggles the right menu; the left key toggles the left menu, as does the right key while
	 * closed. While a menu is open the right key confirms: a sub item closes everything, and a
	 * main entry closes the menu unless it is type 49, whose sub menu stays reachable.
	 */
	public final UnitInfo handleFire(boolean fire, boolean left, boolean right) {
		// With exactly one counted right entry and nothing open, fire chooses it without opening a
		// menu.
		if (fire && countSelectable(rightItems) == 1 && selection == 0) {
			return itemAt(rightItems, indexOfSelectable(0, rightItems, 0));
		}
		if (fire) {
			subSelection = -1;
			// Fire while the left menu is open switches to the right one, since only a positive
			// selection is closed here.
			if (selection > 0) {
				selection = 0;
			} else {
				// Opening focuses the first listed entry, as the left menu does; none leaves it closed.
				selection = (byte) (indexOfSelectable(0, rightItems, 0) + 1);
			}
			return null;
		} else if (!(left || right)
					|| (countSelectable(leftItems) != 1)
					|| selection != 0){
			if (left || (right && !isOpen())) {
				subSelection = -1;
				if (selection < 0) {
					selection = 0;
				} else {
					// Focuses the first counted left entry: at position 2 that gives selection -3,
					// and with none indexOfSelectable gives -1 so selection stays 0.
					selection = (byte) -(indexOfSelectable(0, leftItems, 0) + 1);
				}
				return null;
			} else if (subSelection < 0 && selection != 0 && right) {
				UnitInfo cur = null;
				if (selection < 0) {
					cur = itemAt(leftItems, Math.abs(selection) - 1);
				} else {
					cur = itemAt(rightItems, Math.abs(selection) - 1);
				}
				// A type 49 entry is returned but the menu stays open so its sub menu can be
				// entered.
				if (cur.getType() != (byte) 49) {
					 selection = 0;
				}
				return cur;
			} else if (subSelection >= 0 && selection != 0 && right) {
				// The sub menu number is read before selection is reset, because
				// subMenuCountBefore needs the focused position.
				byte index = subMenuCountBefore((byte) Math.abs(selection));
				byte subInd = subSelection;
				subSelection = -1;
				selection = 0;
				return itemAt(subItems[index], subInd);
			}
			return null;
		} else  {
			// Reached by a soft-key press while closed with exactly one counted left entry, which
			// is returned without opening the menu.
			return itemAt(leftItems, indexOfSelectable(0, leftItems, 0));
		}
	}
	
	public final boolean isOpen() {
		return selection!=0;
	}
	
	private boolean isLeftOpen() {
		return selection < 0;
	}
	
	private boolean isRightOpen() {
		return selection > 0;
	}
	
	/**
	 * Sets the isLocked() flag, which isSelectable reads, on every entry of the type.
	 */
	private void setFlagByType(Vector items, byte type, boolean set) {
		if (items == null) {
			return;
		}
		UnitInfo item;
		for (int i = 0; i < items.size(); i ++) {
			if ((item = itemAt(items, i)).getType() == type) {
				item.setLocked(set);
			}
		}
	}
	
	/**
	 * Shows and enables the command of the type, marking that it has something to do.
	 */
	public final void markDirty(byte type) {
		setItemFlag(type, true);
		enableItemsOfType(type);
	}

	/**
	 * The command of the type has been carried out: it is hidden until marked again.
	 */
	public final void send(byte type) {
		setItemFlag(type, false);
	}

	public final void disableItemsOfType(byte type) {
		setFlagByType(leftItems, type, false);
		setFlagByType(rightItems, type, false);
	}
	
	public final void enableItemsOfType(byte type) {
		setFlagByType(leftItems, type, true);
		setFlagByType(rightItems, type, true);
	}
	
	/**
	 * Applies the hidden argument to every left entry, turning the whole left menu in or out of
	 * the counted set at once.
	 */
	public final void setLeftItemsFlag(boolean show, boolean hidden) {
		if (leftItems == null) {
			return;
		}
		UnitInfo item;
		for (int i = 0; i < leftItems.size(); i ++) {
			(item = itemAt(leftItems, i)).setHidden(hidden);
		}
	}
	
	/**
	 * Restores the short part of every entry of the type to its iconIdForType value.
	 */
	private void refreshItemsOfType(Vector items, byte type) {
		if (items == null) {
			return;
		}
		UnitInfo item;
		for (int i = 0; i < items.size(); i ++) {
			if ((item = itemAt(items, i)).getType() == type) {
				item.setShortPart(iconIdForType(type));
			}
		}
	}
	
	/**
	 * Resets the type 81 entries of both menus to their default icon id.
	 */
	public final void clearCloseItems(byte region){
		refreshItemsOfType(leftItems, (byte) 81);
		refreshItemsOfType(rightItems, (byte) 81);
	}
	
	/**
	 * Adds missing entries of these types without forcing them visible; see setItemsFromTypes.
	 */
	public final void addItemTypes(byte[] types, boolean leftMenu) {
		setItemsFromTypes(types, false, true, leftMenu);
	}
	
	/**
	 * Each type is packed with its icon id and applied to the left menu, adding it when absent;
	 * the right menu gets the same only when left is true. A null or empty array does nothing.
	 */
	public final void setItemsFromTypes(byte[] types, boolean show, boolean add, boolean left) {
		if (types == null || types.length == 0) {
			return;
		}
		for (byte i = 0; i < types.length; i++) {
			updateItemState(leftItems, UnitInfo.packFields(iconIdForType(types[i]),
				types[i]), show, true, false);
			if (left) {
				updateItemState(rightItems, UnitInfo.packFields(iconIdForType(types[i]),
					types[i]), show, true, false);
			}
		}		
	}
	
	/**
	 * Each id is a packed value: matching left entries take its short part and are set hidden, and
	 * a new left entry is created when none matches. Only the left menu changes.
	 */
	public final void selectIds(int[] ids, boolean leftMenu) {
		if (ids == null || ids.length == 0) {
			return;
		}
		for (byte i = 0; i < ids.length; i ++) {
			updateItemState(leftItems, ids[i],
					false, true, true);
		}
	}
	
	/**
	 * First position at or after start in that sub menu whose entry isSelectable, or -1 when there
	 * is none or no sub menus exist. subMenuIndex must be a valid array index; -1 from
	 * subMenuCountBefore would throw.
	 */
	private byte findSelectable(byte start, byte subMenuIndex) {
		if (subItems == null) {
			return -1;
		}
		Vector sub;
		if ((sub = subItems[subMenuIndex]) == null) {
			return -1;
		}
		for (byte i = start; i < sub.size(); i++) {
			UnitInfo item;
			if (isSelectable(item = itemAt(sub, i))) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Hit-tests the open column and, on a counted and selectable entry, focuses it and returns
	 * true; nothing is chosen, so fire or the right key must follow. Horizontally the left half of
	 * the bar width belongs to the left menu and the right half to the right one.
	 */
	public final boolean handleTouch(int x, int y) {
		boolean leftMenu = (x >= ((Game.canvas.getWidth() - Game.getImageWidth(getMenuImage()))/2)
			&& x <= (Game.canvas.getWidth() / 2))
			& (y <= Game.canvas.getHeight() - bottomMargin
			&& y >= Game.getImageHeight(getPopupItemImage()) * countSelectable(leftItems));
		leftMenu = leftMenu & isLeftOpen();
		boolean rightMenu = (x >= Game.canvas.getWidth() / 2
			&& x <= ((Game.canvas.getWidth() + Game.getImageWidth(getMenuImage()))/2))
			& (y <= Game.canvas.getHeight() - bottomMargin
			&& y >= Game.getImageHeight(getPopupItemImage()) * countSelectable(rightItems));
		rightMenu = rightMenu & isRightOpen();
		if (!(leftMenu | rightMenu)) {
			return false;
		}
		// Rows are counted upward from bottomMargin above the bottom edge: height 320, margin 10,
		// row height 30 and y 250 give (320 - 10 - 250) / 30 = 2, the third counted entry.
		int index = (Game.canvas.getHeight() - bottomMargin - y) / Game.getImageHeight(getPopupItemImage());
		if (isLeftOpen()) {
			byte selected;
			// When no counted entry has that row, indexOfSelectable gives -1, selected becomes 0
			// and getSignedItem returns null, so nothing changes.
			selected = (byte) -(indexOfSelectable(0, leftItems, index) + 1);
			UnitInfo item;
			if ((item = getSignedItem(selected)) != null && item.isLocked()) {
				selection = selected;
				return true;	
			}
			return false;
		} else if (isRightOpen()) {
			byte selected;
			selected = (byte) (indexOfSelectable(0, rightItems, index) + 1);
			UnitInfo item;
			if ((item = getSignedItem(selected)) != null && item.isLocked()) {
				selection = selected;
				return true;
			}
		}
		return false;
	}
		
	/**
	 * Draws the counted entries of one menu as item images stacking upward from just above the
	 * bar, the right column starting at the screen centre and the left one ending there, both
	 * clamped to the screen. The focused entry gets the select image and its y is kept, so the sub
	 * menu can open beside the column on the side facing the centre.
	 */
	private void drawPopupMenuItems(Graphics g, boolean left) {
		if (g == null) {
			return;
		}
		short x = (short) (Game.canvas.getWidth() / 2);
		Vector items = rightItems;
		
		if (left) {
			x = (short) ((Game.canvas.getWidth() / 2) - Game.getImageWidth(getPopupItemImage()));
			items = leftItems;
			if (x < 0) {
				x = 0;
			}
		} else {
			if (x + Game.getImageWidth(getPopupItemImage()) > Game.canvas.getWidth()) {
				x = (short) (Game.canvas.getWidth() - Game.getImageWidth(getPopupItemImage()));
			}
		}
		
		// Without a list nothing can be focused, so the menu is closed.
		if (items == null) {
			selection = 0;
			return;
		}
		short y = (short) (Game.canvas.getHeight() - Game.getImageHeight(getMenuImage()) - Game.getImageHeight(getPopupItemImage()));
		short ySel = 0;
		int i = 0;
		
		i = indexOfSelectable(0, items, 0);
		while (i >= 0) {
			UnitInfo item = (UnitInfo) items.elementAt(i);
			Game.drawRegion(g, getPopupItemImage(), 0, 0, Game.getImageWidth(getPopupItemImage()), Game.getImageHeight(getPopupItemImage()), Sprite.TRANS_NONE,
				x, y, 0);

			
			if (Math.abs(selection) - 1 == i) {
				Game.drawRegion(g, getPopupItemSelectImage(), 0, 0, Game.getImageWidth(getPopupItemSelectImage()), Game.getImageHeight(getPopupItemSelectImage()), Sprite.TRANS_NONE,
						x + Game.getImageWidth(getPopupItemImage())/2,
						y + Game.getImageHeight(getPopupItemImage())/2, Graphics.HCENTER|Graphics.VCENTER);
				ySel = y;				
			}
			if (!isSelectable(item)) {
				Fonts.plainFont.drawString(g, item.getLabel(), x + Game.getImageWidth(getPopupItemImage())/2,
					y + Game.getImageHeight(getPopupItemImage())/2 - 1,
					Graphics.HCENTER|Graphics.VCENTER);
			} else {
				Fonts.highlightFont.drawString(g, item.getLabel(), x + Game.getImageWidth(getPopupItemImage())/2,
					y + Game.getImageHeight(getPopupItemImage())/2 - 1,
					Graphics.HCENTER|Graphics.VCENTER);
			}
			y -= Game.getImageHeight(getPopupItemImage());
			i++;
			// Jumps to the next counted entry at or after i; -1 ends the loop.
			i = indexOfSelectable(i, items, 0);
		}
		UnitInfo sel = null;
		if (Math.abs(selection) >= 1) {
			sel = (UnitInfo) items.elementAt(Math.abs(selection) - 1);
		}
		// sub menu
		if (sel != null && sel.getType() == (byte) 49
				&& (left || subItems != null)) {
			byte subMenuIndex = subMenuCountBefore((byte) Math.abs(selection));
			if (subMenuIndex >= 0) {
				Vector subItem = subItems[subMenuIndex];
				if (subItem != null && subItem.size() > 0) {
					short subX;
					if (left) {
						subX = (short) (x + Game.getImageWidth(getPopupItemImage()));
					} else {
						subX = (short) (x - Game.getImageWidth(getPopupItemImage()));
					}
					short subY;
					// The sub menu starts one row below the focused entry and stacks upward; if
					// its rows would reach the bar it is pinned two bar heights above the bottom.
					// With height 320, bar 40, rows 30 and ySel 250, two items give 310 > 280, so
					// subY is 240; with ySel 150 it is 180.
					if (ySel + Game.getImageHeight(getPopupItemImage())*subItem.size() > Game.canvas.getHeight() - Game.getImageHeight(getMenuImage())) {
						subY = (short) (Game.canvas.getHeight() - 2 * Game.getImageHeight(getMenuImage()));
					} else {
						subY = (short) (ySel + Game.getImageHeight(getPopupItemImage()));
					}
					UnitInfo subItemInt;
					for (byte u = 0; u < subItem.size(); u ++) {
						Game.drawRegion(g, getPopupItemImage(), 0, 0, Game.getImageWidth(getPopupItemImage()),
								Game.getImageHeight(getPopupItemImage()), Sprite.TRANS_NONE,
							subX, subY, 0);
						if (u == subSelection) {
							Game.drawRegion(g, getPopupItemSelectImage(), 0, 0,
									Game.getImageWidth(getPopupItemSelectImage()), Game.getImageHeight(getPopupItemSelectImage()), Sprite.TRANS_NONE,
									subX + Game.getImageWidth(getPopupItemImage())/2, subY + Game.getImageHeight(getPopupItemImage())/2,
									Graphics.HCENTER|Graphics.VCENTER);
						}
						if (!isSelectable((subItemInt = (UnitInfo) subItem.elementAt(u)))) {
							Fonts.plainFont.drawString(g, subItemInt.getLabel(),
									subX + Game.getImageWidth(getPopupItemImage())/2,	
									subY + Game.getImageHeight(getPopupItemImage())/2 - 1,
									Graphics.HCENTER|Graphics.VCENTER);
						} else {
							Fonts.highlightFont.drawString(g, subItemInt.getLabel(),
									subX + Game.getImageWidth(getPopupItemImage())/2,	
									subY + Game.getImageHeight(getPopupItemImage())/2 - 1,
									Graphics.HCENTER|Graphics.VCENTER);
						}					
						subY -= Game.getImageHeight(getPopupItemImage());
					}
				}
			}
		}
	}
		
	/**
	 * Empties both menus and closes them; sub menus and subSelection are left as they are.
	 */
	public final void clear() {
		if (leftItems != null) {
			leftItems.removeAllElements();
		}
		if (rightItems != null) {
			rightItems.removeAllElements();
		}
		selection = 0;		
	}
	
	/**
	 * Maps a signed selection to its entry: -2 gives leftItems[1], 3 gives rightItems[2], 0 gives
	 * null.
	 */
	private UnitInfo getSignedItem(int index) {
		if (index < 0) {
			return (UnitInfo) (leftItems.elementAt(Math.abs(index) - 1));
		} else if (index > 0) {
			return (UnitInfo) (rightItems.elementAt(Math.abs(index) - 1));
		}
		return null;
	}
}
