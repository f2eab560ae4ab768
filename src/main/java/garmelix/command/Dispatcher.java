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
			default:
				Logger.log( new StringBuffer().append( "dispatch: unknown message " ).append( command )
						.append( '/' ).append( sub ).toString() );
				return;
		}
		if( Game.canvas != null ) {
			Game.canvas.refresh();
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
