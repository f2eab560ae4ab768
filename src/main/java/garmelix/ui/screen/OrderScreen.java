/*
 * Presents two rows (tabs 0 and 1) of Unit items from which the user builds an order, using each
 * item's hp as its ordered quantity, then pays for it or finishes. The constructor reads a packed
 * int of flags to decide which popup-menu commands exist and which limits apply to each tab. Each
 * paint refreshes the menu states, draws both rows, rebuilds the touch regions and, on first
 * drawing, picks the initial tab and selection. Keys and taps either move the cursor or, in quick
 * mode, change quantities through useItem, which enforces the capacity, distinct-kind, bonus and
 * availability limits chosen by each tab's section flags. handleCommand dispatches menu choices;
 * paying writes each ordered item's power and hp into one message, and finishOrder then sends
 * pending units, zeroes all quantities and sends a closing message.
 */
package garmelix.ui.screen;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import garmelix.MapData;
import garmelix.actor.Game;
import garmelix.actor.MessageBox;
import garmelix.game.unit.Item;
import garmelix.game.unit.Unit;
import garmelix.game.unit.Player;
import garmelix.net.Logger;
import garmelix.command.Codes;
import garmelix.command.OutgoingMessage;
import garmelix.text.Strings;

/**
 * paint and handleKey are synchronized on the screen, so key handling never runs in the middle of
 * drawing; the pointer and menu-command handlers are not synchronized.
 */
public final class OrderScreen extends BaseMenuScreen {

    /**
     * Menu command type codes; handleCommand matches UnitInfo.getType() against these, and the
     * FILTER values map to the mask bits 1, 2, 4, 8 and 16 in toggleFilter.
     */
    private static final byte PAY_COMMAND = 83;
    private static final byte NEXT_COMMAND = 78;
    private static final byte USE_COMMAND = 77;
    private static final byte RESET_COMMAND = 70;
    private static final byte MODE_COMMAND = 81;
    private static final byte FILTER_ONE_COMMAND = 66;
    private static final byte FILTER_TWO_COMMAND = 68;
    private static final byte FILTER_FOUR_COMMAND = 67;
    private static final byte FILTER_SIXTEEN_COMMAND = 69;
    private static final byte FILTER_EIGHT_COMMAND = 90;
    private static final byte PICK_ITEM_COMMAND = 48;
    private static final byte CLEAR_COMMAND = 95;
    private static final byte AVAILABLE_ONLY_COMMAND = 98;
    /**
     * Units whose power values submitPending sends in one message before setting this back to
     * null.
     */
    Vector pendingOrder;
    /**
     * Rebuilt on every paint with one entry per non-null item drawn; onPointerPressed takes the
     * first entry that contains the touch point.
     */
    private final Vector hitRegions = new Vector();
    /**
     * Packed settings: bits 1, 2, 4, 8 and 32 enable menu commands, bits 8-15 hold tab 1's section
     * flags, bits 16-23 tab 0's, bit 27 is special mode, bits 28 and 29 enable the toggle for tabs
     * 0 and 1, and bits 30-31 hold the level.
     */
    public int flags;
    /**
     * Per tab, the messages useItem shows on a rejected change, indexed by how many limit checks
     * are enabled before the one that failed.
     */
    public String[][] labels;
    /**
     * Per tab, two quantity steps passed to useItem; with the defaults, up adds 1, down removes 1,
     * right adds 10 and left removes 10.
     */
    private byte[][] commandCodes;
    /**
     * Per tab, the style passed to Unit.draw and describe; its high byte minus one is also the
     * level index given to getLevelAt.
     */
    public short[] rowStarts;
    /**
     * Per tab, the multiplier applied to an item's level value in the capacity limit.
     */
    public byte[] weights;
    /**
     * Per tab, the number of distinct kinds allowed, read through getMaxCount.
     */
    public short[] maxCounts;
    /**
     * Per tab, the two booleans passed to addHp with every quantity change.
     */
    private boolean[][] quantityFlags;
    /**
     * Per tab, the items in display order; a null row counts as empty.
     */
    public Unit[][] slots;

    /**
     * Passed to Unit.isAvailable; -1 stands for no filter and is both the start value and what
     * RESET_COMMAND restores.
     */
    private byte filterMask;
    /**
     * Per tab, the index of the first item drawn in the row; -1 until paintRow or recalcCursors
     * sets it.
     */
    short[] scrollOffsets;

    /**
     * -1 until the first item is drawn, which then chooses the tab.
     */
    byte currentTab;
    short selectedIndex;
    /**
     * Column of the selected cell within its row, recorded by paintRow so that moveTab can keep
     * the cursor in the same column.
     */
    private byte visibleSlot;

    private UnitInfo closeCommand;
    private UnitInfo clearCommand;
    private UnitInfo payCommand;
    private UnitInfo toggleCommand;
    private UnitInfo nextCommand;
    private UnitInfo addCommand;
    private UnitInfo resetCommand;
    private UnitInfo filterOneCommand;
    private UnitInfo filterTwoCommand;
    private UnitInfo filterFourCommand;
    private UnitInfo filterEightCommand;
    private UnitInfo filterSixteenCommand;

    private UnitInfo availableOnlyCommand;
    private UnitInfo quantityCommand;

    /**
     * When true, arrow keys and taps on the selected cell change its quantity instead of moving
     * the cursor.
     */
    private boolean quickMode = false;
    /**
     * Whether messageBox already holds the description of the current selection; input clears it
     * so the next paint describes the new selection.
     */
    private boolean listInitialized = false;
    /**
     * When true, isOrderable also requires the item to be active.
     */
    private boolean showAvailableOnly = false;

