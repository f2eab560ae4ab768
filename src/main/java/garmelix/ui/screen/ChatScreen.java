/*
 * Runs the chat screen as a single shared instance driven by a byte state: state 1 lists rooms
 * from items, state 2 shows two count lines for the opened room, and states 3 and 4 show messages
 * in messageList with one highlighted cursor item. Replies come in through showDetails, showList,
 * showListWithOptions, appendList and queueMessages, which reset popup menu flags and switch
 * state; paint then draws whatever that state holds. User input arrives through handleCommand,
 * handleKey, handleSpecialKey and the form callback onCommand, which send OutgoingMessage requests
 * over Logger.connection. The private constructor leaves getInstance as the only way to create the
 * screen, and closeChat drops the stored instance, so the next getInstance sends a fresh open
 * request.
 */
package garmelix.ui.screen;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

import garmelix.MapData;
import garmelix.actor.FormScreen;
import garmelix.actor.Fonts;
import garmelix.actor.Game;
import garmelix.actor.MessageBox;
import garmelix.net.Logger;
import garmelix.common.FormListener;
import garmelix.text.Strings;
import garmelix.command.Codes;
import garmelix.command.OutgoingMessage;
import garmelix.game.unit.Player;

public final class ChatScreen extends BaseMenuScreen implements FormListener {
	/**
	 * Room titles shown in state 1, paired by index with itemIds; the entry at currentIndex also
	 * becomes the title when a room is opened or re-entered.
	 */
	public String[] items;
	/**
	 * Room ids sent by selectRoom. An id of -1 switches several paths: the labels in showDetails,
	 * the row handling in state 2, the reply choice in the post form, and queueMessages routing to
	 * appendList.
	 */
	public int[] itemIds;
	/**
	 * Highlighted row in states 1 and 2, wrapped at both ends by handleKey; also used as the room
	 * index by handleCommand and handleSpecialKey.
	 */
	private byte selectedIndex;
	/**
	 * Index into messageList of the highlighted item in states 3 and 4; reset to 0 whenever the
	 * list is rebuilt.
	 */
	int cursor;
	private String[] detailLines;
	MessageBox messageList;
	/**
	 * Ids from showList and appendList; appendList places each new batch in front of the ids
	 * already stored.
	 */
	private int[] pendingIds;
	/**
	 * Index into items and itemIds of the room that was last opened.
	 */
	private byte currentIndex;
	public byte state;
	/**
	 * Position in pendingMessages of the next entry paint hands to the canvas.
	 */
	private int pendingIndex;
	private String[] pendingMessages;
	private String[] pendingNames;
	/**
	 * Set in state 2 for a room with id -1 when a row other than the first was chosen;
	 * updateSelection uses it to pick the value of popup item 81.
	 */
	private boolean confirmed;
	/**
	 * Set by showDetails when both counts are negative; goBack then returns from states 3 and 4 to
	 * the room list, and updateSelection keeps item 81 flagged.
	 */
	private boolean quitRequested = false;
	private UnitInfo leftCommand;
	private UnitInfo sendCommand;
	private UnitInfo backCommand;
	/**
	 * Selectability of the highlighted item, captured when the post form opens and sent by
	 * onCommand as the reply target; -1 when nothing was highlighted.
	 */
	private int selectedId;
	private static ChatScreen instance;

