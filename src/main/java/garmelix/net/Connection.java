package garmelix.net;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;

import garmelix.Main2;
import garmelix.MapData;
import garmelix.command.Dispatcher;
import garmelix.command.InputBuffer;
import garmelix.command.OutgoingMessage;

/**
 * The session with the game server (Logger.connection, Main2.gameplay): a socket opened with
 * Connector on socket://HOST:PORT, where HOST and PORT are the JAD properties garmelix-host and
 * garmelix-port. A reader thread hands each incoming message to InputBuffer in chunks (see
 * Logger.readLength) and, when the whole message is in, lets Dispatcher act on it. A failed
 * connect or a lost connection raises the retry or reconnect dialog through the Dispatcher.
 */
public final class Connection {

	/**
	 * Largest message (header and body) InputBuffer holds.
	 */
	private static final int MAX_MESSAGE = 10 << 10;

	/**
	 * Largest number of data bytes in one chunk handed to InputBuffer.
	 */
	private static final int CHUNK_SIZE = 512;

	/**
	 * Guards InputBuffer: appends and dispatches of one session never interleave with another's.
	 */
	private static final Object inputLock = new Object();

	/**
	 * Number of the message being dispatched.
	 */
	public short currentCommand = 0;

	private StreamConnection socket;

	private DataInputStream input;

	private OutputStream output;

	private final Object writeLock = new Object();

	/**
	 * Written under this object's lock but read in send under writeLock, hence volatile.
	 */
	private volatile boolean connected = false;

	/**
	 * Session counter: every start, close or loss moves it on, so an old reader thread knows it
	 * is no longer the current one and stops quietly.
	 */
	private volatile int session = 0;

	/**
	 * Text of the last notice or failure.
	 */
	private String text = "";

	/**
	 * Creates the session object and makes it the one Logger.connection and Main2.gameplay.
	 * Nothing is opened until start().
	 */
	public Connection() {
		Logger.connection = this;
		Main2.gameplay = this;
	}

	/**
	 * Connects in a new thread, which then reads the incoming messages.
	 */
	public void start() {
		final int id;
		synchronized( this ) {
			id = ++session;
		}
		// Each start runs its own reader. An earlier reader whose id no longer matches stops at
		// its next check, without a dialog.
		new Thread( new Reader( this, id ) ).start();
	}

	/**
	 * Closes the current session and connects again in a new thread.
	 *
	 * @param clearWorld true drops the map and the pieces, so the server's fresh state replaces them
	 */
	public void restart( final boolean clearWorld ) {
		// Closing first moves the session on, so the old reader ends quietly instead of reporting
		// a lost connection.
		close();
		if( clearWorld ) {
			MapData.removeAllPieces();
			MapData.clearMapData();
		}
		start();
	}

	/**
	 * Closes the socket. The reader thread ends without raising a dialog.
	 */
	public void close() {
		synchronized( this ) {
			++session;
			closeStreams();
		}
	}

	public boolean isConnected() {
		return connected;
	}

	/**
	 * @return the text of the last notice or failure ("" when there was none)
	 */
	public String getText() {
		return text;
	}

	/**
	 * Keeps the text of a notice the server sent (the logout notice, the end of the game), for
	 * getText.
	 */
	public void setText( final String text ) {
		this.text = text;
	}

	/**
	 * Writes the message's bytes. Without a connection the message is dropped (and logged).
	 *
	 * @param message message to send
	 */
	public void send( final OutgoingMessage message ) {
		if( message == null ) {
			return;
		}
		// The id is taken before writing. That way, a write failure on a socket that has already
		// been replaced cannot end the newer session, because lost ignores a stale id.
		final int id = session;
		final byte[] bytes = message.toBytes();
		IOException failure = null;
		synchronized( writeLock ) {
			final OutputStream out = output;
			if( !connected || out == null ) {
				Logger.log( new StringBuffer().append( "send: not connected, dropped message " )
						.append( ( bytes[0] & 255 ) << 8 | bytes[1] & 255 ).toString() );
				return;
			}
			try {
				// A message built with room for more body than was put in carries unused bytes
				// after its body: only the header and the body its length gives are written.
				out.write( bytes, 0, Math.min( bytes.length, OutgoingMessage.headerSize + ( ( bytes[2] & 255 ) << 8 | bytes[3] & 255 ) ) );
				out.flush();
			} catch( IOException ex ) {
				failure = ex;
			}
		}
		if( failure != null ) {
			lost( id, failure );
		}
	}

	private void closeStreams() {
		// Cleared first so concurrent sends stop writing. Close errors are ignored and every field
		// is dropped.
		connected = false;
		try {
			if( input != null ) input.close();
		} catch( IOException ex ) {
		}
		try {
			if( output != null ) output.close();
		} catch( IOException ex ) {
		}
		try {
			if( socket != null ) socket.close();
		} catch( IOException ex ) {
		}
		input = null;
		output = null;
		socket = null;
	}

	private static String describe( final Exception ex ) {
		if( ex instanceof EOFException ) {
			return "closed by the server";
		}
		return ex.getMessage() != null ? ex.getMessage() : ex.toString();
	}

