/*
 * Drives ArmyView end to end through TestServer. open starts a server, sends the player (200) and
 * then the army (240, sub 1), waits for a new ArmyView, and paints it. The tests then press keys
 * or call executeItem with a command type, and await the numbered messages the client sends back.
 * Game.canvas and Player.instance are static state that these messages fill. group writes one
 * group's body in the same layout for both 240 and 241.
 */
package garmelix.ui.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.Vector;

import org.junit.Test;

import garmelix.TestServer;
import garmelix.actor.Game;
import garmelix.game.unit.Player;

/**
 * The army (240, 241) arrives, ArmyView lists it and its commands reach the server.
 */
public class ArmyViewTest {
    /**
     * Set by each open, or by the test itself, and used afterwards to await or rule out outgoing
     * messages.
     */
    private TestServer server;

    /** Sends the player and an army of {id, unit type, count} groups in slots 0.., opening ArmyView(-3). */
    private ArmyView open(int[][] groups) throws Exception {
        server = TestServer.start();
        TestServer.Body player = new TestServer.Body();
        player.writeInt(1001); player.str("Hero"); player.writeShort(5); player.writeByte(4); player.writeByte(6); player.writeByte(0);
        server.send(200, 0, player.bytes());
        // The screen shown before the army is sent. The wait below needs a different ArmyView, so
        // a view left over from an earlier test cannot satisfy it.
        final Object before = Game.canvas == null ? null : Game.canvas.currentScreen;
        TestServer.Body army = new TestServer.Body();
        army.writeShort(2);
        // A group count, then for each group its slot byte i, so the groups fill slots 0, 1, 2 in
        // order.
        army.writeByte(groups.length);
        for (int i = 0; i < groups.length; i++) {
            army.writeByte(i);
            // The name "G" plus the id lets later checks find a group in the described text, e.g.
            // "G12".
            group(army, groups[i][0], "G" + groups[i][0], groups[i][1], groups[i][2]);
        }
        server.send(240, 1, army.bytes());
        TestServer.until("army view", new TestServer.Check() {
            public boolean ok() { return Game.canvas.currentScreen instanceof ArmyView && Game.canvas.currentScreen != before; }
        });
        TestServer.paint();
        return (ArmyView) Game.canvas.currentScreen;
    }

    static void group(TestServer.Body b, int id, String name, int type, int count) throws Exception {
        // The field order must match the reader byte for byte. Only the id, name, type and count
        // vary between groups; every other value is fixed.
        b.writeInt(id); b.str(name); b.writeByte(2); b.writeByte(type); b.writeByte(0); b.writeInt(count); b.writeInt(0);
        b.writeByte(1); b.writeShort(4); b.writeShort(1); b.writeByte(0); b.writeByte(6); b.writeByte(0);
        b.writeShort(0); b.writeShort(0); b.writeShort(0); b.writeShort(3); b.writeShort(5);
        b.writeByte(0); b.writeShort(4); b.writeShort(6); b.str("note"); b.writeByte(0);
    }

    static String text(ArmyView view) {
        StringBuffer s = new StringBuffer();
        // Joins the message box rows with spaces, so a check can look for a name anywhere in the
        // description.
        for (int i = 0; view.messageBox.getItem(i) != null; i++) {
            s.append(view.messageBox.getItem(i).getText()).append(' ');
        }
        return s.toString();
    }

