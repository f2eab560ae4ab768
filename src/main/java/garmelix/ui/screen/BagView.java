package garmelix.ui.screen;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import garmelix.MapData;
import garmelix.game.model.Inventory;
import garmelix.game.unit.Item2;
import garmelix.game.unit.Unit;
import garmelix.game.unit.UnitStats;
import garmelix.game.ui.GameCanvas;
import garmelix.net.Network;
import garmelix.net.packet.Opcodes;
import garmelix.net.packet.Packet;
import garmelix.util.Texts;

public final class BagView extends ItemListScreen {
    /**
     * Starts at -1, so the -12 and -2 modes list the bag items (list -1) until an action is
     * chosen.
     */
    private byte pendingAction = -1;
    private boolean expanded = false;

    public BagView(short mode) {
        super(mode);
        this.setBounds((short)49, (short)(GameCanvas.imageHeight(MapData.getImage(BaseMenuScreen.fontId)) + 8), (short)(GameCanvas.canvas.getWidth() - 32 - 29), (short)(GameCanvas.canvas.getHeight() - GameCanvas.imageHeight(MapData.getImage(BaseMenuScreen.fontId)) - PopupMenu.barHeight - 40), true);
        Item2.reset();
        this.columnStates = new short[]{110};
        this.visibleCount = BaseMenuScreen.rowCount(true);
        // Each mode builds its own popup; the -2 and -1 modes also warn at once when their list is
        // empty or missing.
        switch(mode) {
            case -12:
                this.title = Texts.format(95, null);
                this.columnStates[0] |= 16;
                this.popup = new PopupMenu(new byte[]{81}, new byte[]{52, 55, 71, 95, 49}, new byte[][]{{70, 68, 67, 90, 69}});
                // The item of type 71 starts disabled and is enabled again by updateSelection once
                // a bag item has a count above zero.
                this.popup.disableItemsOfType((byte)71);
                break;
            case -6:
                this.title = Texts.format(95, null);
                this.popup = new PopupMenu(new byte[]{86, 74}, new byte[]{55}, (byte[][])null);
                break;
            case -2:
                this.title = Texts.format(95, null);
                this.popup = new PopupMenu(new byte[]{51, 86, 74, 79}, new byte[]{52, 55, 100, 48, 95, 49}, new byte[][]{{70, 68, 67, 90, 69}});
                this.columnStates[0] |= 4096;
                this.popup.setItemValue((short)173, (byte)100);
                this.popup.setItemValue((short)176, (byte)48);
                this.popup.setItemValue((short)186, (byte)79);
                this.popup.setItemFlag((byte)48, true);
                Item2[] bagItems;
                if ((bagItems = Inventory.instance.getListItems((byte)-1)) == null || bagItems.length == 0) {
                    GameCanvas.showMessage(Texts.format(74, null), Texts.format(133, null));
                }
                break;
            case -1:
                Item2.reload();
                this.title = Texts.format(71, null);
                this.popup = new PopupMenu(new byte[]{81}, new byte[]{55}, (byte[][])null);
                if ((bagItems = Inventory.instance.getListItems((byte)1)) == null || bagItems.length == 0) {
                    GameCanvas.showMessage(Texts.format(74, null), Texts.format(132, null));
                }
        }

        // Selection starts at the top of the first column so updateSelection sees a defined
        // cursor.
        this.currentColumn = 0;
        this.cursor = 0;
        this.updateSelection();
    }

    protected final boolean confirmExit() {
        return super.exitScreen((short)0);
    }

    protected final Unit[] getItems(byte column) {
        switch(column) {
            case 0:
                switch(this.state) {
                    case -12:
                        return BaseMenuScreen.asUnits(Inventory.instance.getListItems(this.pendingAction));
                    case -6:
                        return BaseMenuScreen.asUnits(Inventory.instance.getByType(this.pendingAction));
                    case -2:
                        // When expanded, the -2 mode shows the canvas's selected item instead of
                        // an inventory list.
                        return !this.expanded ? BaseMenuScreen.asUnits(Inventory.instance.getListItems(this.pendingAction)) : BaseMenuScreen.asUnits(GameCanvas.selectedItem);
                    case -1:
                        return BaseMenuScreen.asUnits(Inventory.instance.getListItems((byte)1));
                    default:
                        return null;
                }
            default:
                return null;
        }
    }

