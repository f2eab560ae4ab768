package garmelix.command;

import garmelix.actor.Game;
import garmelix.net.Logger;
import garmelix.common.Command2;

/**
 * Finishes the game.
 */
final class FinishCommand extends Command2 {

	@Override
	public void onStop() {}

	@Override
	public void onStart() {
		if( Logger.connection.currentCommand == Codes.values[34] )
			Game.instance.setRunning( false );
		Game.instance.stop();
		Game.instance.setState((byte) 3);
		if( Game.instance.isVisible() ) Game.instance.refresh( true );
		Game.instance.update();
	}

}
