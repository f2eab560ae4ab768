/*
 * Each test starts a fresh TestServer and waits until the display shows the canvas. It then sends
 * a menu (203), a text with links (204) or a form (207), and answers with keys or with the form's
 * ok command. arrive waits for a new TextMenuScreen and paints it, so the rows are laid out before
 * keys arrive. choice returns the int of the next 50. The form tests compare the 120 body byte for
 * byte.
 */
package garmelix.ui.screen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import garmelix.TestServer;
import garmelix.actor.Game;

/**
 * The main menu (1, 203), a text with links (204) and a form (207) arrive from the
 * server; a chosen row or link goes back as 50, the form's OK as the message the form names.
 */
public class MenuTest {
    /**
     * Each test gets its own server from start.
     */
    private TestServer server;

    private void start() throws Exception {
        server = TestServer.start();
        TestServer.until("the canvas", new TestServer.Check() {
            public boolean ok() { return display().getCurrent() == Game.canvas; }
        });
    }

    private void arrive(int cmd, TestServer.Body body) throws Exception {
        // Holding the previous screen keeps it from ending the wait, so only a newly arrived
        // TextMenuScreen does.
        final Object before = Game.canvas.currentScreen;
        server.send(cmd, 0, body.bytes());
        TestServer.until("screen " + cmd, new TestServer.Check() {
            public boolean ok() { return Game.canvas.currentScreen instanceof TextMenuScreen && Game.canvas.currentScreen != before; }
        });
        TestServer.paint();
    }

    private int choice() throws Exception { return server.await(50).in().readInt(); }

    private static void keys(int... codes) {
        for (int code : codes) {
            TestServer.key(code);
        }
    }

    private TestServer.Body menu(String[] rows, int[] values) throws Exception {
        start();
        // Body: a title, a heading, a row count byte, then for each row a string and an int value.
        // str returns the Body, so calls chain.
        TestServer.Body b = new TestServer.Body().str("Menu").str("Main menu");
        b.writeByte(rows.length);
        for (int i = 0; i < rows.length; i++) {
            b.str(rows[i]).writeInt(values[i]);
        }
        return b;
    }

    @Test
    public void theMapsMenuCommandGetsTheMenuAndAChosenRowSendsItsValue() throws Exception {
        TestServer.Body menu = menu(new String[] {"Army", "Bag", "News"}, new int[] {1, 3, 14});
        Game.canvas.closeScreen();
        // With no screen open, -6 on the map sends message 1 with an empty body.
        TestServer.key(-6);
        assertEquals(0, server.await(1).body.length);
        arrive(203, menu);
        // With three rows, the third down stays on "News", so 14 is sent. Three ups then reach
        // "Army", which sends 1.
        keys(-2, -2, -2, -6); // the third down stays on the last row
        assertEquals(14, choice());
        keys(-1, -1, -1, -6);
        assertEquals(1, choice());
    }

    @Test
    public void aRowWithANegativeValueOffersNoChoice() throws Exception {
        // The -1 row sends nothing within 500 ms, and the row below it sends 3.
        arrive(203, menu(new String[] {"Heading", "Bag"}, new int[] {-1, 3}));
        TestServer.key(-6);
        assertFalse(server.arrives(50, 500));
        keys(-2, -6);
        assertEquals(3, choice());
    }

    @Test
    public void aChosenLinkOfATextSendsItsId() throws Exception {
        start();
        // "\\id7 this\\id0" marks a link with id 7. The first -6 sends 7, and one down moves to
        // link 9.
        arrive(204, new TestServer.Body().str("News").str("News")
                .str("\f1Today\nRead \\id7 this\\id0  or\n\\id9 that\\id0 ."));
        TestServer.key(-6);
        assertEquals(7, choice());
        keys(-2, -6);
        assertEquals(9, choice());
    }

