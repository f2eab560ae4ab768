package garmelix.command;

import garmelix.MapData;
import garmelix.actor.Actor;
import garmelix.actor.FormScreen;
import garmelix.actor.Game;
import garmelix.actor.Hero;
import garmelix.common.DialogCallback;
import garmelix.common.FormItem;
import garmelix.game.unit.Player;
import garmelix.net.Logger;
import garmelix.text.Strings;
import garmelix.ui.screen.BaseMenuScreen;
import garmelix.ui.screen.PopupMenu;
import garmelix.ui.screen.TextMenuScreen;

/**
 * Acts on each incoming (server to client) message: one switch from the message number to the
 * entry points that take its data. The connection's reader thread calls dispatch() when a whole
 * message is in InputBuffer, and clears the buffer afterwards.
 *
 * Incoming numbers start at 200, so they never clash with the client's outgoing numbers (the
 * Codes table). Strings are 2-byte length + UTF-8 bytes (a negative length is a string id),
 * numbers are big-endian.
 * <pre>
 * number  sub  body
 * 200     0    player: int id, string name, short level, byte col, byte row, byte sprite
 * 201     0    map: 2500 cell bytes, row-major (cell (c, r) at r * 50 + c), layout in MapData
 * 202     0    pieces, replacing all pieces on the map:
 *              byte count, count x (int id, byte kind, byte state, byte col, byte row, byte range)
 * 202     1    pieces, added to (or moved on) the map: same body
 * 203     0/1  a menu, TextMenuScreen(caption, title, items, values) (sub 0 the main menu, which
 *              95 returns to): string caption, string title, byte count, count x (string item,
 *              int value); choosing a row sends message 50 with its value
 * 204     0    a text, TextMenuScreen(caption, title, text): string caption, string title, string
 *              text with MessageBox's markers ("\n" newline, "\f" + digit font 0-7, "\id" + N +
 *              " " link N, "\id0 " ends a link); choosing a link sends message 50 with its N
 * 207     0    a form, FormScreen(FormItem[], title, type, sub): string title, short type, short
 *              sub, byte count, count x (byte kind, byte id, string label, then kind 1: int min,
 *              int max; kind 2: byte n, n x (string option, byte selected 0/1); kind 3: string
 *              text); OK sends message type/sub with the values as FormScreen.commandAction
 *              writes them
 * 34      0    the end of a game: string text (Connection.getText, which the end screen shows);
 *              a yes/no dialog whose yes is FinishCommand
 * 205     0/1  a question, sub 0 auth (AuthCommand), sub 1 power (PowerCommand): string text;
 *              a yes/no dialog whose answer sends the command's bytes
 * 206     0    the logout notice: string text (Connection.getText); a yes/no dialog whose yes is
 *              LogoutCommand (shows the text, restarts the session) and no closes the session
 * 240     0/1  the player's army into Player.instance's slots (sub 1 also opens ArmyView(-3)):
 *              short actions, byte count, count x (byte slot 0-4, group)
 * 241     0/1  another player's army (screenManager.armyModel; sub 1 also opens ArmyView(-4)):
 *              string title, byte count, count x group
 *              group: int id, string name, byte kind (race: string id, stars), byte unit type
 *              (groups of one type merge), byte image (sheet column), int count, int hp, byte rank
 *              (1-3, -1 elite), short damage, short extra damage, byte speed type, byte speed,
 *              byte reach type, short min range, short max range, short ammo, short min melee,
 *              short max melee, byte defence type, short min defence, short max defence,
 *              string note, byte n, n x string (magic)
 * 250     0    a battle, shown instead of the map view (Battle): byte n, n x (group, byte cell)
 *              the player's side (unit ids 1, 2, ..), byte m, m x (group, byte cell) the
 *              enemy's (unit ids 65, 66, ..); a cell byte is column << 4 | row (0-7 each)
 * 251     0-2  a battle event, played after the ones before it: sub 0 a move (TileAnimation):
 *              byte unit id, byte n, n x byte cell (the path); sub 1 an attack (AttackEffect):
 *              byte id of the unit hit, short damage (a group left with no count is removed);
 *              sub 2 a strip (FrameAnimation): byte cell, string image (res file, 25-pixel
 *              frames). The battle's soft keys ask to leave; yes sends message 39 (no body)
 * 252     0    the battle is over: back to the map view
 * 220     0    the hero's details (HelpView(-5) shows them): byte kind (string id of the race),
 *              int experience, byte n, n x string (options)
 * 221     0    the player's items (Player.setup, rebuildSlots): byte places (the bag's size, 30
 *              as Player makes it), byte n, n x item (the bag, each in its place), byte m, m x
 *              item (the equipped ones); Player's count = m
 * 221     1    the bag's equipped view (Game.expandedBagItems; the answer to 67/7 byte 2): byte n,
 *              n x item
 *              item: int key, int position, short bag place (-1 equipped), byte type (1-6 the
 *              equipment groups, 7 other), byte flag (1, 2, 4, 8 or 16: the bag's filters),
 *              short icon, string name, int count, int cost, byte owned 0/1, int remaining, byte
 *              state (1 equipped), byte n, n x short rank, byte m, m x (byte stat id, string
 *              name, short bonus)
 * 222     0-2  a screen: sub 0 the bag, BagView(short mode: -2 bag, -12 sale, -1 pick an item
 *              to pay for); sub 1 the equipment, HelpView(-5); sub 2 a help page,
 *              HelpView.loadHelp(short page) (no page, no screen)
 * 223     0    the server's place of an item just equipped (the answer to 48/4): byte type,
 *              int position (Player.fillMissingPosition)
 * 224     0    byte command, run on the current screen as a soft-key choice (HelpView(-5)'s
 *              auto-equip 48 is the answer to its server command 90/90)
 * 270     0    the player's stats (Player.primaryItems, then secondaryItems): 2 x (byte count,
 *              count x (byte id, string name, short amount)); UnitStats value = id, text = name,
 *              total = amount
 * 271     0/1  the skills screen, sub 0 HeroIncrease(points), sub 1 the free mode
 *              HeroIncrease(0, points): short points, byte count, count x group (HeroIncrease.
 *              groups, one per primary stat in their order: byte n, n x (byte secondary id,
 *              short amount per point)); 55 sends message 53 (HeroIncrease.sendSelection)
 * 272     0    the payment screen, SmsMenuScreen(info, flags): string info, byte flags (1 SMS,
 *              2 exchange, 4 premium, 8 invitations, 16 upgrade), int crystals
 *              (Player.setValueB), string account (Player.title, the SMS text after the prefix);
 *              the exchange sends message 77 (int crystals), the premium 78 (int choice 0-3)
 * 280     0    open the chat: no body; ChatScreen.getInstance() shows it and sends its open
 *              request (60 / 61). 281 to 284 act on the open chat only (ChatReader)
 * 281     0    the chat's rooms, shown as the room list: byte count, count x (int id, string
 *              name); the room with id -1 labels its two rows differently (ChatScreen.showDetails)
 * 282     0    the chosen room's two counts (ChatScreen.showDetails): int first, int second;
 *              both negative: leaving is requested (the next back goes up to the room list)
 * 283     0/1  a list of the chosen room, sub 0 showList (state 4), sub 1 showListWithOptions
 *              (state 3): byte flags (1 offers 96, 2 offers 58, 4 offers 71), byte count,
 *              count x entry
 * 284     0    messages delivered to the chosen room (ChatScreen.queueMessages: the list of a
 *              room with id -1, else the canvas chat lines): byte count, count x entry
 *              entry: string name, string text, int id; the newest comes last (shown on top). A
 *              name starting "\id" + N + " " gives N to a reply (mode 1), a text starting so
 *              gives N to 71 (message 82)
 * 290     0    a shop order, OrderScreen(flags, pay label): int flags, short pay label (string id),
 *              int capacity (Player value A: Player.getValue, the weight rule's limit), byte up,
 *              byte down, byte right, byte left (quick mode's steps, setCommandCodes), then per
 *              tab 0 and 1: byte n, n x string (the rules' warnings in rule order: weight, kinds,
 *              bonus, active), short row flags (OrderScreen.rowStarts), byte weight, short
 *              maximum, byte capped 0/1, byte floored 0/1 (setQuantityFlags), byte m, m x unit
 *              (tab 0 sends none with flag bit 27: it shows the player's slots or items)
 *              unit: byte 1 then a group (as 240) and byte active 0/1, byte n, n x short level;
 *              or byte 2 then an item (as 221). Paying sends 83 (int key each pending unit),
 *              25 / 0 (short level code 17 or 16, then int key, int quantity per ordered unit)
 *              and 15 (no body, the order is closed)
 * 291     0    invitations, InvitationView(entries): byte n, n x (short picture, byte tier,
 *              byte tier count, byte actions (1 send 81, 2 accept 59, 4 details 89), string
 *              text, int value). 59 sends 59 (int value), 81 sends 62 (byte 4, int value);
 *              the payment screen's InvitationView() sends 85 (byte chosen row 0-5)
 * </pre>
 * A failed connect or a lost connection (reported by the connection) raises a yes/no dialog:
 * title string 300, text string 301 (retry, RetryCommand) or 302 (reconnect, ReconnectCommand),
 * each with the reason as {0}.
 */