    protected final boolean toggleRearrange() {
        if (this.state == -1) {
            Unit[] units;
            // Guards against a missing or empty list, a cursor past the end and an empty slot
            // before casting.
            if ((units = this.getItems(this.currentColumn)) != null && units.length != 0 && units.length > this.cursor && units[this.cursor] != null) {
                // only pick the item when it is affordable
                if (((Item2)units[this.cursor]).getCost() <= Inventory.instance.getAmount(Inventory.instance.secondaryItems, UnitStats.defaultValue, 0)) {
                    GameCanvas.canvas.currentScreen.selectedItem = (Item2)units[this.cursor];
                    super.exitScreen((short)0);
                } else {
                    GameCanvas.showMessage("", Texts.format(123, null));
                }
            }

            // In the -1 mode this always reports the key as handled, even when nothing was picked.
            return true;
        } else {
            return super.toggleRearrange();
        }
    }

    public final void updateSelection() {
        if (this.state == -12) {
            this.popup.disableItemsOfType((byte)71);
            Item2[] bagItems = Inventory.instance.getListItems((byte)-1);

            // One bag item with a positive count is enough to enable the type-71 item.
            for(short index = 0; index < bagItems.length; ++index) {
                if (bagItems[index] != null && bagItems[index].getCount() > 0) {
                    this.popup.enableItemsOfType((byte)71);
                    break;
                }
            }
        } else {
            // The left items are reset on each call, then only the ones fitting the selected item
            // are changed again.
            this.popup.setLeftItemsFlag(true, false);
            if (!this.expanded) {
                Unit selected;
                if ((selected = this.getSelectedItem()) != null && selected.isActive()) {
                    if (this.state != -2 && this.state != -6) {
                        if (this.state == -1) {
                            this.popup.setItemFlag((byte)81, false);
                        }
                    } else if (selected.getTier() > 0) {
                        if (selected.getBonus() > 0) {
                            this.popup.setItemFlag((byte)86, false);
                        } else {
                            this.popup.setItemFlag((byte)74, false);
                        }
                    }
                }
            }
        }
    }

    public final void paint(Graphics graphics) {
        try {
            if (this.state == -2 && !this.expanded) {
                // The flag of the type-100 item is set when the inventory count is zero or less
                // and cleared otherwise.
                if (Inventory.instance.getCount() <= 0) {
                    this.popup.setItemFlag((byte)100, true);
                } else {
                    this.popup.setItemFlag((byte)100, false);
                }
            }

            if (this.getSelectedItem() != null) {
                this.updateSelection();
            }

            this.paintScreen(graphics);
        } catch (Exception ex) {
            Network.log("BagView " + ex.getMessage());
        }
    }

