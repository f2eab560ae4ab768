/*
 * Soft-key command that sets Main2.instance running again; showing it does nothing.
 */
package garmelix;

import garmelix.ui.SoftKeyCommand;

final class ResumeCommand extends SoftKeyCommand {
	ResumeCommand(garmelix.actor.Game canvas) {}

	public final void onShow() {}

	public final void onAction() {
		Main2.instance.setRunning(true);
	}
}
