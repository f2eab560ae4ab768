package garmelix.command;

import java.io.IOException;

import garmelix.actor.Game;
import garmelix.game.unit.Item;
import garmelix.game.unit.Player;
import garmelix.game.unit.UnitStats;
import garmelix.net.Logger;
import garmelix.ui.screen.BagView;
import garmelix.ui.screen.BaseMenuScreen;
import garmelix.ui.screen.HelpView;
import garmelix.ui.screen.UnitInfo;

/**
 * Reads the item messages for the Dispatcher: the hero's details (HERO), the player's items into
 * Player.instance's bag and equipment groups (ITEMS), the screens that show them (ITEM_SCREEN: the
 * bag BagView, the equipment HelpView(-5), a help page), the server's place of an item just
 * equipped (EQUIPPED) and a command run on the current screen (SCREEN_COMMAND). The layouts are
 * in the Dispatcher's header.
 */
final class ItemReader {

	/** ITEMS subs. */
	static final short BAG = 0;
	static final short EQUIPPED_VIEW = 1;

	/** ITEM_SCREEN subs. */
	static final short OPEN_BAG = 0;
	static final short OPEN_EQUIPMENT = 1;
	static final short OPEN_HELP = 2;

	private ItemReader() {
	}

	/**
	 * The hero's details: byte kind (string id of the race), int experience, byte n, n x string
	 * (the options shown under them).
	 */
	static void readHero() {
		final Player player = Player.instance;
		if( player == null ) {
			Logger.logError( "hero: no player yet" );
			return;
		}
		player.kind = InputBuffer.readByte();
		player.setExpr( InputBuffer.readInt() );
		final byte count = InputBuffer.readByte();
		// A negative count gives no options.
		final String[] options = new String[count < 0 ? 0 : count];
		for( byte i = 0; i < options.length; i++ ) {
			options[i] = InputBuffer.readString();
		}
		player.setOptions( options );
		reload();
	}

	/**
	 * Sub BAG: byte places (the bag's size), byte n, n x item (each in the bag place its record
	 * names), byte m, m x item (the equipped ones, into their groups with their bonuses). Sub
	 * EQUIPPED_VIEW: byte n, n x item, the list the bag shows in its equipped view
	 * (Game.expandedBagItems).
	 */
	static void readItems( final short sub ) {
		final Player player = Player.instance;
		if( player == null ) {
			Logger.logError( "items: no player yet" );
			return;
		}
		// The equipped-view list replaces the shared Game.expandedBagItems, and its length sets
		// the count that offers that view.
		if( sub == EQUIPPED_VIEW ) {
			Game.expandedBagItems = readList();
			player.setCount( Game.expandedBagItems.length );
			reload();
			return;
		}
		final byte places = InputBuffer.readByte();
		// The bag array is as long as places says; a negative size gives an empty bag.
		final Item[] bag = new Item[places < 0 ? 0 : places];
		final Item[] list = readList();
		for( byte i = 0; i < list.length; i++ ) {
			// Each item goes into the place its record names. A place outside the bag is logged
			// and the item left out. Places that no record names stay null.
			final int slot = list[i].getSlotIndex();
			if( slot < 0 || slot >= bag.length ) {
				Logger.logError( "items: no bag place " + slot );
				continue;
			}
			bag[slot] = list[i];
		}
		final Item[] equipped = readList();
		// The bonus totals have a row per stat of the hero; without stats there are none.
		if( player.primaryItems == null ) {
			player.primaryItems = new UnitStats[0];
		}
		if( player.secondaryItems == null ) {
			player.secondaryItems = new UnitStats[0];
		}
		player.setup( bag );
		player.rebuildSlots( equipped );
		// The bag's equipped view is offered while the player wears something.
		player.setCount( equipped.length );
		reload();
	}

	/**
	 * byte n, n x item.
	 */
	private static Item[] readList() {
		final byte count = InputBuffer.readByte();
		final Item[] list = new Item[count < 0 ? 0 : count];
		for( byte i = 0; i < list.length; i++ ) {
			list[i] = readItem();
		}
		return list;
	}

