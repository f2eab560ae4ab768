package garmelix.command;

import garmelix.actor.Game;
import garmelix.game.unit.Player;
import garmelix.net.Logger;
import garmelix.ui.screen.SmsMenuScreen;

/**
 * Reads the payment message for the Dispatcher (PAYMENT): the player's crystals and account name,
 * then opens SmsMenuScreen. The layout is in the Dispatcher's header.
 */
final class PaymentReader {

	private PaymentReader() {
	}

	/**
	 * string info, byte flags (1 SMS, 2 exchange, 4 premium, 8 invitations, 16 upgrade), int
	 * crystals (Player.getValueB, the most the exchange form takes), string account (Player.title,
	 * the text of the payment SMS after the operator's prefix).
	 */
	static void openPayment() {
		// Every field is read before the check, so the message is taken whole even when no screen
		// opens.
		final String info = InputBuffer.readString();
		final byte flags = InputBuffer.readByte();
		final int crystals = InputBuffer.readInt();
		final String account = InputBuffer.readString();
		if( Player.instance == null || Game.canvas == null ) {
			Logger.logError( "payment: no player yet" );
			return;
		}
		// The crystals and account are stored on the player before SmsMenuScreen opens, since the
		// exchange form and the SMS text read them from there.
		Player.instance.setValueB( crystals );
		Player.instance.title = account;
		Game.canvas.setScreen( new SmsMenuScreen( info, flags ), true );
	}
}