    /** True when the soft-key menus list the command and it can be chosen. */
    static boolean offered(ArmyView view, int type) throws Exception {
        for (String side : new String[] {"leftItems", "rightItems"}) {
            // Reads PopupMenu's private leftItems and rightItems by reflection. Renaming either
            // field makes this throw NoSuchFieldException.
            java.lang.reflect.Field f = PopupMenu.class.getDeclaredField(side);
            f.setAccessible(true);
            Vector items = (Vector) f.get(view.popupMenu);
            for (int i = 0; i < items.size(); i++) {
                UnitInfo item = (UnitInfo) items.elementAt(i);
                if (item.getType() == type && item.isHidden() && item.isLocked()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void armyArrivesIsListedAndADismissalIsSent() throws Exception {
        final ArmyView view = open(new int[][] {{11, 1, 25}, {12, 2, 40}, {13, 1, 12}});
        assertEquals(0, view.cursor);
        // getPower reads back the group id, so 11 means the cursor is on the first group.
        assertEquals(11, view.getSelectedItem().getPower());
        TestServer.key(-2);
        TestServer.until("second group described", new TestServer.Check() {
            public boolean ok() { return text(view).indexOf("G12") >= 0; }
        });
        // right soft key opens the right menu (55, 100, 48, ..); up twice reaches 48, fire runs it
        TestServer.key(-7);
        TestServer.key(-1);
        TestServer.key(-1);
        TestServer.key(-5);
        // Message 68 carries the slot byte 1 and then the group id 12. Afterwards the client has
        // freed slot 1 and holds 2 of the 3 groups.
        DataInputStream in = server.await(68).in();
        assertEquals(1, in.readByte());
        assertEquals(12, in.readInt());
        assertNull(Player.instance.getSlot((byte) 1));
        assertEquals(2, Player.instance.countSlots());
    }

    @Test
    public void theLastGroupIsNotDismissed() throws Exception {
        ArmyView view = open(new int[][] {{21, 1, 5}});
        java.lang.reflect.Field f = Game.class.getDeclaredField("dialogs");
        f.setAccessible(true);
        // Game keeps its dialogs in a private Vector, read here so that a new message dialog can
        // be counted.
        Vector dialogs = (Vector) f.get(Game.canvas);
        int shown = dialogs.size();
        view.executeItem(new UnitInfo((byte) 48));
        // Dismissing the only group adds one dialog, sends no 68 within 500 ms, and leaves slot 0
        // filled.
        assertEquals(shown + 1, dialogs.size());
        assertFalse(server.arrives(68, 500));
        assertNotNull(Player.instance.getSlot((byte) 0));
        TestServer.key(-6);
        final Vector d = dialogs;
        final int n = shown;
        // Waits until the key has closed the dialog, so no dialog is left behind for later tests.
        TestServer.until("message closed", new TestServer.Check() {
            public boolean ok() { return d.size() == n; }
        });
    }

    @Test
    public void mergeIsOfferedOnlyWithASecondGroupOfTheKind() throws Exception {
        final ArmyView view = open(new int[][] {{31, 1, 25}, {32, 2, 40}, {33, 1, 12}});
        // Group 31 has type 1, and group 33 also has type 1, so merging (98) is offered. Running
        // it sends 72 with id 31.
        assertTrue(offered(view, 98));
        view.executeItem(new UnitInfo((byte) 98));
        assertEquals(31, server.await(72).in().readInt());
        TestServer.key(-2);
        // Group 32 is the only one of type 2, so 98 must disappear from the menus once the cursor
        // reaches it.
        TestServer.until("98 not offered on the only group of its kind", new TestServer.Check() {
            public boolean ok() throws Exception { return view.cursor == 1 && !offered(view, 98); }
        });
        TestServer.key(-2);
        TestServer.until("98 offered again", new TestServer.Check() {
            public boolean ok() throws Exception { return view.cursor == 2 && offered(view, 98); }
        });
    }

    @Test
    public void rearrangeIsBoundedByTheCountAndSendsTheHp() throws Exception {
        final ArmyView view = open(new int[][] {{41, 1, 12}});
        view.executeItem(new UnitInfo((byte) 79));
        assertTrue(view.rearrangeMode);
        // right adds 10, down takes 1; the hp never passes the count
        TestServer.key(-4);
        TestServer.key(-4);
        TestServer.key(-2);
        TestServer.until("hp 11", new TestServer.Check() {
            public boolean ok() { return view.getSelectedItem().getHp() == 11; }
        });
        // Running 79 a second time sends 71 with the group id and the hp, leaves rearrange mode,
        // and resets the hp to 0.
        view.executeItem(new UnitInfo((byte) 79));
        DataInputStream in = server.await(71).in();
        assertEquals(41, in.readInt());
        assertEquals(11, in.readInt());
        assertFalse(view.rearrangeMode);
        assertEquals(0, view.getSelectedItem().getHp());
    }

    @Test
    public void command100AsksForTheOtherArmyAndListsIt() throws Exception {
        ArmyView view = open(new int[][] {{51, 1, 12}, {52, 2, 3}});
        view.executeItem(new UnitInfo((byte) 100));
        // Command 100 asks for the other army with message 67, carrying the byte 1.
        assertEquals(1, server.await(67).in().readByte());
        TestServer.Body other = new TestServer.Body();
        other.str("Grom");
        other.writeByte(1);
        group(other, 61, "Orcs", 4, 30);
        server.send(241, 0, other.bytes());
        final ArmyView v = view;
        TestServer.until("other army listed", new TestServer.Check() {
            public boolean ok() throws Exception {
                // Paints on every poll, so the 241 reply is listed before the selected group is
                // checked.
                TestServer.paint();
                return v.getSelectedItem() != null && v.getSelectedItem().getPower() == 61;
            }
        });
        assertEquals("Grom", Game.canvas.screenManager.armyModel.getTitle());
        // A second 100 switches back to the player's own army (group 51) without asking the server
        // again. Command 55 then leaves the view.
        view.executeItem(new UnitInfo((byte) 100));
        assertEquals(51, view.getSelectedItem().getPower());
        assertFalse(server.arrives(67, 300));
        view.executeItem(new UnitInfo((byte) 55));
        assertTrue(Game.canvas.currentScreen != view);
    }
}
