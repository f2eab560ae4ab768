/*
 * Concrete unit for a troop stack. It holds combat stats filled in through setters, draws its
 * sprite and overlays by testing bits of a flags word, and writes a stat sheet into a MessageBox.
 * Sprite sheets are cached on first use into static ids that every instance shares. The static
 * animFrame counter is shared too, so all selected units bounce in step. In the mode chosen by
 * flag 0x80, drawUnit also shows a selection icon, a fight slide, a rising red counter and status
 * icons, and resetCount and updateCountText set that counter between draws.
 */
package garmelix.game.unit;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import garmelix.MapData;
import garmelix.actor.Fonts;
import garmelix.actor.Game;
import garmelix.actor.MessageBox;
import garmelix.ui.screen.BaseMenuScreen;
import garmelix.net.Logger;
import garmelix.common.Bytes;
import garmelix.text.Strings;

public final class UnitGroup extends Unit {

    // Image sheets (lazy-loaded by index)
    private static short unitSheet1Id = -1;
    private static short unitSheet2Id = -1;
    private static short enemySheet1Id = -1;
    private static short enemySheet2Id = -1;
    /**
     * Shared by all instances. Each 0x80-mode draw of a selected unit adds 1 and wraps from 7 back
     * to 0, giving the icon's vertical offset.
     */
    private static byte animFrame = 0;

    // Fight slides
    private static short fightSlidesId = -1;

    // Combat stats (UnitGroup-specific)
    private byte unitType;
    private short damage;
    private short minAttack = 0;
    private short maxAttack = 0;
    private short minRange = 0;
    private short maxRange = 0;
    private short ammo = 0;
    private short minDefense = 0;
    private short maxDefense = 0;

    // Level 1-3, or -1 for a special rank
    private byte rank;

    private byte size;
    private byte level;
    private short extraDamage;

    private boolean selected;

    /**
     * -1 hides the fight slide, and 0-4 pick a 25-pixel slide column. Any other non-negative value
     * still shows the counter but no slide.
     */
    private byte slideFrame = -1;
    /**
     * Holds count minus the amount passed to updateCountText; it is shown in red over the sprite
     * while slideFrame is non-negative.
     */
    private short countValue;
    private String countValueText = "0";
    /**
     * Pixels the red counter has risen. It grows by one on each draw and goes back to 0 only in
     * resetCount.
     */
    private byte slideOffset;
    /**
     * When true, the sprite comes from the enemy sheets, just as for an inactive unit.
     */
    private boolean hidden = false;

    // Type label code for the range and melee lines
    private byte reachType;
    // Type label code for the defense line
    private byte defenseType;
    // Type label code for the attack value line
    private byte attackType;
    private byte attackValue;

    /**
     * Created on the first addNote call; describe lists each entry, skipping null or empty ones.
     */
    private Vector notes;

    // Status icon bits, drawn in the fight view
    private byte statusFlags;

    // Type icon label for creature stats
    private static String getTypeLabel(byte type) {
        // Types 1 and 2 each get their own prefix; any other value, 0 included, gets the third.
        return type == 1 ? "\f7" : type == 2 ? "\f2" : "\f1";
    }

    // Get unit image sheet
    public static Image getUnitImage(byte kind) {
        // Kinds up to 3 use the first sheet and higher kinds the second; drawUnit picks the row
        // inside it.
        if (kind <= 3) {
            if (unitSheet1Id == -1) {
                unitSheet1Id = MapData.cacheImage("unites1.png");
            }
            return MapData.getImage(unitSheet1Id);
        } else {
            if (unitSheet2Id == -1) {
                unitSheet2Id = MapData.cacheImage("unites2.png");
            }
            return MapData.getImage(unitSheet2Id);
        }
    }

    public final byte getSize() {
        return size;
    }

    public final byte getLevel() {
        return level;
    }

    public final byte getRank() {
        return rank;
    }

    public final short getSlotIndex() {
        // The slot is narrowed to a byte, so the unset value -1 comes back as -1.
        return (byte) super.slot;
    }

