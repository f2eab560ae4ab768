/*
 * Lists army units in one column, drawn either from the player's own slots or from Game.armyCache,
 * with the ownArmy flag choosing between them. The list is cached in items; commands that change
 * the source set it to null and reset the view so getItems can rebuild it. handleCommand turns
 * popup menu item types into view switches, local unit changes and messages sent on
 * Logger.connection. updateSelection and paint then enable, disable or flag menu items from the
 * player's slot and action counts.
 */
package garmelix.ui.screen;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import garmelix.Resources;
import garmelix.actor.Game;
import garmelix.game.unit.Player;
import garmelix.game.unit.Unit;
import garmelix.game.unit.UnitGroup;
import garmelix.net.Logger;
import garmelix.command.Codes;
import garmelix.command.OutgoingMessage;
import garmelix.text.Strings;

/**
 * Screen listing the units of an army.
 */
public final class ArmyView extends ItemListScreen {

	/** cached items for current player, or viewing other */
	private Unit[] items = null;

	/** true if viewing own army, otherwise viewing others */
	private boolean ownArmy = true;

	/**
	 * Creates menu.
	 * 
	 * @param type -3=own -4=viewing other player
	 */
	public ArmyView(short type) {
		super(type);

		// The list sits 49 pixels from the left and 8 pixels below the header image, and is 61
		// pixels narrower than the canvas; a 240 pixel wide canvas gives a width of 179.
		setBounds((short)49, (short)(8 + Game.getImageHeight(Resources.getImage(BaseMenuScreen.headerImageId))),
				  (short)(Game.canvas.getWidth() - 32 - 29), 
				  (short)(Game.canvas.getHeight() - Game.getImageHeight(Resources.getImage(BaseMenuScreen.headerImageId)) - PopupMenu.bottomMargin - 40), true);
		columnStates = new short[]{ 46 };
		visibleCount = BaseMenuScreen.rowCount(true);

		switch (type) {
		case -3:/* own */
			title = Strings.get(52, null);
			popupMenu = new PopupMenu(new byte[]{ 79 }, new byte[]{ 51, 55, 100, 48, 98, 95 }, null);

			columnStates[0] |= 0x1000;
			columnStates[0] |= 0x10;
			popupMenu.setItemValue((short) 186, (byte) 79);
			popupMenu.setItemValue((short) 187, (byte) 98);
			break;

		case -4:/* others (player) */
			title = Strings.get(52, null);
			popupMenu = new PopupMenu(null, new byte[]{ 52, 55, 73, 72, 95 }, null);
			popupMenu.disableItemsOfType((byte) 73);

			columnStates[0] |= 0x800;
			// The other army is copied into Game.armyCache only here, so later reads of the other
			// army see this snapshot. ownArmy still starts true, so a -4 screen first lists the
			// player's own slots until command 72 or 100 switches it.
			Game.armyCache = Game.canvas.screenManager.armyModel.getUnits();
			break;
		}
	}
	
	protected final boolean confirmExit() {
		return exitScreen((short)0);
	}

	/**
	 * Returns the units shown in the given column, reloading them when needed.
	 */
	protected final Unit[] getItems(byte column) {
		if (ItemListScreen.needsReload(items)) {
			// Only column 0 has units; any other column gets null.
			items = column == 0 ? this.getUnits() : null;
		}
		return items;
	}

	/** Gets units. */
	private Unit[] getUnits() {
		switch (screenType) {
		case -4:
		case -3:
			// Types -3 and -4 both choose their source from ownArmy, type -1 lists the player's
			// list items of kind 1, and every other type has no items.
			return ownArmy ? BaseMenuScreen.asUnits(Player.instance.getSlots())
						   : BaseMenuScreen.asUnits(Game.armyCache);
			
		case -1:
			return BaseMenuScreen.asUnits(Player.instance.getListItems((byte) 1));
			
		default:
			return null;
		}
	}

