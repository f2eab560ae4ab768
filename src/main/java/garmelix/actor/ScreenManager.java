package garmelix.actor;

/**
 * What the server last sent for the screens to show: the army of another player (ArmyView -4).
 */
public final class ScreenManager {

	/** the other player's army, set by the dispatcher before ArmyView(-4) opens */
	public ArmyModel armyModel;
}
