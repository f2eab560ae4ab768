/*
 * Plays a horizontal image strip once at a fixed position, drawing the next 25-pixel-wide frame on
 * each draw call. It reports finished once every frame has been drawn or when it has no image.
 */
package garmelix.actor;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameAnimation extends Effect {
   private short frameIndex = 0;
   private short frameWidth;
   private short x;
   private short y;
   private Image strip;
   private short frameCount;

   public FrameAnimation(Battle battle, Image image, short unused, short xPos, short yPos) {
      super(battle);
      this.strip = image;
      this.frameWidth = 25;
      // Strip width divided by 25, rounded down; a 100-pixel strip gives 4 frames and any leftover
      // columns are never drawn.
      this.frameCount = (short)(Game.getImageWidth(this.strip) / this.frameWidth);
      this.x = xPos;
      this.y = yPos;
   }

   final void draw(Graphics graphics) {
      if(this.frameIndex < this.frameCount) {
         // (27 - 25) / 2 = 1, so each frame sits centred in a 27-pixel-wide cell.
         Game.drawRegion(graphics, this.strip, this.frameWidth * this.frameIndex, 0, this.frameWidth, Game.getImageHeight(this.strip), 0, this.x + (27 - this.frameWidth) / 2, this.y, 0);
      }

      // The counter keeps rising past frameCount, so no frame is drawn again once the strip is done.
      ++this.frameIndex;
   }

   final boolean isFinished() {
      return this.strip != null && this.frameIndex < this.frameCount?false:super.isFinished();
   }

   final void reset() {
   }
}
