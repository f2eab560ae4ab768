package garmelix.command;

import garmelix.actor.Game;
import garmelix.game.unit.Player;
import garmelix.game.unit.UnitStats;
import garmelix.net.Logger;
import garmelix.ui.screen.HeroIncrease;
import garmelix.ui.screen.IntMatrix;

/**
 * Reads the skill messages for the Dispatcher: the player's primary and secondary stats into
 * Player.instance (STATS), and the points to spend with the groups tying each primary stat to the
 * secondary stats it raises, which open HeroIncrease (SKILLS). The layouts are in the
 * Dispatcher's header.
 */
final class SkillsReader {

	private SkillsReader() {
	}

	/**
	 * The player's stats: the primary list, then the secondary list. A stat is a UnitStats whose
	 * value is its id, text its name and total its amount.
	 */
	static void readStats() {
		if( Player.instance == null ) {
			Logger.logError( "stats: no player yet" );
			return;
		}
		// Both lists are replaced whole; the primary list comes first in the buffer.
		Player.instance.primaryItems = readList();
		Player.instance.secondaryItems = readList();
	}

	/**
	 * byte count, count x (byte id, string name, short amount).
	 */
	private static UnitStats[] readList() {
		final byte count = InputBuffer.readByte();
		final UnitStats[] list = new UnitStats[count < 0 ? 0 : count];
		for( byte i = 0; i < list.length; i++ ) {
			list[i] = new UnitStats();
			list[i].value = InputBuffer.readByte();
			list[i].text = InputBuffer.readString();
			list[i].total = InputBuffer.readShort();
		}
		return list;
	}

	/**
	 * Opens the skills screen over the current one: short points, byte count, count x group (one
	 * per primary stat, in their order): byte n, n x (byte secondary id, short amount per point).
	 *
	 * @param free true opens the free mode, HeroIncrease(x, points), where points are first taken
	 *            from stats; false HeroIncrease(points)
	 */
	static void openSkills( final boolean free ) {
		final Player player = Player.instance;
		// The groups tie each primary stat to secondary ones, so STATS must have filled both
		// lists, with at least one primary stat, before the screen can open.
		if( player == null || player.primaryItems == null || player.primaryItems.length == 0
				|| player.secondaryItems == null || Game.canvas == null ) {
			Logger.logError( "skills: no stats yet" );
			return;
		}
		final short points = InputBuffer.readShort();
		final HeroIncrease screen = free ? new HeroIncrease( 0, points ) : new HeroIncrease( points );
		final byte count = InputBuffer.readByte();
		// A negative count gives no groups.
		final IntMatrix[] groups = new IntMatrix[count < 0 ? 0 : count];
		for( byte i = 0; i < groups.length; i++ ) {
			groups[i] = new IntMatrix( screen );
			final byte cells = InputBuffer.readByte();
			// Each cell holds [0] the secondary stat's id and [1] its amount per point; a negative
			// cell count gives none.
			groups[i].cells = new int[cells < 0 ? 0 : cells][2];
			for( byte j = 0; j < groups[i].cells.length; j++ ) {
				groups[i].cells[j][0] = InputBuffer.readByte();
				groups[i].cells[j][1] = InputBuffer.readShort();
			}
		}
		screen.groups = groups;
		Game.canvas.setScreen( screen, true );
	}
}
