/*
 * Lets the player spread stat points over primary stats, previews how each change moves secondary
 * stats, then sends the chosen boosts over Logger.connection. initUi builds a header box holding
 * two row lists, with one row of three items per primary or secondary stat, and caches each stat's
 * id and a running boost in parallel arrays. handleKey moves a cursor between primary rows. Once
 * command 81 has turned editing on, it raises or lowers the selected row's boost and applies that
 * row's group deltas to secondary rows. Command 55 checks the spend, then either calls
 * sendSelection and closes the screen or shows a dialog.
 */
package garmelix.ui.screen;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import garmelix.MapData;
import garmelix.actor.Fonts;
import garmelix.actor.Game;
import garmelix.actor.MessageBox;
import garmelix.game.unit.Player;
import garmelix.net.Logger;
import garmelix.command.Codes;
import garmelix.command.OutgoingMessage;
import garmelix.text.Strings;

public final class HeroIncrease extends BaseMenuScreen {

    private MessageBox header, statList, rowList;
    /**
     * Per-primary-row effect tables, indexed like rowValues; each cells entry pairs a secondary
     * stat id with how far that stat moves per point. While null, point changes touch primary rows
     * only.
     */
    public IntMatrix[] groups = null;

    /**
     * Secondary rows: [k][0] is the stat id matched against group cells and [k][1] the previewed
     * change; valueTexts caches their display strings.
     */
    private short valueRows[][];
    private String valueTexts[][];
    private boolean editing;
    /**
     * allocated counts points not yet spent and is shown before maxPoints in the header; spending
     * one decrements it and returning one increments it.
     */
    private int allocated, maxPoints;
    private String allocatedText, maxText;
    /**
     * Primary rows: [i][0] is the stat id later passed to Player.findRecord and sent to the
     * server, [i][1] the boost chosen on this screen.
     */
    private short[][] rowValues;
    private String rowTexts[][];
    /**
     * In free mode points start at zero and are gained by lowering stats, so boosts may go
     * negative.
     */
    private boolean freeMode = false;
    /**
     * Index into statList of the selected row's first item; cursor / 3 is the row index and 2 +
     * cursor its boost label.
     */
    private byte cursor = 0;

    /**
     * Free redistribution: nothing is unspent at first, and up to points may be taken from stats
     * and handed to others. The first argument is not read.
     */
    public HeroIncrease(int ignored, int points) {
        maxPoints = points;
        allocated = 0;
        freeMode = true;
        initUi();
    }

    /**
     * Plain increase: every point starts unspent and boosts can only climb from zero.
     */
    public HeroIncrease(int points) {
        allocated = points;
        maxPoints = allocated;
        initUi();
    }

