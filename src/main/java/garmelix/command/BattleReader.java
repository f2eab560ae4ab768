package garmelix.command;

import javax.microedition.lcdui.Image;

import garmelix.MapData;
import garmelix.actor.AttackEffect;
import garmelix.actor.Battle;
import garmelix.actor.FrameAnimation;
import garmelix.actor.Game;
import garmelix.actor.TileAnimation;
import garmelix.game.unit.UnitGroup;
import garmelix.net.Logger;

/**
 * Reads the battle messages for the Dispatcher: a battle of both sides' unit groups shown on the
 * canvas (BATTLE), its events queued on it as effects (BATTLE_EVENT) and its end (BATTLE_END).
 * The layouts are in the Dispatcher's header; a cell byte is column in the high nibble and row in
 * the low nibble.
 */
final class BattleReader {

	/** BATTLE_EVENT subs. */
	static final short MOVE = 0;
	static final short ATTACK = 1;
	static final short STRIP = 2;

	private BattleReader() {
	}

	/**
	 * Both sides: byte count, count x (group, byte cell), first the player's side, then the
	 * enemy's. The battle replaces the screens shown.
	 */
	static void readBattle() {
		final UnitGroup[][] sides = new UnitGroup[2][];
		final byte[][] cells = new byte[2][];
		for( byte s = 0; s < 2; s++ ) {
			final byte count = InputBuffer.readByte();
			// A negative count byte gives that side no groups.
			sides[s] = new UnitGroup[count < 0 ? 0 : count];
			cells[s] = new byte[sides[s].length];
			// isEnd() stops reading when the body runs out before the count is reached.
			for( byte i = 0; i < sides[s].length && !InputBuffer.isEnd(); i++ ) {
				sides[s][i] = ArmyReader.readGroup( i );
				// The own groups are drawn from the unit sheets, the enemy's from the enemy sheets.
				sides[s][i].setActive( s == 0 );
				// Each cell byte follows its own group, not the whole list.
				cells[s][i] = InputBuffer.readByte();
			}
		}
		if( Game.canvas == null ) {
			return;
		}
		Game.canvas.closeScreen();
		Game.canvas.setBattle( new Battle( sides[0], cells[0], sides[1], cells[1] ) );
	}

	/**
	 * One event, queued behind the ones before it: sub MOVE byte unit id, byte n, n x byte cell
	 * (TileAnimation); ATTACK byte unit id, short damage (AttackEffect); STRIP byte cell, string
	 * image (FrameAnimation).
	 */
	static void readEvent( final short sub ) {
		final Battle battle = Game.canvas != null ? Game.canvas.battle : null;
		if( battle == null ) {
			Logger.logError( "battle event " + sub + ": no battle shown" );
			return;
		}
		// The byte after the sub is a unit id for MOVE and ATTACK and a cell for STRIP. It is read
		// once, before the switch, for all three.
		final byte id = InputBuffer.readByte();
		switch( sub ) {
			case MOVE:
				final byte length = InputBuffer.readByte();
				// A negative length reads no path, and an empty path queues no animation.
				final byte[] path = new byte[length < 0 ? 0 : length];
				InputBuffer.readBytes( path );
				if( path.length > 0 ) {
					battle.addEffect( new TileAnimation( battle, path, id ) );
				}
				break;
			case ATTACK:
				battle.addEffect( new AttackEffect( battle, id, InputBuffer.readShort() ) );
				break;
			case STRIP:
				final Image strip = MapData.getImage( MapData.cacheImage( InputBuffer.readString() ) );
				// Cell 0x35 gives column 3 and row 5. The & 0xF keeps the column in 0-15 for bytes
				// whose sign bit is set, since 0x80 shifts to -8 and masks to 8.
				final short x = Battle.getScreenX( battle, (byte)( ( id >> 4 ) & 0xF ) );
				final short y = (short)( Battle.getScreenY( battle, (byte)( id & 0xF ) ) - 24 );
				battle.addEffect( new FrameAnimation( battle, strip, (short)0, x, y ) );
				break;
			// An unknown sub has had only its id byte read, and the rest of the body is left.
			default:
				Logger.logError( "battle event " + sub + ": unknown" );
				break;
		}
	}

	/**
	 * The battle is over: back to the map view.
	 */
	static void readEnd() {
		if( Game.canvas != null ) {
			Game.canvas.setBattle( null );
		}
	}
}
