/*
 * Abstract base for units drawn in a 30-pixel cell. It keeps hp, count, kind, power, levels, a
 * note and an alive flag. The setters for hp, count and levels also rebuild the matching text
 * fields (hpText, countText, levelTexts) that subclasses draw. The static helpers paint overlays
 * such as a selection frame, counts, stars and labels at fixed offsets inside that cell, each
 * setting its own colour. Subclasses supply getTypeCode, isSameKind, draw and describe.
 */
package garmelix.game.unit;

import javax.microedition.lcdui.Graphics;

import garmelix.MapData;
import garmelix.actor.Fonts;
import garmelix.actor.Game;
import garmelix.actor.MessageBox;
import garmelix.ui.screen.BaseMenuScreen;
import garmelix.text.Font;
import garmelix.common.Bytes;

public abstract class Unit {

    protected boolean active;

    // Image column index in the sprite sheet
    protected int imageIndex;

    // Current health
    protected int hp;

    // Number of units in the group
    protected int count;

    protected byte kind;
    protected int power;
    protected String name;
    protected int[] levels;

    /**
     * Stays -1 until a subclass assigns it; UnitGroup stores its slot index here.
     */
    protected int slot = -1;

    private String note;

    protected String countText;
    protected String hpText;
    protected String[] levelTexts;

    /**
     * Cleared only by kill; nothing shown sets it back to true.
     */
    private boolean alive = true;

    /** the item's place in the server's inventory */
    protected int position;

    public int getPosition() {
        return position;
    }

