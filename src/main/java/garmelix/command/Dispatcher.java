package garmelix.command;

import garmelix.MapData;
import garmelix.actor.Actor;
import garmelix.actor.Game;
import garmelix.actor.Hero;
import garmelix.common.Command2;
import garmelix.game.unit.Unit2;
import garmelix.net.Logger;
import garmelix.text.Strings;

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
 * 34      0    the end of a game: string text; a yes/no dialog whose yes is FinishCommand
 * 205     0/1  a question, sub 0 auth (AuthCommand), sub 1 power (PowerCommand): string text;
 *              a yes/no dialog whose answer sends the command's bytes
 * 206     0    the logout notice: string text (Connection.getText); a yes/no dialog whose yes is
 *              LogoutCommand (shows the text, restarts the session) and no closes the session
 * 240     0/1  the player's army into Unit2.instance's slots (sub 1 also opens ArmyView(-3)):
 *              short actions, byte count, count x (byte slot 0-4, group)
 * 241     0/1  another player's army (screenManager.armyModel; sub 1 also opens ArmyView(-4)):
 *              string title, byte count, count x group
 *              group: int id, string name, byte kind (race: string id, stars), byte unit type
 *              (groups of one type merge), byte image (sheet column), int count, int hp, byte rank
 *              (1-3, -1 elite), short damage, short extra damage, byte speed type, byte speed,
 *              byte reach type, short min range, short max range, short ammo, short min melee,
 *              short max melee, byte defence type, short min defence, short max defence,
 *              string note, byte n, n x string (magic)
 * </pre>
 * A failed connect or a lost connection (reported by the connection) raises a yes/no dialog:
 * title string 300, text string 301 (retry, RetryCommand) or 302 (reconnect, ReconnectCommand),
 * each with the reason as {0}.
 */
public final class Dispatcher {

	/** The player (Unit2.instance). */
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

	/**
	 * Acts on the message now in InputBuffer.
	 */
	public static void dispatch() {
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
				readPieces( sub == 0 );
				break;
			case MENU:
				readMenu( sub == 0 );
				break;
			case TEXT:
				readText();
				break;
			case FORM:
				readForm();
				break;
			case QUESTION:
				showDialog( "", InputBuffer.readString(), sub == 0 ? ( Command2 ) new AuthCommand() : new PowerCommand() );
				break;
			case FINISH:
				showDialog( "", InputBuffer.readString(), new FinishCommand() );
				break;
			case LOGOUT:
				Logger.connection.setText( InputBuffer.readString() );
				showDialog( "", Strings.get( 4 ), new LogoutCommand() );
				break;
			case ARMY:
				ArmyReader.readArmy( sub == 1 );
				break;
			case OTHER_ARMY:
				ArmyReader.readOtherArmy( sub == 1 );
				break;
			default:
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
	 * 200: the player becomes Unit2.instance.
	 */
	private static void readPlayer() {
		final Unit2 player = new Unit2( true );
		player.setup( null );
		player.extra = InputBuffer.readInt();
		player.setName( InputBuffer.readString() );
		player.setLevel( InputBuffer.readShort() );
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
		if( InputBuffer.getLength() < 50 * 50 ) {
			Logger.logError( "map: short body " + InputBuffer.getLength() );
			return;
		}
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
			MapData.removeAllPieces();
		}
		final byte count = InputBuffer.readByte();
		for( byte i = 0; i < count && !InputBuffer.isEnd(); i++ ) {
			final int id = InputBuffer.readInt();
			final byte kind = InputBuffer.readByte();
			final byte state = InputBuffer.readByte();
			final byte col = InputBuffer.readByte();
			final byte row = InputBuffer.readByte();
			final byte range = InputBuffer.readByte();
			if( MapData.findTileInfo( kind ) == null ) {
				Logger.logError( new StringBuffer().append( "piece " ).append( id ).append( ": no tile shape for kind " )
						.append( kind ).toString() );
				continue;
			}
			final Hero hero = new Hero( range );
			hero.setup( id, kind, state );
			hero.setPosition( col, row, false );
			// A piece with the same id and kind keeps its slot and is moved instead.
			final Actor piece = MapData.pieceAt( MapData.addPiece( hero ) );
			if( piece == null ) {
				continue;
			}
			if( piece != hero ) {
				piece.setup( id, kind, state );
				piece.setPosition( col, row, false );
			}
			// The piece's own blocked bits must not count against the cell it stands on.
			MapData.clearPieceCells( piece );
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
	 * A connect failed: asks whether to try again (RetryCommand).
	 *
	 * @param text why it failed
	 */
	public static void connectFailed( final String text ) {
		showDialog( Strings.get( 300 ), Strings.get( 301, new String[] { text } ), new RetryCommand() );
	}

	/**
	 * The connection was lost: asks whether to reconnect (ReconnectCommand).
	 *
	 * @param text why it was lost
	 */
	public static void connectionLost( final String text ) {
		showDialog( Strings.get( 300 ), Strings.get( 302, new String[] { text } ), new ReconnectCommand() );
	}

	/**
	 * Shows a yes/no dialog (string 300 is its title); before the canvas exists it is only logged.
	 */
	private static void showDialog( final String title, final String text, final Command2 command ) {
		if( Game.canvas == null ) {
			Logger.logError( title + ": " + text );
			return;
		}
		Game.showDialog( title, text, "", command );
	}
}