    private void initUi() {
        allocatedText = String.valueOf(allocated);
        maxText = String.valueOf(maxPoints);

        header = new MessageBox(
                (short) 16,
                (byte) Game.fontHeight(MapData.getType(HEADER_FONT)),
                (short) (Game.canvas.getWidth() - 32),
                (short) (Game.canvas.getHeight() - Game.fontHeight(MapData.getType(HEADER_FONT)) - PopupMenu.bottomMargin),
                false, false);

        // Item 1 of header is the label that handleKey later rewrites with the allocated / max
        // count.
        header.cursorY = 10;
        header.addTextDefault(Strings.get(134, null) + ":    \f4" + allocatedText + " / " + maxText, Fonts.normal, false, -1);

        // Placed at header.cursorY, the y reached after the header text.
        statList = new MessageBox((short) 2, (byte) header.cursorY, (short) (Game.canvas.getWidth() - 32), (short) 55, false, false);
        header.addItem(statList);
        statList.cursorY = 2;
        rowValues = new short[Player.instance.primaryItems.length][2];
        rowTexts = new String[Player.instance.primaryItems.length][2];

        for (byte i = 0; i < Player.instance.primaryItems.length; i++) {
            String text = Player.instance.primaryItems[i].text;
            statList.addText(text + "\f4" + String.valueOf(Player.instance.primaryItems[i].total) + "\f7\0", Fonts.normal, (byte) 2, false, -1);
            rowValues[i][0] = (short) Player.instance.primaryItems[i].value;
            rowTexts[i][0] = String.valueOf(rowValues[i][0]);
        }
        // Each added row yields three items: name, total and boost label. This moves the second
        // and third items of every row to 60% and 80% of the inner width, e.g. on a 240-pixel
        // canvas to x 124 and 166.
        for (byte i = 0; i < Player.instance.primaryItems.length * 3; i++) {
            if (i % 3 != 0 && statList.getItem(i) != null) {
                if (i % 3 == 1) {
                    statList.getItem(i).x = (short) ((Game.canvas.getWidth() - 32) * 60 / 100);
                } else if (i % 3 == 2) {
                    statList.getItem(i).x = (short) ((Game.canvas.getWidth() - 32) * 80 / 100);
                }
            }
        }
        // Advances the header's y past the primary list so rowList is laid out below it.
        header.cursorY += statList.cursorY + 2;
        valueRows = new short[Player.instance.secondaryItems.length][2];
        valueTexts = new String[Player.instance.secondaryItems.length][2];
        rowList = new MessageBox((short) 0, (byte) header.cursorY, (short) (Game.canvas.getWidth() - 32), (short) 100, false, false);
        rowList.cursorY = 2;
        header.addItem(rowList);
        for (byte i = 0; i < Player.instance.secondaryItems.length; i++) {
            String text = Player.instance.secondaryItems[i].text;
            rowList.addText(text + "\f4" + String.valueOf(Player.instance.secondaryItems[i].total) + "\f7\0", Fonts.normal, (byte) 2, false, -1);
            valueRows[i][0] = (short) Player.instance.secondaryItems[i].value;
            valueTexts[i][0] = String.valueOf(valueRows[i][0]);
        }
        for (byte i = 0; i < Player.instance.secondaryItems.length * 3; i++) {
            if (i % 3 != 0 && rowList.getItem(i) != null) {
                if (i % 3 == 1) {
                    rowList.getItem(i).x = (short) ((Game.canvas.getWidth() - 32) * 60 / 100);
                } else if (i % 3 == 2) {
                    rowList.getItem(i).x = (short) ((Game.canvas.getWidth() - 32) * 80 / 100);
                }
            }
        }
        editing = false;
        // Highlights row 0 to match the initial cursor of 0.
        statList.getItem(0).setColor(selectionColor, 2);

        // The popup carries command 81, which toggles editing, and value 55, the confirm command;
        // both are handled in handleCommand.
        popupMenu = new PopupMenu(new byte[]{81},
                new byte[]{55},
                null);
        title = Strings.get(144, null);
        popupMenu.setItemValue((short) 148, (byte) 55);
    }

    public final void onShow() {
    }