    /**
     * Sets up two-entry per-tab defaults and builds the popup menu; each optional command exists
     * only when its flag bit is set, so its field stays null otherwise and every later use checks
     * for null.
     */
    public OrderScreen(int orderFlags, short orderPrice) {
        inputMode = MODE_DEFAULT;
        flags = orderFlags;
        labels = new String[][]{
                    null,
                    null,};
        commandCodes = new byte[][]{
                    {1, -1},
                    {10, -10},};
        rowStarts = new short[]{
                    0,
                    0
                };
        weights = new byte[]{1, 1};
        maxCounts = new short[]{0, 0};
        scrollOffsets = new short[]{-1, -1};

        quantityFlags = new boolean[][]{
            {true, true},
            {true, true},
        };
        slots = new Unit[][]{
            null,
            null
        };
        currentTab = -1;
        selectedIndex = -1;
        filterMask = -1;
        popupMenu = new PopupMenu();
        // The first entry has type 55, which handleCommand treats as finishing the order, asking
        // for confirmation first when anything is ordered.
        popupMenu.addTypedItem(false, (byte) 55, PopupMenu.iconIdForType((byte) 55));
        payCommand = new UnitInfo(PAY_COMMAND, orderPrice);
        popupMenu.addItem(false, payCommand);
        if (hasFlag((byte) 1)) {
            nextCommand = new UnitInfo(NEXT_COMMAND);
            popupMenu.addItem(false, nextCommand);
        }
        if (hasFlag((byte) 2)) {
            addCommand = new UnitInfo(USE_COMMAND);
            popupMenu.addItem(false, addCommand);
        }
        // The filter commands are added as sub-items under index 0, while the other commands are
        // added as top-level items.
        if (hasFlag((byte) 4)) {
            popupMenu.addItem(false, new UnitInfo((byte) 49));
            resetCommand = new UnitInfo(RESET_COMMAND);
            popupMenu.addSubItem((byte) 0, resetCommand);
            filterOneCommand = new UnitInfo(FILTER_ONE_COMMAND);
            popupMenu.addSubItem((byte) 0, filterOneCommand);
            filterTwoCommand = new UnitInfo(FILTER_TWO_COMMAND);
            popupMenu.addSubItem((byte) 0, filterTwoCommand);
            filterFourCommand = new UnitInfo(FILTER_FOUR_COMMAND);
            popupMenu.addSubItem((byte) 0, filterFourCommand);
            filterEightCommand = new UnitInfo(FILTER_EIGHT_COMMAND);
            popupMenu.addSubItem((byte) 0, filterEightCommand);
            filterSixteenCommand = new UnitInfo(FILTER_SIXTEEN_COMMAND);
            popupMenu.addSubItem((byte) 0, filterSixteenCommand);
        }
        if (hasFlag((byte) 8)) {
            availableOnlyCommand = new UnitInfo(AVAILABLE_ONLY_COMMAND);
            // The label starts at 238 and handleCommand swaps it with 239 each time the option is
            // toggled.
            availableOnlyCommand.setShortPart((short) 238);
            popupMenu.addItem(false, availableOnlyCommand);
        }
        if (hasFlag((byte) 32)) {
            quantityCommand = new UnitInfo(PICK_ITEM_COMMAND);
            // The label follows the level, so level 1 gives 175 and level 2 gives 176.
            quantityCommand.setShortPart((short) (175 + (getLevel() - 1)));
            popupMenu.addItem(false, quantityCommand);
        }
        clearCommand = new UnitInfo(CLEAR_COMMAND);
        popupMenu.addItem(false, clearCommand);
        closeCommand = new UnitInfo((byte) 102);
        popupMenu.addItem(false, closeCommand);
        toggleCommand = new UnitInfo(MODE_COMMAND, PopupMenu.iconIdForType(MODE_COMMAND));
        toggleCommand.setShortPart((short) 7);
        toggleCommand.setHidden(false);
        popupMenu.addItem(true, toggleCommand);

        if (getLevel() == 2) {
            Item.reset();
        }
    }

    /**
     * Counts the set bits among the low eight bits of the argument; i is a short so that reaching
     * 128 and then 256 ends the loop cleanly, and a negative byte such as -1 sign-extends so that
     * all eight bits count and the result is 8, while 0x05 gives 2.
     */
    public static byte countBits(byte sn) {
        byte c = 0;
        for (short i = 1; i < 128 + 1; i <<= 1) {
            if ((sn & i) != 0) {
                c++;
            }
        }
        return c;
    }

    /**
     * True when any bit of the mask is set in flags; the masks used here are single bits.
     */
    private boolean hasFlag(byte mask) {
        return ((flags & mask) > 0);
    }

    /**
     * Tab 0 reads the category byte and any other value, including -1 before a tab is chosen,
     * reads the region byte; every bit of the mask must be set.
     */
    private boolean hasSectionFlag(byte mask, byte level) {
        byte sectionFlags;
        if (level == 0) {
            sectionFlags = getCategoryFlags();
        } else {
            sectionFlags = getRegionFlags();
        }
        return (sectionFlags & mask) == mask;
    }

    /**
     * The shift binds tighter than the mask, so flags 0x00050300 give category flags 0x05 and
     * region flags 0x03.
     */
    public final byte getCategoryFlags() {
        return (byte) (0xff & flags >> 16);
    }

