/*
 * Covers the bag from two sides. The first three tests open BagView through server messages, using
 * the open, server, said and dialogs helpers that come from the static import of ItemScreens, and
 * then press keys or run commands. The remaining tests build a Player directly with player and
 * make, and call equipItem and placeItem. Those tests check the contents of message 48 and the
 * bonus that Player.lookupBonus reports for stat 10, which every item made here adds to.
 */
package garmelix.ui.screen;

import static org.junit.Assert.*;

import static garmelix.ui.screen.ItemScreens.*;

import java.io.DataInputStream;
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import garmelix.TestServer;
import garmelix.actor.Game;
import garmelix.game.unit.Item;
import garmelix.game.unit.Unit;
import garmelix.game.unit.Player;
import garmelix.game.unit.UnitStats;

/**
 * The items arrive (270, 221), the bag (222, BagView) lists them by filter and equips one
 * (message 48); the sale (-12) and the pick (-1); then Player's equip rules.
 */
public class BagViewTest {
    static int count(Unit[] list) {
        int n = 0;
        // Counts the non-null entries; a null list counts as 0.
        for (int i = 0; list != null && i < list.length; i++) n += list[i] != null ? 1 : 0;
        return n;
    }

    static Item slot(int row) {
        Item[] out = new Item[10];
        // fillTypedSlots writes the equipped items into a 10-entry array, so row picks one
        // equipment slot, or null if it is empty.
        Player.instance.fillTypedSlots(out);
        return out[row];
    }

    @Test
    public void itemsArriveAreFilteredAndOneIsEquipped() throws Exception {
        BagView bag = (BagView) open(20, 30, new int[][] {{11, 101, 0, 1, 4, 1, 0, 1, 3}, {15, 105, 1, 6, 8, 3, 0, 1, 1},
                {22, 202, -1, 1, 4, 1, 0, 1, 2}}, 0, -2);
        // Filter 0 lists two items at first. Command 90 puts item 15 first, and 67 leaves a single
        // item listed.
        assertEquals(2, count(bag.getItems((byte) 0)));
        bag.executeItem(new UnitInfo((byte) 90));
        assertEquals(15, bag.getItems((byte) 0)[0].getPower());
        bag.executeItem(new UnitInfo((byte) 67));
        assertEquals(1, count(bag.getItems((byte) 0)));
        assertEquals(2, Player.lookupBonus((short) 10));
        // the left soft key runs the one command offered for the sword: 74, equip
        TestServer.key(-6);
        // Equipping sends 48 with the item key 101. The sword leaves the filtered list, takes slot
        // 6, and raises the bonus from 2 to 5.
        assertEquals(101, server.await(48).in().readInt());
        assertEquals(0, count(bag.getItems((byte) 0)));
        assertEquals(11, slot(6).getPower());
        assertEquals(5, Player.lookupBonus((short) 10));
    }

    @Test
    public void theSaleSendsThePickedCountsAndThePickNeedsTheStat() throws Exception {
        final BagView sale = (BagView) open(20, 30, new int[][] {{11, 101, 0, 1, 4, 4, 0, 1, 3}}, 0, -12);
        // 81 starts picking. Each of the two presses adds one to the picked count, so the sale of
        // item 11 sends 44 with the byte 0, the id 11 and the count 2.
        sale.executeItem(new UnitInfo((byte) 81));
        TestServer.key(-1);
        TestServer.key(-1);
        TestServer.until("two picked", new TestServer.Check() {
            public boolean ok() { return sale.getSelectedItem().getHp() == 2; }
        });
        sale.executeItem(new UnitInfo((byte) 71));
        DataInputStream in = server.await(44).in();
        assertEquals(0, in.readByte());
        assertEquals(11, in.readInt());
        assertEquals(2, in.readInt());
        // the sale's byte is the bag's own: the sign-in answer still carries the player id
        server.send(205, 0, new TestServer.Body().str("Auth?").bytes());
        TestServer.until("the question", new TestServer.Check() {
            public boolean ok() throws Exception { return dialogs().size() > 0; }
        });
        TestServer.key(-6);
        assertEquals(1001, server.await(33).in().readInt());
        // too dear when picked: the stat dropped after the list opened
        BagView bag = (BagView) open(20, 30, new int[][] {{19, 109, 0, 7, 1, 1, 15, 1, 0}}, 0, -1);
        assertNull(said);
        assertTrue(bag.getSelectedItem().isActive());
        TestServer.Body b = new TestServer.Body();
        b.writeByte(0); b.writeByte(1); b.writeByte(10); b.str("Attack"); b.writeShort(5);
        // Message 270 lowers the stat's total to 5. The item was listed before that change, so
        // only picking it can notice the stat is too low.
        server.send(270, 0, b.bytes());
        TestServer.until("stat", new TestServer.Check() {
            public boolean ok() { return Player.instance.secondaryItems[0].total == 5; }
        });
        bag.executeItem(new UnitInfo((byte) 81));
        // Picking it now shows one dialog and stays on the bag. The dialogs are then cleared so
        // the next checks start empty.
        assertEquals(1, dialogs().size());
        assertSame(bag, Game.canvas.currentScreen);
        dialogs().removeAllElements();
        // an empty bag, or no item to pick, says so
        open(20, 0, new int[0][], 0, -2);
        assertEquals(garmelix.text.Strings.get(133), said);
        open(20, 30, new int[][] {{11, 101, 0, 1, 4, 4, 0, 1, 3}}, 0, -1);
        assertEquals(garmelix.text.Strings.get(132), said);
    }

