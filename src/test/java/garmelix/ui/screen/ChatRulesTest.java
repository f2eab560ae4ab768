package garmelix.ui.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import garmelix.TestServer;
import garmelix.actor.Game;
import garmelix.text.Strings;

/**
 * The rules the chat job rests on: appendList's order and its reset past 15 ids (room -1), the
 * paint queue that hands large batches to the canvas chat lines (other rooms), and the blank
 * text that is not sent.
 */
public class ChatRulesTest {

    /** Delivers a batch (284) of names prefix + i and texts text + i, i from first. */
    static void deliver(String prefix, int first, int count) throws Exception {
        TestServer.Body b = new TestServer.Body();
        b.writeByte(count);
        for (int i = first; i < first + count; i++) {
            ChatTest.entry(b, prefix + i, "text" + i, i);
        }
        ChatTest.server.send(284, 0, b.bytes());
    }

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The lines the list shows, top to bottom. */
    static List<String> shown(ChatScreen chat) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; chat.messageList.getItem(i) != null; i++) {
            texts.add(chat.messageList.getItem(i).getText());
        }
        return texts;
    }

    @Test
    public void appendListPutsTheNewestBatchOnTopAndRestartsPast15Ids() throws Exception {
        final ChatScreen chat = ChatTest.open(new int[] {-1, 5}, new String[] {"Mail", "Bar"});
        ChatTest.choose(chat, -1, 0, 0);
        TestServer.Body inbox = new TestServer.Body();
        inbox.writeByte(4); inbox.writeByte(0);
        ChatTest.server.send(283, 1, inbox.bytes()); // the empty inbox (state 3)
        TestServer.until("inbox", new TestServer.Check() {
            public boolean ok() { return chat.state == 3; }
        });
        deliver("a", 1, 2);
        deliver("b", 3, 1);
        TestServer.until("two batches", new TestServer.Check() {
            public boolean ok() { return shown(chat).size() == 6; }
        });
        assertEquals("[b3, text3, a2, text2, a1, text1]", shown(chat).toString());
        deliver("c", 4, 12); // 15 ids held: still kept
        deliver("d", 16, 1); // 16 held: kept, the next batch restarts the list
        TestServer.until("16 messages", new TestServer.Check() {
            public boolean ok() { return shown(chat).size() == 32; }
        });
        assertEquals("d16", shown(chat).get(0));
        deliver("e", 17, 1);
        TestServer.until("a new list", new TestServer.Check() {
            public boolean ok() { return shown(chat).size() == 2; }
        });
        assertEquals("[e17, text17]", shown(chat).toString());
    }

    /** Paints the chat and takes the canvas chat lines it was handed, until there are count. */
    static List<String> handed(final ChatScreen chat, final int count) throws Exception {
        final List<String> lines = new ArrayList<String>();
        final Vector<?> chatLines = (Vector<?>) field(Game.canvas, "chatLines");
        final Vector<?> times = (Vector<?>) field(Game.canvas, "chatTimes");
        final Image image = Image.createImage(240, 320);
        TestServer.until(count + " chat lines", new TestServer.Check() {
            public boolean ok() {
                chat.paint(image.getGraphics());
                synchronized (chatLines) {
                    for (Object o : chatLines) {
                        String[] line = (String[]) o;
                        lines.add(line[0].length() > 0 ? line[0] + ": " + line[1] : line[1]);
                    }
                    chatLines.removeAllElements();
                    times.removeAllElements();
                }
                return lines.size() >= count;
            }
        });
        return lines;
    }

    @Test
    public void largeBatchesReachTheChatLinesWholeAndInOrderAndTheQueueEmpties() throws Exception {
        final ChatScreen chat = ChatTest.open(new int[] {7, 8}, new String[] {"Trade", "Bar"});
        ChatTest.choose(chat, 7, 0, 0);
        Game.canvas.resetView();
        deliver("a", 1, 7);
        assertEquals("[a1: text1, a2: text2, a3: text3, a4: text4, a5: text5, a6: text6, a7: text7]",
                handed(chat, 7).toString());
        chat.paint(Image.createImage(240, 320).getGraphics());
        assertNull(field(chat, "pendingMessages"));
        // a second large batch while the first still waits joins the queue behind it
        Game.canvas.resetView();
        deliver("b", 1, 6);
        TestServer.until("first batch queued", new TestServer.Check() {
            public boolean ok() throws Exception { return field(chat, "pendingMessages") != null; }
        });
        deliver("c", 7, 6);
        TestServer.until("second batch queued", new TestServer.Check() {
            public boolean ok() throws Exception { return ((String[]) field(chat, "pendingMessages")).length == 12; }
        });
        List<String> lines = handed(chat, 12);
        assertEquals("[b1: text1, b2: text2, b3: text3, b4: text4, b5: text5, b6: text6, "
                + "c7: text7, c8: text8, c9: text9, c10: text10, c11: text11, c12: text12]", lines.toString());
    }

    @Test
    public void aBlankTextIsNotSentAndTheFormStaysUntilBack() throws Exception {
        final ChatScreen chat = ChatTest.open(new int[] {7, 8}, new String[] {"Trade", "Bar"});
        ChatTest.choose(chat, 7, 0, 0);
        TestServer.Body b = new TestServer.Body();
        b.writeByte(0); b.writeByte(1);
        ChatTest.entry(b, "Anna", "level 3", 2001);
        ChatTest.server.send(283, 0, b.bytes()); // the players (state 4)
        TestServer.until("players", new TestServer.Check() {
            public boolean ok() { return chat.state == 4 && chat.messageList.getItem(1) != null; }
        });
        TestServer.key(-6); // the left menu, on 81 (write)
        TestServer.key(-5);
        TestServer.until("form", new TestServer.Check() {
            public boolean ok() { return chat.form != null; }
        });
        ((TextField) chat.form.form.get(1)).setString("   ");
        ChatTest.fire(chat, Strings.get(129));
        assertFalse(ChatTest.server.arrives(56, 700));
        assertNotNull(chat.form);
        ChatTest.fire(chat, Strings.get(34));
        assertNull(chat.form);
    }
}