    public final byte getRegionFlags() {
        return (byte) (0xff & flags >> 8);
    }

    // the two top bits of the flags hold the level
    public final byte getLevel() {
        // The shift is arithmetic, so the mask keeps the result in 0-3 even when bit 31 is set:
        // 0x80000000 shifts to -2 and masks to 2.
        return (byte) (3 & flags >> 30);
    }

    /**
     * The category is a tab index; only 0 and 1 exist, so any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    public final void setCommandCodes(int category, byte upClickCode, byte optionClickCode) {
        commandCodes[category][0] = upClickCode;
        commandCodes[category][1] = optionClickCode;
    }

    public final void setQuantityFlags(int category, boolean isAllowed, boolean isSingular) {
        quantityFlags[category][0] = isAllowed;
        quantityFlags[category][1] = isSingular;
    }

    public final boolean isSpecialMode() {
        // Bit 27 of flags switches tab 0 from the local slots to the lists held by Player.instance.
        return (flags & 0x08000000) > 0;
    }

    /**
     * In special mode tab 0's limit is fixed by the level, matching the lengths countItems uses;
     * otherwise an unknown tab yields 0, which useItem treats as no fixed limit.
     */
    private short getMaxCount(byte tab) {
        if ((tab == 0) && isSpecialMode()) {
            switch (getLevel()) {
                case 1:
                    return 5;
                case 2:
                    return 30;
                default:
                    break;
            }
        }
        if (maxCounts == null || tab < 0 || tab >= maxCounts.length) {
            return 0;
        } else {
            return maxCounts[tab];
        }
    }

    /**
     * Bits 28 and 29 belong to tabs 0 and 1; any other tab, including -1, has no toggle.
     */
    private boolean hasToggle(byte tab) {
        if (tab == 0) {
            return ((flags & 0x10000000) > 0);
        } else if (tab == 1) {
            return ((flags & 0x20000000) > 0);
        } else {
            return false;
        }
    }

    /**
     * With total set, returns the number of positions in the tab; otherwise returns how many of
     * them pass isOrderable. An unknown tab, or special mode at level 0 or 3, counts as 0.
     */
    short countItems(byte tab, boolean total) {
        short count = 0;
        // In special mode the count is fixed by the level rather than by any array length, and
        // getItem reads the matching Player list.
        if ((tab == 0) && isSpecialMode()) {
            switch (getLevel()) {
                case 1:
                    count = 5;
                    break;
                case 2:
                    count = 30;
                    break;
                default:
                    break;
            }
        } else if (slots == null || tab < 0 || tab >= slots.length || slots[tab] == null) {
            return 0;
        } else {
            count = (short) (slots[tab].length);
        }

        if (total) {
            return count;
        }
        short truecount = 0;
        // Walks every position through getItem, so in special mode this also reads the Player
        // lists.
        for (short i = 0; i < count; i = (short) (i + 1)) {
            if (isOrderable(getItem(tab, i))) {
                truecount = (short) (truecount + 1);
            }
        }
        return truecount;
    }

    /**
     * An item counts when present, accepted by the current filter mask and alive, and, while
     * showAvailableOnly is set, also active.
     */
    private boolean isOrderable(Unit item) {
        if (item == null) {
            return false;
        } else if (item.isAvailable(filterMask) && item.isAlive()) {
            return !showAvailableOnly || (item.isActive());
        } else {
            return false;
        }
    }

    /**
     * The range check through countItems comes first, so an index of -1 or past the end yields
     * null before any array is read.
     */
    Unit getItem(byte tab, short index) {
        if (index < 0 || index >= countItems(tab, true)) {
            return null;
        }
        if ((tab == 0) && isSpecialMode()) {
            switch (getLevel()) {
                case 1:
                    return Player.instance.getSlots()[index];
                case 2:
                    return Player.instance.getListItems((byte) -1)[index];
                default:
                    break;
            }
        }
        return (slots != null && tab >= 0 && tab < slots.length || index < slots[tab].length)
            ? slots[tab][index] : null;
    }

    /**
     * Returns the next orderable index after index, or -1 when there is none; passing -1 finds the
     * first. With four positions of which 1 and 3 are orderable, -1 gives 1, 1 gives 3 and 3 gives
     * -1.
     */
    private short nextIndex(byte tab, short index) {
        short count;
        if (((count = countItems(tab, true)) >= 0) && ((index + 1) >= count)) {
            return -1;
        }
        while ((++index < count) && (!isOrderable(getItem(tab, index)))) {
        }
        return (index < count) ? index : -1;
    }

    /**
     * Returns the closest orderable index before index, or -1 once the walk passes position 0.
     */
    private short previousIndex(byte tab, short index) {
        while ((--index > -1) && (!isOrderable(getItem(tab, index)))) {
        }
        return index;
    }