    /** Sends a form replying 120/3 (ranges 4 and 7 from 0 to 5 at items 0-2, 3-5; choices 5 at 6; text 6 at 7). */
    private Form form(final String title) throws Exception {
        start();
        // Body: the title, the reply message 120, the sub 3 and an item count byte 4. Each item
        // then starts with a short whose high byte is its kind and low byte its id. Kind 1 is a
        // label with a long upper bound, which makes two fields. Kind 2 is a label with an option
        // count and, for each option, a string and a selected byte. Kind 3 is a label with its
        // initial text.
        TestServer.Body b = new TestServer.Body().str(title);
        b.writeShort(120);
        b.writeShort(3);
        b.writeByte(4);
        b.writeShort(0x0104); // kind 1, id 4
        b.str("Level").writeLong(5);
        b.writeShort(0x0107);
        b.str("Age").writeLong(5);
        b.writeShort(0x0205);
        b.str("Race").writeByte(3);
        b.str("A").writeByte(1);
        b.str("B").writeByte(0);
        b.str("C").writeByte(0);
        b.writeShort(0x0306);
        b.str("Name").str("");
        server.send(207, 0, b.bytes());
        TestServer.until("form", new TestServer.Check() {
            public boolean ok() { return display().getCurrent() instanceof Form && title.equals(display().getCurrent().getTitle()); }
        });
        return (Form) display().getCurrent();
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
    }

    /** Chooses the form's OK command, as the phone does. */
    private static void ok(Form form) throws Exception {
        java.lang.reflect.Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        // Any command labelled "ok" is passed to the display's commandAction, as a phone key would
        // pass it.
        for (Object c : (Vector) commands.invoke(form)) {
            if ("ok".equals(((Command) c).getLabel())) {
                display().commandAction((Command) c, form);
            }
        }
    }

    @Test
    public void theFormsOkSendsARangeTheChosenOptionsAndTheTrimmedText() throws Exception {
        Form form = form("Search");
        ((TextField) form.get(1)).setString("10");
        ((TextField) form.get(2)).setString("20");
        ((ChoiceGroup) form.get(6)).setSelectedFlags(new boolean[] {false, true, true});
        ((TextField) form.get(7)).setString("  Grom ");
        ok(form);
        TestServer.Msg m = server.await(120);
        assertEquals(3, m.sub);
        // Range 4 is sent as its id and the two ints typed. Range 7 was left as it arrived, and
        // writeLong(5) has the same bytes as the ints 0 and 5. Then come the choice id 5, 2
        // options chosen at indices 1 and 2, the text id 6 and "Grom" with its spaces trimmed.
        TestServer.Body want = new TestServer.Body();
        want.write(4);
        want.writeInt(10);
        want.writeInt(20);
        want.write(7);
        want.writeLong(5);
        want.write(new byte[] {5, 2, 1, 2, 6});
        want.str("Grom");
        assertArrayEquals(want.bytes(), m.body);
        // Once ok is handled, the display returns to the canvas.
        TestServer.until("the canvas again", new TestServer.Check() {
            public boolean ok() { return display().getCurrent() == Game.canvas; }
        });
    }

    @Test
    public void aRangeNotRisingAnEmptyRangeFieldAndABlankTextAreLeftOut() throws Exception {
        Form form = form("Left out");
        ((TextField) form.get(1)).setString("20");
        ((TextField) form.get(2)).setString("10");
        // The numeric field rejects "1.5" with IllegalArgumentException and keeps "20".
        try {
            ((TextField) form.get(1)).setString("1.5");
        } catch (IllegalArgumentException aLevelTakesNoFraction) {
        }
        ((TextField) form.get(5)).setString("");
        ((ChoiceGroup) form.get(6)).setSelectedFlags(new boolean[3]);
        ((TextField) form.get(7)).setString("   ");
        ok(form);
        // Range 4 falls from 20 to 10 and range 7 has an empty field, so both are left out, and so
        // is the blank text. The choice 5 is still sent with a count of 0.
        assertArrayEquals(new byte[] {5, 0}, server.await(120).body);
    }
}
