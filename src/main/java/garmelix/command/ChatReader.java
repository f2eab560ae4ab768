package garmelix.command;

import garmelix.actor.Game;
import garmelix.game.unit.Player;
import garmelix.net.Logger;
import garmelix.ui.screen.ChatScreen;

/**
 * Reads the chat messages for the Dispatcher and hands them to ChatScreen: the order to open the
 * chat (CHAT_OPEN), its rooms (CHAT_ROOMS), a room's two counts (CHAT_DETAILS), a message or
 * player list (CHAT_LIST) and messages delivered to the room (CHAT_MESSAGES). All but the first
 * act on the open chat only. The layouts are in the Dispatcher's header.
 */
final class ChatReader {

	private ChatReader() {
	}

	/**
	 * Opens the chat: ChatScreen.getInstance() shows it and sends its open request, which the
	 * server answers with the rooms. An open chat stays as it is.
	 */
	static void openChat() {
		// ChatScreen.getInstance() puts the chat on the canvas, so without a player or a canvas
		// nothing is opened.
		if( Player.instance == null || Game.canvas == null ) {
			Logger.logError( "chat: no player yet" );
			return;
		}
		// The returned screen is not needed here. The call alone shows the chat and sends its open
		// request.
		ChatScreen.getInstance();
	}

	/**
	 * The rooms, shown as the room list (state 1): byte count, count x (int id, string name).
	 */
	static void readRooms() {
		final ChatScreen chat = openScreen( "rooms", false );
		if( chat == null ) {
			return;
		}
		// The whole list is read before the lock is taken, so the lock is held only for the
		// assignments.
		final int count = readCount();
		final int[] ids = new int[count];
		final String[] names = new String[count];
		for( int i = 0; i < count; i++ ) {
			ids[i] = InputBuffer.readInt();
			names[i] = InputBuffer.readString();
		}
		// Ids, names and state change together under the chat's lock. A paint sees either the old
		// rooms or the new ones, never a mix.
		synchronized( chat ) {
			chat.itemIds = ids;
			chat.items = names;
			chat.state = 1;
			chat.updateSelection();
		}
	}

	/**
	 * The chosen room's two counts (ChatScreen.showDetails): int first, int second.
	 */
	static void readDetails() {
		final ChatScreen chat = openScreen( "details", true );
		if( chat == null ) {
			return;
		}
		// Both ints are read outside the lock, and only showDetails and updateSelection run under
		// it.
		final int first = InputBuffer.readInt();
		final int second = InputBuffer.readInt();
		synchronized( chat ) {
			chat.showDetails( first, second );
			chat.updateSelection();
		}
	}

	/**
	 * A list of the room: byte flags, then the entries (readEntries).
	 *
	 * @param withOptions true: showListWithOptions (state 3), flags 1 offers 96, 2 offers 58, 4
	 *            offers 71; false: showList (state 4), flags 1 offers 96, 2 offers 58
	 */
	static void readList( final boolean withOptions ) {
		final ChatScreen chat = openScreen( "list", true );
		if( chat == null ) {
			return;
		}
		// The flags come before the count. Bits 1 and 2 offer 96 and 58, and bit 4 (71) counts
		// only with options. Other bits are ignored.
		final byte flags = InputBuffer.readByte();
		final int count = readCount();
		final String[] names = new String[count];
		final String[] texts = new String[count];
		final int[] ids = new int[count];
		readEntries( names, texts, ids );
		synchronized( chat ) {
			if( withOptions ) {
				chat.showListWithOptions( names, texts, ids, ( flags & 1 ) != 0, ( flags & 2 ) != 0, ( flags & 4 ) != 0 );
			} else {
				chat.showList( names, texts, ids, ( flags & 1 ) != 0, ( flags & 2 ) != 0 );
			}
			chat.updateSelection();
		}
	}

	/**
	 * Messages delivered to the chosen room (ChatScreen.queueMessages): the entries
	 * (readEntries).
	 */
	static void readMessages() {
		final ChatScreen chat = openScreen( "messages", true );
		if( chat == null ) {
			return;
		}
		final int count = readCount();
		final String[] names = new String[count];
		final String[] texts = new String[count];
		final int[] ids = new int[count];
		readEntries( names, texts, ids );
		synchronized( chat ) {
			chat.queueMessages( names, texts, ids );
			chat.updateSelection();
		}
	}

	/**
	 * The open chat, or null (logged) when it is closed (Player.instance.active is set while it is
	 * open). The readers change it holding its lock, so its paint never sees half a change.
	 *
	 * @param needsRooms true when the message needs the rooms first (ChatScreen reads the chosen
	 *            room's id)
	 */
	private static ChatScreen openScreen( final String what, final boolean needsRooms ) {
		// The player's active flag is taken as the mark of an open chat. With no player or no open
		// chat, the body is left unread.
		if( Player.instance == null || !Player.instance.active ) {
			Logger.logError( "chat " + what + ": the chat is not open" );
			return null;
		}
		final ChatScreen chat = ChatScreen.getInstance();
		// A null itemIds means no room list has been set. These messages need the chosen room's id
		// from that list.
		if( needsRooms && chat.itemIds == null ) {
			Logger.logError( "chat " + what + ": no rooms yet" );
			return null;
		}
		return chat;
	}

	/**
	 * @return the byte count before a list, 0 for a negative one
	 */
	private static int readCount() {
		final byte count = InputBuffer.readByte();
		// Byte 0x90 reads as -112 and gives 0, so a list holds at most 127 entries.
		return count < 0 ? 0 : count;
	}

	/**
	 * Entries of a list, count x (string name, string text, int id); the newest comes last and is
	 * shown on top.
	 */
	private static void readEntries( final String[] names, final String[] texts, final int[] ids ) {
		// Each entry is name, text, id in turn, and the three arrays share one index.
		for( int i = 0; i < names.length; i++ ) {
			names[i] = InputBuffer.readString();
			texts[i] = InputBuffer.readString();
			ids[i] = InputBuffer.readInt();
		}
	}
}
