/*
 * When the dialog starts, sends the owner's selection, clears the game's busy flag, exits the
 * canvas and makes the main screen active again; stop does nothing.
 */
package garmelix.ui.screen;

import garmelix.actor.Game;
import garmelix.common.DialogCallback;

final class HelpCommandListener extends DialogCallback {
		private final HeroIncrease owner;

		HelpCommandListener(HeroIncrease owner) {
			this.owner = owner;
		}

		public final void onStart() {
			owner.sendSelection();
			Game.busy = false;
			Game.canvas.exit();
			BaseMenuScreen.activeScreen = BaseMenuScreen.mainScreen;

		}

		public final void onStop() {

		}
	}
