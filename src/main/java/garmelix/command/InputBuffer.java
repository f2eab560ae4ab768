package garmelix.command;

import garmelix.net.Logger;
import garmelix.common.Bytes;
import garmelix.text.Strings;

/**
 * Incoming (from server, to client) message buffer
 * header - 6 bytes (first 2b - command, 2b - message body length, 2b - sub command)
 * max byte message length = 10kb
 */
public final class InputBuffer {

	/**
	 * Fixed at 10 << 10 = 10240 bytes; an append that would not fit is dropped rather than grown
	 * into.
	 */
	private static byte[] buffer = new byte[ 10 << 10 ];
	/**
	 * read position in the buffer
	 */
	protected static int position = 0;

	/**
	 * Append new data flow to actual buffer
	 *
	 * @param chunk new data
	 */
	public static void append( final byte[] chunk ) {
		// length of the data carried by this array
		short length = Logger.readLength( chunk );
		// Rejects a negative length, one longer than the chunk's data past the offset, or one that
		// would not fit after the current position; such a chunk is logged and discarded.
		if( length < 0 || length > chunk.length - Logger.dataOffset
				|| length > buffer.length - position ) {
			Logger.log( new StringBuffer().append( "append length out of range " ).append( length ).toString() );
			return;
		}

		System.arraycopy( chunk, Logger.dataOffset, buffer, position, length );
		// position is the write cursor while appending and the read cursor after rewind.
		position += length;
	}

	public static void clear() {
		int length = getLength();
		// Zeroes only the header plus the declared body, so the length is read from bytes 2-3
		// before they are cleared.
		for( int i = 0; i < length + OutgoingMessage.headerSize; ++i ) {
			buffer[i] = 0;
		}
		position = 0;
	}

	/**
	 * set position cursor = header size. (to body).
	 */
	public static void rewind() {
		// Body reads start after the 6-byte header, so rewind must come after the whole message
		// has been appended.
		position = OutgoingMessage.headerSize;
	}

	/**
	 * Is end of message body
	 *
	 * @return true - if end
	 */
	public static boolean isEnd() {
		if( buffer == null)
			return true;
		try {
			// The end is the header size plus the body length; e.g. a length of 10 puts the end at
			// 16.
			if( position >= getLength() + OutgoingMessage.headerSize ) {
				return true;
			}
		} catch( Exception ex ) {
			Logger.log( new StringBuffer().append( "define EOF " ).append( ex ).toString() );
			return true;
		}
		return false;
	}

	/**
	 * get command from buffer ( first 2 bytes of flow (buffer) )
	 *
	 * @return command short value
	 */
	public static short getCommand() {
		try {
			if( buffer == null || buffer.length < 2 )
				throw new Exception( "command data ont defined" );
			// Masking with 255 stops sign extension of the low byte from overwriting the high
			// byte.
			return  ( short ) ( ( buffer[0] & 255 ) << 8 | buffer[1] & 255 );
		} catch( Throwable e ) {
			throw InputBuffer.<RuntimeException>sneakyThrow( e );
		}
	}

	/**
	 * get sub command (bytes 4 and 5 of the header)
	 *
	 * @return sub command
	 */
	public static short getSubCommand() {
		try {
			if( buffer == null || buffer.length < 6 ) {
				throw new Exception( "command data ont defined" );
			}

			return ( short ) ( ( buffer[4] & 255 ) << 8 | buffer[5] & 255 );

		} catch( Throwable e ) {
			throw InputBuffer.<RuntimeException>sneakyThrow( e );
		}
	}

	/**
	 * get message length. (head info)
	 *
	 * @return message length
	 */
	public static int getLength() {   
		try {
			if( buffer == null || buffer.length < 6 ) {
				throw new Exception( "command data ont defined" );
			}
			// Unlike getCommand, this returns an unsigned value from 0 to 65535.
			return ( buffer[2] & 255 ) << 8 |  buffer[3] & 255;
		} catch( Throwable e ) {
			throw InputBuffer.<RuntimeException>sneakyThrow( e );
		}
	}

	/**
	 * Checks whether the buffer is shorter than the header.
	 *
	 * @return true if the buffer has less than 6 bytes
	 */
	public static boolean hasHeader() {
		try {
			if(  buffer == null || buffer.length < 6 ) {
				throw new Exception( "command data ont defined" );
			}
			if( ( buffer.length ) < 6 )
				return true;
			return false;
		} catch( Throwable e ) {
			throw InputBuffer.<RuntimeException>sneakyThrow( e );
		}
	}

	/**
	 * Read byte value from buffer. Position incriment (1 byte)
	 *
	 * @return byte value of 1 byte
	 */
	protected static byte readByte() {
		if( isEnd() ) {
			return 0;
		}
		if( position >= getLength() + OutgoingMessage.headerSize ) {
			return 0;
		}
		position++;
		return buffer[position - 1];
	}