public final class Dispatcher {

	/** The player (Player.instance). */
	public static final short PLAYER = 200;

	/** The 50x50 map (MapData.setMapData). */
	public static final short MAP = 201;

	/** The pieces on the map (Hero, MapData.addPiece). */
	public static final short PIECES = 202;

	/** A menu (TextMenuScreen with rows and values); sub 0 the main menu. */
	public static final short MENU = 203;

	/** A text with links (TextMenuScreen with a text). */
	public static final short TEXT = 204;

	/** A form (FormScreen of FormItems). */
	public static final short FORM = 207;

	/** The end of a game (FinishCommand checks for this number): string text. */
	public static final short FINISH = 34;

	/** A question: sub 0 auth (AuthCommand), sub 1 power (PowerCommand); string text. */
	public static final short QUESTION = 205;

	/** The logout notice (LogoutCommand): string text. */
	public static final short LOGOUT = 206;

	/** The player's army (ArmyReader.readArmy); sub 1 opens ArmyView(-3). */
	public static final short ARMY = 240;

	/** Another player's army (ArmyReader.readOtherArmy); sub 1 opens ArmyView(-4). */
	public static final short OTHER_ARMY = 241;

	/** A battle (BattleReader.readBattle). */
	public static final short BATTLE = 250;

	/** A battle event (BattleReader.readEvent): sub 0 move, 1 attack, 2 strip. */
	public static final short BATTLE_EVENT = 251;