	/**
	 * Ends session id after a read or write failure and asks for the reconnect dialog, once.
	 */
	private void lost( final int id, final Exception ex ) {
		synchronized( this ) {
			// Only the first failure of a session raises the dialog. After close() the id is
			// already stale, so nothing is shown.
			if( id != session ) {
				return;
			}
			++session;
			closeStreams();
		}
		text = describe( ex );
		Logger.log( "connection lost: " + text );
		Dispatcher.connectionLost( text );
	}

	/**
	 * Opens the socket for session id.
	 *
	 * @return true when connected and still the current session
	 */
	private boolean connect( final int id ) {
		final String host = Main2.instance.getAppProperty( "garmelix-host" );
		final String port = Main2.instance.getAppProperty( "garmelix-port" );
		StreamConnection sc = null;
		try {
			if( host == null || port == null ) {
				throw new IOException( "garmelix-host / garmelix-port not set" );
			}
			final String url = new StringBuffer().append( "socket://" ).append( host.trim() ).append( ':' )
					.append( port.trim() ).toString();
			Logger.log( "connecting " + url );
			sc = ( StreamConnection ) Connector.open( url, Connector.READ_WRITE, true );
			if( sc instanceof SocketConnection ) {
				try {
					( ( SocketConnection ) sc ).setSocketOption( SocketConnection.DELAY, 0 );
				} catch( Exception ex ) {
				}
			}
			final DataInputStream in = sc.openDataInputStream();
			final OutputStream out = sc.openOutputStream();
			// If close or restart ran while the socket was opening, the new socket is closed here
			// and never published.
			synchronized( this ) {
				if( id != session ) {
					in.close();
					out.close();
					sc.close();
					return false;
				}
				socket = sc;
				input = in;
				output = out;
				connected = true;
				text = "";
			}
			Logger.log( "connected" );
			return true;
		} catch( Exception ex ) {
			if( sc != null ) {
				try {
					sc.close();
				} catch( IOException e ) {
				}
			}
			// A session that has already been closed or replaced gets no failure dialog.
			if( id != session ) {
				return false;
			}
			text = describe( ex );
			Logger.log( "connect failed: " + text );
			Dispatcher.connectFailed( text );
			return false;
		}
	}

	/**
	 * Hands data bytes to InputBuffer as one chunk (2-byte length, then the data).
	 *
	 * @return false when the session is no longer the current one
	 */
	private boolean append( final int id, final byte[] data, final int length ) {
		// Example: 300 data bytes put 0x01 0x2C in the first two bytes, followed by the data from
		// Logger.dataOffset. Every length passed here is at most CHUNK_SIZE or the header size, so
		// it fits in 16 bits.
		final byte[] chunk = new byte[Logger.dataOffset + length];
		chunk[0] = ( byte ) ( length >> 8 );
		chunk[1] = ( byte ) length;
		System.arraycopy( data, 0, chunk, Logger.dataOffset, length );
		synchronized( inputLock ) {
			if( id != session ) {
				return false;
			}
			InputBuffer.append( chunk );
		}
		return true;
	}

	/**
	 * Reads messages of session id until the connection ends.
	 */
	private void read( final int id ) {
		if( !connect( id ) ) {
			return;
		}
		// Drops any partial message left from an earlier session before the first header is read.
		synchronized( inputLock ) {
			InputBuffer.clear();
		}
		// A local copy, since closeStreams nulls the field. Closing the stream makes the pending
		// read throw, and lost then ignores the stale id.
		final DataInputStream in = input;
		final byte[] header = new byte[OutgoingMessage.headerSize];
		final byte[] part = new byte[CHUNK_SIZE];
		try {
			while( id == session ) {
				in.readFully( header );
				final short command = ( short ) ( ( header[0] & 255 ) << 8 | header[1] & 255 );
				final int length = ( header[2] & 255 ) << 8 | header[3] & 255;
				// MAX_MESSAGE is 10240. An oversized body is read and discarded so the stream
				// stays lined up on the next header, and nothing is dispatched for it.
				if( length + header.length > MAX_MESSAGE ) {
					Logger.logError( new StringBuffer().append( "message " ).append( command )
							.append( " too long: " ).append( length ).toString() );
					for( int left = length; left > 0; ) {
						final int n = in.read( part, 0, Math.min( part.length, left ) );
						if( n < 0 ) throw new EOFException();
						left -= n;
					}
					continue;
				}
				if( !append( id, header, header.length ) ) {
					return;
				}
				for( int left = length; left > 0; ) {
					// A body may come in several reads; each read becomes its own chunk.
					final int n = in.read( part, 0, Math.min( part.length, left ) );
					if( n < 0 ) throw new EOFException();
					if( !append( id, part, n ) ) {
						return;
					}
					left -= n;
				}
				// A handler that throws is logged. The buffer is cleared in every case, so the
				// next message starts empty.
				synchronized( inputLock ) {
					if( id != session ) {
						return;
					}
					currentCommand = command;
					try {
						Dispatcher.dispatch();
					} catch( Throwable t ) {
						Logger.logError( new StringBuffer().append( "dispatch " ).append( command )
								.append( ": " ).append( t ).toString() );
					} finally {
						InputBuffer.clear();
					}
				}
			}
		} catch( Exception ex ) {
			lost( id, ex );
		}
	}

	/**
	 * The reader thread of one session.
	 */
	private static final class Reader implements Runnable {
		private final Connection owner;
		private final int id;

		Reader( final Connection owner, final int id ) {
			this.owner = owner;
			this.id = id;
		}

		public void run() {
			owner.read( id );
		}
	}
}