    @Test
    public void onlyTheSubMenuEntryOfTheRightMenuOpensASubMenu() throws Exception {
        BagView bag = (BagView) open(20, 30, new int[][] {{11, 101, 0, 1, 4, 1, 0, 1, 3}}, 0, -2);
        PopupMenu menu = bag.popupMenu;
        // Each handleFire(true, false, false) opens the menu. With LEFT, handleFire(false, false,
        // true) returns the entry reached: 55 at the top, and 70 after five ups.
        menu.handleFire(true, false, false);
        menu.handleKey(Canvas.LEFT);
        assertEquals(55, menu.handleFire(false, false, true).getType());
        menu.handleFire(true, false, false);
        for (int i = 0; i < 5; i++) menu.handleKey(Canvas.UP);
        menu.handleKey(Canvas.LEFT);
        assertEquals(70, menu.handleFire(false, false, true).getType());
    }

    /** A player with these items, made directly: {key, position, place, type, count, bonus}. */
    static Player player(int[][] bag, int[][] equipped) {
        Player p = new Player(true);
        // The single secondary stat has the value 10, the same as each item's stat, so
        // lookupBonus((short) 10) sums the equipped items' bonuses.
        p.primaryItems = new UnitStats[0];
        p.secondaryItems = new UnitStats[] {new UnitStats()};
        p.secondaryItems[0].value = 10;
        Item[] items = new Item[30], on = new Item[equipped.length];
        // Each bag item is stored at its own place index i[2]. setup then takes the bag, and
        // rebuildSlots takes the equipped items.
        for (int[] i : bag) items[i[2]] = make(i);
        for (int i = 0; i < on.length; i++) on[i] = make(equipped[i]);
        p.setup(items);
        p.rebuildSlots(on);
        return p;
    }

    static Item make(int[] i) {
        UnitStats s = new UnitStats();
        s.value = 10; s.total = i[5];
        // Builds an Item from key i[0], position i[1], place i[2], type i[3] and count i[4], with
        // one stat of value 10 whose total is the bonus i[5]. A negative place sets the byte
        // before the null to 1; any other place sets it to 0.
        return new Item(i[0], i[1], (short) i[2], (byte) i[3], (byte) 2, (short) 0, "I", i[4], 0, true, 0,
                (byte) (i[2] < 0 ? 1 : 0), null, new UnitStats[] {s});
    }

