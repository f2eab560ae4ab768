package garmelix.ui.screen;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.util.Vector;

import org.junit.Test;

import garmelix.TestServer;
import garmelix.actor.Game;
import garmelix.game.unit.Player;

/**
 * The equipment screen (222/1, HelpView(-5)) shows the hero and his slots from the items
 * (221), and its commands reach the server; help pages (222/2, HelpView.loadHelp) with links.
 */
public class HelpViewTest {
    // {key, position, place, type, flag, count, cost, rank 1, bonus[, owned, remaining]}
    static final int[][] ITEMS = {{13, 103, 0, 3, 2, 1, 0, 2, 2}, {31, 131, 1, 1, 4, 1, 0, 3, 3},
        {32, 132, 2, 1, 4, 1, 0, 5, 5}, {33, 133, 3, 1, 4, 1, 0, 7, 7}, {34, 134, 4, 1, 4, 1, 0, 9, 9, 0, 0},
        {35, 135, 5, 1, 4, 1, 0, 9, 9, 1, 5}, {21, 201, -1, 6, 8, 1, 0, 2, 6}};

    static String text(BaseMenuScreen view) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; view.messageBox.getItem(i) != null; i++) {
            s.append(view.messageBox.getItem(i).getText()).append('|');
        }
        return s.toString();
    }

    static void until(String what, TestServer.Check check) throws Exception {
        TestServer.until(what, check);
    }

    @Test
    public void theHeroAndHisSlotsAreShownAndTheCommandsSent() throws Exception {
        final HelpView view = (HelpView) ItemScreens.open(20, 30, ITEMS, 1, 0);
        assertNull(view.getItems((byte) 0)[0]);
        assertEquals(21, view.getItems((byte) 0)[1].getPower());
        TestServer.paint();
        // the canvas's own repaint may be filling the box at the same time
        until("hero text", new TestServer.Check() {
            public boolean ok() { return text(view).indexOf("Bonuses: |Attack") > 0; }
        });
        String text = text(view);
        assertTrue(text, text.indexOf("Hero|") >= 0 && text.indexOf("Elves") > 0 && text.indexOf("Guild: none") > 0);
        assertTrue(text, text.indexOf("Attack: 20 |+6") > 0);
        // up and down stop at the first and the tenth row
        TestServer.key(-1);
        for (int i = 0; i < 12; i++) TestServer.key(-2);
        until("last row", new TestServer.Check() {
            public boolean ok() { return view.cursor == 9; }
        });
        // 86 takes the ring off (row 1), into the first free bag place
        TestServer.key(-1); TestServer.key(-1); TestServer.key(-1); TestServer.key(-1);
        TestServer.key(-1); TestServer.key(-1); TestServer.key(-1); TestServer.key(-1);
        until("row 1", new TestServer.Check() {
            public boolean ok() { return view.cursor == 1; }
        });
        view.executeItem(new UnitInfo((byte) 86));
        TestServer.Msg m = server().await(48);
        assertEquals(2, m.sub);
        assertEquals(201, m.in().readInt());
        assertNull(view.getItems((byte) 0)[1]);
        // the auto-equip row is a server command: 90 / 90
        java.lang.reflect.Field f = PopupMenu.class.getDeclaredField("rightItems");
        f.setAccessible(true);
        Vector right = (Vector) f.get(view.popupMenu);
        for (int i = 0; i < right.size(); i++) {
            if (((UnitInfo) right.elementAt(i)).getType() == 30) view.executeItem((UnitInfo) right.elementAt(i));
        }
        assertEquals(90, server().await(90).sub);
    }

    static TestServer server() {
        return ItemScreens.server;
    }

    @Test
    public void autoEquipTakesTheBestFreeOwnedItemsOfEachType() throws Exception {
        HelpView view = (HelpView) ItemScreens.open(20, 30, ITEMS, 1, 0);
        // the server's answer to the auto-equip row: run 48 on the screen
        server().send(224, 0, new byte[] {48});
        // the helmet, then the two best swords: 7 first (it replaced the 3), then 5
        assertEquals(103, server().await(48).in().readInt());
        assertEquals(133, server().await(48).in().readInt());
        assertEquals(132, server().await(48).in().readInt());
        assertFalse(server().arrives(48, 300));
        assertEquals(13, view.getItems((byte) 0)[0].getPower());
        assertEquals(33, view.getItems((byte) 0)[5].getPower());
        assertEquals(32, view.getItems((byte) 0)[6].getPower());
        assertEquals(2 + 6 + 7 + 5, Player.lookupBonus((short) 10));
    }

    @Test
    public void equipOffersTheRowsItemsOrSaysThereAreNone() throws Exception {
        final HelpView view = (HelpView) ItemScreens.open(20, 30, new int[][] {ITEMS[1]}, 1, 0);
        view.executeItem(new UnitInfo((byte) 74));
        assertEquals(1, ItemScreens.dialogs().size());
        ItemScreens.dialogs().removeAllElements();
        view.cursor = 5;
        view.executeItem(new UnitInfo((byte) 74));
        final BagView bag = (BagView) Game.canvas.currentScreen;
        assertEquals(31, bag.getItems((byte) 0)[0].getPower());
        TestServer.key(-6);
        assertEquals(131, server().await(48).in().readInt());
        until("back on the equipment", new TestServer.Check() {
            public boolean ok() { return Game.canvas.currentScreen == view && view.getItems((byte) 0)[5] != null; }
        });
        assertEquals(31, view.getItems((byte) 0)[5].getPower());
    }

    @Test
    public void aHelpPageHasItsTextAndLinksAndAMissingOneNothing() throws Exception {
        ItemScreens.open(20, 30, ITEMS, 2, 1);
        final HelpView page = (HelpView) Game.canvas.currentScreen;
        String text = text(page);
        assertTrue(text, text.indexOf("Welcome!") >= 0 && text.indexOf("Help page") < 0);
        assertEquals(2, page.messageBox.getSelectedValue());
        // down scrolls until the next link is in view, then selects it
        until("second link", new TestServer.Check() {
            public boolean ok() {
                TestServer.key(-2);
                return page.messageBox.getSelectedValue() == 3;
            }
        });
        assertNull(HelpView.loadHelp((short) 99));
        // a blank line is skipped (page 9 is a test page)
        text = text(HelpView.loadHelp((short) 9));
        assertTrue(text, text.indexOf("Before the gap") >= 0 && text.indexOf("After the gap") >= 0);
        server().send(222, 2, new byte[] {0, 99});
        Thread.sleep(300);
        assertSame(page, Game.canvas.currentScreen);
        // back leaves to the map view
        TestServer.key(-7);
        until("map view", new TestServer.Check() {
            public boolean ok() { return Game.canvas.currentScreen == null; }
        });
    }
}