	/** The end of the battle (BattleReader.readEnd). */
	public static final short BATTLE_END = 252;

	/** The hero's details (ItemReader.readHero). */
	public static final short HERO = 220;

	/** The player's items (ItemReader.readItems); sub 1 the bag's equipped view. */
	public static final short ITEMS = 221;

	/** A bag, equipment or help screen (ItemReader.open). */
	public static final short ITEM_SCREEN = 222;

	/** The place of an item just equipped (ItemReader.readEquipped). */
	public static final short EQUIPPED = 223;

	/** A command run on the current screen (ItemReader.runCommand). */
	public static final short SCREEN_COMMAND = 224;

	/** The player's stats (SkillsReader.readStats). */
	public static final short STATS = 270;

	/** The skills screen (SkillsReader.openSkills): sub 0 HeroIncrease(points), sub 1 free mode. */
	public static final short SKILLS = 271;

	/** The payment screen (PaymentReader.openPayment, SmsMenuScreen). */
	public static final short PAYMENT = 272;

	/** A shop order (OrderReader.openOrder, OrderScreen). */
	public static final short ORDER = 290;

	/** Invitations (InvitationReader.openInvitations, InvitationView). */
	public static final short INVITATIONS = 291;

	/** Open the chat (ChatReader.openChat, ChatScreen.getInstance). */
	public static final short CHAT_OPEN = 280;

	/** The chat's rooms (ChatReader.readRooms). */
	public static final short CHAT_ROOMS = 281;

	/** The chosen room's two counts (ChatReader.readDetails, ChatScreen.showDetails). */
	public static final short CHAT_DETAILS = 282;

	/** A list of the chosen room (ChatReader.readList): sub 0 showList, sub 1 showListWithOptions. */
	public static final short CHAT_LIST = 283;

	/** Messages delivered to the chosen room (ChatReader.readMessages, ChatScreen.queueMessages). */
	public static final short CHAT_MESSAGES = 284;