    @Test
    public void aFullGroupGivesItsItemBackAndTheSameItemIsNotEquippedTwice() throws Exception {
        server = TestServer.start();
        Player p = player(new int[][] {{7, 101, 0, 3, 1, 5}, {8, 102, 1, 3, 1, 1}}, new int[][] {{8, 201, -1, 3, 1, 2}});
        // Item 102 is already equipped as 201, so equipping it again returns true but sends no 48.
        assertTrue(p.equipItem(p.getListItems((byte) -1)[1]));
        assertFalse(server.arrives(48, 300));
        // the group's item joins its stack in the bag, then the new one is equipped
        assertTrue(p.equipItem(p.getListItems((byte) -1)[0]));
        DataInputStream in = server.await(48).in();
        // The 48 lists the item coming off (201), the stack it joins (102), then the new item
        // (101). Stack 102 grows to 2, place 0 empties, and the bonus becomes 5.
        assertEquals(201, in.readInt());
        assertEquals(102, in.readInt());
        assertEquals(101, in.readInt());
        assertEquals(2, p.getListItems((byte) -1)[1].getCount());
        assertNull(p.getListItems((byte) -1)[0]);
        assertEquals(7, slot(0).getPower());
        assertEquals(5, Player.lookupBonus((short) 10));
    }

    @Test
    public void aStackIsSplitAndComesBackToItOrToAFreePlace() throws Exception {
        server = TestServer.start();
        Player p = player(new int[][] {{5, 105, 0, 6, 3, 1}}, new int[][] {{9, 209, -1, 3, 1, 4}});
        Item stack = p.getListItems((byte) -1)[0];
        p.equipItem(stack);
        assertEquals(105, server.await(48).in().readInt());
        // Equipping from a stack of 3 splits off a new item of count 1 into slot 1, leaving 2
        // behind. The bonus becomes 4 plus 1, which is 5.
        assertEquals(2, stack.getCount());
        Item piece = slot(1);
        assertNotSame(stack, piece);
        assertEquals(1, piece.getCount());
        assertEquals(5, Player.lookupBonus((short) 10));
        // the server's place for it (223)
        p.fillMissingPosition(new Item(0, 300, (short) -1, (byte) 6, (byte) 0, (short) 0, "", 1, 0, true, 0, (byte) 1, null, null));
        // Putting the piece back merges it into its stack: 48 sub 1 carries the server position
        // 300, the stack returns to 3, and the bonus drops to 4.
        assertTrue(p.placeItem(piece, null));
        TestServer.Msg m = server.await(48);
        assertEquals(1, m.sub);
        assertEquals(300, m.in().readInt());
        assertEquals(3, stack.getCount());
        assertEquals(4, Player.lookupBonus((short) 10));
        // no stack of its kind: into the first free place, listed again
        Item helmet = slot(0);
        assertTrue(p.placeItem(helmet, null));
        m = server.await(48);
        // With no stack of its kind, the helmet goes to the first free place: 48 sub 2 carries
        // position 209 and place 1. The slot empties and the bonus falls to 0.
        assertEquals(2, m.sub);
        DataInputStream in = m.in();
        assertEquals(209, in.readInt());
        assertEquals(1, in.readShort());
        assertSame(helmet, p.getTypedItems((byte) 3)[0]);
        assertNull(slot(0));
        assertEquals(0, Player.lookupBonus((short) 10));
    }

    @Test
    public void aFullBagRefusesAndTheTotalsFollowTheRebuild() throws Exception {
        server = TestServer.start();
        int[][] bag = new int[30][];
        // 30 bag items fill places 0 to 29, so no place is free.
        for (int i = 0; i < 30; i++) bag[i] = new int[] {100 + i, 100 + i, i, 4, 1, 1};
        // a third item of group 1 (two places) finds no place and adds nothing
        Player p = player(bag, new int[][] {{1, 1, -1, 3, 1, 2}, {2, 2, -1, 1, 1, 3}, {3, 3, -1, 1, 1, 4}, {4, 4, -1, 1, 1, 10}});
        // Bonuses of 2, 3 and 4 are counted; the third type-1 item's bonus of 10 is not. That
        // gives 9.
        assertEquals(9, Player.lookupBonus((short) 10));
        int shown = dialogs().size();
        // Taking off into a full bag fails: a dialog is shown, no 48 is sent, the slot stays
        // filled, and the bonus stays at 9.
        assertFalse(p.placeItem(slot(0), null));
        assertFalse(server.arrives(48, 300));
        assertEquals(shown + 1, dialogs().size());
        assertNotNull(slot(0));
        assertEquals(9, Player.lookupBonus((short) 10));
        // Rebuilding with no equipped items recomputes the totals from nothing, so the bonus falls
        // to 0.
        p.rebuildSlots(null);
        assertEquals(0, Player.lookupBonus((short) 10));
        dialogs().removeAllElements();
    }
}
