/*
 * A map actor that, when on screen in state 2, wanders by walking a path to a random nearby tile
 * and back, advancing inside draw. The reachable area comes from PathFinder and is cached until
 * setPosition discards it. Each step waits six qualifying draws, and MapData cell marks are
 * removed and restored around each planning attempt.
 */
package garmelix.actor;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

import garmelix.MapData;
import garmelix.game.unit.Player;
import garmelix.net.Logger;

public final class Hero extends Actor {
    /**
     * Created on first use by getRandom.
     */
    private Random random = null;
    private Random getRandom() {
        if (this.random == null) {
            this.random = new Random();
        }
        return this.random;
    }
    /**
     * Largest tile offset on each axis for random targets, also passed as both area dimensions.
     */
    private byte range;
    /**
     * Rows of tile pairs, with x at index 0 and y at index 1.
     */
    private byte[][] path;
    /**
     * Index of the next tile to step to; any negative value means no active path.
     */
    private byte pathIndex;
    /**
     * Tile the area was computed from; every path search starts here, not at the current tile.
     */
    private byte startX;
    private byte startY;
    private byte[][] area;
    /**
     * Walking direction along path, flipped at each end.
     */
    private boolean forward = true;
    private byte moveDelay = 0;
    
    public Hero(byte range) {
        this.range = range;
        this.pathIndex = -1;
        this.area = null;
    }
    
    public final void draw(final Graphics graphics, int offsetX, int offsetY) {
        if (graphics == null) {
            return;
        }
        if (!super.isVisible()) {
            return;
        }
        // 25 pixels per tile, for example tile 4 with offset 30 gives screen x 70.
        final short screenX = (short)(super.getTileX() * 25 - offsetX);
        final short screenY = (short)(super.getTileY() * 25 - offsetY);
        // Off-screen heroes neither draw nor move.
        if (screenX < 0 || screenY < 0 || screenX > Game.canvas.getWidth() || screenY > Game.canvas.getHeight()) {
            return;
        }
        super.draw(graphics, offsetX, offsetY);
        if (super.getState() != 2) {
            return;
        }
        if (Game.canvas.isBusy()) {
            return;
        }
        try {
            // With no active path, a plan is tried only when nextInt(100) returns 99, a
            // one-in-a-hundred chance per draw.
            if (this.pathIndex < 0 || this.path == null) {
                // Occasionally picks a random target within range and walks back and forth along the path to it
                if (this.getRandom().nextInt(100) > 98) {
                    MapData.clearPieceCells(this);
                    if (this.area == null) {
                        this.startX = super.getTileX();
                        this.startY = super.getTileY();
                        this.area = PathFinder.findArea(this.startX, this.startY, this.range, this.range);
                    }
                    if (this.area != null) {
                        this.path = null;
                        // Tries at most ten random targets; if all fail, pathIndex stays negative
                        // and planning waits for another chance.
                        for (short attempt = 0; this.path == null && attempt < 10; ++attempt) {
                            // Offset lies in [-range, range) and the byte cast truncates, for
                            // example tile 10, range 3, draw 0.25 gives 10 - 1.5 = 8.5, so tile 8.
                            final byte targetX = (byte)(super.getTileX() + (-this.range + 2 * this.range * this.getRandom().nextDouble()));
                            final byte targetY = (byte)(super.getTileY() + (-this.range + 2 * this.range * this.getRandom().nextDouble()));
                            this.path = PathFinder.findPath(this.startX, this.startY, this.area, targetX, targetY);
                        }
                        if (this.path != null) {
                            this.pathIndex = 0;
                        }
                    }
                    // Runs even when no path was found, restoring the cells cleared above.
                    MapData.markPieceCells(this);
                }
            }
            else if ((this.path[this.pathIndex][0] != Player.instance.getColumn() || this.path[this.pathIndex][1] != Player.instance.getRow()) && !Game.canvas.map.isOccupied(this.path[this.pathIndex][0], this.path[this.pathIndex][1])) {
                if (this.moveDelay < 5) {
                    ++this.moveDelay;
                    return;
                }
                this.moveDelay = 0;
                super.moveTo(this.path[this.pathIndex][0], this.path[this.pathIndex][1], false);
                if (this.forward) {
                    ++this.pathIndex;
                }
                else {
                    --this.pathIndex;
                }
                // At the end the index returns to the last tile, so that tile is stepped to once
                // more before walking back, for example length 3 visits 0, 1, 2, 2, 1, 0.
                if (this.pathIndex >= this.path.length) {
                    this.pathIndex = (byte)(this.path.length - 1);
                    this.forward = false;
                }
                // Once back past the first tile the round trip is over; the negative index sends
                // the next draw to planning again.
                if (this.pathIndex < 0) {
                    this.forward = true;
                }
            }
        }
        catch (Exception e) {
            // Failures are only logged, so the hero simply stays put.
            Logger.log("heroObject move " + e);
        }
    }
    
    public final void setPosition(final byte x, final byte y, final boolean animated) {
        // The animated flag is ignored; clearing area makes the next plan start from the new tile.
        this.area = null;
        this.pathIndex = -1;
        super.moveTo(x, y, false);
    }
}
