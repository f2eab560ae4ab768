/*
 * On start, stops the game canvas, sets its state to 3 and redraws it; stopping the dialog does
 * nothing.
 */
package garmelix.command;

import garmelix.actor.Game;
import garmelix.net.Logger;
import garmelix.common.DialogCallback;

/**
 * Finishes the game.
 */
final class FinishCommand extends DialogCallback {

	@Override
	public void onStop() {}

	@Override
	public void onStart() {
		// Running is cleared only when this one command is the current command.
		if( Logger.connection.currentCommand == Codes.codes[34] )
			Game.canvas.setRunning( false );
		Game.canvas.stop();
		Game.canvas.setState((byte) 3);
		if( Game.canvas.isVisible() ) Game.canvas.refresh( true );
		Game.canvas.update();
	}

}
