/*
 * Checks the chat's list and paint rules using ChatTest's helpers and server. deliver sends
 * message 284: a count byte, then one entry per id, named prefix plus id, with text "t" plus id.
 * shown waits for an exact number of rows in messageList. handed paints the chat and takes the
 * lines it handed to Game's private chatLines, clearing them on each poll.
 */
package garmelix.ui.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import garmelix.TestServer;
import garmelix.actor.Game;
import garmelix.text.Strings;

/** The chat's rules: appendList (room -1), the paint queue (other rooms), the blank text. */
public class ChatRulesTest {

    static void deliver(String prefix, int first, int count) throws Exception {
        TestServer.Body b = new TestServer.Body();
        b.writeByte(count);
        for (int i = first; i < first + count; i++) {
            // Each entry shows as two rows, its name and its text, so n entries make 2n rows.
            ChatTest.entry(b, prefix + i, "t" + i, i);
        }
        ChatTest.server.send(284, 0, b.bytes());
    }

    static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not its superclasses, so the
        // field must be declared there.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Waits for this many lines in the list; returns them. */
    static String shown(final ChatScreen chat, final int lines) throws Exception {
        TestServer.until(lines + " lines", new TestServer.Check() {
            // An exact count: row lines - 1 must exist and row lines must not, so a longer list
            // does not pass.
            public boolean ok() { return chat.messageList.getItem(lines - 1) != null && chat.messageList.getItem(lines) == null; }
        });
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < lines; i++) {
            texts.add(chat.messageList.getItem(i).getText());
        }
        return texts.toString();
    }

    @Test
    public void appendListPutsTheNewestBatchOnTopAndRestartsPast15Ids() throws Exception {
        ChatScreen chat = ChatTest.open(-1, 5);
        ChatTest.choose(chat, -1, 0, 0);
        ChatTest.server.send(283, 1, new byte[] {4, 0}); // the empty inbox
        ChatTest.await(chat, 3);
        deliver("a", 1, 2);
        deliver("b", 3, 1);
        // The newest batch sits above older ones, with each batch in delivery order: b3 above a2
        // above a1.
        assertEquals("[b3, t3, a2, t2, a1, t1]", shown(chat, 6));
        deliver("c", 4, 12);
        deliver("d", 16, 1); // 16 ids held: the next batch restarts the list
        // Ids 1 to 16 make 16 entries, so 32 rows. The next batch, e17, then restarts the list
        // with only its own 2 rows.
        shown(chat, 32);
        deliver("e", 17, 1);
        assertEquals("[e17, t17]", shown(chat, 2));
    }

    /** Paints the chat and takes the canvas chat lines. */
    static String handed(final ChatScreen chat, final int count) throws Exception {
        final List<String> lines = new ArrayList<String>();
        final Vector<?> chatLines = (Vector<?>) field(Game.canvas, "chatLines");
        TestServer.until(count + " chat lines", new TestServer.Check() {
            public boolean ok() {
                chat.paint(Image.createImage(9, 9).getGraphics());
                // Locks chatLines while reading and clearing it. Lines from earlier polls build up
                // in lines, so the check passes once count have been collected in total.
                synchronized (chatLines) {
                    for (Object o : chatLines) {
                        String[] line = (String[]) o;
                        // Each line is {name, text}. An empty name shows the text alone.
                        lines.add(line[0].length() > 0 ? line[0] + ": " + line[1] : line[1]);
                    }
                    Game.canvas.resetView(); // clears them
                }
                return lines.size() >= count;
            }
        });
        return lines.toString();
    }

    @Test
    public void largeBatchesReachTheChatLinesWholeAndInOrderAndTheQueueEmpties() throws Exception {
        final ChatScreen chat = ChatTest.open(7, 8);
        ChatTest.choose(chat, 7, 0, 0);
        Game.canvas.resetView();
        deliver("a", 1, 7);
        assertEquals("[a1: t1, a2: t2, a3: t3, a4: t4, a5: t5, a6: t6, a7: t7]", handed(chat, 7));
        chat.paint(Image.createImage(9, 9).getGraphics());
        // Once every line has been handed over, the next paint leaves pendingMessages null.
        assertNull(field(chat, "pendingMessages"));
        // a batch while one waits
        deliver("b", 1, 6);
        deliver("c", 7, 6);
        TestServer.until("both queued", new TestServer.Check() {
            public boolean ok() throws Exception {
                Object queue = field(chat, "pendingMessages");
                // Two batches of 6 arrive while the first waits, so the queue holds all 12
                // entries, which are then handed over whole and in order.
                return queue != null && ((String[]) queue).length == 12;
            }
        });
        assertEquals("[b1: t1, b2: t2, b3: t3, b4: t4, b5: t5, b6: t6, c7: t7, c8: t8, c9: t9, c10: t10, "
                + "c11: t11, c12: t12]", handed(chat, 12));
    }

    @Test
    public void aBlankTextIsNotSentAndTheFormStaysUntilBack() throws Exception {
        ChatScreen chat = ChatTest.open(7, 8);
        ChatTest.choose(chat, 7, 0, 0);
        TestServer.Body b = new TestServer.Body();
        b.writeByte(0); b.writeByte(1);
        ChatTest.entry(b, "Anna", "level 3", 2001);
        ChatTest.server.send(283, 0, b.bytes());
        ChatTest.await(chat, 4);
        ChatTest.openForm(chat, 2);
        ((TextField) chat.form.form.get(1)).setString("   ");
        ChatTest.fire(chat, Strings.get(129));
        assertFalse(ChatTest.server.arrives(56, 700));
        assertNotNull(chat.form);
        ChatTest.fire(chat, Strings.get(34));
        assertNull(chat.form);
    }
}
