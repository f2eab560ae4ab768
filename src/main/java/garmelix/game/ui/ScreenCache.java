package garmelix.game.ui;

import garmelix.actor.Game;
import garmelix.game.unit.Unit;

/**
 * The unit lists that screens share through the canvas: the list of the current item screen
 * (Game.units), the army of another player being viewed (Game.armyCache) and the items of the
 * expanded bag view (Game.expandedBagItems). In these lists a unit's hp is the amount picked on a
 * screen and not yet sent.
 */
public final class ScreenCache {

	private ScreenCache() {
	}

	/**
	 * Called when an item screen is left: the amounts picked in the shared lists are dropped, as
	 * ItemListScreen.exitScreen does for the player's own slots and bag, and the other player's
	 * army is forgotten, since it is only a snapshot for the screen that showed it.
	 */
	public static void clear() {
		clearPicked(Game.units);
		clearPicked(Game.armyCache);
		clearPicked(Game.expandedBagItems);
		// Only the other player's army is dropped; the other two lists stay, with their picks at
		// 0.
		Game.armyCache = null;
	}

	private static void clearPicked(Unit[] list) {
		if (list == null) {
			return;
		}
		for (int i = 0; i < list.length; i++) {
			// Null entries are skipped, and only positive picks are reset.
			if ((list[i] != null) && (list[i].getHp() > 0)) {
				list[i].setHp(0);
			}
		}
	}
}
