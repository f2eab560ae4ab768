/*
 * Drives the chat screen through the TestServer, with the static server shared by every helper.
 * open sends the player when none is active, then sends rooms (281) and waits for state 1. choose
 * presses '3' until the 57 request names the wanted room, then sends that room's counts (282) and
 * waits for state 2. The test asks for the list (58), receives two entries (283) and waits for
 * state 3. It then sends the id of the entry under the cursor (88) and writes a reply through the
 * form, whose 56 body it checks. open must run before choose or await, because it sets server.
 */
package garmelix.ui.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.DataInputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import garmelix.TestServer;
import garmelix.actor.Game;
import garmelix.game.unit.Player;
import garmelix.text.Strings;

/** The chat's rooms (281), counts (282) and list (283); a message written (56). */
public class ChatTest {
    /**
     * Set by open and read by choose and the test, so open has to run first.
     */
    static TestServer server;

    /** Opens the chat (unless open) and sends it these rooms, named "R" + id. */
    static ChatScreen open(int... ids) throws Exception {
        server = TestServer.start();
        // With an active player, the 200 and 280 messages are skipped. Otherwise the reply to 280
        // is message 60, and its sub must be 61 before the rooms are sent.
        if (Player.instance == null || !Player.instance.active) {
            TestServer.Body p = new TestServer.Body();
            p.writeInt(1001); p.str("Hero"); p.writeShort(5); p.writeByte(4); p.writeByte(6); p.writeByte(0);
            server.send(200, 0, p.bytes());
            server.send(280, 0, new byte[0]);
            assertEquals(61, server.await(60).sub);
        }
        ChatScreen chat = ChatScreen.getInstance();
        // Resetting the state keeps a state left by an earlier run from satisfying the wait for 1
        // before the 281 rooms are handled.
        chat.state = 0;
        TestServer.Body b = new TestServer.Body();
        // Body: a count byte, then an int id and a string name for each room. For open(1, -1) that
        // is 2, then 1 "R1", then -1 "R-1".
        b.writeByte(ids.length);
        for (int i = 0; i < ids.length; i++) {
            b.writeInt(ids[i]); b.str("R" + ids[i]);
        }
        server.send(281, 0, b.bytes());
        await(chat, 1);
        return chat;
    }

    /** Key '3' (and down) until the room chosen (57) is this one; its counts arrive. */
    static void choose(ChatScreen chat, int id, int first, int second) throws Exception {
        // Each '3' makes the screen send 57 with its current room id. When the id is not the one
        // wanted, key -2 moves down and the loop tries again, up to five times. After the up key
        // at 103 wraps to -1, the first 57 carries -1 and the second carries 1.
        for (int i = 0; i < 5; i++) {
            TestServer.key('3');
            TestServer.Msg m = server.await(57);
            assertEquals(57, m.sub);
            if (m.in().readInt() == id) {
                break;
            }
            TestServer.key(-2);
        }
        // The counts are two ints, and handling them moves the screen to state 2.
        TestServer.Body b = new TestServer.Body();
        b.writeInt(first); b.writeInt(second);
        server.send(282, 0, b.bytes());
        await(chat, 2);
    }

    /** The reader changes the chat holding its lock. */
    static void await(final ChatScreen chat, final int state) throws Exception {
        // The state and the current screen are read inside synchronized (chat), so the check sees
        // them only between the reader's locked updates.
        TestServer.until("state " + state, new TestServer.Check() {
            public boolean ok() {
                synchronized (chat) {
                    return chat.state == state && Game.canvas.currentScreen == chat;
                }
            }
        });
    }

    /**
     * An entry's layout is name, text, then int id.
     */
    static void entry(TestServer.Body b, String name, String text, int id) throws Exception {
        b.str(name); b.str(text); b.writeInt(id);
    }

    /** Opens the form with the left menu's first entry, 81. */
    static void openForm(final ChatScreen chat, final int items) throws Exception {
        // -6 opens the left menu and -5 takes its first entry. The wait ends only once the form
        // holds the expected number of items.
        TestServer.key(-6);
        TestServer.key(-5);
        TestServer.until("form", new TestServer.Check() {
            public boolean ok() { return chat.form != null && chat.form.form.size() == items; }
        });
    }

    static void fire(ChatScreen chat, String label) throws Exception {
        // getCommands is not public, so reflection reaches the Vector of the form's commands. The
        // matching command is passed to the chat form's own commandAction, as the phone would pass
        // it. With no label match, the AssertionError names the label.
        java.lang.reflect.Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        for (Object c : (java.util.Vector<?>) m.invoke(chat.form.form)) {
            if (((Command) c).getLabel().equals(label)) {
                chat.form.commandAction((Command) c, chat.form.form);
                return;
            }
        }
        throw new AssertionError(label);
    }

    @Test
    public void roomsArriveARoomIsChosenAndAMessageIsWrittenAndSent() throws Exception {
        final ChatScreen chat = open(1, -1);
        TestServer.key(-1); // wraps to the last room; down wraps back
        choose(chat, 1, 7, 5);
        assertEquals("R1", BaseMenuScreen.title);
        // On row 0 this sends 58 with the byte 0.
        TestServer.key(-6); // the left menu's one command, 81, on row 0
        assertEquals(0, server.await(58).in().readByte());
        TestServer.Body b = new TestServer.Body();
        // The second header byte, 2, matches the two entries that follow. The message goes out
        // with sub 1.
        b.writeByte(4); b.writeByte(2);
        entry(b, "\\id21 Anna", "Hi", 21);
        entry(b, "\\id22 Boris", "See you", 22);
        server.send(283, 1, b.bytes());
        await(chat, 3);
        // The second entry sent is at index 0, and its "\\id22 " prefix does not show in the
        // item's text.
        assertEquals("Boris", chat.messageList.getItem(0).getText());
        TestServer.key(-2);
        // One step down puts the cursor on Anna's entry.
        TestServer.until("down to Anna", new TestServer.Check() {
            public boolean ok() { return "Anna".equals(chat.messageList.getItem(chat.cursor).getText()); }
        });
        // the marked command (88) sends the id of the entry under the cursor
        java.lang.reflect.Field marked = ChatScreen.class.getDeclaredField("sendCommand");
        marked.setAccessible(true);
        chat.executeItem((UnitInfo) marked.get(chat));
        assertEquals(21, server.await(88).in().readInt());
        // The form has two items: the choice group at index 0 and the text field at index 1.
        openForm(chat, 2);
        ((ChoiceGroup) chat.form.form.get(0)).setSelectedIndex(1, true); // reply
        ((TextField) chat.form.form.get(1)).setString("hello");
        // Strings.get(129) is the send command's label. The 56 body read back is the byte 1 (the
        // index chosen), then id 21, then "hello", and the form is null afterwards.
        fire(chat, Strings.get(129));
        DataInputStream sent = server.await(56).in();
        assertEquals(1, sent.readByte());
        assertEquals(21, sent.readInt());
        assertEquals("hello", sent.readUTF());
        assertNull(chat.form);
    }
}