    public final boolean hasAttack() {
        // Reports no attack when both range bounds are zero or when ammo is 0 or less.
        if ((this.minRange == 0 && this.maxRange == 0) || this.ammo <= 0) return false;
        return true;
    }

    public final void setSelected(boolean selected) {
        this.selected = selected;
    }

    public final void setAttack(byte type, byte value) {
        this.attackType = type;
        this.attackValue = value;
    }

    public final void setUnitType(byte unitType) {
        this.unitType = unitType;
    }

    public final void setSize(byte size) {
        this.size = size;
    }

    public final void setLevel(byte level) {
        this.level = level;
    }

    public final void setReachType(byte reachType) {
        this.reachType = reachType;
    }

    public final void setMinAttack(short minAttack) {
        this.minAttack = minAttack;
    }

    public final void setMaxAttack(short maxAttack) {
        this.maxAttack = maxAttack;
    }

    public final void setMinRange(short minRange) {
        this.minRange = minRange;
    }

    public final void setMaxRange(short maxRange) {
        this.maxRange = maxRange;
    }

    public final void setDefenseType(byte defenseType) {
        this.defenseType = defenseType;
    }

    public final void setMaxDefense(short maxDefense) {
        this.maxDefense = maxDefense;
    }

    public final void setMinDefense(short minDefense) {
        this.minDefense = minDefense;
    }

    public final void setRank(byte rank) {
        this.rank = rank;
    }

    public final void setDamage(short damage) {
        this.damage = damage;
    }

    public final void setExtraDamage(short extraDamage) {
        this.extraDamage = extraDamage;
    }

    public final void setSlideFrame(byte frame) {
        this.slideFrame = frame;
    }

    public final void setSlotIndex(byte slotIndex) {
        super.slot = slotIndex;
    }

    public final void setAmmo(short ammo) {
        this.ammo = ammo;
    }

    public final void setStatusFlags(byte flags) {
        this.statusFlags = flags;
    }

    public final void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public final void updateCountText(int amount) {
        // Example: count 20 and amount 5 give countValue 15 and the text "15".
        this.countValue = Bytes.toShort(getCount() - amount);
        this.countValueText = String.valueOf(this.countValue);
    }

    public final void resetCount(int count) {
        // Also clears the counter value and its rise, so the next slide's counter starts again
        // from the baseline.
        setCount(count, true);
        this.countValue = 0;
        this.countValueText = "0";
        this.slideOffset = 0;
    }

    public final byte getSlideFrame() {
        return this.slideFrame;
    }

    public final void addNote(String note) {
        if (this.notes == null) this.notes = new Vector();
        this.notes.addElement(note);
    }

    public final void clearNotes() {
        if (this.notes != null) this.notes.removeAllElements();
    }

    public final short getExtraDamage() {
        return extraDamage;
    }

    public final byte getTypeCode() {
        return 1;
    }

    public final boolean isSameKind(Unit other) {
        // Matches only another UnitGroup with the same unitType; count and kind are not compared.
        if (other == null) return false;
        if (!(other instanceof UnitGroup)) return false;
        UnitGroup another = (UnitGroup) other;
        if (another.unitType == this.unitType) return true;
        return false;
    }

    public final void draw(Graphics g, short xpos, short ypos, short flags) {
        if (g == null) {
            return;
        } else {
            // Bit 0x20 together with 0x40 adds the active mark after the sprite. Without 0x20 the
            // 0x40 bit has no effect.
            if ((flags & 0x20) == 32) {
                drawUnit(g, this, xpos, ypos, flags);
                if ((flags & 0x40) == 64) BaseMenuScreen.drawActiveMark(g, xpos, ypos, !super.active, super.active);
            } else {
                drawUnit(g, this, xpos, ypos, flags);
            }
            return;
        }
    }

