/*
 * Lists entries as selectable rows in two modes. Mode -9 shows the UnitInfo array given to the
 * first constructor, while mode -13 builds six fixed entries from the player's kind and starts
 * locked behind an input entry. While unlocked, moving the cursor or a dirty messageBox makes the
 * selected entry describe itself into messageBox, and updateSelection adds that entry's iconCodes
 * to the popup. Commands send a Codes.codes[62] packet, open an input dialog through SendTask,
 * switch Main2 to mode 6, or open the canvas dialog for the entry's tier.
 */
package garmelix.ui.screen;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import garmelix.Main2;
import garmelix.MapData;
import garmelix.game.unit.Player;
import garmelix.game.unit.Unit;
import garmelix.actor.Fonts;
import garmelix.actor.Game;
import garmelix.net.Logger;
import garmelix.command.Codes;
import garmelix.command.OutgoingMessage;
import garmelix.text.Strings;

public final class InvitationView extends ItemListScreen {
    /**
     * Rows for both modes; getItems returns this array for every column.
     */
    private garmelix.game.unit.UnitInfo[] items;
    /**
     * Popup entry 58 in mode -13, whose label is reused as the input prompt; it stays null in mode
     * -9.
     */
    private UnitInfo inviteInput;
    private boolean locked = false;
    /** the row (0-5) of the -13 list chosen with 58, which SendTask sends; -1 before */
    byte selectedId = -1;

    public InvitationView(garmelix.game.unit.UnitInfo[] entries) {
        super((short)-9);
        // Same list bounds as BagView.
        this.setBounds((short)49, (short)(Game.getImageHeight(MapData.getImage(BaseMenuScreen.headerImageId)) + 8), (short)(Game.canvas.getWidth() - 32 - 29), (short)(Game.canvas.getHeight() - Game.getImageHeight(MapData.getImage(BaseMenuScreen.headerImageId)) - PopupMenu.bottomMargin - 40), true);
        this.items = entries;
        this.visibleCount = BaseMenuScreen.rowCount(true);
        this.cursor = 0;
        this.currentColumn = 0;
        this.popupMenu = new PopupMenu(new byte[]{51, 81, 59, 89}, new byte[]{55}, null);
        this.popupMenu.setItemValue((short)248, (byte)81);
        this.updateSelection();
    }

    public InvitationView() {
        super((short)-13);
        this.setBounds((short)49, (short)(Game.getImageHeight(MapData.getImage(BaseMenuScreen.headerImageId)) + 8), (short)(Game.canvas.getWidth() - 32 - 29), (short)(Game.canvas.getHeight() - Game.getImageHeight(MapData.getImage(BaseMenuScreen.headerImageId)) - PopupMenu.bottomMargin - 40), true);
        this.visibleCount = BaseMenuScreen.rowCount(true);
        this.items = new garmelix.game.unit.UnitInfo[6];
        // Entry ids depend on getKind(); with kind 2 the six ids are 1, 6, 10, 11, 12 and 14.
        this.items[0] = new garmelix.game.unit.UnitInfo((short)(Player.instance.getKind() - 1), (byte)0, (byte)0, (byte)0, "", 0);
        this.items[1] = new garmelix.game.unit.UnitInfo((short)(Player.instance.getKind() + 4), (byte)0, (byte)0, (byte)0, "", 0);
        this.items[2] = new garmelix.game.unit.UnitInfo((short)10, (byte)0, (byte)0, (byte)0, "", 0);
        this.items[3] = new garmelix.game.unit.UnitInfo((short)11, (byte)0, (byte)0, (byte)0, "", 0);
        this.items[4] = new garmelix.game.unit.UnitInfo((short)12, (byte)0, (byte)0, (byte)0, "", 0);
        this.items[5] = new garmelix.game.unit.UnitInfo((short)(12 + Player.instance.getKind()), (byte)0, (byte)0, (byte)0, "", 0);
        this.popupMenu = new PopupMenu();
        this.popupMenu.addItem(false, new UnitInfo((byte)55));
        this.inviteInput = new UnitInfo((byte)58);
        this.inviteInput.setShortPart((short)7);
        this.inviteInput.setLabel(Strings.get(257));
        this.popupMenu.addItem(true, this.inviteInput);
        // the list stays locked until an invitation is entered
        this.locked = true;
        // Mode -13 starts with string 258 in messageBox instead of an entry description, and
        // refreshSelection leaves it in place while locked.
        this.messageBox.addText(Strings.get(258), Fonts.defaultFont, (byte)0, false, -1);
    }