    /**
     * Recomputes the popup entries from the current selection; called at the start of every paint
     * and by reset.
     */
    public final void updateSelection() {
        toggleCommand.setHidden(false);

        if (quantityCommand != null) {
            quantityCommand.setHidden(currentTab == 1);
        }
        boolean hasToggle = hasToggle(currentTab);
        Unit packItem = getItem(currentTab, selectedIndex);
        if (addCommand != null) {
            // addCommand receives true only when the tab has a toggle and the selected item is
            // orderable, and, when section flag 8 is set, also active.
            boolean applicable = hasToggle && isOrderable(packItem);
            if (hasSectionFlag((byte) 8, currentTab)) {
                applicable = applicable && isAvailable(currentTab, selectedIndex);
            }
            addCommand.setLocked(applicable);
        }
        if (nextCommand != null) {
            nextCommand.setLocked(hasToggle);
            if (hasToggle) {
                if (currentTab == 1) {
                    nextCommand.setShortPart((short) 191);
                } else {
                    nextCommand.setShortPart((short) 131);
                }
            }
        }
        // payCommand receives whether either tab has any quantity above zero.
        payCommand.setLocked(hasAnyOrdered());
        if (!hasToggle) return;

        // Once a selected item exists and is active or the section lacks flag 8, the toggle entry
        // is hidden, and since hasToggle is true here, both commands receive true, replacing the
        // value computed for addCommand above.
        if (packItem != null && (packItem.isActive() || !hasSectionFlag((byte) 8, currentTab))) {
            toggleCommand.setHidden(true);
            if (nextCommand != null) {
                nextCommand.setLocked(hasToggle(currentTab));
            }
            if (addCommand != null) {
                addCommand.setLocked(hasToggle(currentTab));
            }
        }
    }

    /**
     * Swaps the toggle entry's label between 7 and 106 together with the input mode, so the label
     * always matches the mode.
     */
    private void toggleQuickMode() {
        if (quickMode) {
            toggleCommand.setShortPart((short) 7);
            inputMode = MODE_DEFAULT;
        } else {
            toggleCommand.setShortPart((short) 106);
            inputMode = MODE_SELECT;
        }
        quickMode = !quickMode;
    }