	/**
	 * Handles a chosen menu item.
	 */
	public final boolean handleCommand(UnitInfo item) throws IOException {
		switch (item.getType()) {
		case 73/* view own */:
			ownArmy = true;
			items = null;
			cursor = 0;

			resetView();
			popupMenu.disableItemsOfType((byte) 73);
			popupMenu.enableItemsOfType((byte) 72);

			title = Strings.get(52, null);
			return true;

		case 72/* view others */:
			ownArmy = false;
			items = null;
			cursor = 0;
			topIndexes[0] = 0;

			resetView();
			popupMenu.enableItemsOfType((byte) 73);
			popupMenu.disableItemsOfType((byte) 72);

			title = Game.canvas.screenManager.armyModel.getTitle();
			return true;

		case 100:
			// Leaving the own view first sends a byte 1 message. If the send fails, the error is
			// only logged and the view is still switched below.
			if (ownArmy) {
				try {
					popupMenu.setItemValue((short) 52, (byte) 100);

					OutgoingMessage message;
					message = new OutgoingMessage(Codes.codes[67],
												  (short) 0, Codes.codes[7]);
					message.putByte((byte) 1);
					Logger.connection.send(message);
				} catch (Exception e) {
					Logger.log(e.getMessage());
				}
			} else {
				popupMenu.setItemValue((short) 172, (byte) 100);
			}

			ownArmy = !ownArmy;
			items = null;
			resetView();
			topIndexes[currentColumn] = 0;
			cursor = 0;
			return true;

		case 48:/* dismiss */
			try {
				Unit unit = getSelectedItem();
				if (unit != null) {
					OutgoingMessage message;

					message = new OutgoingMessage(Codes.codes[68]);

					// Dismissing from the other army sends byte 2 and changes the action count.
					// Dismissing from your own army sends byte 1 and clears the unit's slot, but
					// it is refused with a message while one slot or fewer is filled, so the last
					// group always stays.
					if (!ownArmy) {
						message.putByte((byte) 2);
						Player.instance.decrementActionCount(-1);
					} else {
						if (Player.instance.countSlots() <= 1) {
							Game.showMessage(Strings.get(135, null), Strings.get(165, null));
							return true;
						}

						message.putByte((byte) 1);
						Player.instance.setSlot((byte) unit.getSlot(), null);
					}
		
					// The cursor moves up one row and the scroll top follows it, so it stays
					// visible; cursor 3 with top 3 becomes cursor 2 with top 2.
					if (cursor > 0)
						cursor--;
					if (cursor < topIndexes[currentColumn]) {
						topIndexes[currentColumn] = cursor;
					}

					// Local state is changed before the send, so a failed send leaves the unit
					// removed here and only logs the error.
					unit.setCount(0, true);
					resetView();

					message.putInt(unit.getPower());
					Logger.connection.send(message);
				}
			} catch (Exception e) {
				Logger.log("dismiss: " + e.getMessage());
			}
			return true;

		case 79:
			if (rearrangeMode) {
				try {
					Unit unit = getSelectedItem();
					// Only a unit with hit points left is reported, with its power and hp, and its
					// hp is then zeroed locally. With no selection the exception is caught and
					// logged.
					if (unit.getHp() > 0) {
						OutgoingMessage message = new OutgoingMessage(Codes.codes[71],
																	  (short)8, Codes.codes[17]);
						message.putInt(unit.getPower());
						message.putInt(unit.getHp());
						unit.setHp(0);
						Logger.connection.send(message);
					}
				} catch (Exception e) {
					Logger.log("" + e);
				}
			}

			// This runs whether or not the message was sent, so command 79 always toggles
			// rearrangeMode.
			toggleRearrange();
			return true;

		case 98:
			try {
				Unit unit = getSelectedItem();
				OutgoingMessage message = new OutgoingMessage(Codes.codes[72],
															  (short)8, Codes.codes[17]);
				message.putInt(unit.getPower());
				Logger.connection.send(message);
			} catch (Exception e) {
				Logger.log("" + e);
			}
			return true;

		default:
			return super.handleCommand(item);
		}
	}

	/**
	 * Paints the screen.
	 * 
	 * @param g
	 */
	public final void paint(Graphics g) {
		try {
			// The right-hand flag of item 100 is set while the player has no actions left, and
			// only on an own screen showing its own army.
			if (screenType == -3 && ownArmy) {
				if (Player.instance.getActionCount() <= 0) {
					popupMenu.setRightItemFlag((byte) 100, true, false);
				} else {
					popupMenu.setRightItemFlag((byte) 100, false, false);
				}
			}
			super.paintScreen(g);
		} catch (Exception e) {
			Logger.log("ArmyView " + e.getMessage());
		}
	}

	/**
	 * Updates the menu items for the current selection.
	 */
	public final void updateSelection() {
		// The other-player screen never changes its menu on selection.
		if (screenType == -4)
			return;

		popupMenu.setLeftItemsFlag(true, false);

		if (screenType == -3) {/* viewing own */
			// With exactly 5 filled slots, or while viewing the other army, item 79 is disabled.
			if (Player.instance.countSlots() != 5 && ownArmy) {
				popupMenu.enableItemsOfType((byte) 79);
				popupMenu.setItemFlag((byte) 79, false);
			} else {
				popupMenu.disableItemsOfType((byte) 79);
			}

			// look for another group of the same kind as the selected unit
			Unit unit = getSelectedItem();
			boolean found = false;
			UnitGroup[] groups = Player.instance.getSlots();
			// Item 98 needs some other non-null slot group of the same kind as the selection; a
			// null slot array counts as none found.
			for (short i = 0; ; i++) {
				if (groups == null || i >= groups.length)
					break;

				if (groups[i] != null && groups[i] != unit && groups[i].isSameKind(unit)) {
					found = true;
					break;
				}
			}
			if (found) {
				popupMenu.enableItemsOfType((byte) 98);
				popupMenu.setItemFlag((byte) 98, false);
			} else {
				popupMenu.disableItemsOfType((byte) 98);
			}
		}

		// On the own screen, column 0 skips the base class's selection handling.
		if (screenType == -3 && currentColumn == 0)
			return;

		super.updateSelection();
	}

	/**
	 *
	 */
	public final void reset() {
		items = null;// reloads data
		super.reset();
	}

	public final void onPointerReleased(int pressedX, int pressedY) {
		// Only the release selects a row; press and drag do nothing.
		selectAt(pressedX, pressedY);
	}

	public final void onPointerDragged(int pressedX, int pressedY) {
	}

	public final void onPointerPressed(int pressedX, int pressedY) {
	}
}
