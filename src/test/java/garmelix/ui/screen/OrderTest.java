/*
 * Drives OrderScreen two ways and reads each unit's hp as its ordered quantity. The first test
 * sends a full order message 290 and presses keys until the pay message 25 and the close message
 * 15 arrive. The other tests build screens with order() and call handleCommand, handleKey and the
 * cursor and tab methods directly, reading refusals through warning(). All tests share one server
 * and the Player made in start(), so order() resets the player's two values each time.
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
import garmelix.actor.MessageBox;
import garmelix.game.unit.*;

/**
 * An order (290, OrderScreen) whose quantity rises within the rules and pays (25); then
 * useItem's rules and warnings, the filters, closing, and the flag decoding.
 */
public class OrderTest {
    static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /**
     * Level 2 in bits 30-31, both tab bits 29 and 28 set, and menu entries 0x2F = 1|2|4|8|32 in
     * bits 0-7; tests OR their rule bytes in above these.
     */
    static final int ORDER = 2 << 30 | 3 << 28 | 0x2F;
    static TestServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = TestServer.start();
        TestServer.Body p = new TestServer.Body();
        // The five bytes are short level 5, then column 4, row 6 and sprite 0.
        p.writeInt(1001); p.str("Hero"); p.write(new byte[] {0, 5, 4, 6, 0});
        server.send(200, 0, p.bytes());
        // The player arrives asynchronously, and order() and the rules tests dereference
        // Player.instance, so the class waits for it once.
        TestServer.until("the player", new TestServer.Check() { public boolean ok() {
            return Player.instance != null; } });
    }

    static void keys(int... codes) throws Exception {
        for (int code : codes) TestServer.key(code);
        final boolean[] done = {false};
        // The Runnable is queued behind the key events just sent, so once it has run those keys
        // have been handled.
        Display.getDisplay(Main2.instance).callSerially(new Runnable() { public void run() { done[0] = true; } });
        TestServer.until("keys handled", new TestServer.Check() { public boolean ok() { return done[0]; } });
    }

    static String warning() throws Exception {
        // Reads the canvas's private dialog list by reflection.
        Field f = Game.class.getDeclaredField("dialogs"); f.setAccessible(true);
        Vector d = (Vector) f.get(Game.canvas);
        // An empty string stands for no warning raised, which tests assert after moves that must
        // pass.
        if (d.isEmpty()) return "";
        Field b = d.elementAt(0).getClass().getDeclaredField("box"); b.setAccessible(true);
        MessageBox box = (MessageBox) b.get(d.elementAt(0));
        // Clearing all dialogs keeps a stale warning from being read by the next call.
        d.removeAllElements();
        return ((TextLabel) box.getItem(0)).text;
    }

    static Item item(int key, int filter, int weight, boolean active) {
        // The weight becomes the item's only level entry, which the weight rule multiplies; an
        // inactive item gets 5 where an active one gets 0, and the active rule refuses it.
        return new Item(key, 0, (short) -1, (byte) 7, (byte) filter, (short) 0, "i" + key, 9, 0, false,
                active ? 0 : 5, (byte) 0, new int[] {weight}, null);
    }

    static UnitGroup group(int type, int extra) {
        UnitGroup g = new UnitGroup();
        g.setUnitType((byte) type); g.setCount(50, true); g.setExtraDamage((short) extra);
        g.setLevels(new int[] {1}); g.setNote("");
        return g;
    }

    static OrderScreen order(int rules0, int rules1, Unit[] tab0, Unit[] tab1) {
        // Tab 0's rules go into bits 23-16 and tab 1's into bits 15-8. For example, order(1, 1,
        // ..) sets the weight rule on both tabs.
        OrderScreen o = new OrderScreen(ORDER | rules0 << 16 | rules1 << 8, (short) 92);
        o.labels[0] = new String[] {"a0", "a1", "a2"};
        o.labels[1] = new String[] {"b0", "b1", "b2"};
        o.rowStarts[0] = o.rowStarts[1] = 0x100;
        o.slots[0] = tab0; o.slots[1] = tab1;
        o.currentTab = 0; o.selectedIndex = 0;
        // Both values go back to 100 because the first test sets value A to 0 and all tests share
        // the player.
        Player.instance.setValueA(100); Player.instance.setValueB(100);
        return o;
    }

    static void quick(OrderScreen o, int key, int index) throws Exception {
        o.selectedIndex = (short) index; o.handleKey(key);
    }

    @Test
    public void orderArrivesQuantityRisesWithinCapacityPaySendsPairs() throws Exception {
        Player.instance.setValueA(0);
        TestServer.Body b = new TestServer.Body();
        // Tab 0 gets only the weight rule, and the capacity is 100. The four steps are up 1, down
        // -1, right 10 and left -10.
        b.writeInt(ORDER | 1 << 16); b.writeShort(92); b.writeInt(100);
        b.write(new byte[] {1, -1, 10, -10});
        for (int tab = 0; tab < 2; tab++) {
            // Per tab: one warning, row flags, weight 1, maximum 0, capped and floored; tab 0 then
            // holds two items and tab 1 holds one.
            b.writeByte(1); b.str("heavy" + tab); b.writeShort(0x100); b.writeByte(1); b.writeShort(0);
            b.writeByte(1); b.writeByte(1); b.writeByte(2 - tab);
            for (int i = 0; i < 2 - tab; i++) {
                // An item in the 221 layout with keys 500, 501 and 600, each with one level entry
                // of 30.
                b.writeByte(2); b.writeInt(500 + tab * 100 + i); b.writeInt(0); b.writeShort(-1); b.writeByte(7);
                b.writeByte(4); b.writeShort(0); b.str("sword"); b.writeInt(9); b.writeInt(0); b.writeByte(0);
                b.writeInt(0); b.writeByte(0); b.writeByte(1); b.writeShort(30); b.writeByte(0);
            }
        }
        server.send(290, 0, b.bytes());
        TestServer.until("the order", new TestServer.Check() { public boolean ok() {
            return Game.canvas.currentScreen instanceof OrderScreen; } });
        OrderScreen o = (OrderScreen) Game.canvas.currentScreen;
        TestServer.paint();
        keys(LEFT_SOFT, UP, UP, UP, UP);
        // Each unit weighs 30, so three fit the capacity (90) and a fourth (120) is refused with
        // tab 0's warning.
        assertEquals(3, o.getItem((byte) 0, (short) 0).getHp());
        assertEquals("heavy0", warning());
        keys(LEFT_SOFT);
        TestServer.paint();
        keys(RIGHT_SOFT, UP, FIRE);
        DataInputStream pay = server.await(25).in();
        // Level 2 pays with code 16; only key 500 with quantity 3 follows, because unordered items
        // are left out.
        assertEquals(16, pay.readShort());
        assertEquals(500, pay.readInt());
        assertEquals(3, pay.readInt());
        assertEquals(0, pay.available());
        server.await(15);
        // After the close, quantities go back to 0.
        assertEquals(0, o.getItem((byte) 0, (short) 0).getHp());
    }

    @Test
    public void weightRuleKeepsBothTabsWithinCapacityLessIsNotChecked() throws Exception {
        OrderScreen o = order(1, 1, new Unit[] {item(1, 4, 30, true)}, new Unit[] {item(2, 16, 5, true)});
        o.slots[1][0].setHp(4);
        o.handleCommand(new UnitInfo((byte) 77));
        // With tab 1 holding 4 x 5 = 20, tab 0 fits 2 x 30 = 80 of the 100; three would make 110.
        assertEquals(2, o.slots[0][0].getHp());
        o.handleCommand(new UnitInfo((byte) 81));
        quick(o, UP, 0);
        assertEquals("a0", warning());
        assertEquals(2, o.slots[0][0].getHp());
        // Lowering is never refused and stops at 0 without a warning.
        for (int i = 0; i < 3; i++) quick(o, DOWN, 0);
        assertEquals(0, o.slots[0][0].getHp());
        assertEquals("", warning());
        o.weights[0] = 2;
        o.handleCommand(new UnitInfo((byte) 77));
        // With a weight of 2, one unit uses 60 + 20 = 80; two would need 140.
        assertEquals(1, o.slots[0][0].getHp());
    }

    @Test
    public void kindsRuleCountsOtherTabsKindsAgainstItsMaximum() throws Exception {
        OrderScreen o = order(0, 2, new Unit[] {group(1, 0), group(2, 0)},
                new Unit[] {group(2, 0), group(3, 0), group(4, 0)});
        // Tab 0 already holds types 1 and 2, and the maximum is 3.
        o.maxCounts[0] = 3;
        o.currentTab = 1;
        o.handleCommand(new UnitInfo((byte) 81));
        quick(o, UP, 0);
        quick(o, UP, 1);
        // Type 2 is already counted and type 3 makes three kinds, so both pass.
        assertEquals("", warning());
        assertEquals(1, o.slots[1][1].getHp());
        quick(o, UP, 2);
        // Type 4 would make a fourth kind; tab 1's only rule is kinds, so its first label is
        // shown.
        assertEquals("b0", warning());
        assertEquals(0, o.slots[1][2].getHp());
    }

    @Test
    public void bonusAndActiveRulesWarnWithTheirLabels() throws Exception {
        UnitStats leadership = new UnitStats();
        leadership.value = 14; leadership.total = 2;
        Player.instance.primaryItems = new UnitStats[0];
        Player.instance.secondaryItems = new UnitStats[] {leadership};
        Player.instance.rebuildSlots(new Item[0]);
        // The player's five slots are emptied so that nothing in them adds to the checks.
        for (byte i = 0; i < 5; i++) Player.instance.setSlot(i, null);
        OrderScreen o = order(1 | 8, 1 | 4, new Unit[] {item(1, 4, 1, false), item(2, 4, 1, true)},
                new Unit[] {group(1, 30)});
        o.handleCommand(new UnitInfo((byte) 81));
        quick(o, UP, 0);
        // Tab 0's rules are weight then active, so the active rule's warning is its second label,
        // a1.
        assertEquals("a1", warning());
        assertEquals(0, o.slots[0][0].getHp());
        quick(o, UP, 1);
        assertEquals(1, o.slots[0][1].getHp());
        o.currentTab = 1; o.selectedIndex = 0;
        o.handleCommand(new UnitInfo((byte) 77));
        // The bonus rule allows 6 here, and one more is refused with tab 1's second label, b1.
        assertEquals(6, o.slots[1][0].getHp());
        quick(o, UP, 0);
        assertEquals("b1", warning());
        assertEquals(6, o.slots[1][0].getHp());
    }

    @Test
    public void filtersAndAvailableOnlyDecideCountsAndCursor() throws Exception {
        OrderScreen undrawn = new OrderScreen(ORDER, (short) 92);
        // A screen with no slots still takes the command and leaves the cursor at -1.
        assertTrue(undrawn.handleCommand(new UnitInfo((byte) 98)));
        assertEquals(-1, undrawn.selectedIndex);
        OrderScreen o = order(0, 0, new Unit[] {item(1, 4, 1, true), item(2, 2, 1, true), item(3, 4, 1, false),
                item(4, 16, 1, true)}, new Unit[] {item(5, 16, 1, true)});
        assertEquals(4, o.countItems((byte) 0, false));
        o.handleCommand(new UnitInfo((byte) 67));
        assertEquals(2, o.countItems((byte) 0, false));
        assertEquals(0, o.countItems((byte) 1, false));
        o.scrollCursor(true);
        // The cursor skips the hidden row at index 1 and stays on the last visible row instead of
        // wrapping.
        assertEquals(2, o.selectedIndex);
        o.scrollCursor(true);
        assertEquals(2, o.selectedIndex);
        o.moveTab(false);
        // Tab 1 shows no rows now, so the move keeps tab 0.
        assertEquals(0, o.currentTab);
        o.scrollCursor(false);
        assertEquals(0, o.selectedIndex);
        o.handleCommand(new UnitInfo((byte) 68));
        assertEquals(3, o.countItems((byte) 0, false));
        o.handleCommand(new UnitInfo((byte) 67));
        assertEquals(1, o.countItems((byte) 0, false));
        // The cursor moves onto a row that is still shown after the filter changes.
        assertEquals(1, o.selectedIndex);
        o.handleCommand(new UnitInfo((byte) 70));
        o.handleCommand(new UnitInfo((byte) 98));
        assertEquals(3, o.countItems((byte) 0, false));
        o.moveTab(false);
        assertEquals(1, o.currentTab);
    }

    @Test
    public void closingAsksWhileOrderedPendingGoesFirst() throws Exception {
        OrderScreen o = order(0, 0, new Unit[] {item(1, 4, 1, true), item(2, 4, 1, true)}, new Unit[0]);
        // Once the task starts, one of the two items is left counted on tab 0.
        new AddItemTask(o).onStart();
        assertEquals(1, o.countItems((byte) 0, false));
        o.slots[0][1].setHp(2);
        o.handleCommand(new UnitInfo((byte) 55));
        // With a quantity set, command 55 does not close the order within 300 ms.
        assertFalse(server.arrives(15, 300));
        new RefreshTask(o).onStart();
        // The pending item's key goes out before the close, and no payment is sent.
        assertEquals(1, server.await(83).in().readInt());
        server.await(15);
        assertEquals(0, o.slots[0][1].getHp());
        assertFalse(server.arrives(25, 300));
        // Clears the dialog left open so later tests start without it.
        warning();
    }

    @Test
    public void decodesBitsLevelTabRulesSpecialMode() throws Exception {
        assertEquals(3, OrderScreen.countBits((byte) 0x0B));
        // Only the byte's eight bits are counted, not a sign-extended int.
        assertEquals(8, OrderScreen.countBits((byte) -1));
        // Level 1 with bit 27 makes tab 0 the player's five slots, and the category and region
        // flags come from bits 23-16 and 15-8.
        OrderScreen o = new OrderScreen(1 << 30 | 1 << 27 | 0xAB << 16 | 0xCD << 8, (short) 92);
        assertEquals(1, o.getLevel());
        assertTrue(o.isSpecialMode());
        assertEquals((byte) 0xAB, o.getCategoryFlags());
        assertEquals((byte) 0xCD, o.getRegionFlags());
        assertEquals(5, o.countItems((byte) 0, true));
        UnitGroup g = group(1, 0);
        Player.instance.setSlot((byte) 2, g);
        assertSame(g, o.getItem((byte) 0, (short) 2));
        // In level 2, bit 27 makes tab 0 the bag, which has 30 places.
        assertEquals(30, new OrderScreen(2 << 30 | 1 << 27, (short) 92).countItems((byte) 0, true));
        // Both top bits set decode as level 3.
        assertEquals(3, new OrderScreen(-1 << 30, (short) 92).getLevel());
    }
}