    public final void handleKey(int keyCode) {
        // While editing, UP and DOWN change the selected row's boost; otherwise they only move the
        // cursor.
        if (editing) {
            if (Game.canvas.getGameAction(keyCode) == Canvas.UP) {
                // Nothing left to spend, so a message is shown and no value changes.
                if (allocated <= 0) {
                    Game.showMessage(Strings.get(135, null), Strings.get(136, null));
                } else {
                    allocated--;
                    allocatedText = String.valueOf(allocated);
                    rowValues[cursor / 3][1]++;//boost
                    rowTexts[cursor / 3][1] = String.valueOf(rowValues[cursor / 3][1]);
                    TextLabel tmp = (TextLabel) header.getItem(1);
                    tmp.text = allocatedText + " / " + maxText;
                    // The boost label is the third item of the selected row.
                    tmp = (TextLabel) statList.getItem((byte) (2 + cursor));
                    if (rowValues[cursor / 3][1] != 0) {
                        if (rowValues[cursor / 3][1] > 0) {
                            tmp.text = "+" + rowTexts[cursor / 3][1];
                        } else {
                            tmp.text = rowTexts[cursor / 3][1];
                        }
                    } else {
                        tmp.text = " ";
                    }
                    // Without groups only the primary row and header change.
                    if (groups == null) {
                        return;
                    }
                    int[][] cells = null;
                    // Rows past the end of groups have no secondary effect.
                    if (cursor / 3 >= 0 && cursor / 3 < groups.length) {
                        cells = groups[cursor / 3].cells;
                    }
                    if (cells != null) {
                        for (byte j = 0; j < cells.length; j++) {
                            // Linear search for the secondary row whose id matches the cell; break
                            // stops at the first match. Example: cell {7, 2} against a row with id
                            // 7 and boost 1 gives 3 and the label "+3".
                            for (byte k = 0; k < valueRows.length; k++) {
                                if (valueRows[k][0] == cells[j][0]) {
                                    valueRows[k][1] += cells[j][1];

                                    valueTexts[k][1] = String.valueOf(valueRows[k][1]);
                                    tmp = (TextLabel) rowList.getItem((byte) (2 + k * 3));
                                    if (valueRows[k][1] > 0) {
                                        tmp.text = "+" + valueTexts[k][1];
                                    } else {
                                        tmp.text = valueTexts[k][1];
                                    }

                                    break;
                                }
                            }
                        }
                    }
                }
            }
            if (Game.canvas.getGameAction(keyCode) == Canvas.DOWN) {
                // The unspent count may never exceed maxPoints.
                if (allocated + 1 > maxPoints) {
                    Game.showMessage(Strings.get(135, null), Strings.get(137, null));
                } else if (rowValues[cursor / 3][1] == 0 && !freeMode) {
                    return;
                } else if (freeMode && !canAllocate()) {
                    return;
                } else {
                    allocated++;
                    allocatedText = String.valueOf(allocated);
                    rowValues[cursor / 3][1]--;//boost
                    rowTexts[cursor / 3][1] = String.valueOf(rowValues[cursor / 3][1]);
                    TextLabel tmp = (TextLabel) header.getItem(1);
                    tmp.text = allocatedText + " / " + maxText;
                    tmp = (TextLabel) statList.getItem((byte) (2 + cursor));
                    if (rowValues[cursor / 3][1] != 0) {
                        if (rowValues[cursor / 3][1] > 0) {
                            tmp.text = "+" + rowTexts[cursor / 3][1];
                        } else {
                            tmp.text = rowTexts[cursor / 3][1];
                        }
                    } else {
                        tmp.text = " ";
                    }
                    if (groups == null) {
                        return;
                    }
                    int[][] cells = null;
                    if (cursor / 3 >= 0 && cursor / 3 < groups.length) {
                        cells = groups[cursor / 3].cells;
                    }
                    if (cells != null) {
                        for (byte j = 0; j < cells.length; j++) {
                            for (byte k = 0; k < valueRows.length; k++) {
                                if (valueRows[k][0] == cells[j][0]) {
                                    // Mirrors the UP branch, subtracting each group delta instead
                                    // of adding it.
                                    valueRows[k][1] -= cells[j][1];

                                    valueTexts[k][1] = String.valueOf(valueRows[k][1]);
                                    tmp = (TextLabel) rowList.getItem((byte) (2 + k * 3));
                                    if (valueRows[k][1] != 0) {
                                        if (valueRows[k][1] > 0) {
                                            tmp.text = "+" + valueTexts[k][1];
                                        } else {
                                            tmp.text = valueTexts[k][1];
                                        }
                                    } else {
                                        tmp.text = "";
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } else {
            if (Game.canvas.getGameAction(keyCode) == Canvas.DOWN) {
                // Steps down one row (three items). With 4 rows the cursors are 0, 3, 6 and 9; 6 <
                // 8 moves to 9, and 9 wraps to 0.
                if (cursor < rowValues.length << 1) {
                    moveCursor((byte) (cursor + 3));
                } else {
                    moveCursor((byte) 0);
                }
            } else if (Game.canvas.getGameAction(keyCode) == Canvas.UP) {
                if (cursor > 0) {
                    moveCursor((byte) (cursor - 3));
                } else {
                    // From the first row UP wraps to the last row, e.g. 9 with 4 rows.
                    moveCursor((byte) ((rowValues.length - 1) * 3));
                }
            }
        }
    }

    /**
     * Decides whether a free-mode DOWN may take one more point from the selected row. It checks
     * the overall budget, then that neither the primary stat nor any secondary stat it drives
     * would drop below zero.
     */
    private boolean canAllocate() {

        // Sum of the negative boosts, i.e. minus the points taken so far.
        int sum = 0;
        for (int i = 0; i < rowValues.length; i++) {
            if (rowValues[i][1] < 0) {
                sum += rowValues[i][1];
            }
        }
        // Budget used up: with maxPoints 3 and boosts -2 and -1, 3 + (-3) = 0. Then only a row
        // with a positive boost may still be lowered, which just takes back a given point.
        if (maxPoints + sum <= 0) {
            if (rowValues[cursor / 3][1] <= 0) {
                return false;
            }
        }
        // The stored total plus the boost after one more decrement must stay non-negative; total 2
        // with boost -2 gives 2 - 2 - 1 = -1, so it is refused.
        if ((Player.findRecord(Player.instance.primaryItems, (byte) rowValues[cursor / 3][0]).total + rowValues[cursor / 3][1] - 1) < 0) {
            return false;
        }
        if (groups == null) {
            return true;
        }
        int[][] cells = null;
        if (cursor / 3 >= 0 && cursor / 3 < groups.length) {
            cells = groups[cursor / 3].cells;
        }
        if (cells != null) {
            for (byte j = 0; j < cells.length; j++) {
                for (byte k = 0; k < valueRows.length; k++) {
                    if (valueRows[k][0] == cells[j][0]) {
                        // Same floor for each secondary stat the group touches, using that cell's
                        // delta as the step.
                        if ((Player.findRecord(Player.instance.secondaryItems, (byte) valueRows[k][0]).total + valueRows[k][1] - cells[j][1]) < 0) {
                            return false;
                        }
                        break;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Targets that statList lacks are ignored, leaving the cursor and highlight as they were.
     */
    private void moveCursor(byte n) {
        if (statList.hasItem(n)) {
            statList.getItem(cursor).resetColor();
            cursor = n;
            statList.getItem(cursor).setColor(highlightColor, 2);
        }
    }

    public final void onPointerPressed(int x, int y) {
    }

    public final void onPointerDragged(int x, int y) {
    }

    public final void onPointerReleased(int x, int y) {
    }

    public final boolean handleCommand(UnitInfo e) throws IOException {

        switch ((byte) e.flags) {
            case 55:
                boolean empty = false;

                // Confirmation is only possible with no points left unspent.
                if (allocated == 0) {
                    if (freeMode) {
                        // every point taken away has to be given to another stat
                        short n = 0, p = 0;
                        for (byte i = 0; i < rowValues.length; i++) {
                            if (rowValues[i][1] < 0) {
                                n += rowValues[i][1];
                            }
                            if (rowValues[i][1] > 0) {
                                p += rowValues[i][1];
                            }
                        }
                        // Free mode also needs exactly maxPoints taken and all of them given back.
                        // With maxPoints 2, boosts -2, +1, +1 give n = -2, p = 2 and pass; boosts
                        // -1, +1 give -n = 1 and fail.
                        if (-n != maxPoints || p != -n || n >= 0) {
                            empty = true;
                        }
                    }
                    if (empty == false) {
                        // On success the boosts are sent before the screen closes, and the
                        // highlight color is reset to the selection color.
                        sendSelection();
                        Game.screenActive = false;
                        Game.canvas.closeScreen();
                        highlightColor = selectionColor;
                        return true;
                    }
                }
                // Any failed check lands here and shows a dialog whose listener wraps this screen.
                HelpCommandListener listener = new HelpCommandListener(this);

                Game.showDialog(
                        Strings.get(135, null) + "!",
                        Strings.get(145, null),
                        Strings.get(41, null) + "?", listener);
                return true;
            case 81:
                // Entering edit mode switches to the edit color, leaving restores the selection
                // color, and the current row is repainted with it.
                if (editing) {
                    highlightColor = selectionColor;
                } else {
                    highlightColor = editColor;

                }
                editing = !editing;
                statList.getItem(cursor).setColor(highlightColor, 2);
                return true;
            default:
                return super.handleCommand(e);
        }
    }

    public final void onHide() {
    }

    public final void paint(Graphics g) {
        try {
            super.paint(g);

            header.paintLines(g, (byte) 0);

            Game.setColor(g, LINE_COLOR);
            // Horizontal separators at y 30 and 85.
            g.drawLine(0, 85 - 55, Game.canvas.getWidth(), 85 - 55);
            g.drawLine(0, 85, Game.canvas.getWidth(), 85);

            popupMenu.paintPopup(g);
        } catch (Exception e) {
            Logger.log("HeroIncrease " + e.getMessage());
        }

    }

    /**
     * Message under Codes.codes[53]: a count byte, then an id and a boost as two shorts for each
     * primary row.
     */
    void sendSelection() {
        OutgoingMessage msg = new OutgoingMessage(Codes.codes[53], (short) (4 * rowValues.length), (short) 0);
        //for primary
        try {
            msg.putByte((byte) rowValues.length);
            for (byte i = 0; i < rowValues.length; i++) {
                msg.putShort(rowValues[i][0]);
                msg.putShort(rowValues[i][1]);
            }
        } catch (Exception e) {
            Logger.log("sendSelection" + e.toString());
        }

        // Sent even if writing the payload failed, in which case the error is only logged.
        Logger.connection.send(msg);

    }
}