    public final boolean isActive() {
        return active;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    public final int getImageIndex() {
        return imageIndex;
    }

    public void setImageIndex(int imageIndex) {
        this.imageIndex = imageIndex;
    }

    public final int getHp() {
        return hp;
    }

    public final void setHp(int hp) {
        this.hp = Bytes.toShort(hp);
        this.hpText = String.valueOf(hp);
    }

    public final int getCount() {
        return count;
    }

    // Quantity setter
    public final void setCount(int count, boolean state) {
        // Negative counts become zero, so setCount(-5, x) stores 0 and countText "0".
        this.count = count;
        if (this.count < 0) {
            this.count = 0;
        }
        this.countText = String.valueOf(this.count);
    }

    /**
     * Adds amount to hp. A positive amount that would overflow makes the result Integer.MAX_VALUE
     * - 1, a negative sum becomes 0, and with flag set the result is capped at count. Example: hp
     * 10, amount 5, count 12 and flag true give 15, capped to 12; amount -15 gives -5, raised to
     * 0.
     */
    public final void addHp(int amount, boolean flag, boolean clamp) {
        if (amount > 0 && Integer.MAX_VALUE - amount < this.hp) {
            amount = Integer.MAX_VALUE - 1;
        } else {
            amount += this.hp;
        }
        if (amount < 0) {
            amount = 0;
        }
        if (flag && amount > this.count) {
            amount = this.count;
        }
        if (clamp && amount < 0) {
            amount = 0;
        }
        this.setHp(amount);
    }

    public final byte getKind() {
        return kind;
    }

    public final void setKind(byte kind) {
        this.kind = kind;
    }

    public final int getSlot() {
        return this.slot;
    }

    // Power/value accessor
    public final int getPower() {
        return power;
    }

    // Power setter
    public final void setPower(int power) {
        this.power = power;
    }

    // Levels setter; also builds their texts
    public final void setLevels(int[] levels) {
        this.levels = levels;
        // A null or empty array leaves levelTexts null, which getLevelText then reports as an
        // empty string.
        if (this.levels != null && this.levels.length > 0) {
            this.levelTexts = new String[this.levels.length];
            for (byte i = 0; i < this.levels.length; ++i) {
                this.levelTexts[i] = String.valueOf(this.levels[i]);
            }
        } else {
            this.levelTexts = null;
        }
    }

    /**
     * Returns 0 when no levels are set or the index falls outside the array, negative indexes
     * included.
     */
    public final int getLevelAt(byte index) {
        if (this.levels == null) return 0;
        if (index >= 0 && index < this.levels.length) return this.levels[index];
        return 0;
    }

    // Level text by index
    public final String getLevelText(byte index) {
        if (this.levelTexts == null) return "";
        if (index >= 0 && index < this.levelTexts.length) return this.levelTexts[index];
        return "";
    }

    public abstract byte getTypeCode();

    // Sub-classes should implement equality check logic
    public abstract boolean isSameKind(Unit other);

    /**
     * Draws a two-pixel frame spanning offsets 1 to 28 of the cell in the menu selection colour,
     * then puts the previous colour back.
     */
    public static void drawSelection(Graphics g, short xpos, short ypos) {
        int oldColor = Game.getColor(g);
        Game.setColor(g, BaseMenuScreen.selectionColor);
        g.drawRect(xpos + 1, ypos + 1, 27, 27);
        g.drawRect(xpos + 2, ypos + 2, 25, 25);
        Game.setColor(g, oldColor);
    }

    public short getExtraDamage() {
        return 0;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public abstract void draw(Graphics g, short xpos, short ypos, short flags);

    public abstract void describe(MessageBox msgBox, short flags);

    public byte getTier() {
        return 0;
    }

    public byte getEquipState() {
        return 0;
    }

    public final String getNote() {
        return note;
    }

    public final void setNote(String note) {
        this.note = note;
    }

    // Corner label overlay
    public static final void drawCornerLabel(Graphics g, short xpos, short ypos, String text) {
        // Right-aligns the text 2 px inside xpos+29 and 1 px above ypos+30, on a black box one
        // pixel wider on each side; for width 10 and height 8 it starts at (xpos+17, ypos+21).
        Font font = Fonts.countFont;
        short x = (short) (xpos + 29 - font.stringWidth(text) - 2);
        short y = (short) (ypos + 30 - font.height - 1);
        Game.setColor(g, 0);
        g.fillRect(x - 1, y, font.stringWidth(text) + 2, font.height);
        font.drawString(g, text, x, y, 0);
    }

    // Centered overlay text with black background
    public static final void drawCenteredLabel(Graphics g, short xpos, short ypos, String text) {
        Font font = Fonts.centerFont;
        // Centres the text within a 29x30 area; for width 9 and height 10 it starts at (xpos+10,
        // ypos+10).
        short x = (short) (xpos + (29 - font.stringWidth(text)) / 2);
        short y = (short) (ypos + (30 - font.height) / 2);
        Game.setColor(g, 0);
        g.fillRect(x - 1, y + 1, font.stringWidth(text) + 2, font.height - 1);
        font.drawString(g, text, x, y, 0);
    }

    // Draw the 13-pixel icon for index 1-5
    public static final void drawStars(Graphics g, short xpos, short ypos, byte star) {
        // Values outside 1-5 draw nothing. Star n takes the 13-pixel column starting at 13*(n-1)
        // and sits in the bottom-left corner, at ypos+17.
        if (star >= 1 && star <= 5) {
            Game.drawRegion(g, MapData.getImage(BaseMenuScreen.starsImageId), 13 * (star - 1), 0, 13, 13, 0, (short) (xpos + 1), (short) (ypos + 30 - 13), 0);
        }
    }

    // Draw a label centred below the unit icon
    public static final void drawNameLabel(Graphics g, short xpos, short ypos, String text) {
        Font font = Fonts.labelFont;
        // Placed at the cell's middle column and half a font height below its bottom edge, so the
        // text sits under the 30-pixel cell.
        font.drawString(g, text, (short) (xpos + 14), (short) (ypos + 30 + font.height / 2), 3);
    }

    /**
     * Draws the text at the top-left of the cell on a filled box two pixels wider than the text.
     */
    public static final void drawBadgeLabel(Graphics g, short xpos, short ypos, String text) {
        Font font = Fonts.badgeFont;
        short x = (short) (xpos + 2);
        Game.setColor(g, 0x8C874F);
        g.fillRect(x, ypos + 1, font.stringWidth(text) + 2, font.height - 1);
        font.drawString(g, text, x + 1, ypos, 0);
    }

    public boolean isAvailable(byte index) {
        return true;
    }

    public final boolean isAlive() {
        return alive;
    }

    /**
     * Marks the unit dead; from then on isAlive returns false.
     */
    public final void kill(boolean clearAll) {
        this.alive = false;
    }
}
