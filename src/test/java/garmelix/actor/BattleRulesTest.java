/*
 * Builds battles directly, without server messages: one own group at 0x11 and one enemy at 0x62,
 * with their animations driven by draw and paint calls on an off-screen image. A cell byte holds a
 * unit id in its low seven bits and a mark in its high bit, and setUnit and removeUnit keep that
 * mark. A TileAnimation takes its unit out of the start cell and moves it one path step per draw,
 * writing it only into the last cell. A FrameAnimation plays only whole 25-pixel frames, and
 * Battle plays queued effects one at a time.
 */
package garmelix.actor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import garmelix.TestServer;
import garmelix.game.unit.UnitGroup;

/**
 * The rules a battle rests on: the cell bits, TileAnimation's path and cell write-back,
 * FrameAnimation's frame count, and the effects played one after another.
 */
public class BattleRulesTest {
    private static Graphics g;

    @BeforeClass
    public static void start() throws Exception {
        // TestServer.start sets up MicroEmulator, which the off-screen image below is created on.
        TestServer.start();
        g = Image.createImage(240, 320).getGraphics();
    }

    private static UnitGroup unit(int count) {
        UnitGroup u = new UnitGroup();
        u.setKind((byte) 2);
        u.setCount(count, true);
        return u;
    }

    /** Own unit 1 at (1,1) with 20, enemy unit 65 at (6,2) with 8. */
    private static Battle battle() {
        // Own ids start at 1 and enemy ids at 65, each placed by a cell byte with the column in
        // the high nibble and the row in the low one.
        return new Battle(new UnitGroup[] {unit(20)}, new byte[] {0x11},
                new UnitGroup[] {unit(8)}, new byte[] {0x62});
    }

    @Test
    public void aCellHoldsTheUnitIdInItsLowSevenBitsAndKeepsItsMark() {
        Battle b = battle();
        byte[][] cells = Battle.getCells(b);
        assertEquals(1, cells[1][1]);
        assertEquals(65, cells[6][2]);
        // Setting the high bit marks the cell. Giving the cell to id 66 keeps the mark, making
        // 0x80 | 66, and removing 66 leaves only 0x80.
        cells[6][2] |= 0x80;
        UnitGroup u = b.getUnit((byte) 65);
        Battle.setUnit(b, (byte) 66, u);
        assertEquals((byte) (0x80 | 66), cells[6][2]);
        Battle.removeUnit(b, (byte) 66);
        assertEquals((byte) 0x80, cells[6][2]);
        assertFalse(Battle.hasUnit(b, (byte) 66));
        // Removing 66 does not take 65 with it, though both named the same group.
        assertTrue(Battle.hasUnit(b, (byte) 65));
    }

    @Test
    public void aMoveWalksItsPathAndWritesTheUnitBackIntoTheLastCell() {
        Battle b = battle();
        byte[][] cells = Battle.getCells(b);
        cells[1][1] |= 0x80;
        cells[4][3] = (byte) 0x80;
        // Path bytes 0x21, 0x31 and 0x43 are columns 2, 3, 4 with rows 1, 1, 3. During the move,
        // the group's level and size show the current step's column and row.
        TileAnimation move = new TileAnimation(b, new byte[] {0x21, 0x31, 0x43}, (byte) 1);
        UnitGroup u = b.getUnit((byte) 1);
        move.draw(g);
        // the start cell lets go of the unit, its mark stays; the path is not written
        assertEquals((byte) 0x80, cells[1][1]);
        assertEquals(2, u.getLevel());
        assertEquals(1, u.getSize());
        assertFalse(move.isFinished());
        move.draw(g);
        // Passing through (3,1) writes nothing into that cell.
        assertEquals(0, cells[3][1]);
        move.draw(g);
        assertEquals(4, u.getLevel());
        assertEquals(3, u.getSize());
        // The end cell's mark stays: 0x80 with unit 1 gives 0x81.
        assertEquals((byte) 0x81, cells[4][3]);
        assertFalse(move.isFinished());
        // The first isFinished after the last step answers false and the next call answers true,
        // with no draw in between.
        assertTrue(move.isFinished());
    }

    @Test
    public void aStripPlaysItsWholeTwentyFivePixelFramesOnce() {
        Image strip = Image.createImage(60, 10);
        Graphics s = strip.getGraphics();
        s.setColor(0xFF0000);
        s.fillRect(0, 0, 25, 10);
        s.setColor(0x0000FF);
        s.fillRect(25, 0, 25, 10);
        s.setColor(0x00FF00);
        s.fillRect(50, 0, 10, 10);
        // The strip is 60 pixels wide: a red 25-pixel frame, a blue one, and a 10-pixel green
        // rest.
        FrameAnimation anim = new FrameAnimation(battle(), strip, (short) 0, (short) 10, (short) 20);
        Image screen = Image.createImage(60, 40);
        int[] seen = new int[4];
        int draws = 0;
        while (!anim.isFinished() && draws < 10) {
            Graphics sg = screen.getGraphics();
            sg.setColor(0);
            sg.fillRect(0, 0, 60, 40);
            anim.draw(sg);
            // a frame is drawn one pixel right of the cell's left edge
            screen.getRGB(seen, draws, 1, 11, 20, 1, 1);
            draws++;
        }
        // two frames (the 10 pixels left over are no frame), then one empty closing draw
        assertEquals(3, draws);
        assertEquals(0xFF0000, seen[0] & 0xFFFFFF);
        assertEquals(0x0000FF, seen[1] & 0xFFFFFF);
        // The closing draw leaves the black fill, and the green rest never shows.
        assertEquals(0, seen[2] & 0xFFFFFF);
    }

    @Test
    public void effectsPlayOneAfterAnotherInTheOrderQueued() {
        Battle b = battle();
        UnitGroup own = b.getUnit((byte) 1);
        UnitGroup enemy = b.getUnit((byte) 65);
        b.addEffect(new TileAnimation(b, new byte[] {0x21, 0x31}, (byte) 1));
        b.addEffect(new AttackEffect(b, (byte) 65, 3));
        b.addEffect(new AttackEffect(b, (byte) 1, 5));
        b.paint(g);
        // After two paints the move is still running, so both attacks must wait behind it.
        b.paint(g);
        // the move is still on: no attack has started
        assertEquals(-1, enemy.getSlideFrame());
        for (int i = 0; i < 20 && enemy.getCount() == 8; i++) {
            b.paint(g);
        }
        // The attack on 65 for 3 takes 8 to 5. Own still shows level 3, the column of the move's
        // last step, and its count of 20 until the second attack takes 5 off.
        assertEquals(5, enemy.getCount());
        assertEquals(3, own.getLevel());
        assertEquals(20, own.getCount());
        for (int i = 0; i < 25 && b.isPlaying(); i++) {
            b.paint(g);
        }
        assertEquals(15, own.getCount());
        // The move's last step, 0x31, puts unit 1 into cells[3][1].
        assertEquals(1, Battle.getCells(b)[3][1]);
    }
}