    /**
     * Closes through the canvas instead of exitScreen and always reports the exit as done.
     */
    protected final boolean confirmExit() {
        Game.canvas.closeScreen();
        return true;
    }

    public final void paint(Graphics graphics) {
        // A dirty messageBox gets a fresh description before drawing; while locked, the
        // constructor's text is kept.
        if (this.messageBox.isDirty() && !this.locked) {
            this.refreshSelection();
        }

        super.paintScreen(graphics);
    }

    protected final Unit[] getItems(byte column) {
        return this.items;
    }

    /**
     * The entry is described again only when the cursor actually moved, so a move that leaves the
     * cursor in place keeps the current text.
     */
    protected final void moveCursor(boolean forward) {
        short previous = this.cursor;
        super.moveCursor(forward);
        if (previous != this.cursor) {
            this.refreshSelection();
        }

    }

    private void refreshSelection() {
        if (!this.locked) {
            this.resetView();
            Unit selected;
            if ((selected = this.getSelectedItem()) != null) {
                // The current column's state decides how the entry describes itself.
                selected.describe(this.messageBox, this.columnStates[this.currentColumn]);
            }
        }

    }

    /**
     * Sends a Codes.codes[62] packet with byte 4 and the selected power, then closes even if
     * sending failed. With no selection, which is always the case while locked, it returns false
     * and stays open.
     */
    protected final boolean toggleRearrange() {
        Unit selected;
        if ((selected = this.getSelectedItem()) == null) {
            return false;
        } else {
            try {
                OutgoingMessage packet = new OutgoingMessage(Codes.codes[62], (short)0, (short)0);
                packet.putByte((byte)4);
                packet.putInt(selected.getPower());
                Logger.connection.send(packet);
            } catch (Exception ex) {
                Logger.log("InvitationView toggleRearrange: " + ex.getMessage());
            }

            this.confirmExit();
            return true;
        }
    }

    public final void updateSelection() {
        if (!this.locked) {
            this.popupMenu.setLeftItemsFlag(true, false);
            if (this.cursor >= 0 && this.currentColumn >= 0) {
                if (this.getSelectedItem() == null) {
                    return;
                }

                // The cast holds because every row comes from items, a UnitInfo array.
                garmelix.game.unit.UnitInfo entry = (garmelix.game.unit.UnitInfo)this.getSelectedItem();
                this.popupMenu.addItemTypes(entry.iconCodes, false);
            }
        }

    }

    public final boolean handleCommand(UnitInfo command) throws IOException {
        garmelix.game.unit.UnitInfo entry;
        switch((byte)command.flags) {
            case 58:
                // The row chosen (0-5) is what the answer sends.
                this.selectedId = this.cursor;
                // This uses cursor rather than getSelectedItem, so it works while locked; SendTask
                // gets this screen so it can read selectedId.
                Game.showInput("", this.inviteInput.label, "", new SendTask(this));
                return true;
            case 59:
                if (this.getSelectedItem() == null) {
                    return false;
                }

                entry = (garmelix.game.unit.UnitInfo)this.getSelectedItem();
                // The entry's power is handed to Main2 through its extra field before switching to
                // mode 6.
                Main2.instance.extra = entry.getPower();
                Main2.instance.setMode((byte)6);
                return true;
            case 89:
                if (this.getSelectedItem() == null) {
                    return false;
                }

                // Without a canvas dialog the command is refused.
                if (Game.canvas.dialog == null) {
                    return false;
                }

                entry = (garmelix.game.unit.UnitInfo)this.getSelectedItem();
                Game.canvas.dialog.show(entry.tier, entry.tierCount, true);
                Game.canvas.setMode((byte)2);
                return true;
        }

        return super.handleCommand(command);
    }

    public final void onPointerReleased(int x, int y) {
        this.selectAt(x, y);
    }

    /**
     * Presses and drags are ignored; only a release selects a row.
     */
    public final void onPointerDragged(int x, int y) {
    }

    public final void onPointerPressed(int x, int y) {
    }

    /**
     * Hiding the selection while locked turns off every action here that needs a selected entry.
     */
    protected final Unit getSelectedItem() {
        return this.locked ? null : super.getSelectedItem();
    }
}
