/*
 * When started, sends a message built from Codes.codes[39] with both subfields zero; stopping does
 * nothing, and the Battle argument is not kept.
 */
package garmelix.actor;

import garmelix.common.DialogCallback;
import garmelix.net.Logger;
import garmelix.command.Codes;
import garmelix.command.OutgoingMessage;

final class SendRequestTask extends DialogCallback {
	SendRequestTask(Battle battle) {
	}

	public final void onStop() {
	}

	public final void onStart() {
		Logger.connection.send(new OutgoingMessage(Codes.codes[39], (short) 0,
		      (short) 0));
	}
}
