package garmelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import garmelix.actor.Actor;
import garmelix.actor.Game;
import garmelix.game.unit.Player;

/**
 * Main2 starts in MicroEmulator, connects to the server and takes in the player, the
 * 50x50 map and the pieces it sends; the map view paints them.
 */
public class StartTest {
    @Test
    public void startsConnectsAndTakesThePlayerMapAndPieces() throws Exception {
        TestServer server = TestServer.start();
        TestServer.Body player = new TestServer.Body();
        // Player body: id, name, a short, column 10, row 8 and a last byte.
        player.writeInt(1001);
        player.str("Hero");
        player.writeShort(5);
        player.writeByte(10);
        player.writeByte(8);
        player.writeByte(0);
        server.send(200, 0, player.bytes());
        byte[] map = new byte[2500];
        java.util.Arrays.fill(map, (byte) 1);
        // Cells are indexed row * 50 + column, so these are rock at (3,3) and at (9,8).
        map[3 * 50 + 3] = 9;
        map[8 * 50 + 9] = 9;
        server.send(201, 0, map);
        TestServer.Body pieces = new TestServer.Body();
        pieces.writeByte(2);
        // Each piece is an int id and five bytes, with column and row third and fourth; the pieces
        // start at (3,3) and (8,8).
        pieces.writeInt(1); pieces.writeByte(1); pieces.writeByte(2); pieces.writeByte(3); pieces.writeByte(3); pieces.writeByte(2);
        pieces.writeInt(2); pieces.writeByte(1); pieces.writeByte(2); pieces.writeByte(8); pieces.writeByte(8); pieces.writeByte(2);
        server.send(202, 0, pieces.bytes());

        TestServer.until("two pieces", new TestServer.Check() {
            // Piece 1 exists only once both pieces have been read.
            public boolean ok() { return MapData.pieceCount() > 0 && MapData.pieceAt(1) != null; }
        });
        assertEquals("Hero", Player.instance.getName());
        assertEquals(10, Player.instance.getColumn());
        assertTrue(MapData.hasMapData());
        Actor first = MapData.pieceAt(0);
        assertNotNull(first);
        // (3,3) is rock: the piece sent onto it is moved to a free cell
        assertTrue(first.getCol() != 3 || first.getRow() != 3);
        // & 127 drops the high bit the piece sets on its own cell before passability is checked.
        assertTrue(MapData.isPassable((byte) (MapData.getCell(first.getCol(), first.getRow()) & 127)));
        assertEquals(8, MapData.pieceAt(1).getCol());
        assertNotNull(Game.canvas);

        // the wandering piece on screen (range 2, rock at 9,8, the player at 10,8) walks within
        // its range, never onto the rock or the player
        Actor hero = MapData.pieceAt(1);
        boolean moved = false;
        // 10000 frames give the wandering time to happen; moved records any step off (8,8).
        for (int frame = 0; frame < 10000; frame++) {
            TestServer.paint();
            moved |= hero.getCol() != 8 || hero.getRow() != 8;
            assertTrue(Math.abs(hero.getCol() - 8) <= 2 && Math.abs(hero.getRow() - 8) <= 2);
            // && binds before ||, so this reads: on row 8 the column is neither 9 nor 10.
            assertTrue(hero.getRow() != 8 || hero.getCol() != 9 && hero.getCol() != 10);
        }
        assertTrue("the hero never moved", moved);
    }
}
