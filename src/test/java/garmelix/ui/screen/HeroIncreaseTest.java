/*
 * Tests the skills screen. One player and one stat list (270) are sent once for the class. Each
 * open then sends 271, which carries a point pool and, for each primary stat, the secondary stats
 * one point changes. The tests press keys and read back the 53 selection or the dialog text. keys
 * waits on a callSerially runnable, so assertions run only after the pressed keys are handled.
 * dialogs and dialog reach Game's private dialog Vector by reflection.
 */
package garmelix.ui.screen;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;

import garmelix.Main2;
import garmelix.TestServer;
import garmelix.actor.Game;
import garmelix.text.Strings;

/**
 * The skills screen (HeroIncrease, messages 270 and 271) spends stat points with the keys
 * and sends the selection (53); its rules: the pool limits, the free mode, the groups, the confirm.
 */
public class HeroIncreaseTest {
    /**
     * Key codes as TestServer.key passes them. In these tests, LEFT switches the current row
     * between moving and editing, UP and DOWN move or change points, and RIGHT confirms or closes
     * a dialog.
     */
    static final int LEFT = -6, RIGHT = -7, UP = -1, DOWN = -2;
    static TestServer server;

    @BeforeClass
    public static void start() throws Exception {
        // The single static server serves every test in the class, because start runs only once.
        server = TestServer.start();
        TestServer.Body p = new TestServer.Body();
        p.writeInt(1001); p.str("Hero"); p.writeShort(5); p.writeByte(4); p.writeByte(6); p.writeByte(0);
        server.send(200, 0, p.bytes());
        TestServer.Body s = new TestServer.Body();
        // Two lists, each a count byte followed by an id byte, a name and a short amount:
        // primaries 1 to 3, then secondaries 10 to 12. In free mode, Defence at 1 lets Agility
        // lose only one point.
        s.writeByte(3); stat(s, 1, "Strength", 5); stat(s, 2, "Agility", 4); stat(s, 3, "Magic", 0);
        s.writeByte(3); stat(s, 10, "Attack", 12); stat(s, 11, "Defence", 1); stat(s, 12, "Mana", 5);
        server.send(270, 0, s.bytes());
    }

    static void stat(TestServer.Body b, int id, String name, int amount) throws Exception {
        b.writeByte(id); b.str(name); b.writeShort(amount);
    }

    /** Opens the screen; a point of Strength gives Attack +2, Agility Defence +1 Attack +1, Magic Mana +3. */
    static HeroIncrease open(boolean free, int points) throws Exception {
        // Closing any earlier screen first keeps a HeroIncrease left by a previous test from
        // ending the wait at once.
        Game.canvas.closeScreen();
        TestServer.Body b = new TestServer.Body();
        // The body is a short pool, then a byte with 3 groups. Each group is an effect count, then
        // for each effect a stat byte and a short gain per point. Magic's group is 12 with +3, so
        // three points raise Mana by 9.
        b.writeShort(points); b.writeByte(3);
        b.writeByte(1); b.writeByte(10); b.writeShort(2);
        b.writeByte(2); b.writeByte(11); b.writeShort(1); b.writeByte(10); b.writeShort(1);
        b.writeByte(1); b.writeByte(12); b.writeShort(3);
        // Sub 1 opens the screen in free mode, and sub 0 in normal mode.
        server.send(271, free ? 1 : 0, b.bytes());
        TestServer.until("the skills screen", new TestServer.Check() {
            public boolean ok() { return Game.canvas.currentScreen instanceof HeroIncrease; }
        });
        return (HeroIncrease) Game.canvas.currentScreen;
    }

    /** Presses the keys and waits until the phone has handled them. */
    static void keys(int... codes) throws Exception {
        for (int code : codes) {
            TestServer.key(code);
        }
        final boolean[] done = {false};
        // The runnable is queued behind the key events, so done becomes true only after they are
        // processed.
        Display.getDisplay(Main2.instance).callSerially(new Runnable() {
            public void run() { done[0] = true; }
        });
        TestServer.until("the keys handled", new TestServer.Check() {
            public boolean ok() { return done[0]; }
        });
    }

    static Vector dialogs() throws Exception {
        Field f = Game.class.getDeclaredField("dialogs");
        f.setAccessible(true);
        return (Vector) f.get(Game.canvas);
    }

    /** The text of the dialog shown, "" when there is none. */
    static String dialog() throws Exception {
        Vector d = dialogs();
        if (d.isEmpty()) {
            return "";
        }
        // The dialog's private "box" field is read by reflection. Only TextLabel items add text,
        // and other items add "".
        Field f = d.elementAt(0).getClass().getDeclaredField("box");
        f.setAccessible(true);
        garmelix.actor.MessageBox box = (garmelix.actor.MessageBox) f.get(d.elementAt(0));
        StringBuffer text = new StringBuffer();
        for (int i = 0; box.getItem(i) != null; i++) {
            text.append(box.getItem(i) instanceof TextLabel ? ((TextLabel) box.getItem(i)).text : "");
        }
        return text.toString();
    }

