/*
 * Shows the player's bag as a one-column item list in one of four modes set by the constructor
 * argument (-12, -6, -2 or -1), each with its own title, popup menu and item source. getItems
 * picks the list for the mode, filtered by pendingAction, which the filter commands set through
 * setPendingAction. updateSelection runs from the constructor and on every paint that has a
 * selection, and sets popup entries to match the selected item. handleCommand turns menu picks
 * into changes on Player.instance and into OutgoingMessage packets sent over Logger.connection. In
 * mode -2 it also switches the list between the bag and Game.expandedBagItems.
 */
package garmelix.ui.screen;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import garmelix.MapData;
import garmelix.game.unit.Player;
import garmelix.game.unit.Item;
import garmelix.game.unit.Unit;
import garmelix.game.unit.UnitStats;
import garmelix.actor.Game;
import garmelix.net.Logger;
import garmelix.command.Codes;
import garmelix.command.OutgoingMessage;
import garmelix.text.Strings;

public final class BagView extends ItemListScreen {
    /**
     * Filter passed to getListItems or getTypedItems in modes -12, -6 and -2; it is -1 until a
     * filter command changes it, and changes only through setPendingAction so the cursor resets
     * with it.
     */
    private byte pendingAction = -1;
    /**
     * True while mode -2 lists Game.expandedBagItems instead of the filtered bag; command 100
     * toggles it, and getItems, updateSelection, paint and dismissSelected read it.
     */
    private boolean expanded = false;

    public BagView(short mode) {
        super(mode);
        // The left edge is 49 and the top is 8 pixels under the header image; the width is the
        // canvas width less 61, and the height is the canvas height less the header,
        // PopupMenu.bottomMargin and 40.
        this.setBounds((short)49, (short)(Game.getImageHeight(MapData.getImage(BaseMenuScreen.headerImageId)) + 8), (short)(Game.canvas.getWidth() - 32 - 29), (short)(Game.canvas.getHeight() - Game.getImageHeight(MapData.getImage(BaseMenuScreen.headerImageId)) - PopupMenu.bottomMargin - 40), true);
        Item.reset();
        // One column whose state starts at 110; modes -12 and -2 OR extra bits (16 and 4096) into
        // it.
        this.columnStates = new short[]{110};
        this.visibleCount = BaseMenuScreen.rowCount(true);
        switch(mode) {
            case -12:
                this.title = Strings.get(95, null);
                this.columnStates[0] |= 16;
                this.popupMenu = new PopupMenu(new byte[]{81}, new byte[]{52, 55, 71, 95, 49}, new byte[][]{{70, 68, 67, 90, 69}});
                // Entry 71 starts disabled; updateSelection enables it again once any bag item has
                // a count above zero.
                this.popupMenu.disableItemsOfType((byte)71);
                break;
            case -6:
                this.title = Strings.get(95, null);
                this.popupMenu = new PopupMenu(new byte[]{86, 74}, new byte[]{55}, null);
                break;
            case -2:
                this.title = Strings.get(95, null);
                this.popupMenu = new PopupMenu(new byte[]{51, 86, 74, 79}, new byte[]{52, 55, 100, 48, 95, 49}, new byte[][]{{70, 68, 67, 90, 69}});
                this.columnStates[0] |= 4096;
                // Values 173, 176 and 186 are mapped onto entries 100, 48 and 79; command 100
                // later swaps entry 100 between 95 and 173.
                this.popupMenu.setItemValue((short)173, (byte)100);
                this.popupMenu.setItemValue((short)176, (byte)48);
                this.popupMenu.setItemValue((short)186, (byte)79);
                // Entry 48 (dismissSelected) keeps this flag while the list is collapsed; command
                // 100 clears it on expanding and sets it again on collapsing.
                this.popupMenu.setItemFlag((byte)48, true);
                Item[] bagItems;
                // A missing or empty bag under filter -1 only shows a notice, and the screen still
                // opens.
                if ((bagItems = Player.instance.getListItems((byte)-1)) == null || bagItems.length == 0) {
                    Game.showMessage(Strings.get(74, null), Strings.get(133, null));
                }
                break;
            case -1:
                // Mode -1 calls Item.reload before reading its list, and it always uses filter 1
                // and ignores pendingAction.
                Item.reload();
                this.title = Strings.get(71, null);
                this.popupMenu = new PopupMenu(new byte[]{81}, new byte[]{55}, null);
                // bagItems is the variable declared in the -2 branch, because all cases of a Java
                // switch share one scope.
                if ((bagItems = Player.instance.getListItems((byte)1)) == null || bagItems.length == 0) {
                    Game.showMessage(Strings.get(74, null), Strings.get(132, null));
                }
        }

        this.currentColumn = 0;
        this.cursor = 0;
        // This runs after cursor and column are reset so the popup matches the first row.
        this.updateSelection();
    }

    protected final boolean confirmExit() {
        return super.exitScreen((short)0);
    }

