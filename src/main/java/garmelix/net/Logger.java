package garmelix.net;

import garmelix.command.Codes;

/**
 * Static log methods (printed to System.out) and the protocol constants shared by
 * OutgoingMessage and InputBuffer, plus the one session object, Logger.connection.
 */
public final class Logger {

	/**
	 * Encoding of strings in messages (OutgoingMessage.putString, Bytes.readString).
	 */
	public static String encoding = "UTF-8";

	/**
	 * Layout of a chunk the connection hands to InputBuffer.append: 2 bytes (big-endian) with the
	 * number of data bytes, then the data. dataOffset is where the data starts.
	 */
	public static int dataOffset = 2;

	/**
	 * Message number of PowerCommand's power state message (body: 1 byte, 1 = on, 2 = off).
	 * 40 is a free entry of the code table: no other caller uses it.
	 */
	public static short powerCommandId = Codes.codes[40];

	/**
	 * The session with the server (the same object as Main2.gameplay).
	 */
	public static Connection connection;

	/**
	 * Number of data bytes carried by a chunk (its first 2 bytes, big-endian).
	 *
	 * @param chunk chunk as laid out for InputBuffer.append
	 * @return data length, or -1 when the chunk has no length field
	 */
	public static short readLength( final byte[] chunk ) {
		// A null chunk, or one shorter than the two length bytes, has no length field.
		if( chunk == null || chunk.length < dataOffset ) {
			return -1;
		}
		// The two bytes are joined big-endian: 0x01 0x2C gives 300. Because of the cast to short,
		// lengths of 32768 and up come out negative (0x80 0x00 gives -32768).
		return ( short ) ( ( chunk[0] & 255 ) << 8 | chunk[1] & 255 );
	}

	public static void log( final String text ) {
		System.out.println( text );
	}

	/**
	 * @param text  text to log
	 * @param error true marks the line as an error
	 */
	public static void log( final String text, final boolean error ) {
		if( error ) {
			logError( text );
		} else {
			log( text );
		}
	}

	public static void log( final Exception ex ) {
		log( String.valueOf( ex ) );
	}

	public static void logError( final String text ) {
		System.out.println( new StringBuffer().append( "ERROR " ).append( text ).toString() );
	}

	public static void logError( final Exception ex ) {
		logError( String.valueOf( ex ) );
	}

	/**
	 * Logs the exception and its stack trace.
	 */
	public static void logException( final Exception ex ) {
		logError( ex );
		// String.valueOf already turned a null exception into "null" above; only printStackTrace
		// needs the guard.
		if( ex != null ) {
			ex.printStackTrace();
		}
	}
}
