package garmelix.ui.screen;

import garmelix.net.Network;
import garmelix.net.packet.Opcodes;
import garmelix.net.packet.Packet;
import garmelix.util.Task;

final class SplitStackCommand extends Task {
    private final ChatScreen chat;

    SplitStackCommand(ChatScreen chat) {
        this.chat = chat;
    }

    public final void cancel() {
    }

    public final void run() {
        ChatScreen screen;
        int amount;
        // The amount comes from the message after the selected one; its sign is dropped, and a
        // zero amount sends nothing.
        if ((amount = Math.abs((screen = this.chat).messageList.get(screen.selectedIndex + 1).getValue())) != 0) {
            try {
                // Any failure while building or sending is logged, and the command then simply
                // ends.
                Packet packet = new Packet(Opcodes.values[82], (short)4, (short)0);
                packet.putInt(amount);
                Network.sender.send(packet);
            } catch (Exception ex) {
                Network.logException(ex);
            }

        }
    }
}
