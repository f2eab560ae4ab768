package garmelix.ui.screen;

import garmelix.MapData;
import garmelix.net.Network;
import garmelix.net.packet.Opcodes;
import garmelix.net.packet.Packet;
import garmelix.util.Task;

final class MoveItemTask extends Task {
    private final StackScreen owner;

    MoveItemTask(StackScreen owner) {
        this.owner = owner;
    }

    public final void cancel() {
    }

    public final void run() {
        Packet packet = new Packet(Opcodes.values[30], (short)4, Opcodes.values[10]);

        try {
            // the server counts positions from 1
            packet.putInt(this.owner.position + 1);
        } catch (Exception ex) {
            Network.log(ex.getMessage());
        }

        // The packet is sent even when writing the position failed, and the map data is
        // invalidated afterwards in either case.
        Network.sender.send(packet);
        MapData.invalidate();
    }
}
