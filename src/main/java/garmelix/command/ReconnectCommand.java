package garmelix.command;

import garmelix.Main2;
import garmelix.common.Command2;

/**
 * Reconnect: restarts the gameplay.
 */
final class ReconnectCommand extends Command2 {

	@Override
	public void onStop() {
	}

	@Override
	public void onStart() {
		Main2.gameplay.restart(true);
	}

}