	/**
	 * Acts on the message now in InputBuffer.
	 */
	public static void dispatch() {
		// The number and sub come from the header. The readers below expect the body read from
		// where rewind() leaves it, so they must run after it.
		final short command = InputBuffer.getCommand();
		final short sub = InputBuffer.getSubCommand();
		InputBuffer.rewind();
		switch( command ) {
			case PLAYER:
				readPlayer();
				break;
			case MAP:
				readMap();
				break;
			case PIECES:
				// Sub 0 replaces all pieces, and any other sub adds or moves them.
				readPieces( sub == 0 );
				break;
			case MENU:
				// Only sub 0 marks the menu as the main one. Any other sub gives an ordinary menu.
				readMenu( sub == 0 );
				break;
			case TEXT:
				readText();
				break;
			case FORM:
				readForm();
				break;
			case QUESTION:
				// Sub 0 asks with AuthCommand and every other sub gets PowerCommand. The dialog
				// has an empty title.
				showDialog( "", InputBuffer.readString(), sub == 0 ? new AuthCommand() : new PowerCommand() );
				break;
			case FINISH:
				// The text is stored on the connection before the dialog, because the dialog and
				// the end screen read it back through getText().
				Logger.connection.setText( InputBuffer.readString() );
				showDialog( "", Logger.connection.getText(), new FinishCommand() );
				break;
			case LOGOUT:
				// The notice is kept on the connection for LogoutCommand to show. The dialog
				// itself shows string 4.
				Logger.connection.setText( InputBuffer.readString() );
				showDialog( "", Strings.get( 4 ), new LogoutCommand() );
				break;
			case ARMY:
				// Only sub 1 opens ArmyView. Other subs update the army and reload a view already
				// shown.
				ArmyReader.readArmy( sub == 1 );
				break;
			case OTHER_ARMY:
				// Only sub 1 opens ArmyView(-4). Other subs store the army and reload a view
				// already shown.
				ArmyReader.readOtherArmy( sub == 1 );
				break;
			case BATTLE:
				BattleReader.readBattle();
				break;
			case BATTLE_EVENT:
				// The sub is passed through unchanged, and BattleReader logs the ones it does not
				// know.
				BattleReader.readEvent( sub );
				break;
			case BATTLE_END:
				BattleReader.readEnd();
				break;
			case HERO:
				ItemReader.readHero();
				break;
			case ITEMS:
				// The sub is passed as is. Sub 0 is the full item list and sub 1 the bag's
				// equipped view.
				ItemReader.readItems( sub );
				break;
			case ITEM_SCREEN:
				ItemReader.open( sub );
				break;
			case EQUIPPED:
				ItemReader.readEquipped();
				break;
			case SCREEN_COMMAND:
				ItemReader.runCommand();
				break;
			case STATS:
				SkillsReader.readStats();
				break;
			case SKILLS:
				// Sub 1 opens the free mode, and any other sub the plain HeroIncrease(points).
				SkillsReader.openSkills( sub == 1 );
				break;
			case PAYMENT:
				PaymentReader.openPayment();
				break;
			case ORDER:
				OrderReader.openOrder();
				break;
			case INVITATIONS:
				InvitationReader.openInvitations();
				break;
			case CHAT_OPEN:
				ChatReader.openChat();
				break;
			case CHAT_ROOMS:
				ChatReader.readRooms();
				break;
			case CHAT_DETAILS:
				ChatReader.readDetails();
				break;
			case CHAT_LIST:
				// Sub 1 shows the list with options, and every other sub the plain list.
				ChatReader.readList( sub == 1 );
				break;
			case CHAT_MESSAGES:
				ChatReader.readMessages();
				break;
			default:
				// An unknown number is logged and returns before the repaint below, with its body
				// unread.
				Logger.log( new StringBuffer().append( "dispatch: unknown message " ).append( command )
						.append( '/' ).append( sub ).toString() );
				return;
		}
		if( Game.canvas != null ) {
			// A repaint only: refresh() would close the screen shown (Game.refresh goes back one).
			Game.canvas.refresh( false );
		}
	}

