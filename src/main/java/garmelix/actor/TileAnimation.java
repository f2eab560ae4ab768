/*
 * An effect that moves one battle unit through a list of packed positions, one frame per draw. On
 * the first frame the unit's old cell loses its low seven bits. After the last frame the cell
 * index is written into the low bits at the final position and frames is dropped. That drop lets
 * isFinished succeed.
 */
package garmelix.actor;

import javax.microedition.lcdui.Graphics;

import garmelix.game.unit.UnitGroup;

public final class TileAnimation extends Effect {
    private byte[] frames;
    private byte frameIndex;
    private byte cellIndex;
    private final Battle map;
    
    public TileAnimation(final Battle map, final byte[] frames, final byte cell) {
        super(map);
        this.map = map;
        this.frames = null;
        this.frameIndex = 0;
        this.cellIndex = -1;
        this.frames = frames;
        // Keeps the low seven bits, matching the 0x80 mask applied to cells, for example 0x85
        // becomes 5.
        this.cellIndex = (byte)(cell & 0x7F);
    }
    
    final void draw(final Graphics graphics) {
        if (!Battle.hasUnit(this.map, this.cellIndex)) {
            return;
        }
        final UnitGroup unit;
        if ((unit = this.map.getUnit(this.cellIndex)) == null) {
            return;
        }
        if (this.frameIndex == 0) {
            final byte[] column = Battle.getCells(this.map)[unit.getLevel()];
            final byte row = unit.getSize();
            column[row] &= 0xFFFFFF80;
        }
        // Each frame packs the high nibble and the low nibble as two values
        unit.setLevel((byte)((this.frames[this.frameIndex] & 0xFFFFFFF0) >> 4));
        // For example, frame 0x37 gives level 3 and size 7.
        unit.setSize((byte)(this.frames[this.frameIndex] & 0xF));
        // Drawn one CELL_HEIGHT above the row's screen y.
        unit.draw(graphics, Battle.getScreenX(this.map, unit.getLevel()), (short)(Battle.getScreenY(this.map, unit.getSize()) - Battle.CELL_HEIGHT), (short)-126);
        ++this.frameIndex;
        if (this.frameIndex > this.frames.length - 1) {
            this.frames = null;
            this.frameIndex = 0;
            final byte[] column = Battle.getCells(this.map)[unit.getLevel()];
            final byte row = unit.getSize();
            column[row] = (byte)(column[row] & 0xFFFFFF80 | this.cellIndex);
            this.cellIndex = -1;
        }
    }
    
    final boolean isFinished() {
        // Even when the frames are done, the base check still returns false on its first call.
        return (this.frames == null || !Battle.hasUnit(this.map, this.cellIndex) || this.frameIndex >= this.frames.length) && super.isFinished();
    }
    
    final void reset() {
        // Clears only frames; cellIndex and frameIndex keep their values.
        this.frames = null;
    }
}
