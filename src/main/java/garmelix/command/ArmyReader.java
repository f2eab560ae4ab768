package garmelix.command;

import garmelix.actor.ArmyModel;
import garmelix.actor.Game;
import garmelix.game.unit.Player;
import garmelix.game.unit.UnitGroup;
import garmelix.net.Logger;
import garmelix.ui.screen.ArmyView;
import garmelix.ui.screen.BaseMenuScreen;

/**
 * Reads the army messages for the Dispatcher: the player's unit groups into Player.instance's
 * slots (ARMY), another player's army into Game.canvas.screenManager.armyModel (OTHER_ARMY),
 * and opens ArmyView on them. The layout of one group is in the Dispatcher's header.
 */
final class ArmyReader {

	private ArmyReader() {
	}

	/**
	 * The player's army: short actions, byte count, count x (byte slot, group). It replaces the
	 * groups in all five slots.
	 *
	 * @param open true opens ArmyView(-3) on it
	 */
	static void readArmy( final boolean open ) {
		// Without a player there are no slots to fill, so the message is dropped with its body
		// unread.
		final Player player = Player.instance;
		if( player == null ) {
			Logger.logError( "army: no player yet" );
			return;
		}
		player.setActionCount( InputBuffer.readShort() );
		final byte count = InputBuffer.readByte();
		// All five slots are emptied first. A slot the message does not name ends up empty instead
		// of keeping its old group.
		for( byte i = 0; i < 5; i++ ) {
			player.setSlot( i, null );
		}
		// isEnd() ends the loop early when the body holds fewer groups than the count says.
		for( byte i = 0; i < count && !InputBuffer.isEnd(); i++ ) {
			final byte slot = InputBuffer.readByte();
			final UnitGroup group = readGroup( slot );
			// The own groups are drawn from the unit sheets, not the enemy ones.
			group.setActive( true );
			player.setSlot( slot, group );
		}
		show( open, (short) -3 );
	}

	/**
	 * Another player's army: string title, byte count, count x group (slots 0, 1, ..).
	 *
	 * @param open true opens ArmyView(-4) on it
	 */
	static void readOtherArmy( final boolean open ) {
		final String title = InputBuffer.readString();
		final byte count = InputBuffer.readByte();
		// A negative count byte gives an empty army rather than a NegativeArraySizeException, so
		// at most 127 groups fit.
		final UnitGroup[] groups = new UnitGroup[count < 0 ? 0 : count];
		for( byte i = 0; i < groups.length; i++ ) {
			// Here the slot index is the group's position in the list: 0, 1, and so on.
			groups[i] = readGroup( i );
		}
		// The groups are read either way. Without a canvas they are dropped, and armyModel and
		// armyCache keep what they held.
		if( Game.canvas == null ) {
			return;
		}
		Game.canvas.screenManager.armyModel = new ArmyModel( groups, title );
		// An open ArmyView(-3) switched to the other army (command 100) reads it from here.
		Game.armyCache = groups;
		show( open, (short) -4 );
	}

	/**
	 * Opens the army view, or makes an open one read its lists again.
	 */
	private static void show( final boolean open, final short type ) {
		if( Game.canvas == null ) {
			return;
		}
		// When open is true a new view is put in front. Otherwise only an ArmyView already shown
		// reloads, and any other screen is left as it is.
		if( open ) {
			Game.canvas.setScreen( new ArmyView( type ), true );
			return;
		}
		final BaseMenuScreen screen = Game.canvas.currentScreen;
		if( screen instanceof ArmyView ) {
			screen.reload();
		}
	}

	/**
	 * One group (the battle and order messages carry groups in this layout too): int id, string name, byte kind, byte unit type, byte image, int count, int hp,
	 * byte rank, short damage, short extra damage, byte speed type, byte speed, byte reach type,
	 * short min range, short max range, short ammo, short min melee, short max melee,
	 * byte defence type, short min defence, short max defence, string note,
	 * byte notes count, that many strings.
	 */
	static UnitGroup readGroup( final byte slot ) {
		// The reads below follow the group layout field by field. Moving or dropping one shifts
		// every later field.
		final UnitGroup group = new UnitGroup();
		group.setSlotIndex( slot );
		group.setPower( InputBuffer.readInt() );
		group.setName( InputBuffer.readString() );
		group.setKind( InputBuffer.readByte() );
		group.setUnitType( InputBuffer.readByte() );
		group.setImageIndex( InputBuffer.readByte() );
		group.setCount( InputBuffer.readInt(), true );
		group.setHp( InputBuffer.readInt() );
		group.setRank( InputBuffer.readByte() );
		group.setDamage( InputBuffer.readShort() );
		group.setExtraDamage( InputBuffer.readShort() );
		// The speed type comes before the speed in the body, so it is read into a local before the
		// speed byte.
		final byte speedType = InputBuffer.readByte();
		group.setAttack( speedType, InputBuffer.readByte() );
		group.setReachType( InputBuffer.readByte() );
		group.setMinRange( InputBuffer.readShort() );
		group.setMaxRange( InputBuffer.readShort() );
		group.setAmmo( InputBuffer.readShort() );
		group.setMinAttack( InputBuffer.readShort() );
		group.setMaxAttack( InputBuffer.readShort() );
		group.setDefenseType( InputBuffer.readByte() );
		group.setMinDefense( InputBuffer.readShort() );
		group.setMaxDefense( InputBuffer.readShort() );
		group.setNote( InputBuffer.readString() );
		// A negative notes count adds no notes.
		final byte notes = InputBuffer.readByte();
		for( byte i = 0; i < notes; i++ ) {
			group.addNote( InputBuffer.readString() );
		}
		return group;
	}
}
