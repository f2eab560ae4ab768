/*
 * Abstract base for battle effects that subclasses draw and reset; the base isFinished returns
 * false on its first call and true on every later call.
 */
package garmelix.actor;

import javax.microedition.lcdui.Graphics;

public abstract class Effect {
    private byte delayCounter = 0;
    
    public Effect(final Battle battle) {
    }
    
    abstract void draw(final Graphics graphics);
    
    boolean isFinished() {
        if (this.delayCounter > 0) {
            return true;
        }
        ++this.delayCounter;
        return false;
    }
    
    abstract void reset();
}