	/**
	 * read 2 bytes as short from position cursor
	 *
	 * @return short value
	 */
	protected static short readShort() {
		if( isEnd() ) {
			return 0;
		}
		int left = getLength() + OutgoingMessage.headerSize - position;
		if( left < 2 ) {
			// Moves position past the end so that isEnd is true and later reads return 0 instead
			// of a partial value.
			position = getLength() + OutgoingMessage.headerSize + 1;
			return 0;
		}
		short read = Bytes.readShort( buffer, position, (short) 0 );
		position += 2;
		return read;
	}


	/**
	 * read int value from position cursor. Incriment 4 points
	 *
	 * @return integer value of 4 bytes
	 */
	protected static int readInt() {
		if( isEnd() ) {
			return 0;
		}
		int left = getLength() + OutgoingMessage.headerSize - position;
		if( left < 4 ) {
			position = getLength() + OutgoingMessage.headerSize + 1;
			return 0;
		}
		// big-endian int
		int read = buffer != null && buffer.length - position >= 4
				? buffer[position] << 24 | ( buffer[position + 1] & 255 ) << 16
				| ( buffer[position + 2] & 255 ) << 8 | buffer[position + 3] & 255
				: 0;
		position += 4;
		return read;
	}

	/**
	 * reading a value from buffer.
	 *
	 * @param type - data size in bytes (1, 2, 4 or 8)
	 * @return long value
	 */
	protected static long readValue( final byte type ) {
		// Any size other than 1, 2, 4 or 8 returns 0 without moving the cursor; byte and short
		// results are sign-extended.
		switch( type ) {
			case 1:
				return readByte();
			case 2:
				return readShort();
			case 4: 
				return readInt();
			case 8: {
				if( isEnd() ) {
					return 0;

				}
				int left = getLength() + OutgoingMessage.headerSize - position;
				if( left < 8 ) {
					position = getLength() + OutgoingMessage.headerSize + 1;
					return 0;
				}
				// big-endian long
				final long read = buffer != null && buffer.length - position >= 2
						? ( long ) buffer[position] << 56 | ( buffer[position + 1] & 255L ) << 48
						| ( buffer[position + 2] & 255L ) << 40 | ( buffer[position + 3] & 255L ) << 32
						| ( buffer[position + 4] & 255L ) << 24 | ( buffer[position + 5] & 255L ) << 16
						| ( buffer[position + 6] & 255L ) << 8 | buffer[position + 7] & 255L
						: 0L;
				position += 8;
				return read;
				}
		}
		return 0;

	}

	/**
	 * read string from buffer: get string length (first 2 bytes) & read value from 0 to i.
	 * A negative length means a string id (lower 15 bits).
	 *
	 * @return String value
	 */
	protected static String readString() {
		if( isEnd() ) {
			return "";
		}
		short len;
		// Reading the length always advances the cursor by 2; e.g. a length of 0x8005 yields
		// string id 5.
		if( ( len = readShort() ) < 0 ) {
			return Strings.get( len & 0x00007FFF, null );
		}
		if( len == 0 ) {
			return "";
		}
        // The cursor moves by the byte length, not by the number of characters.
        final String text = Bytes.readString( buffer, position, len, "" );
        position += len;
		return text;
	}


	/** read bytes from input flow pair array.
	 *
	 * @param target - read data to target array
	 */
	public static void readBytes( final byte target[] ) {
		// The target must fit in the bytes left in the buffer; otherwise arraycopy throws and
		// position is not moved.
		System.arraycopy( buffer, position, target, 0, target.length );
		position += target.length;
	}

	/**
	 * Get payload data: the body without its first 2 bytes
	 *
	 * @param expectedSize - not used
	 * @return data pair array, or null on error
	 */
	public static byte[] getPayload( final int expectedSize ) {
		try {
			// Skips the first two body bytes, so a body of length 10 gives an 8-byte array; a body
			// shorter than 2 bytes gives a negative size, which is logged and returns null.
			byte[] result = new byte[getLength()-2];
			System.arraycopy( buffer, OutgoingMessage.headerSize + 2, result, 0, result.length );
			return result;
		} catch( Exception ex ) {
			Logger.logError( ex );
		}
		return null;    
	}

	/**
	 * Rethrows any throwable without declaring it.
	 */
	@SuppressWarnings( "unchecked" )
	private static <T extends Throwable> RuntimeException sneakyThrow( final Throwable thrown ) throws T {
		// The cast is erased, so the original throwable propagates unchanged; callers write throw
		// only to satisfy the compiler.
		throw ( T ) thrown;
	}
}