    // Draws the unit sprite and its overlays according to the flag bits
    private static void drawUnit(Graphics g, UnitGroup unit, short xpos, short ypos, short flags) {
        // Flag 0x80 draws at the cell origin with no clip and keeps the count in a 25x23 box.
        // Otherwise the sprite is shifted by (1,4) and clipped to the cell plus one label line,
        // and the old clip, saved first, is restored at the end.
        boolean clip = (flags & 0x80) == 128;
        short oldClipX = (short) Game.getClipX(g);
        short oldClipY = (short) Game.getClipY(g);
        short oldClipW = (short) Game.getClipWidth(g);
        short oldClipH = (short) Game.getClipHeight(g);
        int offsetY;
        int offsetX;
        byte countX;
        byte countY;
        if (clip) {
            offsetX = 0;
            offsetY = 0;
            countX = (byte) (25 - Fonts.countFont.stringWidth(unit.countText));
            countY = (byte) (23 - Fonts.countFont.height);
        } else {
            offsetX = 1;
            offsetY = 4;
            countX = (byte) (29 - Fonts.countFont.stringWidth(unit.countText));
            countY = (byte) (30 - Fonts.countFont.height);
            g.setClip(xpos, ypos, 30, 30 + Fonts.labelFont.height);
        }

        byte kindCode = 0;
        Image sprite = null;

        // Hidden or inactive units take the enemy sheets, split by kind the same way as in
        // getUnitImage.
        if (unit.hidden || !unit.active) {
            if ((kindCode = unit.getKind()) <= 3) {
                if (enemySheet1Id == -1) {
                    enemySheet1Id = MapData.cacheImage("enemy1.png");
                }
                sprite = MapData.getImage(enemySheet1Id);
            } else {
                if (enemySheet2Id == -1) {
                    enemySheet2Id = MapData.cacheImage("enemy2.png");
                }
                sprite = MapData.getImage(enemySheet2Id);
            }
        } else {
            sprite = getUnitImage(unit.getKind());
        }

        byte spriteRow = 0;
        // Kinds 1-3 map to rows 0-2, and kinds 4 and up map to rows from 0 upward. Kind 2 and kind
        // 5 both use row 1, and the sheet tells them apart.
        if ((spriteRow = unit.getKind()) > 3) {
            spriteRow -= 4;
        } else {
            --spriteRow;
        }
        // Each frame is 37x23, so imageIndex selects the column.
        Game.drawRegion(g, sprite, 37 * unit.getImageIndex(), spriteRow * 23, 37, 23, 0, xpos + offsetX, ypos + offsetY, 0);

        // Flag bits: 1 draws the selection frame (except in 0x80 mode), 4 draws stars by kind, 2
        // draws the count, and 0x10 draws hp when it is above zero.
        if ((flags & 1) == 1 && !clip) {
            Unit.drawSelection(g, xpos, ypos);
        }
        if ((flags & 4) == 4) Unit.drawStars(g, xpos, ypos, unit.kind);
        if ((flags & 2) == 2) {
            if (clip) {
                Game.setColor(g, 0);
                // In 0x80 mode the count is drawn on its own black box in the 25x23 area instead
                // of going through drawCornerLabel.
                g.fillRect((xpos + countX - 2), (ypos + countY), Fonts.countFont.stringWidth(unit.countText) + 1, Fonts.countFont.height);
                Fonts.countFont.drawString(g, unit.countText, (xpos + countX - 1), (ypos + countY), 0);
            } else {
                drawCornerLabel(g, xpos, ypos, unit.countText);
            }
        }
        if ((flags & 0x10) == 16 && unit.hp > 0) drawCenteredLabel(g, xpos, ypos, unit.hpText);
        if ((flags & 0x300) != 0 && !clip) {
            // Bits 0x300 select a level text: 0x100 gives index 0, 0x200 index 1 and 0x300 index
            // 2.
            drawNameLabel(g, xpos, ypos, unit.getLevelText((byte) (((flags & 0x300) >> 8) - 1)));
        }

        if (clip) {
            if (unit.selected == true) {
                // The icon's y moves down one pixel per draw as animFrame runs from 0 to 7, then
                // jumps back.
                Fonts.drawIcon(g, (byte) 6, (short) ((short) (xpos + 27 - 2) - 17), (short) (ypos - 1 + animFrame), 0);
                ++animFrame;
                if (animFrame > 7) {
                    animFrame = 0;
                }
            }
            if (unit.slideFrame >= 0) {
                // A failed load is logged and the id stays -1, so the next draw tries again.
                if (fightSlidesId == -1) try {
                    fightSlidesId = MapData.cacheImage("fight-slides_a.png");
                } catch (Exception fxe) {
                    Logger.log("drawUnit: " + fxe.toString());
                }

                // Frames 0-4 pick a 25x23 slide; the counter below is drawn for any non-negative
                // frame.
                if (unit.slideFrame < 5 && unit.slideFrame >= 0)
                    Game.drawRegion(g, MapData.getImage(fightSlidesId), 25 * unit.slideFrame, 0, 25, 23, 0, xpos, ypos, 0);

                byte counterTxtX = (byte) (25 - Fonts.countFont.stringWidth(unit.countValueText));
                byte counterTxtY = (byte) (23 - Fonts.countFont.height);
                Game.setColor(g, 0xFF0000);
                // The counter box is lifted by slideOffset, which grows on each draw, so the
                // number floats upward until resetCount.
                g.fillRect(xpos + counterTxtX - 1, (ypos + counterTxtY - unit.slideOffset), Fonts.countFont.stringWidth(unit.countValueText) + 2,
                        Fonts.countFont.height);
                Fonts.countFont.drawString(g, unit.countValueText, (xpos + counterTxtX), (ypos + counterTxtY - unit.slideOffset), 0);

                ++unit.slideOffset;
            }
        }

        if (clip) {
            // Status bits 1 and 2 each add an icon 10 pixels down; the second sits 5 pixels
            // further right.
            if ((unit.statusFlags & 1) == 1) {
                Fonts.drawIcon(g, (byte) 2, (short) (xpos + offsetX), (short) (ypos + offsetY + 10), 0);
            }
            if ((unit.statusFlags & 2) == 2) {
                Fonts.drawIcon(g, (byte) 9, (short) (xpos + offsetX + 5), (short) (ypos + offsetY + 10), 0);
            }
            // This mode set no clip, so there is none to restore.
            return;
        } else {
            g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
            return;
        }
    }

