package garmelix.command;

/**
 * The message code table. Every outgoing message number and sub-number the client writes is
 * taken from here by index (Codes.codes[33]); entry i is message number i, and the stand-in
 * server (stubs/GameServer.java) uses the same numbers. Incoming (server to client) numbers
 * start at 200 and are listed in Dispatcher, so they never clash with these.
 */
public final class Codes {

	/**
	 * Identity table: codes[i] == i. Indices used by the code run up to 101; 128 entries leave
	 * room for the rest.
	 */
	public static short[] codes = new short[128];

	static {
		// Each entry starts equal to its index, so codes[33] yields 33 unless something writes
		// into the public table.
		for( short i = 0; i < codes.length; i++ ) {
			codes[i] = i;
		}
	}
}
