package garmelix;

import garmelix.ui.Command2;

final class ResumeCommand extends Command2 {
	ResumeCommand(GameCanvas canvas) {}

	public final void prepare() {}

	/**
	 * Resuming only sets the main instance back to running.
	 */
	public final void execute() {
		Main2.instance.setRunning(true);
	}
}
