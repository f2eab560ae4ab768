/*
 * Sends a one-byte power state under Logger.powerCommandId with sub command 0: 1 when the dialog
 * starts, 2 when it stops.
 */
package garmelix.command;

import garmelix.net.Logger;
import garmelix.common.DialogCallback;

/**
 * Sends the power state (1 - on start, 2 - on stop).
 */
final class PowerCommand extends DialogCallback {

	@Override
	public void onStart() {
		// Any exception from building or sending is dropped without logging, so the callback
		// returns normally.
		try {
			OutgoingMessage msg = new OutgoingMessage( Logger.powerCommandId, ( short ) 1, ( short ) 0 );
			msg.putByte( ( byte ) 1 );
			Logger.connection.send( msg );
		} catch( Exception e ) {
		}
	}

	@Override
	public void onStop() {
		try {
			OutgoingMessage msg = new OutgoingMessage( Logger.powerCommandId, ( short ) 1, ( short ) 0 );
			msg.putByte( ( byte ) 2 );
			Logger.connection.send( msg );
		} catch( Exception e ) {
		}
	}
}
