package garmelix.actor;

import garmelix.game.unit.UnitGroup;

/**
 * Another player's army as the server sent it: the unit groups and the title of the screen that
 * shows them.
 */
public final class ArmyModel {

	private final UnitGroup[] units;

	private final String title;

	public ArmyModel(UnitGroup[] units, String title) {
		// The array is kept as given, not copied: later changes to it by the caller show up here.
		this.units = units;
		this.title = title;
	}

	public UnitGroup[] getUnits() {
		return this.units;
	}

	/**
	 * @return the title of the screen that shows this army
	 */
	public String getTitle() {
		return this.title;
	}
}