    /**
     * Scans every position of both tabs with no filtering, so items hidden by the filter still
     * count as ordered.
     */
    private boolean hasAnyOrdered() {
        short count = countItems((byte) 0, true);
        if (count > 0) {
            for (short i = 0; i < count; i++) {
                Unit item = getItem((byte) 0, i);
                if ((item != null) && (item.getHp() > 0)) {
                    return true;
                }
            }
        }
        short otherCount = countItems((byte) 1, true);
        if (otherCount > 0) {
            for (short i = 0; i < otherCount; i++) {
                Unit item = getItem((byte) 1, i);
                if ((item != null) && (item.getHp() > 0)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * In quick mode up and down always use tab 0's steps and right and left tab 1's, whatever tab
     * is current, and the change applies to the selected item of the current tab.
     */
    public final synchronized void handleKey(int keyCode) {
        int gameAction = Game.canvas.getGameAction(keyCode);
        if (quickMode) {
            switch (gameAction) {
            case Canvas.UP:
                useItem(commandCodes[0][0], true, selectedIndex);
                break;
            case Canvas.LEFT:
                useItem(commandCodes[1][1], true, selectedIndex);
                break;
            case Canvas.RIGHT:
                useItem(commandCodes[1][0], true, selectedIndex);
                break;
            case Canvas.DOWN:
                useItem(commandCodes[0][1], true, selectedIndex);
                break;
            }
            // Quick mode returns before listInitialized is cleared, so changing a quantity keeps
            // the current description.
            return;
        }
        switch (gameAction) {
        case Canvas.UP:
            moveTab(true);
            break;
        case Canvas.LEFT:
            scrollCursor(false);
            break;
        case Canvas.RIGHT:
            scrollCursor(true);
            break;
        case Canvas.DOWN:
            moveTab(false);
            break;
        }
        listInitialized = false;
    }

    /**
     * UP passes true and moves to the tab above; a tab with no orderable items, or a tab index
     * outside 0-1, leaves everything unchanged.
     */
    void moveTab(boolean backward) {
        byte tab = currentTab;
        byte newTab;
        if (backward) {
            newTab = (byte) (tab - 1);
        } else {
            newTab = (byte) (tab + 1);
        }
        if (countItems(newTab, false) <= 0) {
            return;
        }
        currentTab = newTab;
        short newIndex = scrollOffsets[currentTab];
        short count = countItems(currentTab, true);
        // keep the cursor in the same visible column as on the previous tab
        byte column = 0;
        // Walks the orderable items from the row start, counting columns until it reaches
        // visibleSlot; a shorter row keeps the last orderable item. With visibleSlot 2 and
        // orderable items 4, 6, 7 and 9 from start 4, the selection becomes 7. A row start of -1
        // leaves the selection at -1.
        for (short i = scrollOffsets[currentTab]; i < count && i >= 0; i = nextIndex(currentTab, i)) {
            if (isOrderable(getItem(currentTab, i))) {
                newIndex = i;
                if (column == visibleSlot) {
                    break;
                }
                column++;
            }
        }
        selectedIndex = newIndex;
    }

    /**
     * Moves to the next or previous orderable item and does nothing at either end, then shifts the
     * row start so that the cursor stays visible.
     */
    protected final void scrollCursor(boolean forward) {
        short newIndex;
        if (forward) {
            newIndex = nextIndex(currentTab, selectedIndex);
        } else {
            newIndex = previousIndex(currentTab, selectedIndex);
        }
        if (newIndex < 0) {
            return;
        }
        selectedIndex = newIndex;
        if (scrollOffsets[currentTab] > selectedIndex) {
            scrollOffsets[currentTab] = selectedIndex;
        }
        // move the row start back so that the cursor stays within one visible row
        short steps = 0;
        short firstVisible = selectedIndex;
        byte rowSize = getColumnCount(false);
        // Walks back from the selection over at most one row of orderable items, stopping early at
        // the current start. With row size 4, start 0 and every item orderable, moving to 5 walks
        // 5, 4, 3, 2 and sets the start to 2; moving back to 4 stops at 2 and keeps it.
        for (short i = selectedIndex; i >= 0; i = previousIndex(currentTab, i)) {
            firstVisible = i;
            if (++steps == rowSize || i == scrollOffsets[currentTab]) {
                break;
            }
        }
        if (firstVisible != scrollOffsets[currentTab]) {
            scrollOffsets[currentTab] = firstVisible;
        }
    }

    public final void onPointerReleased(int pointerX, int pointerY) {
    }

    public final void onPointerDragged(int pointerX, int pointerY) {
    }

    /**
     * Region edges are inclusive, and earlier regions win where they overlap.
     */
    public final void onPointerPressed(int x, int y) {
        HitRegion region = null;
        for (int i = 0; i < hitRegions.size() && region == null; i++) {
            HitRegion candidate = (HitRegion) hitRegions.elementAt(i);
            if ((x >= candidate.x) && (x <= candidate.x + candidate.width)
                    && (y >= candidate.y) && (y <= candidate.y + candidate.height)) {
                region = candidate;
            }
        }
        if (region == null) {
            return;
        }
        // Tapping the already selected cell enters quick mode and changes the quantity with tab
        // 0's steps: the upper half adds commandCodes[0][0] and the lower half commandCodes[0][1].
        // For a region at y 40 with height 27, y 40-53 is the upper half and 54-67 the lower.
        if ((currentTab == region.tab) && (selectedIndex == region.index)) {
            if (!quickMode) {
                toggleQuickMode();
            }
            int result = ((x >= region.x) && (x <= region.x + region.width)
                    && (y >= region.y) && (y <= region.y + region.height / 2))
                    ? 2 : ((x >= region.x) && (x <= region.x + region.width)
                            && (y >= region.y + region.height / 2) && (y <= region.y + region.height))
                    ? 3 : 1;
            if (2 == result) {
                useItem(commandCodes[0][0], true, selectedIndex);
            } else if (3 == result) {
                useItem(commandCodes[0][1], true, selectedIndex);
            }
            return;
        } else {
            if (quickMode) {
                toggleQuickMode();
            }
            currentTab = region.tab;
            selectedIndex = region.index;
            byte rowSize = getColumnCount(false);
            // With row size 5 and 20 slots, index 7 gives start 5 and index 17 gives 15, since 15
            // plus 5 is not below 20 and the start is clamped to 20 minus 5.
            short offset = (short) (selectedIndex - (rowSize / 2));
            if (offset > 0) {
                if (offset + rowSize < slots[currentTab].length) {
                    scrollOffsets[currentTab] = offset;
                } else {
                    scrollOffsets[currentTab] = (short) (slots[currentTab].length - rowSize);
                }
            } else {
                scrollOffsets[currentTab] = 0;
            }
            listInitialized = false;
        }
    }

    /**
     * Selector -1 restores -1, and from -1 any selector becomes the whole mask; after that each
     * selector toggles its bit. Starting from -1, choosing 2 gives 2, choosing 4 gives 6 and
     * choosing 2 again gives 4; clearing the only set bit leaves 0.
     */
    private void toggleFilter(byte selector) {
        if ((selector == -1) || (filterMask == -1)) {
            filterMask = selector;
        } else if ((filterMask & selector) > 0) {
            filterMask &= ~selector;
        } else {
            filterMask |= selector;
        }
        // The filter changes which items are orderable, so both row starts and the selection are
        // recomputed.
        recalcCursors();
    }

    /**
     * Appends power and then hp for every item with a quantity above zero and returns whether
     * anything was written; an exception skips only that item after being logged.
     */
    private boolean addToOrder(OutgoingMessage result, byte tab) {
        if (result == null) {
            return false;
        }
        short count = countItems(tab, true);
        if (count < 0) {
            return false;
        }
        boolean nonempty = false;
        for (short i = 0; i < count; i = (short) (i + 1)) {
            Unit item = getItem(tab, i);
            if ((item != null) && (item.getHp() > 0)) {
                try {
                    result.putInt(item.getPower());
                    result.putInt(item.getHp());
                    nonempty = true;
                } catch (Exception e) {
                    Logger.log("addToOrder" + e.toString());
                }
            }
        }
        return nonempty;
    }

    /**
     * Zeroes the quantity of every item in the tab, ignoring the filter.
     */
    private void resetCounts(byte tab) {
        short count = countItems(tab, true);
        if (count < 0) {
            return;
        }
        for (short i = 0; i < count; i++) {
            final Unit item = getItem(tab, i);
            if ((item != null) && (item.getHp() > 0)) {
                item.setHp(0);
            }
        }
    }

    /**
     * Pending units are sent first, then both tabs are zeroed, and only then is the closing
     * message sent and the screen redrawn.
     */
    protected final void finishOrder() {
        submitPending();
        resetCounts((byte) 0);
        resetCounts((byte) 1);
        OutgoingMessage result = new OutgoingMessage(Codes.codes[15]);
        Logger.connection.send(result);
        Game.canvas.redraw();
    }

    /**
     * Returns true for every command handled here and passes any other type to the base screen.
     */
    public final boolean handleCommand(final UnitInfo unit) throws IOException {
        switch (unit.getType()) {
            case PICK_ITEM_COMMAND:
            final AddItemTask task = new AddItemTask(this);
            // The prompt text follows the level: level 1 uses 246 and level 2 uses 247.
            Game.showDialog(
            Strings.get(135),
            Strings.get((short) (246 + getLevel() - 1)),
            "", task);
            return true;

            case 55:
            if (hasAnyOrdered()) {
                RefreshTask confirmTask = new RefreshTask(this);
                Game.showDialog(Strings.get(135, null), Strings.get(192, null), "", confirmTask);
            } else {
                finishOrder();
            }
            return true;

            case RESET_COMMAND:
            toggleFilter((byte) -1);
            return true;

            case FILTER_ONE_COMMAND:
            toggleFilter((byte) 1);
            return true;

            case FILTER_TWO_COMMAND:
            toggleFilter((byte) 2);
            return true;

            case FILTER_FOUR_COMMAND:
            toggleFilter((byte) 4);
            return true;

            case FILTER_EIGHT_COMMAND:
            toggleFilter((byte) 8);
            return true;

            case FILTER_SIXTEEN_COMMAND:
            toggleFilter((byte) 16);
            return true;

            case MODE_COMMAND:
            toggleQuickMode();
            return true;

            case NEXT_COMMAND:
            // Starts at position 0 and then steps through orderable positions, stopping at the
            // first null item; Integer.MAX_VALUE asks for as much as useItem's limits allow.
            short count = countItems(currentTab, true);
            if (count > 0) {
                for (short position = 0; position < count && position >= 0
                        && getItem(currentTab, position) != null; position = nextIndex(currentTab, position)) {
                    useItem(Integer.MAX_VALUE, false, position);
                }
            }
            return true;

            case USE_COMMAND:
            if (getItem(currentTab, selectedIndex) != null) {
                useItem(Integer.MAX_VALUE, false, selectedIndex);
            }
            return true;

            case OrderScreen.PAY_COMMAND:
            // The level selects the code written after the header; at level 0 or 3 nothing is
            // written there.
            OutgoingMessage result = new OutgoingMessage(Codes.codes[25], (short) 200, (short) 0);
            switch (getLevel()) {
                case 1:
                    result.putShort(Codes.codes[17]);
                    break;
                case 2:
                    result.putShort(Codes.codes[16]);
                    break;
            }

            boolean firstNonempty = addToOrder(result, (byte) 0);
            boolean secondNonempty = addToOrder(result, (byte) 1);
            // Pending units are sent before the order, and the order is sent only when at least
            // one quantity was written; finishOrder's own call to submitPending then finds nothing
            // left.
            submitPending();
            if (firstNonempty || secondNonempty) {
                Logger.connection.send(result);
            }
            finishOrder();

            return true;

            case AVAILABLE_ONLY_COMMAND:
            if (showAvailableOnly) {
                availableOnlyCommand.setShortPart((short) 238);
            } else {
                availableOnlyCommand.setShortPart((short) 239);
            }
            showAvailableOnly = !showAvailableOnly;
            // The option changes which items are orderable, so both row starts and the selection
            // are recomputed.
            recalcCursors();
            return true;

            default:
            return super.handleCommand(unit);
        }
    }

    /**
     * Sets the start of each row to its first orderable item and selects the first visible item of
     * the current tab; both can be -1 when a tab has none. Before a tab is chosen (the first item
     * drawn chooses it) the selection is left as it is.
     */
    private void recalcCursors() {
        scrollOffsets[0] = nextIndex((byte) 0, (short) -1);
        scrollOffsets[1] = nextIndex((byte) 1, (short) -1);
        if (currentTab >= 0) {
            selectedIndex = scrollOffsets[currentTab];
        }
    }

    /**
     * updateSelection runs first, so the menu reflects the selection left by the previous paint
     * and input.
     */
    public final synchronized void paint(Graphics g) {
        super.paint(g);

        updateSelection();
        // Both rows sit below the header image: row 0 starts 2 pixels above the first y, row 1 37
        // pixels further down, and a separator line follows 39 pixels below row 1.
        short currentY = (short) (Game.getImageHeight(MapData.getImage(headerImageId)) + 8);
        hitRegions.removeAllElements();

        paintRow(g, (short) (currentY - 2), (byte) 0);
        currentY = (short) (currentY + 37);
        paintRow(g, currentY, (byte) 1);
        Game.setColor(g, LINE_COLOR);
        g.drawLine(0, currentY + 37 + 2, Game.canvas.getWidth(), currentY + 37 + 2);

        // The popup is painted last so that it covers the rows and the message box.
        popupMenu.paintPopup(g);
    }

    /**
     * The first row start is filled in lazily; when no orderable item exists the row starts at -1
     * and every cell is drawn empty.
     */
    private void paintRow(Graphics g, short y, byte tab) {
        byte rowSize = getColumnCount(false);
        // Centres the row's cells: 30 pixels each with 2-pixel gaps, so a width of 240 with six
        // cells gives x = (240 - 180 - 12 + 2) / 2 = 25.
        short x = (short) ((Game.canvas.getWidth() - rowSize * 30 - rowSize * 2 + 2) / 2);
        byte bufY = (byte) (8 - tab);
        if (scrollOffsets[tab] < 0) {
            scrollOffsets[tab] = nextIndex(tab, (short) -1);
        }
        short index = scrollOffsets[tab];

        // The left arrow appears only when an orderable item exists before the row start.
        if (previousIndex(tab, scrollOffsets[tab]) >= 0) {
            Game.drawRegion(g, MapData.getImage(leftArrowId),
                            0, 0, Game.getImageWidth(MapData.getImage(leftArrowId)), Game.getImageHeight(MapData.getImage(leftArrowId)),
                    Sprite.TRANS_NONE, x - 5, y + 18, Graphics.HCENTER | Graphics.VCENTER);
        }

        short prevIndex = index;
        for (byte i = 0; i < rowSize; i = (byte) (i + 1)) {
            Game.setColor(g, LINE_COLOR);
            g.drawRect(x, y, 29, 27);
            Unit item = getItem(tab, index);

            if (item != null) {
                // Before a tab is chosen, the first item drawn, which is in row 0 when that row
                // has items, becomes the current tab and selection.
                if (currentTab < 0) {
                    currentTab = tab;
                }
                if (selectedIndex < 0) {
                    selectedIndex = index;
                }
                hitRegions.addElement(new HitRegion(x, y, 29, 27, tab, index));
                if ((currentTab == tab) && (selectedIndex == index)) {
                    visibleSlot = i;
                    // The selected cell is drawn with the low bit of the style set.
                    item.draw(g, x, y, (short) (rowStarts[tab] | 1));

                    // The message box sits below both rows, 32 pixels narrower than the canvas and
                    // ending above the popup's bottom margin; it is filled once per selection
                    // until listInitialized is cleared again.
                    if (!listInitialized) {
                        if (messageBox == null) {
                            messageBox = new MessageBox(
                                    (short) 16,
                                    (short) (Game.getImageHeight(MapData.getImage(headerImageId)) + 8 + 74 + 3),
                                    (short) (Game.canvas.getWidth() - 32),
                                    (short) (Game.canvas.getHeight() - (Game.getImageHeight(MapData.getImage(headerImageId)) + 8 + 74) - PopupMenu.bottomMargin - 12),
                                    true, false);
                        } else {
                            messageBox.clear();
                        }
                        item.describe(messageBox, rowStarts[tab]);
                        listInitialized = true;
                    }
                    if (messageBox != null) {
                        messageBox.paintLines(g, (byte) 0);
                    }
                } else {
                    item.draw(g, x, y, rowStarts[tab]);
                }
            } else {
                Game.drawRegion(g, slotsImageId,
                                MapData.startCell[0], MapData.startCell[1], bufY, 0, x, y);
            }
            // After the last orderable item the index becomes -1, which getItem turns into null,
            // so the remaining cells are drawn empty.
            if (index >= 0) {
                prevIndex = index;
                index = nextIndex(tab, index);
            }
            x = (short) (x + 31);
        }
        // The right arrow appears when another orderable item follows the last one drawn.
        if (nextIndex(tab, prevIndex) > 0) {
            Game.drawRegion(g, MapData.getImage(rightArrowId),
                            0, 0, Game.getImageWidth(MapData.getImage(rightArrowId)), Game.getImageHeight(MapData.getImage(rightArrowId)),
                    Sprite.TRANS_NONE, x + 5, y + 18, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Negative counts skip every limit. Otherwise the checks run in the order of section flags 1,
     * 2, 4 and 8; each one that passes advances labelIndex, so a failing check shows the label
     * matching its place among the enabled checks. With flags 1 and 4 set, a capacity failure
     * shows label 0 and a bonus failure label 1.
     */
    private void useItem(int count, boolean showWarnings, short index) {
        Unit item = getItem(currentTab, index);
        if (item == null) {
            return;
        }
        if (count < 0) {
            item.addHp(count, quantityFlags[currentTab][0], quantityFlags[currentTab][1]);
            return;
        }
        // index into the tab's labels for the message shown when a limit is reached
        byte labelIndex = 0;

        if (hasSectionFlag((byte) 1, currentTab)) {
            // Limits the count to the remaining capacity divided by the weight of one item (its
            // level times the tab's weight); for example capacity 100, used 70 and weight 10 give
            // at most 3.
            count = Math.min(count, (Player.instance.getValue() - calculateWeightTotal()) / (weights[currentTab] * item.getLevelAt((byte) ((rowStarts[currentTab] >> 8) - 1))));
            if (count <= 0) {
                if (showWarnings) {
                    Game.showMessage(Strings.get(105, null), labels[currentTab][0]);
                }
                return;
            }
            labelIndex = 1;
        }
        // Limits how many distinct kinds can be ordered: a quantity already above zero always
        // passes, and otherwise the other tab's entries with hp differing from getCount plus this
        // tab's ordered items of other kinds must stay below the limit.
        if (hasSectionFlag((byte) 2, currentTab)) {
            boolean alreadyInList = false;
            if (item.getHp() > 0) {
                alreadyInList = true;
            } else {
                // Picks the other tab: 1 when the current tab is 0, otherwise 0.
                byte currentVisibleSlot = (byte) (currentTab == 0 ? 1 : 0);
                int maxDifferent = getMaxCount(currentVisibleSlot);
                if (maxDifferent == -1) {
                    alreadyInList = true;
                } else {
                    int currentNonzeroSlots = 0;
                    short currentVisible = countItems(currentVisibleSlot, true);
                    for (short i = 0; i < currentVisible; i = (short) (i + 1)) {
                        if (getItem(currentVisibleSlot, i) != null) {
                            currentNonzeroSlots++;
                        }
                    }
                    if (currentVisible > 0) {
                        for (short i = 0; i < currentVisible; i = (short) (i + 1)) {
                            Unit current = getItem(currentVisibleSlot, i);
                            // An entry of the same kind whose hp differs from its count lets the
                            // item through; entries with hp equal to their count are dropped from
                            // the tally.
                            if ((current != null) && item.isSameKind(current) && (current.getHp() != current.getCount())) {
                                alreadyInList = true;
                                break;
                            }
                            if ((current != null) && (current.getHp() == current.getCount())) {
                                currentNonzeroSlots--;
                            }
                        }
                    } else {
                        currentNonzeroSlots = 0;
                    }
                    if (!alreadyInList) {
                        // The limit is the other tab's fixed maximum when positive, otherwise its
                        // position count. With a limit of 5 and three counted entries in the other
                        // tab, one ordered item of a new kind in this tab makes 4 and passes,
                        // while two make 5 and fail.
                        if (getMaxCount(currentVisibleSlot) > 0) {
                            currentVisible = getMaxCount(currentVisibleSlot);
                        }
                        int tabSlots = countItems(currentTab, true);
                        for (short i = 0; i < tabSlots; i = (short) (i + 1)) {
                            Unit tabItem = getItem(currentTab, i);
                            if ((tabItem != null) && (tabItem.getHp() != 0)) {
                                boolean different = true;
                                for (short j = 0; j < currentNonzeroSlots; j = (short) (j + 1)) {
                                    Unit current = getItem(currentVisibleSlot, j);
                                    if ((current != null) && (current.getHp() != current.getCount()) && (current.isSameKind(tabItem))) {
                                        different = false;
                                        break;
                                    }
                                }
                                if (different) {
                                    currentNonzeroSlots++;
                                }
                            }
                        }
                        alreadyInList = (currentNonzeroSlots < currentVisible);
                    }
                }
            }
            if (!alreadyInList) {
                if (showWarnings) {
                    Game.showMessage(Strings.get(105, null), labels[currentTab][labelIndex]);
                }
                return;
            }
            labelIndex++;
        }
        if (hasSectionFlag((byte) 4, currentTab)) {
            // Limits the count to the bonus times 100, less the current total, divided by the
            // item's extra damage; a bonus of 3, a total of 240 and extra damage 20 allow at most
            // 3.
            count = Math.min(count, ((Player.instance.calcBonus(Player.instance.secondaryItems, (byte) 14, 0) * 100) - calculateTotal()) / item.getExtraDamage());
            if (count <= 0) {
                if (showWarnings) {
                    Game.showMessage(Strings.get(105, null), labels[currentTab][labelIndex]);
                }
                return;
            }
            labelIndex++;
        }

        // Section flag 8 requires the item to be active.
        if (hasSectionFlag((byte) 8, currentTab) && !isAvailable(currentTab, index)) {
            if (showWarnings) {
                Game.showMessage(Strings.get(105, null), labels[currentTab][labelIndex]);
            }
            return;
        }

        // A count of zero, such as a step clamped to nothing, adds nothing.
        if (count > 0) {
            item.addHp(count, quantityFlags[currentTab][0], quantityFlags[currentTab][1]);
        }
    }

    /**
     * Sums weight times level value times quantity over the ordered items of both tabs. With
     * rowStarts[0] 0x0200 the level index is 1, so weight 2, level value 3 and quantity 4 add 24.
     */
    private int calculateWeightTotal() {
        int total = 0;
        short listLength = countItems((byte) 0, true);
        byte level = (byte) ((rowStarts[0] >> 8) - 1);
        for (short i = 0; i < listLength; i++) {
            Unit current = getItem((byte) 0, i);
            if ((current != null) && (current.getHp() > 0)) {
                total = total + weights[0] * current.getLevelAt(level) * current.getHp();
            }
        }
        listLength = countItems((byte) 1, true);
        level = (byte) ((rowStarts[1] >> 8) - 1);
        for (short i = 0; i < listLength; i++) {
            Unit current = getItem((byte) 1, i);
            if ((current != null) && (current.getHp() > 0)) {
                total = total + weights[1] * current.getLevelAt(level) * current.getHp();
            }
        }
        return total;
    }

    /**
     * Adds the extra damage of the missing count in the five Player slots to that of the quantities
     * ordered in tab 1.
     */
    private int calculateTotal() {
        int amount = 0;
        Unit item;
        // A slot with count 5, hp 2 and extra damage 10 adds (5 - 2) * 10 = 30.
        for (byte i = 0; i < 5; i = (byte) (i + 1)) {
            if ((item = Player.instance.getSlots()[i]) != null) {
                amount = amount + (item.getCount() - item.getHp()) * item.getExtraDamage();
            }
        }
        short listLength = countItems((byte) 1, true);
        for (byte i = 0; i < listLength; i = (byte) (i + 1)) {
            if ((item = getItem((byte) 1, i)) != null) {
                amount = amount + item.getHp() * item.getExtraDamage();
            }
        }
        return amount;
    }

    /**
     * The item at the position must exist and be active; a missing item counts as unavailable.
     */
    private boolean isAvailable(byte tab, short index) {
        Unit current;
        if ((current = getItem(tab, index)) == null) {
            return false;
        }
        return current.isActive();
    }

    /**
     * Sends every pending unit's power in one message; an exception drops the whole message
     * silently, and the list is cleared either way.
     */
    private void submitPending() {
        if ((pendingOrder != null) && (pendingOrder.size() > 0)) {
            try {
                OutgoingMessage result = new OutgoingMessage(Codes.codes[83], (short) 200, (short) 0);

                for (short i = 0; i < pendingOrder.size(); i++) {
                    result.putInt(((Unit) pendingOrder.elementAt(i)).getPower());
                }
                Logger.connection.send(result);
            } catch (Exception e) {
            }
        }
        pendingOrder = null;
    }

    /**
     * Refreshes the menu states from the current selection without painting.
     */
    public final void reset() {
        updateSelection();
    }
}