	private ChatScreen() {
		BaseMenuScreen.mode = -107;
		Strings.get(81, null);
		BaseMenuScreen.title = Strings.get(154, null);
		this.items = null;
		this.itemIds = null;
		this.popupMenu = new PopupMenu(new byte[] { 51, 81, 96, 58, 98, 79 }, new byte[] { 52, 55, 97 }, null);
		this.popupMenu.setItemValue((short) 208, (byte) 98);
		this.popupMenu.setItemValue((short) 169, (byte) 97);
		this.popupMenu.setItemValue((short) 34, (byte) 55);
		this.popupMenu.setItemValue((short) 237, (byte) 79);
		this.popupMenu.setItemFlag((byte) 98, true);
		// The box is placed below the header and sized from the canvas: with a 240x320 canvas, a
		// 16-pixel header font and a bottom margin of 20, it starts at (16, 24) and is 210 wide
		// and 320 - 16 - 22 - 20 = 262 high.
		this.messageList = new MessageBox((short) 16, (short) (Game.fontHeight(MapData.getType(HEADER_FONT)) + 8),
				(short) (Game.canvas.getWidth() - 30),
				(short) (Game.canvas.getHeight() - Game.fontHeight(MapData.getType(HEADER_FONT)) - 22 - PopupMenu.bottomMargin),
				false, false);
		this.popupMenu.setItemValue((short) 152, (byte) 96);
		this.popupMenu.setItemValue((short) 153, (byte) 58);
		this.popupMenu.setItemFlag((byte) 51, true);
		this.popupMenu.setItemFlag((byte) 96, true);
		this.popupMenu.setItemFlag((byte) 58, true);
		this.popupMenu.setItemFlag((byte) 79, true);
		// The three commands are added to the menu after its items are configured; reset and the
		// show methods later toggle only their hidden state.
		this.leftCommand = new UnitInfo((byte) 71);
		this.leftCommand.setHidden(false);
		this.leftCommand.setShortPart((short) 241);
		this.popupMenu.addItem(true, this.leftCommand);
		this.sendCommand = new UnitInfo((byte) 30);
		this.sendCommand.setHidden(false);
		this.sendCommand.setShortPart((short) 267);
		this.sendCommand.setMarked(true);
		this.sendCommand.weight = Codes.codes[88];
		this.popupMenu.addItem(true, this.sendCommand);
		this.backCommand = new UnitInfo((byte) 30);
		this.backCommand.setHidden(false);
		this.backCommand.setShortPart((short) 252);
		this.backCommand.setMarked(true);
		this.backCommand.weight = Codes.codes[89];
		this.popupMenu.addItem(true, this.backCommand);
	}

	/**
	 * The first call marks Player active, makes this the current screen and sends an open request.
	 * Later calls return the same screen without sending it again.
	 */
	public static final ChatScreen getInstance() {
		if (instance == null) {
			Player.instance.active = true;
			instance = new ChatScreen();
			Game.canvas.setScreen(instance, true);
			OutgoingMessage message = new OutgoingMessage(Codes.codes[60], (short) 0, Codes.codes[61]);
			Logger.connection.send(message);
		}

		return instance;
	}

	/**
	 * Takes the two counts for the room at currentIndex, so items and itemIds must already hold
	 * that index. With a normal room, counts 3 and 0 give the lines "label(3)" and "label(0)",
	 * using the labels for normal rooms; a room id of -1 uses a different label pair.
	 */
	public final void showDetails(int firstCount, int secondCount) {
		// Both counts negative only marks the quit request and leaves state, title and lines
		// unchanged.
		if (firstCount < 0 && secondCount < 0) {
			this.quitRequested = true;
		} else {
			this.quitRequested = false;
			this.reset();
			this.state = 2;
			BaseMenuScreen.title = this.items[this.currentIndex];
			if (this.itemIds[this.currentIndex] != -1) {
				this.detailLines = new String[] { Strings.get(80, null) + "(" + firstCount + ")",
						Strings.get(160, null) + "(" + secondCount + ")" };
			} else {
				this.detailLines = new String[] { Strings.get(66, null) + "(" + firstCount + ")",
						Strings.get(67, null) + "(" + secondCount + ")" };
			}
		}
	}

