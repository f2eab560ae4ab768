package garmelix.common;

import garmelix.net.Logger;

/**
 * Static helpers for big-endian byte arrays: the readers InputBuffer uses on an incoming message,
 * and the cut of an int to a short.
 */
public final class Bytes {

	/**
	 * Reads a big-endian short at offset.
	 *
	 * @param data   bytes
	 * @param offset position of the high byte
	 * @param def    returned when the two bytes are not all inside data
	 * @return the short value, or def
	 */
	public static short readShort( final byte[] data, final int offset, final short def ) {
		// Both bytes must lie in data: offset + 2 may equal the length but not pass it.
		if( data == null || offset < 0 || offset + 2 > data.length ) {
			return def;
		}
		// Masking with 255 stops sign extension; bytes 0x01 0x2C give 300, and 0xFF 0xFE give -2.
		return ( short ) ( ( data[offset] & 255 ) << 8 | data[offset + 1] & 255 );
	}

	/**
	 * Reads length bytes at offset as a string in Logger.encoding (UTF-8), the encoding
	 * OutgoingMessage.putString writes.
	 *
	 * @param data   bytes
	 * @param offset first byte of the text
	 * @param length number of bytes
	 * @param def    returned when the bytes are not all inside data or cannot be decoded
	 * @return the text, or def
	 */
	public static String readString( final byte[] data, final int offset, final short length, final String def ) {
		if( data == null || offset < 0 || length < 0 || offset + length > data.length ) {
			return def;
		}
		try {
			// With no encoding named, the platform default charset decodes the bytes.
			if( Logger.encoding == null || Logger.encoding.equals( "" ) ) {
				return new String( data, offset, length );
			}
			return new String( data, offset, length, Logger.encoding );
		} catch( Exception ex ) {
			Logger.log( new StringBuffer().append( "readString " ).append( ex ).toString() );
			return def;
		}
	}

	/**
	 * Cuts an int to a short (keeps the low 16 bits), as a short field stores it.
	 *
	 * @param value int value
	 * @return (short) value
	 */
	public static short toShort( final int value ) {
		// 70000 becomes 4464, and 40000 becomes -25536.
		return ( short ) value;
	}
}
