package garmelix.ui.screen;

import java.util.Vector;

import garmelix.TestServer;
import garmelix.actor.Game;

/**
 * Test helper for the bag and equipment tests: sends the player, his stats and items the way
 * the server does (200, 220, 270, 221) and opens a screen of them (222).
 */
final class ItemScreens {
    /**
     * Every open() replaces this, so each call talks to a server started for it.
     */
    static TestServer server;
    /** The text of the dialog the screen raised on opening (then closed), or null. */
    static String said;

    /** An item as 221 writes it: {key, position, place (-1 equipped), type, flag, count, cost, rank 1, bonus to stat 10[, owned, remaining]}. */
    static void item(TestServer.Body b, int[] i) throws Exception {
        b.writeInt(i[0]); b.writeInt(i[1]); b.writeShort(i[2]); b.writeByte(i[3]); b.writeByte(i[4]); b.writeShort(0);
        // Without indices 9 and 10, owned is written as 1 and remaining as 0. The last byte marks
        // the item equipped when its place is negative.
        b.str("I" + i[0]); b.writeInt(i[5]); b.writeInt(i[6]); b.writeByte(i.length > 9 ? i[9] : 1); b.writeInt(i.length > 9 ? i[10] : 0); b.writeByte(i[2] < 0 ? 1 : 0);
        b.writeByte(2); b.writeShort(1); b.writeShort(i[7]);
        b.writeByte(1); b.writeByte(10); b.str("Attack"); b.writeShort(i[8]);
    }

    /** The player with stat 10 at pay, his items (a bag of places, equipped), then screen 222/sub with its body. */
    static BaseMenuScreen open(int pay, int places, int[][] items, int sub, int mode) throws Exception {
        server = TestServer.start();
        TestServer.Body b = new TestServer.Body();
        b.writeInt(1001); b.str("Hero"); b.writeShort(5); b.writeByte(4); b.writeByte(6); b.writeByte(0);
        server.send(200, 0, b.bytes());
        b = new TestServer.Body();
        b.writeByte(2); b.writeInt(340); b.writeByte(1); b.str("Guild: none");
        server.send(220, 0, b.bytes());
        b = new TestServer.Body();
        b.writeByte(1); b.writeByte(1); b.str("Strength"); b.writeShort(5);
        b.writeByte(1); b.writeByte(10); b.str("Attack"); b.writeShort(pay);
        server.send(270, 0, b.bytes());
        b = new TestServer.Body();
        b.writeByte(places);
        // Two lists are written in order: the bag (place 0 or above), then the equipped (place
        // below 0). Each is a count followed by its items, so every item lands in exactly one
        // list.
        for (int equipped = 0; equipped < 2; equipped++) {
            int n = 0;
            for (int[] i : items) n += (i[2] < 0) == (equipped == 1) ? 1 : 0;
            b.writeByte(n);
            for (int[] i : items) if ((i[2] < 0) == (equipped == 1)) item(b, i);
        }
        server.send(221, 0, b.bytes());
        // Waiting for a screen other than this one keeps a screen already open from passing the
        // wait.
        final Object before = Game.canvas.currentScreen;
        // The mode is sent as two bytes, high byte first.
        server.send(222, sub, new byte[] {(byte) (mode >> 8), (byte) mode});
        TestServer.until("screen", new TestServer.Check() {
            public boolean ok() { return Game.canvas.currentScreen != null && Game.canvas.currentScreen != before; }
        });
        said = null;
        // Only the last dialog's text is kept; a dialog with no items leaves "".
        for (Object d : dialogs()) {
            java.lang.reflect.Field f = d.getClass().getDeclaredField("box");
            f.setAccessible(true);
            garmelix.actor.MessageBox box = (garmelix.actor.MessageBox) f.get(d);
            said = "";
            for (int i = 0; box.getItem(i) != null; i++) said += box.getItem(i).getText();
        }
        dialogs().removeAllElements();
        return Game.canvas.currentScreen;
    }

    static Vector dialogs() throws Exception {
        java.lang.reflect.Field f = Game.class.getDeclaredField("dialogs");
        f.setAccessible(true);
        return (Vector) f.get(Game.canvas);
    }

}