    public final boolean handleCommand(UnitInfo command) throws IOException {
        Unit[] units;
        Packet packet;
        switch((byte)command.code) {
            case 48:
                return this.sendSaveRequest();
            case 66:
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
                    packet = new Packet(Opcodes.values[44]);
                    // The extra value is written first and then reset to -1, so it goes out in at
                    // most one packet.
                    packet.putByte(Inventory.instance.extra);
                    Inventory.instance.extra = -1;
                    this.setPendingAction((byte)-1);
                    Item2[] bagItems = Inventory.instance.getListItems((byte)-1);
                    // The bag items are added to the packet before their counts are zeroed, so the
                    // packet keeps the old counts.
                    ItemListScreen.addToOrder(packet, bagItems);

                    for(short index = 0; index < bagItems.length; ++index) {
                        if (bagItems[index] != null && bagItems[index].getCount() > 0) {
                            bagItems[index].setCount(0);
                        }
                    }

                    Network.sender.send(packet);
                } catch (Exception ex) {
                    Network.log(ex.getMessage());
                }

                // The screen is left even when building or sending the packet failed.
                return super.exitScreen((short)0);
            case 74:
                if (this.state == -6 || this.state == -2) {
                    if ((units = this.getItems((byte)0)) == null || units.length <= this.cursor) {
                        return false;
                    }

                    if (units[this.cursor] != null) {
                        if (units[this.cursor].isActive()) {
                            Inventory.instance.equipItem((Item2)units[this.cursor]);
                            // Equipping leaves the -6 mode, while the -2 mode stays open and
                            // refreshes its popup.
                            if (this.state == -6) {
                                super.exitScreen((short)0);
                            } else {
                                this.updateSelection();
                            }

                            return true;
                        }

                        GameCanvas.showMessage(Texts.format(105, null), Texts.format(57, null));
                    }
                }

                return false;
            default:
                return super.handleCommand(command);
            case 86:
                // Mode -5 is accepted here although the constructor never sets it.
                if (this.state == -6 || this.state == -2 || this.state == -5) {
                    if ((units = this.getItems((byte)0)) == null || units.length <= this.cursor) {
                        return false;
                    }

                    if (units[this.cursor] != null) {
                        Inventory.instance.placeItem((Item2)units[this.cursor], (Item2)null);
                        this.updateSelection();
                        return true;
                    }
                }
                // Breaks to the final return false, also when the selected slot is empty.
                break;
            case 90:
                this.setPendingAction((byte)8);
                return true;
            case 100:
                // Only the switch to the expanded view sends a request; switching back only
                // changes the popup value.
                if (!this.expanded) {
                    try {
                        this.popup.setItemValue((short)95, (byte)100);
                        packet = new Packet(Opcodes.values[67], (short)0, Opcodes.values[7]);
                        packet.putByte((byte)2);
                        Network.sender.send(packet);
                    } catch (Exception ex) {
                        Network.log(ex.getMessage());
                    }
                } else {
                    this.popup.setItemValue((short)173, (byte)100);
                }

                // After toggling, item 48 is flagged only in the collapsed view, and the list is
                // reloaded from the top.
                this.expanded = !this.expanded;
                if (this.expanded) {
                    this.popup.setItemFlag((byte)48, false);
                } else {
                    this.popup.setItemFlag((byte)48, true);
                }

                this.reloadItems();
                this.topIndexes[this.currentColumn] = 0;
                this.cursor = 0;
                return true;
        }

        return false;
    }

    private boolean sendSaveRequest() {
        try {
            Unit selected;
            if ((selected = this.getSelectedItem()) == null) {
                return true;
            }

            Packet packet = new Packet(Opcodes.values[68]);
            // The collapsed view sends 3 and clears the item's slot; the expanded view sends 4 and
            // lowers a count by one.
            if (!this.expanded) {
                packet.putByte((byte)3);
                Inventory.instance.clearSlot((byte)selected.getSlot(), (Item2)null);
            } else {
                packet.putByte((byte)4);
                Inventory.instance.decrementCount(-1);
            }

            // The local count is cleared and the list reloaded before the packet is sent, so the
            // view changes even if sending fails.
            selected.updateCount(0, true);
            this.reloadItems();
            packet.putInt(selected.getPower());
            Network.sender.send(packet);
        } catch (Exception ex) {
            Network.log("thing dismiss: " + ex.getMessage());
        }

        // Always reports handled, also when nothing is selected or an exception was logged.
        return true;
    }

    protected final void onPointerReleased(int x, int y) {
        this.selectAt(x, y);
    }

    /**
     * A new action restarts the list at the top, since the old cursor may not fit the new list.
     */
    public final void setPendingAction(byte action) {
        this.cursor = 0;
        this.topIndexes[0] = 0;
        this.pendingAction = action;
    }
}
