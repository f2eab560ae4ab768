/*
 * Drives a whole battle through the headless MIDlet and the test server. Message 250 carries one
 * own group and two enemy groups, each with its cell byte, and the test waits until
 * Game.canvas.battle exists and checks that the groups sit in their cells. Message 251 then
 * attacks group 66, and painting frames plays the attack until that group is gone and nothing
 * plays. Two left soft key presses send message 39 with an empty body while the battle stays, and
 * only the server's message 252 clears it.
 */
package garmelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import garmelix.actor.Battle;
import garmelix.actor.Game;

/**
 * A battle arrives with both sides, the events the server sends play on it (an attack
 * applies its damage and removes an emptied group), and leaving it sends 39; the server's answer
 * ends it.
 */
public class BattleTest {

    /** One group as the army messages send it, then its cell (column << 4 | row). */
    static void group(TestServer.Body b, String name, int count, int cell) throws Exception {
        // The count goes out twice, and the last byte packs the column in the high nibble and the
        // row in the low one, so 0x62 is column 6, row 2.
        b.writeInt(count);
        b.str(name);
        b.write(new byte[] {2, 1, 0});
        b.writeInt(count);
        b.writeInt(0);
        b.writeByte(1);
        b.write(new byte[22]);
        b.str("");
        b.writeByte(0);
        b.writeByte(cell);
    }

    @Test
    public void aBattleArrivesAnAttackEmptiesAGroupAndLeavingSends39() throws Exception {
        TestServer server = TestServer.start();
        TestServer.Body b = new TestServer.Body();
        // The byte before each side's groups matches how many follow: 1 own group here, 2 enemy
        // groups below.
        b.writeByte(1);
        group(b, "Swordsmen", 25, 0x12);
        b.writeByte(2);
        group(b, "Orcs", 30, 0x62);
        group(b, "Trolls", 10, 0x65);
        server.send(250, 0, b.bytes());
        TestServer.until("the battle", new TestServer.Check() {
            public boolean ok() { return Game.canvas.battle != null; }
        });
        final Battle battle = Game.canvas.battle;
        assertEquals(25, battle.getUnit((byte) 1).getCount());
        // Enemy ids start at 65 in the order sent: Orcs at 0x62 land in cells[6][2] as 65, and
        // Trolls at 0x65 land in cells[6][5] as 66.
        assertEquals(65, Battle.getCells(battle)[6][2]);
        assertEquals(66, Battle.getCells(battle)[6][5]);

        TestServer.Body hit = new TestServer.Body();
        // The target id 66 and a short of 10, equal to the Trolls' count of 10, so this attack
        // empties the group.
        hit.writeByte(66);
        hit.writeShort(10);
        server.send(251, 1, hit.bytes());
        TestServer.until("the attack played", new TestServer.Check() {
            public boolean ok() throws Exception {
                // Each check paints one frame because the battle's effects advance as the canvas
                // paints; without it the attack would never finish.
                TestServer.paint();
                return !Battle.hasUnit(battle, (byte) 66) && !battle.isPlaying();
            }
        });
        assertEquals(0, Battle.getCells(battle)[6][5]);
        assertEquals(30, battle.getUnit((byte) 65).getCount());

        // Both presses are needed before 39 goes out, and the battle must still be the same object
        // afterwards, so leaving waits for the server's 252.
        TestServer.key(-6);
        TestServer.key(-6);
        TestServer.Msg leave = server.await(39);
        assertEquals(0, leave.body.length);
        assertSame(battle, Game.canvas.battle);
        server.send(252, 0, new byte[0]);
        TestServer.until("the map view", new TestServer.Check() {
            public boolean ok() { return Game.canvas.battle == null; }
        });
        // Ending the battle also leaves no screen open on the canvas.
        assertNull(Game.canvas.currentScreen);
    }
}