    /** The 53 sent: the change per primary stat, in their order (ids 1, 2, 3). */
    static String selection() throws Exception {
        DataInputStream in = server.await(53).in();
        StringBuffer s = new StringBuffer();
        // Body: a count byte, then for each stat a short id and a short change, shown as
        // "id:change".
        for (int n = in.readByte(), i = 0; i < n; i++) {
            s.append(in.readShort()).append(':').append(in.readShort()).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    public void pointsSpentWithTheKeysAreSentAndTheScreenCloses() throws Exception {
        open(false, 2);
        // DOWN moves to Agility, LEFT starts editing, and the two UPs spend the whole pool, giving
        // "2:2".
        keys(DOWN, LEFT, UP, UP, RIGHT);
        assertEquals("1:0 2:2 3:0", selection());
        assertNull(Game.canvas.currentScreen);
    }

    @Test
    public void aFullOrEmptyPoolShowsItsAlertAndChangesNothing() throws Exception {
        open(false, 1);
        // With nothing spent, taking a point from Strength raises the 137 alert.
        keys(LEFT, DOWN);
        assertTrue(dialog(), dialog().indexOf(Strings.get(137)) >= 0);
        // After the alert closes, one UP spends the single point, and the second UP raises the 136
        // alert.
        keys(RIGHT, UP, UP);
        assertTrue(dialog(), dialog().indexOf(Strings.get(136)) >= 0);
        keys(RIGHT);
        assertEquals(0, dialogs().size());
        keys(RIGHT);
        assertEquals("1:1 2:0 3:0", selection());
    }

    @Test
    public void aPointChangesTheSecondaryStatsOfItsGroup() throws Exception {
        HeroIncrease screen = open(false, 3);
        // valueRows holds one row for each secondary, in the order Attack, Defence, Mana. Column 1
        // is the change, not the total.
        Field f = HeroIncrease.class.getDeclaredField("valueRows");
        f.setAccessible(true);
        short[][] secondary = (short[][]) f.get(screen);
        // One Agility point gives Attack +1 and Defence +1, and Mana stays 0.
        keys(DOWN, LEFT, UP);
        assertEquals(1, secondary[0][1]);
        assertEquals(1, secondary[1][1]);
        assertEquals(0, secondary[2][1]);
        keys(DOWN);
        assertEquals(0, secondary[0][1]);
        assertEquals(0, secondary[1][1]);
        // Three points on Magic give Mana 3 × 3 = 9, and Attack is back to 0.
        keys(LEFT, DOWN, LEFT, UP, UP, UP);
        assertEquals(9, secondary[2][1]);
        assertEquals(0, secondary[0][1]);
        keys(RIGHT);
        assertEquals("1:0 2:0 3:3", selection());
    }

    @Test
    public void freeModeTakesOnlyWhatStatsCanLoseAndSendsABalancedTrade() throws Exception {
        open(true, 2);
        // Agility 4 loses one; a second would take Defence (1) below zero
        keys(DOWN, LEFT, DOWN, DOWN);
        // Magic is 0: nothing to take (Mana 5 could lose 3)
        keys(LEFT, DOWN, LEFT, DOWN);
        // The refused takes from Agility and Magic raised no dialog.
        assertEquals(0, dialogs().size());
        // Strength loses one, then the pool is full
        keys(LEFT, DOWN, LEFT, DOWN, DOWN);
        assertTrue(dialog(), dialog().indexOf(Strings.get(137)) >= 0);
        keys(RIGHT);
        // both points go to Magic
        keys(LEFT, DOWN, DOWN, LEFT, UP, UP, RIGHT);
        assertEquals(0, dialogs().size());
        // Taking from Strength and Agility funds two points on Magic, so the changes sum to zero.
        assertEquals("1:-1 2:-1 3:2", selection());
    }

    @Test
    public void confirmingWithPointsLeftAsksAndOnlyYesSends() throws Exception {
        open(false, 2);
        keys(LEFT, UP, RIGHT);
        // Confirming with one point still unspent asks the 145 question.
        assertTrue(dialog(), dialog().indexOf(Strings.get(145)) >= 0);
        // RIGHT here declines, so no 53 arrives within 300 ms and the screen stays.
        keys(RIGHT);
        assertFalse(server.arrives(53, 300));
        assertTrue(Game.canvas.currentScreen instanceof HeroIncrease);
        // RIGHT asks again and LEFT accepts, so 53 is sent and the screen closes.
        keys(RIGHT, LEFT);
        assertEquals("1:1 2:0 3:0", selection());
        assertNull(Game.canvas.currentScreen);
    }
}
