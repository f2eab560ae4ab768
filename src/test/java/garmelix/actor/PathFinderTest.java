package garmelix.actor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import garmelix.MapData;

/**
 * The heroes' wandering rests on PathFinder: paths run only over passable cells, and a blocked
 * or walled-off target has none.
 */
public class PathFinderTest {
    private byte[] map;

    @Before
    public void map() {
        map = new byte[2500];
        java.util.Arrays.fill(map, (byte) 1);
        // a wall in column 5, rows 0..8, with rock at (5,9) too: the way round is through row 10
        for (int r = 0; r <= 9; r++) {
            // 1 is a passable cell and 9 is rock; only row 10 and below are open in column 5.
            map[r * 50 + 5] = 9;
        }
        MapData.setMapData(map);
    }

    @Test
    public void aPathGoesRoundTheWallOverPassableCellsOnly() {
        // Path rows hold {column, row}. Start (3,5), target (7,5).
        byte[][] area = PathFinder.findArea((byte) 3, (byte) 5, (byte) 6, (byte) 6);
        byte[][] path = PathFinder.findPath((byte) 3, (byte) 5, area, (byte) 7, (byte) 5);
        assertNotNull(path);
        assertEquals(3, path[0][0]);
        assertEquals(5, path[0][1]);
        assertEquals(7, path[path.length - 1][0]);
        for (int i = 0; i < path.length; i++) {
            assertTrue(MapData.isPassable(MapData.getCell(path[i][0], path[i][1])));
            if (i > 0) {
                // Every step moves exactly one cell, never diagonally.
                assertEquals(1, Math.abs(path[i][0] - path[i - 1][0]) + Math.abs(path[i][1] - path[i - 1][1]));
            }
        }
        // round the wall: down to row 10 and back up, 4 + 2 * 5 steps
        assertEquals(15, path.length);
    }

    @Test
    public void aBlockedTargetOrOneOutsideTheAreaHasNoPath() {
        byte[][] area = PathFinder.findArea((byte) 3, (byte) 5, (byte) 3, (byte) 3);
        // (5,5) is rock itself.
        assertNull(PathFinder.findPath((byte) 3, (byte) 5, area, (byte) 5, (byte) 5));
        // the way round (row 10) lies outside a range of 3
        assertNull(PathFinder.findPath((byte) 3, (byte) 5, area, (byte) 6, (byte) 5));
        // a cell a piece stands on (blocked bit) is not passable either
        map[4 * 50 + 3] = (byte) 0x81;
        // The area is found again after the map changes.
        area = PathFinder.findArea((byte) 3, (byte) 5, (byte) 3, (byte) 3);
        assertNull(PathFinder.findPath((byte) 3, (byte) 5, area, (byte) 3, (byte) 4));
    }
}
