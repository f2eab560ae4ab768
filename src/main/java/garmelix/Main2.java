package garmelix;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import garmelix.actor.Game;
import garmelix.command.Codes;
import garmelix.command.OutgoingMessage;
import garmelix.net.Connection;
import garmelix.net.Logger;
import garmelix.text.Strings;

/**
 * The MIDlet: loads the string table and the tile shapes, shows the game canvas full screen and
 * connects to the server (JAD properties garmelix-host and garmelix-port, read by the
 * connection). Pausing stops the game and offers a ResumeCommand on the canvas.
 */
public final class Main2 extends MIDlet {

	/** the running MIDlet */
	public static Main2 instance;

	/** the session with the server (the same object as Logger.connection) */
	public static Connection gameplay;

	/** the value setMode acts on (the invitation to accept) */
	public int extra;

	/** mode 6: accept the invitation whose value is in extra */
	public static final byte MODE_ACCEPT_INVITATION = 6;

	/**
	 * startApp runs again after every pauseApp, so this flag keeps the loading and the connection
	 * to the first call only.
	 */
	private boolean started = false;

	public Main2() {
		instance = this;
	}

	protected void startApp() {
		if (this.started) {
			// back from pauseApp: the canvas stays paused until its ResumeCommand is chosen
			Display.getDisplay(this).setCurrent(Game.canvas);
			return;
		}
		this.started = true;
		// Strings and tile shapes are loaded before the canvas exists, because the canvas and its
		// screens look them up while painting.
		Strings.load();
		MapData.loadTileInfos();
		// The canvas is built before the connection because messages are only shown once
		// Game.canvas is set; until then addDialog just logs them.
		Game game = new Game();
		Display.getDisplay(this).setCurrent(game);
		game.start();
		// Logger.connection and gameplay name the same object; setMode sends through one, the
		// canvas reads text from the other.
		Logger.connection = gameplay = new Connection();
		gameplay.restart(false);
	}

	protected void pauseApp() {
		if (Game.canvas != null) {
			Game.canvas.setRunning(false);
			Game.canvas.offerCommand(new ResumeCommand(Game.canvas));
		}
	}

	protected void destroyApp(boolean unconditional) {
		if (Game.canvas != null) {
			Game.canvas.stop();
		}
		if (gameplay != null) {
			gameplay.close();
		}
	}

	/**
	 * Quits the MIDlet.
	 */
	public void exit() {
		// notifyDestroyed does not call destroyApp, so this call is what stops the repaint thread
		// and closes the connection.
		this.destroyApp(true);
		this.notifyDestroyed();
	}

	/**
	 * Shows a message with no title.
	 */
	public static void showMessage(String text) {
		Game.showMessage("", text);
	}

	/**
	 * Back (BackCommand): from a screen to the one before (toPrevious) or straight to the map view;
	 * on the map view the chat lines go and the view comes back to the player.
	 */
	public void goBack(boolean toPrevious) {
		Game game = Game.canvas;
		if (game == null) {
			return;
		}
		if (game.currentScreen == null) {
			game.resetView();
		} else if (toPrevious) {
			game.pop();
		} else {
			game.closeScreen();
		}
	}

	/**
	 * @param mode MODE_ACCEPT_INVITATION sends the acceptance of the invitation in extra (message
	 *            59 with extra as an int)
	 */
	public void setMode(byte mode) {
		switch (mode) {
		case MODE_ACCEPT_INVITATION:
			try {
				OutgoingMessage message = new OutgoingMessage(Codes.codes[59]);
				message.putInt(this.extra);
				Logger.connection.send(message);
			} catch (Exception e) {
				Logger.log("accept " + e.getMessage());
			}
			break;
		default:
			Logger.log("setMode " + mode);
		}
	}

	/**
	 * Resumes (true) or pauses (false) the game.
	 */
	public void setRunning(boolean running) {
		if (Game.canvas != null) {
			Game.canvas.setRunning(running);
		}
	}
}
