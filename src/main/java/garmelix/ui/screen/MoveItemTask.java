/*
 * When the dialog starts, sends a Codes.codes[30] packet with the owning list's cursor position
 * and then clears the map data; stopping the dialog does nothing.
 */
package garmelix.ui.screen;

import garmelix.MapData;
import garmelix.net.Logger;
import garmelix.command.Codes;
import garmelix.command.OutgoingMessage;
import garmelix.common.DialogCallback;

final class MoveItemTask extends DialogCallback {
    private final ItemListScreen owner;

    MoveItemTask(ItemListScreen owner) {
        this.owner = owner;
    }

    public final void onStop() {
    }

    public final void onStart() {
        OutgoingMessage packet = new OutgoingMessage(Codes.codes[30], (short)4, Codes.codes[10]);

        try {
            // the server counts positions from 1
            packet.putInt(this.owner.cursor + 1);
        } catch (Exception ex) {
            Logger.log(ex.getMessage());
        }

        Logger.connection.send(packet);
        // Map data is cleared after the send, even if writing the position failed.
        MapData.clearMapData();
    }
}
