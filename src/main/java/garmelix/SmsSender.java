package garmelix;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import garmelix.actor.Game;
import garmelix.net.Logger;
import garmelix.text.Strings;

/**
 * Sends one payment SMS through the phone's SMS service (JSR-120, "sms://number") on a thread
 * of its own, so the screen that asked for it is not blocked. Only one SMS is sent at a time.
 * Nothing is granted here: the server credits the player once the operator reports the SMS.
 * When the phone has no SMS service, refuses the address or the send fails, the player is told
 * that the SMS was not sent.
 */
public final class SmsSender implements Runnable {

	/** getState(): an SMS is being sent; no other may start */
	public static final int SENDING = 0;

	/** getState(): nothing was sent yet */
	public static final int READY = 1;

	/** getState(): the last SMS was handed to the phone's SMS service */
	public static final int SENT = 2;

	/** getState(): the last SMS was not sent (no SMS service, refused or failed) */
	public static final int REFUSED = 3;

	/** text ids: title and text of the message shown when the SMS was not sent */
	private static final int TITLE_TEXT = 135;
	private static final int REFUSED_TEXT = 340;

	/**
	 * Shared by every SmsSender and only read or written while holding the SmsSender.class lock.
	 */
	private static int state = READY;

	private final String number;
	private final String text;

	/**
	 * Starts sending text to number, unless an SMS is already being sent.
	 *
	 * @param number the operator's short code
	 * @param text the message text
	 * @param prefix the operator's keyword; the text is sent starting with it
	 */
	public SmsSender(String number, String text, String prefix) {
		this.number = number;
		// The keyword is added only when the text lacks it, so it is never doubled: with prefix
		// "AB", "12" becomes "AB12" and "AB12" stays as it is.
		if ((prefix != null) && (text != null) && !text.startsWith(prefix)) {
			text = prefix + text;
		}
		this.text = text;
		// The check and the switch to SENDING share one lock, so two senders cannot both start;
		// the one turned away still exists but never runs.
		synchronized (SmsSender.class) {
			if (state == SENDING) {
				Logger.log("SmsSender: an SMS is already being sent");
				return;
			}
			state = SENDING;
		}
		new Thread(this).start();
	}

	/**
	 * @return SENDING (0) while an SMS is being sent, otherwise READY, SENT or REFUSED: the outcome
	 *         of the last one
	 */
	public static int getState() {
		synchronized (SmsSender.class) {
			return state;
		}
	}

	public void run() {
		// Starts as REFUSED so that every path that never reaches send ends as not sent.
		int result = REFUSED;
		MessageConnection connection = null;
		try {
			if ((this.number == null) || (this.number.length() == 0) || (this.text == null)) {
				Logger.log("SmsSender: no number or text");
			} else if ((connection = (MessageConnection) Connector.open("sms://" + this.number)) == null) {
				Logger.log("SmsSender: the phone has no SMS service");
			} else {
				TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
				message.setPayloadText(this.text);
				connection.send(message);
				result = SENT;
				Logger.log("SmsSender: sent to " + this.number);
			}
		} catch (Throwable e) {
			// ConnectionNotFoundException, SecurityException (the user refused), IOException, or no
			// JSR-120 classes at all
			Logger.log("SmsSender: not sent: " + e.toString());
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception e) {
					Logger.log("SmsSender close: " + e.toString());
				}
			}
		}
		// The state leaves SENDING only after the connection is closed, so the next SMS cannot
		// open a second connection while this one is still closing.
		synchronized (SmsSender.class) {
			state = result;
		}
		// The dialog is queued outside the lock so a slow canvas cannot hold up getState.
		if (result != SENT) {
			String message = Strings.get(REFUSED_TEXT);
			Game.showMessage(Strings.get(TITLE_TEXT), ((message == null) || (message.length() == 0)) ? "SMS not sent" : message);
		}
	}
}
