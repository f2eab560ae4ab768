package garmelix.command;

import garmelix.net.Logger;

/**
 * Output(out of client, to server) message
 * header - 6 bytes (first 2b - command, 2b - message body length, 2b - sub command)
 */
public final class OutgoingMessage {
    /**
     * InputBuffer uses this as its body offset, while this class uses a literal 6, so the two must
     * stay equal.
     */
    public static short headerSize = 6;

	/**
     * message bytes: header followed by body
     */
    private byte[] buffer;

    /**
     * initial body lenght
     */
	private short bodyLength = 0;

	private boolean extended = false;

    /**
     * extended outgoing message
     *
     * @param command    command
     * @param bodyLength size of commands body
     * @param subcommand command identificator
     * @param extend     not used, the message is always marked as extended
     */
    public OutgoingMessage( final short command, final short bodyLength, final short subcommand, final boolean extend ) {
        // The parameter only sizes the initial array; the field bodyLength starts at 0 and grows
        // with each put.
        buffer = new byte[ bodyLength + 6 ];

        buffer[0] = ( byte ) ( command >> 8);
        buffer[1] = ( byte ) command;

        buffer[4] = ( byte ) ( subcommand >> 8);
        buffer[5] = ( byte ) subcommand;
		// Only this constructor sets extended, whatever extend is.
		extended = true;
    }


	/**
	 * Append new outgoing message
	 * Default header size - 6 bytes
	 *
	 * @param command    command
	 * @param bodyLength size of commands body
	 * @param subcommand command identificator
	 */
	public OutgoingMessage( final short command, final short bodyLength, final short subcommand ) {
        // Bytes 2-3 stay zero until putBytes or toBytes writes the body length.
        buffer = new byte[bodyLength + 6];

		buffer[0] = ( byte ) ( command >> 8);
		buffer[1] = ( byte ) command;

		buffer[4] = ( byte ) ( subcommand >> 8);
		buffer[5] = ( byte ) subcommand;
	}

	public OutgoingMessage( final short command ) {
		// Header only; each put grows the array as needed.
		buffer = new byte[6];
		buffer[0] = ( byte ) ( command >> 8);
		buffer[1] = ( byte ) command;
	}

	public short getSubCommand() {
        try {
            if( buffer == null || buffer.length < 2 )
                throw new Exception( "command data ont defined" );
			return ( short ) ( ( buffer[4] & 255 ) << 8 | buffer[5] & 255 );
		} catch( Throwable e ) {
			throw OutgoingMessage.<RuntimeException>sneakyThrow( e );
		}
	}

	/**
     * get message bytes. Setup lenght in bytes
     *
     * @return message bytes
     */
    public byte[] toBytes() {
        // putInt, putShort and putByte leave bytes 2-3 unchanged; this writes them from
        // bodyLength, big-endian.
        buffer[2] = ( byte ) ( bodyLength >> 8);
        buffer[3] = ( byte ) bodyLength;
        return buffer;
    }

	/**
     * setup subcommand
     *
     * @param subcommand - command type ID
     */
    public void setSubCommand( final short subcommand ) {
        // A missing or too-short buffer is replaced by a bare 6-byte header, so anything written
        // before is lost.
        if( buffer == null || buffer.length < 4)
            buffer = new byte[6];
        buffer[4] = ( byte ) ( subcommand >> 8);
        buffer[5] = ( byte ) subcommand;
    }
    
    /**
     * append byte arrays to command buffer
     *
     * @param bytes - byte array needed to add
     * @return bytes - length of inserted data
     */
	public int putBytes( final byte[] bytes ) {
		if( bytes == null || bytes.length == 0 ) return 0;
        // Grows to exactly header plus body plus new data; e.g. a 5-byte body plus 3 new bytes
        // gives 14.
        if( buffer.length - 6 - bodyLength < bytes.length ) {
		  byte[] incrBuff = new byte[6+bodyLength+bytes.length];
              System.arraycopy( buffer, 0, incrBuff, 0, buffer.length );    
		  buffer = incrBuff;
        }
        System.arraycopy( bytes, 0, buffer, bodyLength + 6, bytes.length );
        bodyLength += bytes.length;

        // Only putBytes updates the header length as it writes.
        buffer[2] = ( byte ) ( bodyLength >> 8);
        buffer[3] = ( byte ) bodyLength;

		return bytes.length;
    }

	public void putInt( final int value ) {		
		if( buffer.length - 6 - bodyLength < 4 ) {
			byte [] incrBuff = new byte[6 + bodyLength + 4];
            System.arraycopy( buffer, 0, incrBuff, 0, buffer.length );
			buffer = incrBuff;
		}

		// Big-endian; e.g. 0x01020304 is written as 01 02 03 04.
		buffer[6 + bodyLength] = ( byte ) ( value >>> 24 );
		bodyLength++;
		buffer[6 + bodyLength] = ( byte ) ( value >> 16 );
		bodyLength++;
		buffer[6 + bodyLength] = ( byte ) ( value >> 8 );
		bodyLength++;
		buffer[6 + bodyLength] = ( byte ) value;
		bodyLength++;
	}


	/** put short value to command buffer
	 *
	 * @param value - incomming short value
	 */
	public void putShort( final short value ) {
		if( buffer.length - 6 - bodyLength < 2 ) {
			byte [] incrBuff = new byte[6 + bodyLength + 2];
            System.arraycopy( buffer, 0, incrBuff, 0, buffer.length );
			buffer = incrBuff;
		}
		buffer[6 + bodyLength] = ( byte ) ( value >> 8 );
		bodyLength++;
		buffer[6 + bodyLength] = ( byte ) value;
		bodyLength++;
	}

	/**
	 * Append byte to command buffer
	 *
	 * @param value - byte pair value
	 */
	public void putByte( final byte value )  {
		if( buffer.length - 6 - bodyLength < 1 ) {
				byte [] incrBuff = new byte[6 + bodyLength + 1];
                System.arraycopy( buffer, 0, incrBuff, 0, buffer.length );
				buffer = incrBuff;
			}
		buffer[6 + bodyLength] = value;
		bodyLength++;
	}

	/**
     * Append string value to buffer: 2 bytes length, then the bytes in the configured encoding
     *
     * @param value - String value
     */
    public void putString( final String value ){
        // Null and empty strings are both sent as a zero length with no bytes.
        if( value == null || value.equals( "" ) ) {
			putShort( ( short ) 0 );
            return;
        }
        byte[] vb = null;
        // An empty Logger.encoding means the platform default charset is used.
        if( !Logger.encoding.equals( "" ) ) {
            try {
                vb = value.getBytes( Logger.encoding );
            } catch( Exception ex ) {
                Logger.log( new StringBuffer().append( "putString " ).append( ex.toString() ).toString() );
            }
        } else
            vb = value.getBytes();
        if( vb != null ){
            // The prefix counts encoded bytes, not characters.
            putShort( ( short ) vb.length );
			putBytes( vb );
        } else {
			putShort( ( short ) 0 );
		}
    }

	/** Check - is the message created as extended
	 *
	 * @return true or false
	 */
	public boolean isExtended() {
			return extended;
	}

	/**
	 * Rethrows any throwable without declaring it.
	 */
	@SuppressWarnings( "unchecked" )
	private static <T extends Throwable> RuntimeException sneakyThrow( final Throwable thrown ) throws T {
		throw ( T ) thrown;
	}
}
