/*
 * Reports the player id with a flag to the server when the dialog stops or starts; both send
 * command Codes.codes[33], differing in sub command and flag (1 on stop, 2 on start).
 */
package garmelix.command;

import garmelix.net.Logger;
import garmelix.common.DialogCallback;
import garmelix.game.unit.Player;

/**
 * Sends the auth message (byte 1 on stop, byte 2 on start).
 */
final class AuthCommand extends DialogCallback {

	@Override
    public void onStop() {
		// Body size 5 fits the 4-byte player id and 1-byte flag exactly, so the buffer is not
		// regrown.
		OutgoingMessage msg = new OutgoingMessage( Codes.codes[33], ( short ) 5, Codes.codes[6] );
		try {
			msg.putInt( Player.instance.playerId );
            msg.putByte( ( byte ) ( 1 ) );
			Logger.connection.send( msg );
		} catch( Exception ex ) {
			Logger.log( ex.getMessage() );
		}
	}

	@Override
    public void onStart() {
		OutgoingMessage msg = new OutgoingMessage( Codes.codes[33], ( short ) 5, Codes.codes[17] );
		try {
			msg.putInt( Player.instance.playerId );
            msg.putByte( ( byte ) ( 2 ) );
			Logger.connection.send( msg );
		} catch( Exception ex ) {
			Logger.log( ex.getMessage() );
		}
    }

}