	/**
	 * Rebuilds the screen as state 4. addMessages loops over messages and reads names at the same
	 * index, so names must be at least as long as messages.
	 */
	public final void showList(String[] names, String[] messages, int[] ids, boolean enableListTwo,
			boolean enableListOne) {
		this.reset();
		this.pendingIds = ids;
		this.messageList.clear();
		this.addMessages(names, messages);
		// After reset the cursor is 0, so the first added item is highlighted; an empty batch
		// leaves nothing highlighted.
		if (names != null && names.length > 0) {
			this.messageList.getItem(this.cursor).setColor(BaseMenuScreen.highlightColor, 2);
		}

		BaseMenuScreen.title = Strings.get(160, null);
		this.state = 4;
		this.popupMenu.setItemValue((short) 156, (byte) 81);
		// Each flag is the inverse of its argument: true clears the flag on item 96 (or 58), and
		// false sets it.
		if (enableListTwo) {
			this.popupMenu.setItemFlag((byte) 96, false);
		} else {
			this.popupMenu.setItemFlag((byte) 96, true);
		}

		if (enableListOne) {
			this.popupMenu.setItemFlag((byte) 58, false);
		} else {
			this.popupMenu.setItemFlag((byte) 58, true);
		}

		this.popupMenu.setItemFlag((byte) 79, false);
		this.sendCommand.setHidden(true);
		this.backCommand.setHidden(true);
	}

