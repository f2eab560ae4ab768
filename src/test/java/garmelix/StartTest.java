package garmelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import garmelix.actor.Actor;
import garmelix.actor.Game;
import garmelix.game.unit.Unit2;

/**
 * Job 1: Main2 starts in MicroEmulator, connects to the server and takes in the player, the
 * 50x50 map and the pieces it sends; the map view paints them.
 */
public class StartTest {
    @Test
    public void startsConnectsAndTakesThePlayerMapAndPieces() throws Exception {
        TestServer server = TestServer.start();
        TestServer.Body player = new TestServer.Body();
        player.writeInt(1001);
        player.str("Hero");
        player.writeShort(5);
        player.writeByte(4);
        player.writeByte(6);
        player.writeByte(0);
        server.send(200, 0, player.bytes());
        byte[] map = new byte[2500];
        java.util.Arrays.fill(map, (byte) 1);
        map[3 * 50 + 3] = 9;
        server.send(201, 0, map);
        TestServer.Body pieces = new TestServer.Body();
        pieces.writeByte(2);
        pieces.writeInt(1); pieces.writeByte(1); pieces.writeByte(2); pieces.writeByte(3); pieces.writeByte(3); pieces.writeByte(2);
        pieces.writeInt(2); pieces.writeByte(1); pieces.writeByte(2); pieces.writeByte(8); pieces.writeByte(8); pieces.writeByte(2);
        server.send(202, 0, pieces.bytes());

        TestServer.until("two pieces", new TestServer.Check() {
            public boolean ok() { return MapData.pieceCount() > 0 && MapData.pieceAt(1) != null; }
        });
        assertEquals("Hero", Unit2.instance.getName());
        assertEquals(4, Unit2.instance.getColumn());
        assertTrue(MapData.hasMapData());
        Actor first = MapData.pieceAt(0);
        assertNotNull(first);
        // (3,3) is rock: the piece sent onto it is moved to a free cell
        assertTrue(first.getCol() != 3 || first.getRow() != 3);
        assertTrue(MapData.isPassable((byte) (MapData.getCell(first.getCol(), first.getRow()) & 127)));
        assertEquals(8, MapData.pieceAt(1).getCol());
        TestServer.paint();
        assertNotNull(Game.canvas);
    }
}