	/**
	 * One item record, in the order of Item's constructor: int key, int position, short bag
	 * place, byte type, byte flag, short icon, string name, int count, int cost, byte owned (0/1),
	 * int remaining, byte state, byte n, n x short rank, byte m, m x stat (byte id, string name,
	 * short amount).
	 */
	static Item readItem() {
		final int key = InputBuffer.readInt();
		final int position = InputBuffer.readInt();
		final short slot = InputBuffer.readShort();
		final byte type = InputBuffer.readByte();
		final byte flags = InputBuffer.readByte();
		final short icon = InputBuffer.readShort();
		final String name = InputBuffer.readString();
		final int count = InputBuffer.readInt();
		final int cost = InputBuffer.readInt();
		// Any nonzero byte counts as owned.
		final boolean owned = InputBuffer.readByte() != 0;
		final int remaining = InputBuffer.readInt();
		final byte state = InputBuffer.readByte();
		byte n = InputBuffer.readByte();
		// With n 0 or negative, ranks and stats stay null and their loops read nothing.
		final int[] ranks = n > 0 ? new int[n] : null;
		for( byte i = 0; i < n; i++ ) {
			ranks[i] = InputBuffer.readShort();
		}
		n = InputBuffer.readByte();
		final UnitStats[] stats = n > 0 ? new UnitStats[n] : null;
		for( byte i = 0; i < n; i++ ) {
			stats[i] = new UnitStats();
			stats[i].value = InputBuffer.readByte();
			stats[i].text = InputBuffer.readString();
			stats[i].total = InputBuffer.readShort();
		}
		return new Item( key, position, slot, type, flags, icon, name, count, cost, owned, remaining, state,
				ranks, stats );
	}

	/**
	 * Opens a screen over the current one: sub OPEN_BAG short mode (BagView -2 the bag, -12 the
	 * sale, -1 the pick of an item to pay for); OPEN_EQUIPMENT the hero's equipment
	 * (HelpView(-5)); OPEN_HELP short page (HelpView.loadHelp; a page that does not exist opens
	 * nothing).
	 */
	static void open( final short sub ) {
		if( Game.canvas == null || Player.instance == null ) {
			Logger.logError( "screen " + sub + ": no player yet" );
			return;
		}
		BaseMenuScreen screen = null;
		switch( sub ) {
			case OPEN_BAG:
				final short mode = InputBuffer.readShort();
				// Only these three modes open a bag; any other mode leaves screen null, which is
				// logged below.
				if( mode == -2 || mode == -12 || mode == -1 ) {
					screen = new BagView( mode );
				}
				break;
			case OPEN_EQUIPMENT:
				screen = new HelpView( ( short ) -5 );
				// The slot table is filled from the equipped items.
				screen.reload();
				break;
			case OPEN_HELP:
				try {
					// An IOException while loading the page is logged and leaves screen null.
					screen = HelpView.loadHelp( InputBuffer.readShort() );
				} catch( IOException e ) {
					Logger.logError( "help page: " + e );
				}
				break;
			default:
				break;
		}
		if( screen == null ) {
			Logger.log( "screen " + sub + ": nothing to open" );
			return;
		}
		Game.canvas.setScreen( screen, true );
	}

	/**
	 * The server's place of an item just equipped: byte type (1-6), int position. It goes to the
	 * first item of that group still without one (Player.fillMissingPosition).
	 */
	static void readEquipped() {
		// Both fields are read before the checks, so a message with a bad group still gives up its
		// bytes.
		final byte type = InputBuffer.readByte();
		final int position = InputBuffer.readInt();
		if( Player.instance == null || type < 1 || type > 6 ) {
			Logger.logError( "equipped: no group " + type );
			return;
		}
		// Only type and position count here: the item is outside the bag (slot -1), equipped
		// (state 1), with count 1.
		Player.instance.fillMissingPosition( new Item( 0, position, ( short ) -1, type, ( byte ) 0, ( short ) 0, "", 1, 0,
				true, 0, ( byte ) 1, null, null ) );
		reload();
	}

	/**
	 * byte command: runs it on the current screen as if chosen from its soft-key menu (the answer
	 * to a server command item, such as the equipment screen's auto-equip, 48).
	 */
	static void runCommand() {
		final byte command = InputBuffer.readByte();
		final BaseMenuScreen screen = Game.canvas != null ? Game.canvas.currentScreen : null;
		if( screen == null ) {
			Logger.logError( "command " + command + ": no screen" );
			return;
		}
		// The byte is wrapped as a menu item so the screen handles it as it would a soft-key
		// choice.
		screen.executeItem( new UnitInfo( command ) );
	}

	/**
	 * The bag and equipment screens read the changed lists again.
	 */
	private static void reload() {
		final BaseMenuScreen screen = Game.canvas != null ? Game.canvas.currentScreen : null;
		// Other screens do not show these lists and are left alone.
		if( screen instanceof BagView || screen instanceof HelpView ) {
			screen.reload();
		}
	}
}
