package garmelix.ui.screen;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import garmelix.Main2;
import garmelix.MapData;
import garmelix.game.model.InviteEntry;
import garmelix.game.model.Inventory;
import garmelix.game.unit.Unit;
import garmelix.actor.Fonts;
import garmelix.game.ui.GameCanvas;
import garmelix.net.Network;
import garmelix.net.packet.Opcodes;
import garmelix.net.packet.Packet;
import garmelix.util.Texts;

public final class InvitationView extends ItemListScreen {
    private InviteEntry[] items;
    private UnitInfo inviteInput;
    private boolean locked = false;

    /**
     * The -9 mode lists invitations received from the caller.
     */
    public InvitationView(InviteEntry[] entries) {
        super((short)-9);
        this.setBounds((short)49, (short)(GameCanvas.imageHeight(MapData.getImage(BaseMenuScreen.fontId)) + 8), (short)(GameCanvas.canvas.getWidth() - 32 - 29), (short)(GameCanvas.canvas.getHeight() - GameCanvas.imageHeight(MapData.getImage(BaseMenuScreen.fontId)) - PopupMenu.barHeight - 40), true);
        this.items = entries;
        this.visibleCount = BaseMenuScreen.rowCount(true);
        this.cursor = 0;
        this.currentColumn = 0;
        this.popup = new PopupMenu(new byte[]{51, 81, 59, 89}, new byte[]{55}, (byte[][])null);
        this.popup.setItemValue((short)248, (byte)81);
        this.updateSelection();
    }

    /**
     * The -13 mode builds six fixed entries, some depending on the inventory kind, and waits for
     * typed input.
     */
    public InvitationView() {
        super((short)-13);
        this.setBounds((short)49, (short)(GameCanvas.imageHeight(MapData.getImage(BaseMenuScreen.fontId)) + 8), (short)(GameCanvas.canvas.getWidth() - 32 - 29), (short)(GameCanvas.canvas.getHeight() - GameCanvas.imageHeight(MapData.getImage(BaseMenuScreen.fontId)) - PopupMenu.barHeight - 40), true);
        this.visibleCount = BaseMenuScreen.rowCount(true);
        this.items = new InviteEntry[6];
        // With a kind of 1 this gives the codes 0, 5, 10, 11, 12 and 13.
        this.items[0] = new InviteEntry((short)(Inventory.instance.getKind() - 1), (byte)0, (byte)0, (byte)0, "", 0);
        this.items[1] = new InviteEntry((short)(Inventory.instance.getKind() + 4), (byte)0, (byte)0, (byte)0, "", 0);
        this.items[2] = new InviteEntry((short)10, (byte)0, (byte)0, (byte)0, "", 0);
        this.items[3] = new InviteEntry((short)11, (byte)0, (byte)0, (byte)0, "", 0);
        this.items[4] = new InviteEntry((short)12, (byte)0, (byte)0, (byte)0, "", 0);
        this.items[5] = new InviteEntry((short)(12 + Inventory.instance.getKind()), (byte)0, (byte)0, (byte)0, "", 0);
        this.popup = new PopupMenu();
        UnitInfo backItem = new UnitInfo((byte)55);
        this.popup.addItem(false, backItem);
        this.inviteInput = new UnitInfo((byte)58);
        this.inviteInput.getShortPart((short)7);
        this.inviteInput.setLabel(Texts.get(257));
        this.popup.addItem(true, this.inviteInput);
        // the list stays locked until an invitation is entered
        this.locked = true;
        this.dialog.setText(Texts.get(258), Fonts.defaultFont, (byte)0, false, -1);
    }

    protected final boolean confirmExit() {
        GameCanvas.canvas.closeScreen();
        return true;
    }

    public final void paint(Graphics graphics) {
        // While locked, dirty dialog text is left as it is, since there is no selection to show.
        if (this.dialog.isDirty() && !this.locked) {
            this.refreshSelection();
        }

        super.paintScreen(graphics);
    }

    protected final Unit[] getItems(byte column) {
        return this.items;
    }

    protected final void moveCursor(boolean forward) {
        short previous = (short)this.cursor;
        super.moveCursor(forward);
        // The dialog is only rebuilt when the cursor really moved.
        if (previous != this.cursor) {
            this.refreshSelection();
        }

    }

    private void refreshSelection() {
        if (!this.locked) {
            this.reloadItems();
            Unit selected;
            if ((selected = this.getSelectedItem()) != null) {
                selected.setup(this.dialog, this.columnStates[this.currentColumn]);
            }
        }

    }

    protected final boolean toggleRearrange() {
        Unit selected;
        if ((selected = this.getSelectedItem()) == null) {
            return false;
        } else {
            // Failures are logged, but the screen still closes and the key still counts as
            // handled.
            try {
                Packet packet;
                (packet = new Packet(Opcodes.values[62], (short)0, (short)0)).putByte((byte)4);
                packet.putInt(selected.getPower());
                Network.sender.send(packet);
            } catch (Exception ex) {
                Network.log("invintation fixObject: " + ex.getMessage());
            }

            this.confirmExit();
            return true;
        }
    }

    public final void updateSelection() {
        if (!this.locked) {
            this.popup.setLeftItemsFlag(true, false);
            // The entry's icon codes decide which popup items are shown for the selection.
            if (this.cursor >= 0 && this.currentColumn >= 0) {
                if (this.getSelectedItem() == null) {
                    return;
                }

                InviteEntry entry = (InviteEntry)this.getSelectedItem();
                this.popup.setItemsFromTypes(entry.iconCodes, false);
            }
        }

    }

    public final boolean handleCommand(UnitInfo command) throws IOException {
        InviteEntry entry;
        switch((byte)command.code) {
            case 58:
                SendTask listener = new SendTask(this);
                GameCanvas.showInput("", this.inviteInput.text, "", listener);
                return true;
            case 59:
                if (this.getSelectedItem() == null) {
                    return false;
                }

                entry = (InviteEntry)this.getSelectedItem();
                // The entry's power is stored before the mode changes, so mode 6 can read it.
                Main2.instance.extra = entry.getPower();
                Main2.instance.setMode((byte)6);
                return true;
            case 89:
                if (this.getSelectedItem() == null) {
                    return false;
                }

                // Nothing happens without a canvas dialog to show the entry's tier and count.
                if (GameCanvas.canvas.dialog == null) {
                    return false;
                }

                entry = (InviteEntry)this.getSelectedItem();
                GameCanvas.canvas.dialog.show(entry.tier, entry.count, true);
                GameCanvas.canvas.setMode((byte)2);
                return true;
        }

        return super.handleCommand(command);
    }

    protected final void onPointerReleased(int x, int y) {
        this.selectAt(x, y);
    }

    protected final void onPointerDragged(int x, int y) {
    }

    protected final void onPointerPressed(int x, int y) {
    }

    /**
     * While locked, no item can be selected, which blocks every action that needs a selection.
     */
    protected final Unit getSelectedItem() {
        return this.locked ? null : super.getSelectedItem();
    }
}
