/*
 * When the dialog starts, reads the chat entry just after the cursor and sends a Codes.codes[82]
 * packet with the absolute value of its selectability; nothing is sent when that value is zero.
 */
package garmelix.ui.screen;

import garmelix.net.Logger;
import garmelix.command.Codes;
import garmelix.command.OutgoingMessage;
import garmelix.common.DialogCallback;

final class SplitStackCommand extends DialogCallback {
    private final ChatScreen chat;

    SplitStackCommand(ChatScreen chat) {
        this.chat = chat;
    }

    public final void onStop() {
    }

    public final void onStart() {
        int amount;
        // The sign is dropped, so a selectability of -3 and one of 3 both send 3.
        if ((amount = Math.abs(this.chat.messageList.getItem(this.chat.cursor + 1).getSelectability())) != 0) {
            try {
                OutgoingMessage packet = new OutgoingMessage(Codes.codes[82], (short)4, (short)0);
                packet.putInt(amount);
                Logger.connection.send(packet);
            } catch (Exception ex) {
                Logger.logException(ex);
            }

        }
    }
}