    public final String toString() {
        StringBuffer str = new StringBuffer();
        // Debug text giving the type, quantity and kind, one per line.
        str.append("unitGroup[").append(this.unitType).append("\n");
        str.append("quantity[").append(super.count).append("\n");
        str.append("raceId").append(super.kind).append("\n");
        return str.toString();
    }

    public final void describe(MessageBox msgBox, short flags) {
        if (msgBox == null) return;

        // Rebuilds the box from scratch; textBuf is emptied after each line so it can be reused.
        msgBox.clear();
        StringBuffer textBuf = new StringBuffer();
        textBuf.append(super.name);
        msgBox.addTextDefault(textBuf.toString(), Fonts.textFont, false, -1);
        textBuf.delete(0, textBuf.length());

        // For the kind line, the kind value itself is the string id looked up.
        textBuf.append(Strings.get(18, null)).append(": ").append(Strings.get(this.getKind()));
        msgBox.addTextDefault(textBuf.toString(), Fonts.textFont, false, -1);
        textBuf.delete(0, textBuf.length());
        // Advancing cursorY by one text line leaves a blank gap after the header lines.
        msgBox.cursorY += Fonts.textFont.height;

        // The note line needs both a non-empty note and flag 0x1000.
        if (!this.getNote().equals("") && (short) (flags & 0x1000) == 4096) {
            textBuf.append(Strings.get(174, null)).append(": ").append(this.getNote());
            msgBox.addTextDefault(textBuf.toString(), Fonts.textFont, false, -1);
            textBuf.delete(0, textBuf.length());
        }

        // Flag 0x800 appends extraDamage after string 110; otherwise only damage is shown.
        if ((short) (flags & 0x800) == 2048) {
            textBuf.append(Strings.get(108, null)).append(": ").append(this.damage).append(" ")
                    .append(Strings.get(110, null)).append(" ").append(this.extraDamage);
        } else {
            textBuf.append(Strings.get(108, null)).append(": ").append(this.damage);
        }
        msgBox.addTextDefault(textBuf.toString(), Fonts.textFont, false, -1);
        textBuf.delete(0, textBuf.length());

        textBuf.append(Strings.get(109, null)).append(": ");
        // The type prefix appears only for a non-zero attackType; the value follows either way.
        if (this.attackType != 0) textBuf.append(getTypeLabel(this.attackType));
        textBuf.append(this.attackValue);
        msgBox.addTextDefault(textBuf.toString(), Fonts.textFont, false, -1);
        textBuf.delete(0, textBuf.length());

        textBuf.append(Strings.get(111, null)).append(": ");
        msgBox.addTextDefault(textBuf.toString(), Fonts.textFont, false, -1);
        textBuf.delete(0, textBuf.length());
        // The rank text goes on its own line after the header. Ranks 1-3 fill string 112 with the
        // number and -1 uses string 114; any other rank still adds an empty line.
        if (rank >= 1 && rank <= 3) {
            StringBuffer level = new StringBuffer();
            level.append(rank);
            textBuf.append("  ").append(Strings.get(112, new String[]{level.toString()}));
        }

        if (rank == -1) {
            textBuf.append("  ").append(Strings.get(114, null));
        }
        msgBox.addTextDefault(textBuf.toString(), Fonts.textFont, false, -1);
        textBuf.delete(0, textBuf.length());

        textBuf.append(Strings.get(47, null)).append(": ");
        msgBox.addTextDefault(textBuf.toString(), Fonts.textFont, false, -1);
        textBuf.delete(0, textBuf.length());
        // The reach-type code labels both the range line and the melee line.
        String reach = getTypeLabel(this.reachType);
        // The range and ammo lines appear only when some range bound is non-zero; the melee line
        // always follows.
        if (!(this.minRange == 0 && this.maxRange == 0)) {
            textBuf.append("  ").append("- ").append(Strings.get(115, null)).append(": ").append(reach).append(this.minRange)
                    .append(" - ").append(this.maxRange);
            msgBox.addTextDefault(textBuf.toString(), Fonts.textFont, false, -1);
            textBuf.delete(0, textBuf.length());

            textBuf.append("     ").append(Strings.get(163, null)).append(": ").append(ammo);
            msgBox.addTextDefault(textBuf.toString(), Fonts.textFont, false, -1);
            textBuf.delete(0, textBuf.length());
        }
        textBuf.append("  ").append("- ").append(Strings.get(116, null)).append(": ").append(reach).append(this.minAttack)
                .append(" - ").append(this.maxAttack);
        msgBox.addTextDefault(textBuf.toString(), Fonts.textFont, false, -1);
        textBuf.delete(0, textBuf.length());

        textBuf.append(Strings.get(117, null)).append(": ");
        // The defense prefix appears only for a non-zero defenseType.
        if (this.defenseType != 0) textBuf.append(getTypeLabel(this.defenseType));
        textBuf.append(this.minDefense).append(" - ").append(this.maxDefense);
        msgBox.addTextDefault(textBuf.toString(), Fonts.textFont, false, -1);
        textBuf.delete(0, textBuf.length());

        if (this.notes != null && this.notes.size() > 0) {
            textBuf.append(Strings.get(71, null)).append(": ");
            msgBox.addTextDefault(textBuf.toString(), Fonts.textFont, false, -1);
            textBuf.delete(0, textBuf.length());
            for (short i = 0; i < this.notes.size(); ++i) {
                String noteText;
                // Null or empty notes are skipped, and every other note is indented three spaces.
                if (this.notes.elementAt(i) != null && !(noteText = this.notes.elementAt(i).toString()).equals("")) {
                    textBuf.append("   ").append(noteText);
                    msgBox.addTextDefault(textBuf.toString(), Fonts.textFont, false, -1);
                    textBuf.delete(0, textBuf.length());
                }
            }
        }
    }
}