    /**
     * Only column 0 has items; any other column or mode gives null, which callers here treat as an
     * empty list.
     */
    protected final Unit[] getItems(byte column) {
        switch(column) {
            case 0:
                switch(this.screenType) {
                    case -12:
                        return BaseMenuScreen.asUnits(Player.instance.getListItems(this.pendingAction));
                    case -6:
                        return BaseMenuScreen.asUnits(Player.instance.getTypedItems(this.pendingAction));
                    case -2:
                        // The expanded view ignores pendingAction.
                        return !this.expanded ? BaseMenuScreen.asUnits(Player.instance.getListItems(this.pendingAction)) : BaseMenuScreen.asUnits(Game.expandedBagItems);
                    case -1:
                        return BaseMenuScreen.asUnits(Player.instance.getListItems((byte)1));
                    default:
                        return null;
                }
            default:
                return null;
        }
    }

    /**
     * In mode -1 this action picks the item under the cursor instead of rearranging, and returns
     * true to consume the key whether or not anything was picked; other modes use the inherited
     * behaviour.
     */
    protected final boolean toggleRearrange() {
        if (this.screenType == -1) {
            Unit[] units;
            // An empty list, a cursor past the end or an empty slot leaves the screen open and
            // shows nothing.
            if ((units = this.getItems(this.currentColumn)) != null && units.length != 0 && units.length > this.cursor && units[this.cursor] != null) {
                // only pick the item when it is affordable
                if (((Item)units[this.cursor]).getCost() <= Player.instance.calcBonus(Player.instance.secondaryItems, UnitStats.defaultValue, 0)) {
                    // The pick is compared by cost against calcBonus over secondaryItems; for
                    // example, cost 30 against bonus 25 shows notice 123 and the screen stays. On
                    // success the pick is stored on the current screen before exitScreen runs.
                    Game.canvas.currentScreen.selectedItem = (Item)units[this.cursor];
                    super.exitScreen((short)0);
                } else {
                    Game.showMessage("", Strings.get(123, null));
                }
            }

            return true;
        } else {
            return super.toggleRearrange();
        }
    }

