package garmelix.command;

import garmelix.actor.Game;
import garmelix.game.unit.Unit;
import garmelix.game.unit.Player;
import garmelix.game.unit.UnitGroup;
import garmelix.net.Logger;
import garmelix.ui.screen.OrderScreen;

/**
 * Reads the shop order message for the Dispatcher (ORDER): an OrderScreen with what each of its
 * two tabs reads (labels, row flags, weight, maximum, command codes, quantity flags and units),
 * then opens it. The layout is in the Dispatcher's header.
 */
final class OrderReader {

	/** A unit's record kind: a unit group (Unit getTypeCode 1) or an item (2). */
	private static final byte GROUP = 1;
	private static final byte ITEM = 2;

	private OrderReader() {
	}

	/**
	 * int flags, short pay label (string id, OrderScreen's second argument), int capacity
	 * (Player's value A, which the weight rule reads through Player.getValue), byte up, byte down,
	 * byte right, byte left (the quantity steps of the arrows in quick mode, setCommandCodes),
	 * then per tab 0 and 1: byte n, n x string (the rules' warnings, in rule order), short row
	 * flags, byte weight, short maximum, byte capped (0/1), byte floored (0/1)
	 * (setQuantityFlags), byte m, m x unit.
	 */
	static void openOrder() {
		final int flags = InputBuffer.readInt();
		final short payLabel = InputBuffer.readShort();
		final int capacity = InputBuffer.readInt();
		if( Player.instance == null || Game.canvas == null ) {
			Logger.logError( "order: no player yet" );
			return;
		}
		// The capacity is stored before the screen is built, since the weight rule reads it back
		// from Player.
		Player.instance.setValueA( capacity );
		final OrderScreen order = new OrderScreen( flags, payLabel );
		final byte up = InputBuffer.readByte();
		// Tab 0 takes up and down, tab 1 right and left, each pair in the order it arrives.
		order.setCommandCodes( 0, up, InputBuffer.readByte() );
		final byte right = InputBuffer.readByte();
		order.setCommandCodes( 1, right, InputBuffer.readByte() );
		// Exactly two tabs follow, each with the same layout.
		for( byte tab = 0; tab < 2; tab++ ) {
			byte n = InputBuffer.readByte();
			// A negative count gives an empty label list, and the loop reads none.
			order.labels[tab] = new String[n < 0 ? 0 : n];
			for( byte i = 0; i < n; i++ ) {
				order.labels[tab][i] = InputBuffer.readString();
			}
			order.rowStarts[tab] = InputBuffer.readShort();
			order.weights[tab] = InputBuffer.readByte();
			order.maxCounts[tab] = InputBuffer.readShort();
			final boolean capped = InputBuffer.readByte() != 0;
			// capped is read first, so the two flags reach setQuantityFlags in buffer order.
			order.setQuantityFlags( tab, capped, InputBuffer.readByte() != 0 );
			n = InputBuffer.readByte();
			final Unit[] units = new Unit[n < 0 ? 0 : n];
			for( byte i = 0; i < units.length; i++ ) {
				units[i] = readUnit();
			}
			order.slots[tab] = units;
		}
		Game.canvas.setScreen( order, true );
	}

	/**
	 * byte kind, then kind 1: a group as ArmyReader reads it, byte active (0/1), byte n,
	 * n x short level (the values the row flags' level index picks); kind 2: an item record as
	 * the bag's (int key, int position, short bag place, byte type, byte flag, short icon,
	 * string name, int count, int cost, byte owned, int remaining, byte state, byte n,
	 * n x short rank, byte m, m x (byte id, string name, short amount)).
	 */
	private static Unit readUnit() {
		// Kind 1 is a group followed by its active flag and level values. Every other kind goes on
		// as an item record, and only kind 2 does so without a log line.
		final byte kind = InputBuffer.readByte();
		if( kind == GROUP ) {
			final UnitGroup group = ArmyReader.readGroup( ( byte ) -1 );
			group.setActive( InputBuffer.readByte() != 0 );
			group.setLevels( readLevels() );
			return group;
		}
		if( kind != ITEM ) {
			Logger.logError( "order: unit kind " + kind );
		}
		return ItemReader.readItem();
	}

	/**
	 * byte n, n x short; null when n is 0.
	 */
	private static int[] readLevels() {
		final byte n = InputBuffer.readByte();
		// The levels arrive as shorts and are widened to int.
		final int[] levels = n > 0 ? new int[n] : null;
		for( byte i = 0; i < n; i++ ) {
			levels[i] = InputBuffer.readShort();
		}
		return levels;
	}
}