	/**
	 * 200: the player becomes Player.instance.
	 */
	private static void readPlayer() {
		// The player's fields are set after setup(null), in the body's order: id, name, level,
		// column, row, sprite.
		final Player player = new Player( true );
		player.setup( null );
		player.playerId = InputBuffer.readInt();
		player.setName( InputBuffer.readString() );
		player.setLevel( InputBuffer.readShort() );
		// Column and row are kept in locals so the log line below can print them.
		final byte col = InputBuffer.readByte();
		final byte row = InputBuffer.readByte();
		player.setPosition( col, row );
		player.setSpriteIndex( InputBuffer.readByte() );
		Logger.log( new StringBuffer().append( "player " ).append( player.getName() ).append( " at " )
				.append( col ).append( ',' ).append( row ).toString() );
	}

	/**
	 * 201: the 50x50 map.
	 */
	private static void readMap() {
		// A body shorter than 2500 bytes is rejected and the old map stays. A longer one is cut to
		// its first 2500 bytes.
		if( InputBuffer.getLength() < 50 * 50 ) {
			Logger.logError( "map: short body " + InputBuffer.getLength() );
			return;
		}
		// Cell (3, 2) is byte 2 * 50 + 3 = 103.
		final byte[] cells = new byte[50 * 50];
		InputBuffer.readBytes( cells );
		MapData.setMapData( cells );
	}

	/**
	 * 202: heroes placed on the map. Each goes to a free passable cell near its position and
	 * blocks its cells there.
	 *
	 * @param replace true removes all pieces first
	 */
	private static void readPieces( final boolean replace ) {
		if( replace ) {
			// Removal runs before any piece is read, so the new pieces start from an empty map.
			MapData.removeAllPieces();
		}
		final byte count = InputBuffer.readByte();
		// isEnd() stops early when the body holds fewer pieces than the count says, and a negative
		// count reads none.
		for( byte i = 0; i < count && !InputBuffer.isEnd(); i++ ) {
			final int id = InputBuffer.readInt();
			final byte kind = InputBuffer.readByte();
			final byte state = InputBuffer.readByte();
			final byte col = InputBuffer.readByte();
			final byte row = InputBuffer.readByte();
			final byte range = InputBuffer.readByte();
			// All six fields are read before this check, so a skipped piece leaves the buffer at
			// the start of the next one.
			if( MapData.findTileInfo( kind ) == null ) {
				Logger.logError( new StringBuffer().append( "piece " ).append( id ).append( ": no tile shape for kind " )
						.append( kind ).toString() );
				continue;
			}
			// The new hero is fully set up before addPiece, which either takes it or returns the
			// slot of a piece it matches.
			final Hero hero = new Hero( range );
			hero.setup( id, kind, state );
			hero.setPosition( col, row, false );
			// A piece with the same id and kind keeps its slot and is moved instead.
			final Actor piece = MapData.pieceAt( MapData.addPiece( hero ) );
			// A null here means the piece got no slot. It is skipped and blocks no cells.
			if( piece == null ) {
				continue;
			}
			// When addPiece kept an existing piece, that piece takes the new state and position
			// and the new hero is dropped.
			if( piece != hero ) {
				piece.setup( id, kind, state );
				piece.setPosition( col, row, false );
			}
			// The piece's own blocked bits must not count against the cell it stands on.
			MapData.clearPieceCells( piece );
			// The piece is moved to a free passable cell near its position only after its own bits
			// are cleared.
			MapData.relocatePiece( piece, true );
		}
		// Clearing may have taken bits shared with another piece: every active piece blocks its
		// cells again.
		for( int i = 0; i < MapData.pieceCount(); i++ ) {
			final Actor piece = MapData.pieceAt( i );
			if( piece != null && piece.isActive() ) {
				MapData.markPieceCells( piece );
			}
		}
	}

	/**
	 * 203: a menu of rows, each with the value that choosing it sends (message 50). The main menu
	 * (sub 0) is also the screen that 95 (exitToMenu) returns to.
	 *
	 * @param main true for the main menu
	 */
	private static void readMenu( final boolean main ) {
		final String caption = InputBuffer.readString();
		final String title = InputBuffer.readString();
		final byte count = InputBuffer.readByte();
		// A menu needs at least one row. A zero or negative count drops the message and leaves the
		// current screen as it is.
		if( count < 1 ) {
			Logger.logError( "menu: no rows" );
			return;
		}
		final String[] items = new String[count];
		final int[] values = new int[count];
		for( byte i = 0; i < count; i++ ) {
			items[i] = InputBuffer.readString();
			values[i] = InputBuffer.readInt();
		}
		final TextMenuScreen menu = new TextMenuScreen( caption, title, items, values );
		if( main ) {
			// The main menu is recorded before it is shown, so 95 returns to this same instance.
			BaseMenuScreen.mainScreen = menu;
		}
		showScreen( menu );
	}

