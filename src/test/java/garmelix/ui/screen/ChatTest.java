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
import garmelix.game.unit.Unit2;
import garmelix.text.Strings;

/**
 * Job 8: the chat opens on the server's order (280), shows its rooms (281), a chosen room's
 * counts (282) and list (283), and a message written in its form goes to the server (56).
 */
public class ChatTest {
    static TestServer server;

    /** Opens the chat (280, its open request 60 / 61) and sends it these rooms (281). */
    static ChatScreen open(int[] ids, String[] names) throws Exception {
        server = TestServer.start();
        if (Unit2.instance == null || !Unit2.instance.active) {
            TestServer.Body player = new TestServer.Body();
            player.writeInt(1001); player.str("Hero"); player.writeShort(5); player.writeByte(4); player.writeByte(6); player.writeByte(0);
            server.send(200, 0, player.bytes());
            server.send(280, 0, new byte[0]);
            assertEquals(61, server.await(60).sub);
        }
        final ChatScreen chat = ChatScreen.getInstance();
        chat.state = 0;
        TestServer.Body rooms = new TestServer.Body();
        rooms.writeByte(ids.length);
        for (int i = 0; i < ids.length; i++) {
            rooms.writeInt(ids[i]); rooms.str(names[i]);
        }
        server.send(281, 0, rooms.bytes());
        TestServer.until("rooms", new TestServer.Check() {
            public boolean ok() { return chat.state == 1 && Game.canvas.currentScreen == chat; }
        });
        return chat;
    }

    /** Key '3' until the room chosen (57 / 57) is this one, then its counts arrive (282). */
    static void choose(final ChatScreen chat, int id, int first, int second) throws Exception {
        for (int i = 0; i < 5; i++) {
            TestServer.key('3');
            TestServer.Msg m = server.await(57);
            assertEquals(57, m.sub);
            if (m.in().readInt() == id) {
                break;
            }
            TestServer.key(-2);
        }
        TestServer.Body b = new TestServer.Body();
        b.writeInt(first); b.writeInt(second);
        server.send(282, 0, b.bytes());
        TestServer.until("details", new TestServer.Check() {
            public boolean ok() { return chat.state == 2; }
        });
    }

    /** A list entry or delivered message: name, text, id. */
    static void entry(TestServer.Body b, String name, String text, int id) throws Exception {
        b.str(name); b.str(text); b.writeInt(id);
    }

    /** Runs the form's command with this label, as its soft key does. */
    static void fire(ChatScreen chat, String label) throws Exception {
        java.lang.reflect.Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (java.util.Vector<?>) commands.invoke(chat.form.form)) {
            if (((Command) c).getLabel().equals(label)) {
                chat.form.commandAction((Command) c, chat.form.form);
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    @Test
    public void roomsArriveARoomIsChosenAndAMessageIsWrittenAndSent() throws Exception {
        final ChatScreen chat = open(new int[] {1, -1}, new String[] {"General", "Mail"});
        TestServer.paint();
        TestServer.key(-1); // up from the first room wraps to the last
        choose(chat, -1, 2, 0);
        assertEquals("Mail", BaseMenuScreen.title);
        TestServer.key('#'); // back to the room list (57 / 0, room -100)
        assertEquals(-100, server.await(57).in().readInt());
        choose(chat, 1, 7, 5);
        assertEquals("General", BaseMenuScreen.title);
        TestServer.key(-6); // the left soft key runs its one command, 81 on the first row
        DataInputStream list = server.await(58).in();
        assertEquals(0, list.readByte());
        TestServer.Body b = new TestServer.Body();
        b.writeByte(4); b.writeByte(2);
        entry(b, "\\id21 Anna", "\\id2001 Good morning", 21);
        entry(b, "\\id22 Boris", "See you", 22);
        server.send(283, 1, b.bytes());
        TestServer.until("messages", new TestServer.Check() {
            public boolean ok() { return chat.state == 3 && chat.messageList.getItem(3) != null; }
        });
        assertEquals("Boris", chat.messageList.getItem(0).getText());
        TestServer.key(-2); // down to the next name
        TestServer.until("down to Anna", new TestServer.Check() {
            public boolean ok() { return "Anna".equals(chat.messageList.getItem(chat.cursor).getText()); }
        });
        TestServer.key(-6); // opens the left menu on its first entry, 81 (reply)
        TestServer.key(-5);
        TestServer.until("form", new TestServer.Check() {
            public boolean ok() { return chat.form != null; }
        });
        ((ChoiceGroup) chat.form.form.get(0)).setSelectedIndex(1, true); // reply to Anna
        ((TextField) chat.form.form.get(1)).setString("hello");
        fire(chat, Strings.get(129));
        DataInputStream sent = server.await(56).in();
        assertEquals(1, sent.readByte());
        assertEquals(21, sent.readInt());
        assertEquals("hello", sent.readUTF());
        assertNull(chat.form);
    }
}