	public final void paint(Graphics graphics) {
		super.paint(graphics);
		// Paint and queueMessages lock the same monitor, so the pending arrays cannot be replaced
		// while they are being drawn or drained; the inner lock below re-enters the same monitor.
		synchronized (this) {
			switch (this.state) {
			case 1:
				if (this.items != null) {
					drawList(graphics, (short) (Game.fontHeight(MapData.getType(HEADER_FONT)) + 10), this.items, this.selectedIndex, (byte) 3, Fonts.listFont, MapData.getType(textKind));
				}
				break;
			case 2:
				if (this.detailLines != null) {
					drawList(graphics, (short) (Game.fontHeight(MapData.getType(HEADER_FONT)) + 10), this.detailLines, this.selectedIndex, (byte) 3, Fonts.listFont, MapData.getType(textKind));
				}
				break;
			case 3:
			case 4:
				this.messageList.paintLines(graphics, (byte) 0);
				break;
			default:
				break;
			}
			this.popupMenu.paintPopup(graphics);
			// Hand queued messages to the canvas while it has free slots
			if (this.pendingMessages != null) {
				synchronized (this) {
					// The queue is dropped once every entry has been handed to the canvas.
					if (this.pendingIndex >= this.pendingMessages.length) {
						this.pendingNames = null;
						this.pendingMessages = null;
						this.pendingIndex = 0;
					} else {
						// The loop stops at the first entry that finds no free slot, so pendingIndex
						// stays the position of the next entry to hand over.
						for (short i = (short) this.pendingIndex; i < this.pendingMessages.length; ++i) {
							if (Game.canvas.nextFreeSlot() >= 0) {
								Game.canvas.addLine(this.pendingNames[i], this.pendingMessages[i]);
								++this.pendingIndex;
							} else {
								break;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Recomputes popup item states from state, list contents, currentIndex, confirmed and
	 * quitRequested. Later rules override earlier ones: for example, in state 3 with a room id of
	 * -1 and an empty list, hideSelect stays false, so item 81 keeps the flag set just above, and
	 * quitRequested forces it on at the end.
	 */
	public final void updateSelection() {
		boolean hideSelect;
		if (this.state == 1) {
			this.popupMenu.disableItemsOfType((byte) 55);
		} else {
			this.popupMenu.enableItemsOfType((byte) 55);
		}

		if (this.state == 4 && this.messageList.isEmpty()) {
			this.popupMenu.setItemFlag((byte) 81, true);
		} else {
			this.popupMenu.setItemFlag((byte) 81, false);
		}

		if (this.state == 3) {
			this.popupMenu.setItemFlag((byte) 81, true);
			hideSelect = false;
			// A room with id -1 changes item 81 only when the list has entries, choosing the value
			// by confirmed; a normal room chooses it by whether the list is empty.
			if (this.itemIds[this.currentIndex] == -1) {
				if (!this.messageList.isEmpty()) {
					hideSelect = true;
					if (this.confirmed) {
						this.popupMenu.setItemValue((short) 156, (byte) 81);
					} else {
						this.popupMenu.setItemValue((short) 157, (byte) 81);
					}
				}
			} else {
				hideSelect = true;
				if (this.messageList.isEmpty()) {
					this.popupMenu.setItemValue((short) 156, (byte) 81);
				} else {
					this.popupMenu.setItemValue((short) 157, (byte) 81);
				}
			}

			if (hideSelect) {
				this.popupMenu.setItemFlag((byte) 81, false);
			}
		}

		if (this.quitRequested) {
			this.popupMenu.setItemFlag((byte) 81, true);
		}
	}

	/**
	 * Dispatches on the low byte of command.flags. Each handled code returns true, and anything
	 * unmatched goes to the base class.
	 */
	public final boolean handleCommand(UnitInfo command) throws IOException {
		OutgoingMessage message;
		switch ((byte) command.flags) {
		case 55:
			this.goBack();
			return true;
		case 58:
			// In state 3, items 58 and 96 request list types 1 and 2; in other states they send
			// room commands 1 and 2 instead.
			if (this.state == 3) {
				sendListRequest((byte) 1, (byte) 0);
			} else {
				sendRoomCommand((byte) 1);
			}

			return true;
		case 71:
			// The dialog opens only when an item exists just after the cursor.
			if (this.messageList.getItem(this.cursor + 1) != null) {
				SplitStackCommand listener = new SplitStackCommand(this);
				Game.showDialog("", Strings.get(244, null), "", listener);
			}

			return true;
		case 79:
			(message = new OutgoingMessage(Codes.codes[79], (short) 0, Codes.codes[79])).putByte((byte) 1);
			Logger.connection.send(message);
			return true;
		case 81:
			switch (this.state) {
			case 1:
				ChatScreen screen = this;
				byte index;
				// Opens the highlighted room only when selectedIndex lies inside itemIds.
				if ((index = this.selectedIndex) >= 0 && index < screen.itemIds.length) {
					screen.currentIndex = this.selectedIndex;
					this.selectRoom(this.itemIds[index], true);
				}

				return true;
			case 2:
				ChatScreen current = this;
				// For a normal room, row 0 requests list type 0 and row 1 sends room command 0.
				// For a room with id -1, the row goes out as option row + 1; for example, row 1
				// sends option 2 and sets confirmed.
				if (this.itemIds[this.currentIndex] != -1) {
					if (current.selectedIndex == 0) {
						sendListRequest((byte) 0, (byte) 0);
					} else if (current.selectedIndex == 1) {
						sendRoomCommand((byte) 0);
					}
				} else {
					current.confirmed = current.selectedIndex != 0;
					sendListRequest((byte) 0, (byte) (current.selectedIndex + 1));
				}

				return true;
			case 3:
			case 4:
				// The highlighted text and selectability are read before the form is built; both
				// stay unset when the cursor has no item.
				this.selectedId = -1;
				String selectedText = null;
				if (this.messageList.getItem(this.cursor) != null) {
					selectedText = this.messageList.getItem(this.cursor).getText();
					this.selectedId = this.messageList.getItem(this.cursor).getSelectability();
				}

				String quotedText = selectedText;
				boolean hasSelection = selectedText != null;
				ChatScreen owner = this;
				this.form = new FormScreen(Strings.get(79, null), owner);
				this.form.addCommand(Strings.get(129, null));
				this.form.addCommand(Strings.get(34, null));
				// The reply choice appears only when an item is highlighted in a room whose id is
				// not -1; its first entry starts selected, so the default is a plain post.
				if (hasSelection && owner.itemIds[owner.currentIndex] != -1) {
					this.form.addChoiceGroup(Strings.get(79, null), ChoiceGroup.EXCLUSIVE, new String[] { Strings.get(155, null),
							Strings.get(159, null) + " (" + quotedText + ")" }, new boolean[] { true, false });
				}

				// Text is limited to 200 characters; onCommand reads it back as text value 0.
				this.form.addTextField(Strings.get(79, null), "", 200, TextField.ANY);
				this.form.show();
				return true;
			default:
				return true;
			}
		case 96:
			if (this.state == 3) {
				sendListRequest((byte) 2, (byte) 0);
			} else {
				sendRoomCommand((byte) 2);
			}

			return true;
		case 97:
			closeChat();
			return true;
		case 98:
			sendListRequest((byte) 0, (byte) 0);
			return true;
		}

		return super.handleCommand(command);
	}

	public final void handleKey(int keyCode) {
		int target;
		// Keys other than up and down go on to the base key hook: there '3' chooses a room
		// (handleSpecialKey below) and '#' goes back.
		if (Game.canvas.getGameAction(keyCode) != Canvas.UP && Game.canvas.getGameAction(keyCode) != Canvas.DOWN) {
			super.handleKey(keyCode);
			return;
		}
		// In states 1 and 2 the row wraps: with 3 rows, DOWN from row 2 goes to 0, and UP from row
		// 0 goes to 2.
		switch (this.state) {
		case 1:
		case 2:
			target = -1;
			switch (this.state) {
			case 1:
				if (this.items != null) {
					target = this.items.length;
				}
				break;
			case 2:
				if (this.detailLines != null) {
					target = this.detailLines.length;
				}
			}

			// No rows are loaded, so the key is ignored.
			if (target == -1) {
				return;
			} else if (Game.canvas.getGameAction(keyCode) == Canvas.DOWN) {
				if (this.selectedIndex < target - 1) {
					++this.selectedIndex;
				} else {
					this.selectedIndex = 0;
				}
				break;
			} else if (Game.canvas.getGameAction(keyCode) == Canvas.UP) {
				if (this.selectedIndex > 0) {
					--this.selectedIndex;
				} else {
					this.selectedIndex = (byte) (target - 1);
				}
			}
			break;
		case 3:
		case 4:
			target = -1;
			// In states 3 and 4 the cursor jumps to the next or previous name-style item. When
			// that item is off-screen, the list scrolls one step instead and the cursor stays
			// where it is.
			if (Game.canvas.getGameAction(keyCode) == Canvas.DOWN) {
				target = this.messageList.indexOfFrom(this.cursor + 1, Fonts.nameStyle);
				if (!this.messageList.isItemVisible(target)) {
					this.messageList.selectNext();
					target = -1;
				}

				if (target != -1) {
					++this.selectedIndex;
				}
			} else if (Game.canvas.getGameAction(keyCode) == Canvas.UP) {
				target = this.messageList.lastIndexOfFrom(this.cursor - 1, Fonts.nameStyle);
				if (!this.messageList.isItemVisible(target)) {
					this.messageList.selectPrevious();
					target = -1;
				}

				if (target != -1) {
					--this.selectedIndex;
				}
			}

			// The old highlight is removed before the cursor moves, so only one item is coloured.
			if (target != -1) {
				this.messageList.getItem(this.cursor).resetColor();
				this.cursor = target;
				this.messageList.getItem(this.cursor).setColor(BaseMenuScreen.highlightColor, 2);
			}
		}

	}

	/**
	 * Sends roomId as a 4-byte int, with or without the reply code depending on withReply. The
	 * list is cleared only after a successful send; failures are logged, not thrown.
	 */
	private void selectRoom(int roomId, boolean withReply) {
		try {
			OutgoingMessage message;
			if (withReply) {
				message = new OutgoingMessage(Codes.codes[57], (short) 4, Codes.codes[57]);
			} else {
				message = new OutgoingMessage(Codes.codes[57], (short) 4, (short) 0);
			}

			message.putInt(roomId);
			Logger.connection.send(message);
			this.messageList.clear();
		} catch (Exception e) {
			Logger.log("select room: " + e.getMessage(), false);
		}
	}

	/**
	 * An option of 0 is left out, so the request carries one byte; any other option adds a second
	 * byte.
	 */
	private static void sendListRequest(byte listType, byte option) {
		try {
			OutgoingMessage message;
			(message = new OutgoingMessage(Codes.codes[58], (short) 0, Codes.codes[56])).putByte(listType);
			if (option != 0) {
				message.putByte(option);
			}

			Logger.connection.send(message);
		} catch (Exception e) {
			Logger.log("MSG_LIST: " + e.getMessage());
		}

	}

	private static void sendRoomCommand(byte commandType) {
		try {
			OutgoingMessage message;
			(message = new OutgoingMessage(Codes.codes[61], (short) 0, Codes.codes[61])).putByte(commandType);
			Logger.connection.send(message);
		} catch (Exception e) {
			Logger.log("MSG_LIST: " + e.getMessage());
		}

	}

	/**
	 * The instance is dropped before sending, so even when the send fails, the next getInstance
	 * builds a new screen and sends the open request again.
	 */
	public static void closeChat() {
		Player.instance.active = false;
		instance = null;

		try {
			OutgoingMessage message;
			(message = new OutgoingMessage(Codes.codes[60])).putByte((byte) 1);
			Logger.connection.send(message);
		} catch (Exception e) {
			Logger.log("closeChat " + e.getMessage());
		}

		Game.canvas.refresh();
	}

	/**
	 * Leaving state 3 first clears the list and restores the popup defaults, but the state itself
	 * is changed only in the cases below.
	 */
	private void goBack() {
		if (this.state == 3) {
			this.reset();
		}

		switch (this.state) {
		case 2:
			this.quitRequested = false;
			this.state = 1;
			BaseMenuScreen.title = Strings.get(154, null);
			Strings.get(81, null);
			this.popupMenu.clearCloseItems((byte) 81);
			// Sends -100 without the reply code as the room selection when going back to the room
			// list.
			this.selectRoom(-100, false);
			break;
		case 3:
		case 4:
			// A pending quit moves to state 2 and recurses once, which takes the state 2 path to
			// the room list.
			if (this.quitRequested) {
				this.state = 2;
				this.goBack();
			} else {
				// Without a pending quit, the current room is requested again with the reply code;
				// the state is left for the reply handlers to change.
				this.selectRoom(this.itemIds[this.currentIndex], true);
				Strings.get(81, null);
				BaseMenuScreen.title = this.items[this.currentIndex];
				this.popupMenu.clearCloseItems((byte) 81);
			}
		}

	}

	/**
	 * Restores the default popup flags and commands, and clears the cursor and list; state, title
	 * and pendingIds are left as they are.
	 */
	public void reset() {
		this.leftCommand.setHidden(false);
		this.sendCommand.setHidden(false);
		this.backCommand.setHidden(false);
		this.popupMenu.setItemFlag((byte) 51, true);
		this.popupMenu.setItemFlag((byte) 96, true);
		this.popupMenu.setItemFlag((byte) 58, true);
		this.popupMenu.setItemFlag((byte) 79, true);
		this.popupMenu.setItemValue((short) 7, (byte) 81);
		this.popupMenu.setItemFlag((byte) 98, true);
		this.selectedIndex = 0;
		this.cursor = 0;
		this.messageList.clear();
	}

	public final void appendList(String[] names, String[] messages, int[] ids) {
		if (!this.messageList.isEmpty()) {
			this.messageList.getItem(this.cursor).resetColor();
		}

		// More than 15 stored ids empties the list and ids before the new batch is added.
		if (this.pendingIds != null && this.pendingIds.length > 15) {
			this.resetList();
		}

		int[] combined;
		if (this.pendingIds == null) {
			this.pendingIds = ids;
		} else {
			// New ids go in front: stored [7, 8] plus new [9] gives [9, 7, 8].
			combined = new int[this.pendingIds.length + ids.length];
			System.arraycopy(this.pendingIds, 0, combined, ids.length, this.pendingIds.length);
			System.arraycopy(ids, 0, combined, 0, ids.length);
			this.pendingIds = combined;
		}

		this.addMessages(names, messages);
		// After every append the highlight goes back to item 0 and both indexes reset.
		if (!this.messageList.isEmpty()) {
			this.messageList.getItem(0).setColor(BaseMenuScreen.highlightColor, 2);
			this.selectedIndex = 0;
			this.cursor = 0;
		}

	}

	private void resetList() {
		this.pendingIds = null;
		this.selectedIndex = 0;
		this.cursor = 0;
		this.messageList.clear();
		this.popupMenu.setItemFlag((byte) 98, true);
	}

	/**
	 * reset and resetList clear the screen first; the list is cleared again only when entering
	 * state 3 from another state. appendList then fills it.
	 */
	public final void showListWithOptions(String[] names, String[] messages, int[] ids, boolean enableListTwo,
			boolean enableListOne, boolean hideLeftCommand) {
		this.reset();
		this.resetList();
		this.popupMenu.setItemFlag((byte) 98, false);
		if (this.state != 3) {
			BaseMenuScreen.title = Strings.get(80, null);
			this.state = 3;
			this.messageList.clear();
		}

		this.appendList(names, messages, ids);
		// Both options clear the flags on 51, 96 and 58; a single option clears 51 and its own
		// item.
		if (enableListTwo && enableListOne) {
			this.popupMenu.setItemFlag((byte) 51, false);
			this.popupMenu.setItemFlag((byte) 96, false);
			this.popupMenu.setItemFlag((byte) 58, false);
		} else if (enableListOne) {
			this.popupMenu.setItemFlag((byte) 51, false);
			this.popupMenu.setItemFlag((byte) 58, false);
		} else if (enableListTwo) {
			this.popupMenu.setItemFlag((byte) 51, false);
			this.popupMenu.setItemFlag((byte) 96, false);
		}

		this.sendCommand.setHidden(true);
		this.backCommand.setHidden(true);
		this.leftCommand.setHidden(hideLeftCommand);
	}

	/**
	 * Messages for a room with id -1 go straight into messageList. For other rooms they go to the
	 * canvas: for example, 6 messages are queued for paint to hand over, while 5 go out at once.
	 */
	public final synchronized void queueMessages(String[] names, String[] messages, int[] ids) {
		if (this.itemIds[this.currentIndex] == -1) {
			this.appendList(names, messages, ids);
		} else {
			int i;
			// Large batches are queued and handed to the canvas during painting
			if (messages.length > 5) {
				String[] merged;
				if (this.pendingNames == null) {
					this.pendingNames = new String[messages.length];
					this.pendingMessages = new String[messages.length];

					for (i = 0; i < messages.length; ++i) {
						// Null or blank messages leave an empty slot; the others are stored as one
						// "name: message" string.
						if (messages[i] != null && !messages[i].trim().equals("")) {
							this.pendingMessages[i] = names[i] + ": " + messages[i];
						}
					}

					this.pendingIndex = 0;
				} else {
					// Later batches are appended as raw messages, without the name prefix.
					merged = new String[this.pendingMessages.length + messages.length];
					System.arraycopy(this.pendingMessages, 0, merged, 0, this.pendingMessages.length);
					System.arraycopy(messages, 0, merged, this.pendingMessages.length, messages.length);
					this.pendingMessages = merged;
					// The names get an array of their own, the new ones behind the queued ones.
					merged = new String[this.pendingNames.length + names.length];
					System.arraycopy(this.pendingNames, 0, merged, 0, this.pendingNames.length);
					System.arraycopy(names, 0, merged, this.pendingNames.length, names.length);
					this.pendingNames = merged;
				}
			} else {
				for (i = 0; i < messages.length; ++i) {
					Game.canvas.addLine(names[i], messages[i]);
				}
			}

		}
	}

	/**
	 * Each message adds two items, its text and then its name, so on an empty list message k lands
	 * at index 2k and its name at 2k + 1. The first batch on an empty list also moves cursorY down
	 * by 10.
	 */
	private void addMessages(String[] names, String[] messages) {
		if (this.messageList.isEmpty()) {
			this.messageList.cursorY += 10;
		}

		for (int i = 0; i < messages.length; ++i) {
			synchronized (this) {
				this.messageList.addTextDefault(messages[i], Fonts.textStyle, true, -1);
				this.messageList.addTextDefault(names[i], Fonts.nameStyle, true, -1);
			}
		}

	}

	/**
	 * Touch input is ignored on this screen.
	 */
	public final void onPointerPressed(int x, int y) {
	}

	public final void onPointerDragged(int x, int y) {
	}

	public final void onPointerReleased(int x, int y) {
	}

	protected final void handleSpecialKey(int keyCode) throws IOException {
		// Key code 51 is the '3' key; it opens the highlighted room only when actionMode is 1, and
		// every other key goes to the base handler.
		if (keyCode == 51 && BaseMenuScreen.actionMode == 1) {
			byte index;
			if ((index = this.selectedIndex) >= 0 && index < this.itemIds.length) {
				this.currentIndex = this.selectedIndex;
				this.selectRoom(this.itemIds[index], true);
			}
		} else {
			super.handleSpecialKey(keyCode);
		}

	}

	/**
	 * Result 1 closes the dialog and drops the form. Result 0 sends the typed text, but blank text
	 * is ignored and the form stays open.
	 */
	public final void onCommand(int result) {
		if (result == 1) {
			Game.canvas.closeDialog();
			this.form = null;
		} else if (result == 0) {
			String text;
			if ((text = this.form.getTextValue(0)) != null && !text.trim().equals("")) {
				try {
					OutgoingMessage message = new OutgoingMessage(Codes.codes[56]);
					boolean replyToSelected = false;
					// The reply choice exists only when handleCommand added it, so without it the
					// post counts as not a reply.
					if (this.form.choiceGroups.size() > 0) {
						replyToSelected = this.form.getSelectedIndex(0) != 0;
					}

					// A plain post in a normal room sends byte 0 and id 0. A reply, or any post in
					// a room with id -1, sends byte 1 and selectedId, which is -1 when nothing was
					// highlighted.
					if (!replyToSelected && this.itemIds[this.currentIndex] != -1) {
						message.putByte((byte) 0);
						message.putInt(0);
					} else {
						message.putByte((byte) 1);
						message.putInt(this.selectedId);
					}

					message.putString(text);
					Logger.connection.send(message);
					// After a successful send, the form is closed through the same path as result
					// 1.
					this.onCommand(1);
				} catch (Exception e) {
					Logger.log("onCommand: " + e.getMessage());
				}
			}

		}
	}

	/**
	 * Only states 3 and 4 can yield a value. A missing item at the cursor falls through to the
	 * default, which returns -1.
	 */
	protected final int getSelectedValue() {
		switch (this.state) {
		case 1:
			return -1;
		case 2:
			return -1;
		case 3:
		case 4:
			if (this.messageList.getItem(this.cursor) != null) {
				return this.messageList.getItem(this.cursor).getSelectability();
			}
		default:
			return -1;
		}
	}

	public final void onChoiceChanged(int i) {
	}

	public final void onAlertClosed() {
	}
}