	/**
	 * 204: a text whose "\id" links can be chosen (message 50 with the link's id).
	 */
	private static void readText() {
		final String caption = InputBuffer.readString();
		final String title = InputBuffer.readString();
		// The text is the third string, after caption and title, and the two locals above keep
		// that read order.
		showScreen( new TextMenuScreen( caption, title, InputBuffer.readString() ) );
	}

	/**
	 * Shows a menu or text over the current screen with its soft keys: the left one chooses the
	 * selection (81, offered while its value is 0 or more), the right one goes back (55).
	 */
	private static void showScreen( final BaseMenuScreen screen ) {
		screen.popupMenu.addTypedItem( true, ( byte ) 81, PopupMenu.iconIdForType( ( byte ) 81 ) );
		screen.popupMenu.addTypedItem( false, ( byte ) 55, PopupMenu.iconIdForType( ( byte ) 55 ) );
		screen.updateSelection();
		Game.canvas.setScreen( screen, true );
	}

	/**
	 * 207: a form of ranges, choices and texts; FormScreen shows it over the canvas, and its OK
	 * sends the values as message type, sub.
	 */
	private static void readForm() {
		final String title = InputBuffer.readString();
		final short type = InputBuffer.readShort();
		final short sub = InputBuffer.readShort();
		final byte count = InputBuffer.readByte();
		// A negative count byte gives an empty form.
		final FormItem[] items = new FormItem[count < 0 ? 0 : count];
		for( byte i = 0; i < items.length; i++ ) {
			final FormItem item = new FormItem();
			item.type = InputBuffer.readByte();
			item.id = InputBuffer.readByte();
			item.label = InputBuffer.readString();
			// Kinds other than RANGE, CHOICE and TEXT carry only the kind, id and label.
			switch( item.type ) {
				case FormItem.RANGE:
					item.minValue = InputBuffer.readInt();
					item.maxValue = InputBuffer.readInt();
					break;
				case FormItem.CHOICE:
					final byte options = InputBuffer.readByte();
					// selected is sized from options, so the two arrays share one index. A
					// negative option count gives no options.
					item.options = new String[options < 0 ? 0 : options];
					item.selected = new boolean[item.options.length];
					for( byte j = 0; j < item.options.length; j++ ) {
						item.options[j] = InputBuffer.readString();
						item.selected[j] = InputBuffer.readByte() != 0;
					}
					break;
				case FormItem.TEXT:
					item.text = InputBuffer.readString();
					break;
				default:
					break;
			}
			items[i] = item;
		}
		// The form is not kept here, because FormScreen shows itself over the canvas.
		new FormScreen( items, title, type, sub );
	}

	/**
	 * A connect failed: asks whether to try again (RetryCommand).
	 *
	 * @param text why it failed
	 */
	public static void connectFailed( final String text ) {
		// The reason fills {0} of string 301.
		showDialog( Strings.get( 300 ), Strings.get( 301, new String[] { text } ), new RetryCommand() );
	}

	/**
	 * The connection was lost: asks whether to reconnect (ReconnectCommand).
	 *
	 * @param text why it was lost
	 */
	public static void connectionLost( final String text ) {
		// The reason fills {0} of string 302.
		showDialog( Strings.get( 300 ), Strings.get( 302, new String[] { text } ), new ReconnectCommand() );
	}

	/**
	 * Shows a yes/no dialog (string 300 is its title); before the canvas exists it is only logged.
	 */
	private static void showDialog( final String title, final String text, final DialogCallback command ) {
		// Before the canvas exists only the title and text are logged, and the command is never
		// run.
		if( Game.canvas == null ) {
			Logger.logError( title + ": " + text );
			return;
		}
		Game.showDialog( title, text, "", command );
	}
}
