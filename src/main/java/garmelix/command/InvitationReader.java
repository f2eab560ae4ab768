package garmelix.command;

import garmelix.actor.Game;
import garmelix.game.unit.UnitInfo;
import garmelix.net.Logger;
import garmelix.ui.screen.InvitationView;

/**
 * Reads the invitations message for the Dispatcher (INVITATIONS) and opens InvitationView(-9) on
 * them. The layout is in the Dispatcher's header.
 */
final class InvitationReader {

	private InvitationReader() {
	}

	/**
	 * byte n, n x (short picture, byte tier, byte tier count, byte actions (1 send 81, 2 accept
	 * 59, 4 details 89), string text, int value (sent back by 59 and 81)).
	 */
	static void openInvitations() {
		// All records are read before the canvas check, so the whole message is taken from the
		// buffer even when no view opens.
		final byte count = InputBuffer.readByte();
		// A negative count gives an empty list; a byte count tops out at 127.
		final UnitInfo[] entries = new UnitInfo[count < 0 ? 0 : count];
		for( byte i = 0; i < entries.length; i++ ) {
			final short picture = InputBuffer.readShort();
			final byte tier = InputBuffer.readByte();
			final byte tiers = InputBuffer.readByte();
			final byte actions = InputBuffer.readByte();
			final String text = InputBuffer.readString();
			entries[i] = new UnitInfo( picture, tier, tiers, actions, text, InputBuffer.readInt() );
		}
		if( Game.canvas == null ) {
			Logger.logError( "invitations: no canvas yet" );
			return;
		}
		Game.canvas.setScreen( new InvitationView( entries ), true );
	}
}