    /**
     * Mode -12 only decides whether entry 71 is usable. Other modes reset the left-side flags and
     * then clear single flags from the selected item, so the state is rebuilt on each call.
     */
    public final void updateSelection() {
        if (this.screenType == -12) {
            this.popupMenu.disableItemsOfType((byte)71);
            Item[] bagItems = Player.instance.getListItems((byte)-1);

            // The loop stops at the first item with a count above zero; if there is none, 71 stays
            // disabled.
            for(short index = 0; index < bagItems.length; ++index) {
                if (bagItems[index] != null && bagItems[index].getCount() > 0) {
                    this.popupMenu.enableItemsOfType((byte)71);
                    break;
                }
            }
        } else {
            this.popupMenu.setLeftItemsFlag(true, false);
            // In the expanded view no flag is cleared after the reset.
            if (!this.expanded) {
                Unit selected;
                if ((selected = this.getSelectedItem()) != null && selected.isActive()) {
                    if (this.screenType != -2 && this.screenType != -6) {
                        if (this.screenType == -1) {
                            this.popupMenu.setItemFlag((byte)81, false);
                        }
                    } else if (selected.getTier() > 0) {
                        if (selected.getEquipState() > 0) {
                            this.popupMenu.setItemFlag((byte)86, false);
                        } else {
                            this.popupMenu.setItemFlag((byte)74, false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Popup state is recomputed before each draw because the player's count and the selection can
     * change between frames. An exception is logged and not rethrown, so the rest of that frame is
     * skipped.
     */
    public final void paint(Graphics graphics) {
        try {
            if (this.screenType == -2 && !this.expanded) {
                // Entry 100 is flagged while getCount() is 0 or less; for example, 0 sets the flag
                // and 3 clears it.
                if (Player.instance.getCount() <= 0) {
                    this.popupMenu.setItemFlag((byte)100, true);
                } else {
                    this.popupMenu.setItemFlag((byte)100, false);
                }
            }

            if (this.getSelectedItem() != null) {
                this.updateSelection();
            }

            this.paintScreen(graphics);
        } catch (Exception ex) {
            Logger.log("BagView " + ex.getMessage());
        }
    }

    /**
     * Dispatch is on the low byte of command.flags. Case labels match whatever their order, so 86,
     * 90 and 100 are reached even though they come after default. A failed 86 breaks out and
     * returns false.
     */
    public final boolean handleCommand(UnitInfo command) throws IOException {
        Unit[] units;
        OutgoingMessage packet;
        switch((byte)command.flags) {
            case 48:
                return this.dismissSelected();
            case 66:
                // Codes 66 to 69 and 90 set filters 1, 4, 2, 16 and 8, and 70 sets -1 (all bits
                // set); getItems passes the filter on to Player.
                this.setPendingAction((byte)1);
                return true;
            case 67:
                this.setPendingAction((byte)4);
                return true;
            case 68:
                this.setPendingAction((byte)2);
                return true;
            case 69:
                this.setPendingAction((byte)16);
                return true;
            case 70:
                this.setPendingAction((byte)-1);
                return true;
            case 71:
                try {
                    // The Codes.codes[44] packet carries inventoryExtra, which is then reset to
                    // -1, followed by the bag list written by addToOrder.
                    packet = new OutgoingMessage(Codes.codes[44]);
                    packet.putByte(Player.instance.inventoryExtra);
                    Player.instance.inventoryExtra = -1;
                    this.setPendingAction((byte)-1);
                    Item[] bagItems = Player.instance.getListItems((byte)-1);
                    ItemListScreen.addToOrder(packet, bagItems);

                    // Counts are zeroed only after addToOrder has taken the list, and the packet
                    // is sent after this local change.
                    for(short index = 0; index < bagItems.length; ++index) {
                        if (bagItems[index] != null && bagItems[index].getCount() > 0) {
                            bagItems[index].setCount(0, true);
                        }
                    }

                    Logger.connection.send(packet);
                } catch (Exception ex) {
                    Logger.log(ex.getMessage());
                }

                // The screen exits even when building or sending the packet threw.
                return super.exitScreen((short)0);
            case 74:
                // Equipping works only in modes -6 and -2; a missing list or a cursor past the end
                // returns false.
                if (this.screenType == -6 || this.screenType == -2) {
                    if ((units = this.getItems((byte)0)) == null || units.length <= this.cursor) {
                        return false;
                    }

                    if (units[this.cursor] != null) {
                        if (units[this.cursor].isActive()) {
                            Player.instance.equipItem((Item)units[this.cursor]);
                            // Mode -6 closes after one equip, while mode -2 stays open and
                            // refreshes the popup for the changed item.
                            if (this.screenType == -6) {
                                super.exitScreen((short)0);
                            } else {
                                this.updateSelection();
                            }

                            return true;
                        }

                        // An inactive item shows a notice and returns false; an empty slot returns
                        // false with no notice.
                        Game.showMessage(Strings.get(105, null), Strings.get(57, null));
                    }
                }

                return false;
            default:
                return super.handleCommand(command);
            case 86:
                // Mode -5 is accepted here as well; placeItem gets null as its second argument,
                // and the popup is then refreshed.
                if (this.screenType == -6 || this.screenType == -2 || this.screenType == -5) {
                    if ((units = this.getItems((byte)0)) == null || units.length <= this.cursor) {
                        return false;
                    }

                    if (units[this.cursor] != null) {
                        Player.instance.placeItem((Item)units[this.cursor], null);
                        this.updateSelection();
                        return true;
                    }
                }
                break;
            case 90:
                this.setPendingAction((byte)8);
                return true;
            case 100:
                // Expanding sends a Codes.codes[67] request with byte 2 and sets entry 100's value
                // to 95, while collapsing restores 173 from the constructor. getItems reads the
                // new source as soon as expanded flips.
                if (!this.expanded) {
                    try {
                        this.popupMenu.setItemValue((short)95, (byte)100);
                        packet = new OutgoingMessage(Codes.codes[67], (short)0, Codes.codes[7]);
                        packet.putByte((byte)2);
                        Logger.connection.send(packet);
                    } catch (Exception ex) {
                        Logger.log(ex.getMessage());
                    }
                } else {
                    this.popupMenu.setItemValue((short)173, (byte)100);
                }

                this.expanded = !this.expanded;
                if (this.expanded) {
                    this.popupMenu.setItemFlag((byte)48, false);
                } else {
                    this.popupMenu.setItemFlag((byte)48, true);
                }

                // Because the list source changed, the view, scroll position and cursor restart at
                // the top.
                this.resetView();
                this.topIndexes[this.currentColumn] = 0;
                this.cursor = 0;
                return true;
        }

        return false;
    }

    /**
     * Removes the selected item locally and reports it in a Codes.codes[68] packet, followed by
     * the item's power as an int. In the bag view it sends byte 3 and clears the item's slot; in
     * the expanded view it sends byte 4 and calls decrementCount(-1). It always returns true, even
     * with no selection or after an exception.
     */
    private boolean dismissSelected() {
        try {
            Unit selected;
            if ((selected = this.getSelectedItem()) == null) {
                return true;
            }

            OutgoingMessage packet = new OutgoingMessage(Codes.codes[68]);
            if (!this.expanded) {
                packet.putByte((byte)3);
                Player.instance.clearSlot((byte)selected.getSlot(), null);
            } else {
                packet.putByte((byte)4);
                Player.instance.decrementCount(-1);
            }

            selected.setCount(0, true);
            this.resetView();
            packet.putInt(selected.getPower());
            Logger.connection.send(packet);
        } catch (Exception ex) {
            Logger.log("thing dismiss: " + ex.getMessage());
        }

        return true;
    }

    public final void onPointerReleased(int x, int y) {
        this.selectAt(x, y);
    }

    /**
     * The cursor and top row of column 0 are reset because a new filter can make the list shorter
     * than the old position.
     */
    public final void setPendingAction(byte action) {
        this.cursor = 0;
        this.topIndexes[0] = 0;
        this.pendingAction = action;
    }
}
