/*
 * Tests InvitationView in two forms: the invitation list built from message 291, and the payment
 * screen made by its no-argument constructor. A player is sent once for the class, and the setup
 * waits until Player.instance exists. listed reads PopupMenu's private leftItems and returns the
 * types flagged hidden, so a test can see which commands the current row offers. keys waits on
 * callSerially until the keys are handled. dialogs counts the entries in Game's private dialog
 * Vector.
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
import garmelix.game.unit.Player;

/**
 * Invitations (message 291, InvitationView(-9)) list, are accepted (59) and sent (81,
 * message 62); the payment screen's InvitationView() (-13) sends the row chosen (85); then the
 * -13 entries by kind, its lock, and the popup from the entries' icon codes.
 */
public class InvitationTest {
    static final int DOWN = -2, UP = -1, LEFT_SOFT = -6;
    static TestServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = TestServer.start();
        TestServer.Body p = new TestServer.Body();
        p.writeInt(1001); p.str("Hero"); p.writeShort(5); p.writeByte(4); p.writeByte(6); p.writeByte(0);
        server.send(200, 0, p.bytes());
        // Waiting here means the payment test can set Player.instance.kind without finding it
        // null.
        TestServer.until("the player", new TestServer.Check() {
            public boolean ok() { return Player.instance != null; }
        });
    }

    static void keys(int... codes) throws Exception {
        for (int code : codes) {
            TestServer.key(code);
        }
        final boolean[] done = {false};
        Display.getDisplay(Main2.instance).callSerially(new Runnable() {
            public void run() { done[0] = true; }
        });
        TestServer.until("keys handled", new TestServer.Check() {
            public boolean ok() { return done[0]; }
        });
    }

    static int dialogs() throws Exception {
        Field f = Game.class.getDeclaredField("dialogs");
        f.setAccessible(true);
        return ((Vector) f.get(Game.canvas)).size();
    }

    /** The types the left menu lists (the "hidden" flag marks a listed item). */
    static String listed(PopupMenu menu) throws Exception {
        Field f = PopupMenu.class.getDeclaredField("leftItems");
        f.setAccessible(true);
        Vector items = (Vector) f.get(menu);
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < items.size(); i++) {
            UnitInfo item = (UnitInfo) items.elementAt(i);
            // Only items with the hidden flag set count as listed.
            if (item.isHidden()) {
                s.append(item.getType()).append(' ');
            }
        }
        return s.toString().trim();
    }

    static InvitationView open() throws Exception {
        Game.canvas.closeScreen();
        TestServer.Body b = new TestServer.Body();
        // Two rows follow. Each row is a short, a tier byte, a count byte, an actions byte, a
        // string and an int id. Row 0's actions byte, 2, lists only 59. Row 1's, 7, lists 81, 59
        // and 89.
        b.writeByte(2);
        b.writeShort(0); b.writeByte(2); b.writeByte(5); b.writeByte(2); b.str("duel"); b.writeInt(7001);
        b.writeShort(1); b.writeByte(1); b.writeByte(3); b.writeByte(7); b.str("guild"); b.writeInt(7002);
        server.send(291, 0, b.bytes());
        TestServer.until("the invitations", new TestServer.Check() {
            public boolean ok() { return Game.canvas.currentScreen instanceof InvitationView; }
        });
        // Painting lays out the rows before keys move the cursor.
        TestServer.paint();
        return (InvitationView) Game.canvas.currentScreen;
    }

    @Test
    public void invitationsArriveOneIsAcceptedAnotherSent() throws Exception {
        InvitationView view = open();
        assertEquals("59", listed(view.popupMenu));
        keys(LEFT_SOFT);
        assertEquals(7001, server.await(59).in().readInt());
        // After accepting, Main2.instance.extra holds the accepted id.
        assertEquals(7001, Main2.instance.extra);
        keys(DOWN);
        assertEquals(1, view.cursor);
        assertEquals("81 59 89", listed(view.popupMenu));
        view.executeItem(new UnitInfo((byte) 81));
        // Sending invitation 81 for row 1 writes 62 as a byte 4 then id 7002, and the screen
        // closes.
        DataInputStream sent = server.await(62).in();
        assertEquals(4, sent.readByte());
        assertEquals(7002, sent.readInt());
        assertNull(Game.canvas.currentScreen);
    }

    @Test
    public void aRowWhoseActionsHaveTheTopBitSetStillOpens() throws Exception {
        Game.canvas.closeScreen();
        TestServer.Body b = new TestServer.Body();
        b.writeByte(1);
        // 0x81 written as a byte is -127 when read back signed. Even so, the screen must open.
        b.writeShort(0); b.writeByte(1); b.writeByte(1); b.writeByte(0x81); b.str("top"); b.writeInt(7003);
        server.send(291, 0, b.bytes());
        TestServer.until("the invitation", new TestServer.Check() {
            public boolean ok() { return Game.canvas.currentScreen instanceof InvitationView; }
        });
    }

    @Test
    public void detailsShowTheTierAndCount() throws Exception {
        InvitationView view = open();
        // Details for row 0 show its tier 2 and count 5 as the dialog's first label.
        assertTrue(view.handleCommand(new UnitInfo((byte) 89)));
        assertEquals("2 / 5", ((TextLabel) Game.canvas.dialog.getItem(0)).text);
        keys(UP);
    }

    @Test
    public void thePaymentScreensListIsLockedByKindAndSendsTheRowChosen() throws Exception {
        Game.canvas.closeScreen();
        // The kind is set before the constructor, so the entries are built for kind 2. The
        // asserted image indices are 1, 6, 10, 11, 12 and 14.
        Player.instance.kind = 2;
        InvitationView view = new InvitationView();
        Game.canvas.setScreen(view, true);
        short[] pictures = {1, 6, 10, 11, 12, 14};
        for (byte i = 0; i < 6; i++) {
            assertEquals(pictures[i], view.getItems((byte) 0)[i].getImageIndex());
        }
        TestServer.paint();
        // Before the cursor moves, nothing is selected, 59 and 89 are refused, and only 58 is
        // listed.
        assertNull(view.getSelectedItem());
        assertFalse(view.handleCommand(new UnitInfo((byte) 59)));
        assertFalse(view.handleCommand(new UnitInfo((byte) 89)));
        assertEquals("58", listed(view.popupMenu));
        keys(DOWN, DOWN);
        assertEquals(2, view.cursor);
        // The left soft key on row 2 opens an input dialog. Typing '4' and pressing it again sends
        // 85 with the row, 2, and no 59 is sent.
        keys(LEFT_SOFT);
        assertEquals(1, dialogs());
        keys('4', LEFT_SOFT);
        assertEquals("4", Game.getInputText());
        assertEquals(2, server.await(85).in().readByte());
        assertFalse(server.arrives(59, 200));
    }
}
