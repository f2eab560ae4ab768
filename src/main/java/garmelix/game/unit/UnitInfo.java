/*
 * Unit set up entirely in its constructor to show a race picture and a text label. The index goes
 * into power, and an icon mask is turned into a list of icon codes. Drawing clips a 44x28 frame of
 * the race image into a 30x32 cell and then restores the clip, while describe shows only the
 * label. isSameKind always returns false, and the type code is 0.
 */
package garmelix.game.unit;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import garmelix.actor.Actor;
import garmelix.actor.Fonts;
import garmelix.actor.Game;
import garmelix.actor.MessageBox;

public final class UnitInfo extends Unit {

    private byte mask;
    public byte[] iconCodes;
    public byte tier;
    private String label;
    public byte tierCount;

    public UnitInfo(short icon, byte level, byte tiers, byte iconMask, String text, int index) {
        super();
        super.power = index;
        this.imageIndex = icon;
        this.tier = level;
        this.tierCount = tiers;
        byte mask = (this.mask = iconMask);
        this.iconCodes = null;
        int bitCount = 0;
        // Counts the set bits, shifting as unsigned so that a negative mask still reaches zero.
        while (mask != 0) {
            if ((byte) (mask & 1) == 1) ++bitCount;
            mask = (byte) ((mask & 0xFF) >> 1);
        }

        if (bitCount > 0) {
            byte idx = 0;
            // More than one bit adds a leading code 51. Bits 1, 2 and 4 then add 81, 59 and 89 in
            // that order, so mask 5 gives {51, 81, 89} and mask 2 gives {59}.
            if (bitCount > 1) {
                this.iconCodes = new byte[bitCount + 1];
                iconCodes[idx++] = 51;
            } else {
                this.iconCodes = new byte[bitCount];
            }
            if ((byte) (this.mask & 1) == 1) {
                this.iconCodes[idx++] = 81;
            }
            if ((byte) (this.mask & 2) == 2) {
                this.iconCodes[idx++] = 59;
            }
            if ((byte) (this.mask & 4) == 4) {
                this.iconCodes[idx] = 89;
            }
        }
        this.label = text;
    }

    public final void draw(Graphics g, short xpos, short ypos, short flags) {
        Image racePicture;
        if (g == null || (racePicture = Actor.getRaceImage()) == null) {
            return;
        } else {
            short oldClipX = (short) Game.getClipX(g);
            short oldClipY = (short) Game.getClipY(g);
            short oldClipW = (short) Game.getClipWidth(g);
            short oldClipH = (short) Game.getClipHeight(g);
            // The 44-pixel frame drawn at offset 7 is cut down to the 30x32 cell, and the old clip
            // is put back afterwards.
            g.setClip(xpos, ypos, 30, 32);
            if ((flags & 1) == 1) Unit.drawSelection(g, xpos, ypos);
            Game.drawRegion(g, racePicture, 44 * this.imageIndex, 0, 44, 28, 0, xpos + 7, ypos + 4, 0);
            g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
            return;
        }
    }

    public final void describe(MessageBox msgBox, short flags) {
        if (msgBox == null) return;
        msgBox.clear();
        msgBox.addTextDefault(this.label, Fonts.textFont, false, -1);
    }

    public final boolean isSameKind(Unit other) {
        return false;
    }

    public final byte getTypeCode() {
        return 0;
    }
}
