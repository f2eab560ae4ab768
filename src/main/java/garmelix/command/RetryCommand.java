/*
 * Calls the gameplay restart with true on start, and nothing on stop.
 */
package garmelix.command;

import garmelix.Main2;
import garmelix.common.DialogCallback;

/**
 * Retry: restarts the gameplay.
 */
final class RetryCommand extends DialogCallback {

	@Override
	public void onStop() {
	}

	@Override
	public void onStart() {
		Main2.gameplay.restart(true);
	}

}
