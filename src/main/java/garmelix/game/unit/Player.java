/*
 * Keeps one unit's inventory, its equipped items and its on-map drawing. Inventory lives in
 * `items`, which `setup` indexes into per-flag-bit and per-type Vectors. Equipped items live in
 * `slotsByType`, and their stat totals are summed into the static `typeBonus` table, which
 * `calcBonus` and `lookupBonus` read. `equipItem` and `placeItem` move items between inventory and
 * equipment, keep the lists and bonuses in step, and report each move through `Logger.connection`
 * as a code-48 message. `primaryItems` and `secondaryItems` must be set before `rebuildSlots`
 * runs, and `rebuildSlots` must run before any bonus lookup, because it creates `typeBonus`.
 */
package garmelix.game.unit;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import garmelix.MapData;
import garmelix.actor.Actor;
import garmelix.actor.Fonts;
import garmelix.actor.Game;
import garmelix.net.Logger;
import garmelix.command.Codes;
import garmelix.command.OutgoingMessage;
import garmelix.text.Strings;
import garmelix.ui.screen.UnitInfo;

public final class Player
{
	private byte spriteIndex;

	private byte column;

	private byte row;

	private boolean selected = false;

	/**
	 * Set directly or shifted by a signed delta, so a delta of -1 lowers it by one.
	 */
	private int actionCount;

	public String title;

	private short level = 1;

	private String levelText;

	private int count = 0;

	private int expr;

	/**
	 * `getValue` returns `valueB` while `MapData.mapLoaded` is true and `valueA` otherwise; the
	 * setters refresh the matching text fields at the same time.
	 */
	private int valueA = 0;

	private int valueB = 0;

	private String valueAText;

	private String valueBText;

	public boolean active = false;

	/**
	 * The `value` fields of these records seed the rows of `typeBonus` in `rebuildSlots`, primary
	 * first, so both arrays must be non-null by then.
	 */
	public UnitStats[] primaryItems;

	public UnitStats[] secondaryItems;

	public int playerId = 0;

	/** The bag's byte that a sale (BagView) sends first and then resets. */
	public byte inventoryExtra;

	public String name;

	/**
	 * Five positions; `getSlot` and `setSlot` ignore any index outside 0..4.
	 */
	private UnitGroup[] slots = new UnitGroup[5];

	/**
	 * Each flag list holds the inventory items whose flag byte has that bit. An item with flags 5
	 * sits in both `listBit1` and `listBit4`.
	 */
	private Vector listBit1 = null;

	private Vector listBit4 = null;

	private Vector listBit2 = null;

	private Vector listBit8 = null;

	private Vector listBit16 = null;

	/**
	 * Indexed directly by item type 1..7. Index 0 is never filled, so `getTypedItems(0)` returns
	 * null.
	 */
	private Vector[] typeLists = null;

	private Item[] items;

	/**
	 * Points to the most recently constructed primary player.
	 */
	public static Player instance;

	/**
	 * One group per type, at index type-1. Type 1 has two places, type 6 has four, and every other
	 * type has one.
	 */
	private Item[][] slotsByType = null;

	/**
	 * Static, so every Player reads and writes the same bonus sums.
	 */
	private static short[][] typeBonus;

	private String[] options;

	public byte kind;

	public int key;

	public boolean flagged = false;

	private UnitInfo[] sprites;

	/**
	 * Each call replaces all the flag and type lists with empty ones but keeps the `typeLists`
	 * array. With a null model the inventory becomes 30 empty entries and the lists stay empty.
	 * Otherwise the lists are filled from the given array, which is used as is.
	 */
	public final void setup(Item[] model)
	{
		listBit1 = new Vector();
		listBit4 = new Vector();
		listBit2 = new Vector();
		listBit8 = new Vector();
		listBit16 = new Vector();
		if (typeLists == null)
		{
			typeLists = new Vector[8];
		}
		typeLists[1] = new Vector();
		typeLists[2] = new Vector();
		typeLists[3] = new Vector();
		typeLists[4] = new Vector();
		typeLists[5] = new Vector();
		typeLists[6] = new Vector();
		typeLists[7] = new Vector();
		if (model != null)
		{
			items = model;
		}
		else
		{
			items = new Item[30];
		}
		if (model != null)
		{
			collectByFlag(listBit1, (byte) 1);
			collectByFlag(listBit4, (byte) 4);
			collectByFlag(listBit2, (byte) 2);
			collectByFlag(listBit8, (byte) 8);
			collectByFlag(listBit16, (byte) 16);
			collectByType(typeLists[1], (byte) 1);
			collectByType(typeLists[2], (byte) 2);
			collectByType(typeLists[3], (byte) 3);
			collectByType(typeLists[4], (byte) 4);
			collectByType(typeLists[5], (byte) 5);
			collectByType(typeLists[6], (byte) 6);
			collectByType(typeLists[7], (byte) 7);
			return;
		}
	}

	/**
	 * Appends without clearing, so it relies on `setup` having just created `dest`.
	 */
	private void collectByType(Vector dest, byte typeId)
	{
		if (dest == null)
		{
			return;
		}
		for (int i = 0; i < items.length; i++)
		{
			if ((items[i] != null) && (items[i].getType() == typeId))
			{
				dest.addElement(items[i]);
			}
		}
	}

	private void collectByFlag(Vector dest, byte bit)
	{
		if (dest == null)
		{
			return;
		}
		for (int i = 0; i < items.length; i++)
		{
			if ((items[i] != null) && ((items[i].getFlags() & bit) != 0))
			{
				dest.addElement(items[i]);
			}
		}
	}

	/**
	 * Only a primary player gets a position of (1,1), the equipment groups and a 30-entry
	 * inventory. Any other player has a null `items` until `setup`, and null groups until
	 * `rebuildSlots`.
	 */
	public Player(boolean primary)
	{
		if (primary)
		{
			instance = this;
			column = 1;
			row = 1;
			slotsByType = new Item[6][];
			slotsByType[0] = new Item[2];
			slotsByType[1] = new Item[1];
			slotsByType[2] = new Item[1];
			slotsByType[3] = new Item[1];
			slotsByType[4] = new Item[1];
			slotsByType[5] = new Item[4];
			items = new Item[30];
			new Vector();
		}
	}

	public final void setSpriteIndex(short idx)
	{
		spriteIndex = (byte) idx;
	}

	/**
	 * An index out of range gives null, the same result as an empty position.
	 */
	public final synchronized UnitGroup getSlot(byte idx)
	{
		if ((idx >= 0) && (idx <= 4))
		{
			return slots[idx];
		}
		return null;
	}

	public final synchronized void setSlot(byte pos, UnitGroup status)
	{
		if ((pos >= 0) && (pos <= 4))
		{
			slots[pos] = status;
		}
	}

	/**
	 * Returns the field's own array, so writes through it change this player's slots.
	 */
	public final UnitGroup[] getSlots()
	{
		return slots;
	}

	public final boolean hasAnySlot()
	{
		for (byte i = 0; i < 5; i++)
		{
			if (slots[i] != null)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Maps only the five single-bit values. A combined flag byte such as 3 gets null, and
	 * `equipItem` and `placeItem` pass an item's whole flag byte here.
	 */
	private Vector listForBit(byte bit)
	{
		switch (bit)
		{
			case 1 :
				return listBit1;
			case 2 :
				return listBit2;
			case 4 :
				return listBit4;
			case 8 :
				return listBit8;
			case 16 :
				return listBit16;
		}
		return null;
	}

	/**
	 * -1 returns the inventory array itself, nulls included. A known bit returns a new array
	 * copied from its list, and any other value returns null.
	 */
	public final Item[] getListItems(byte bit)
	{
		switch (bit)
		{
			case -1 :
				return items;
			default :
				Vector v;
				if ((v = listForBit(bit)) != null)
				{
					Item[] arr = new Item[v.size()];
					for (short i = 0; i < arr.length; i++)
					{
						arr[i] = (Item) v.elementAt(i);

					}
					return arr;

				}
				return null;
		}
	}

	public final boolean drawBody(Graphics g, int x, int y)
	{
		// Frames in the sprite sheet are 44 px wide. The body is the top 28 rows of the frame,
		// drawn so that it ends at the bottom of a 25-px tile, minus the scroll offsets x and y.
		// For column 2, row 3 and zero offsets, it is drawn at (50, 72).
		Game.drawRegion(g, Actor.getImage(), 44 * spriteIndex, 0, 44, 28, 0, (column * 25) - x, ((row + 1) * 25) - 28 - y, 0);
		if ((name != null) && (!name.equals("")))
		{
			Game.setColor(g, 0);

			short cx = (short) ((column * 25) - x);
			// The name label starts one pixel below the tile, on a black box one pixel wider than
			// the text on each side.
			short cy = (short) (((row + 1) * 25) - y + 1);
			g.fillRect(cx - 1, cy - 1, (short) (Fonts.font.stringWidth(name) + 2), Fonts.font.height);
			Fonts.font.drawString(g, name, cx, cy - 1, 0);
		}
		return false;
	}

	public final void drawFooter(Graphics g, int x, int y)
	{
		// The footer is the 14 rows below the body in the same frame, and it also ends at the
		// tile's bottom edge.
		Game.drawRegion(g, Actor.getImage(), 44 * spriteIndex, 28, 44, 14, 0, (column * 25) - x, ((row + 1) * 25) - y - 14, 0);
	}

	public final void setPosition(byte x, byte y)
	{
		column = x;
		row = y;
	}

	public final byte getColumn()
	{
		return column;
	}

	public final byte getRow()
	{
		return row;
	}

	public final void setSelected(boolean selected)
	{
		this.selected = selected;
	}

	public final boolean isSelected()
	{
		return selected;
	}

	/**
	 * Returns a new array copied from the type's list, or null for an index outside 0..7 or for
	 * type 0.
	 */
	public final Item[] getTypedItems(byte typeIndex)
	{
		if ((typeIndex >= 0) && (typeIndex < typeLists.length))
		{
			Vector v;
			if ((v = typeLists[typeIndex]) == null)
			{
				return null;
			}
			Item[] arr = new Item[v.size()];
			for (short i = 0; i < arr.length; i++)
			{
				arr[i] = (Item) v.elementAt(i);

			}
			return arr;

		}
		return null;
	}

	public final String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("name: ").append(name).append("\n");
		sb.append("level ").append(level).append("\n");
		sb.append("expr ").append(expr).append("\n");
		return sb.toString();
	}

	public final String getName()
	{
		return name;
	}

	public final void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Uses the first record whose `value` equals `stat`, and adds that stat's equipped bonus from
	 * `typeBonus`. For example, a total of 10 and a bonus of 3 give 13. Without a matching record
	 * the result is 0, whatever the bonus.
	 */
	public final int calcBonus(UnitStats[] unitStats, byte stat, int baseValue)
	{
		if (unitStats == null)
		{
			return 0;
		}
		for (byte i = 0; i < unitStats.length; i++)
		{
			if ((unitStats[i] != null) && (unitStats[i].value == stat))
			{
				int bonus = lookupBonus(stat);
				return unitStats[i].total + bonus;
			}
		}
		return 0;
	}

	public static UnitStats findRecord(UnitStats[] unitStats, byte stat)
	{
		if (unitStats == null)
		{
			return null;
		}
		for (byte i = 0; i < unitStats.length; i++)
		{
			if ((unitStats[i] != null) && (unitStats[i].value == stat))
			{
				return unitStats[i];
			}
		}
		return null;
	}

	/**
	 * Casts each entry to `Unit` and clears only the first whose `power` equals `key`. The flag
	 * and type lists keep the item.
	 */
	public final void removeByKey(int key)
	{
		if ((items == null) || (items.length == 0))
		{
			return;
		}
		for (byte i = 0; i < items.length; i++)
		{
			if ((items[i] != null) && (((Unit) items[i]).power == key))
			{
				items[i] = null;
				return;
			}
		}
	}

	public final int getValue()
	{
		if (MapData.mapLoaded)
		{
			return valueB;
		}
		return valueA;
	}

	public final int getValueB()
	{
		return valueB;
	}

	/**
	 * The text copy means the getters can return a string without formatting it on each call.
	 */
	public final void setValueA(int value)
	{
		valueA = value;
		valueAText = String.valueOf(value);
	}

	public final void setValueB(int value)
	{
		valueB = value;
		valueBText = String.valueOf(value);
	}

	public final String getValueAText()
	{
		return valueAText;
	}

	public final String getValueBText()
	{
		return valueBText;
	}

	public final int getExpr()
	{
		return expr;
	}

	public final void setExpr(int expr)
	{
		this.expr = expr;
	}

	/**
	 * `levelText` stays null until this runs, even though `level` starts at 1.
	 */
	public final void setLevel(short level)
	{
		this.level = level;
		levelText = String.valueOf(level);
	}

	public final String getLevelText()
	{
		return levelText;
	}

	public final int getLevel()
	{
		return level;
	}

	public final void setActionCount(int count)
	{
		actionCount = count;
	}

	public final void decrementActionCount(int delta)
	{
		// delta is signed: the callers lower the count with -1.
		actionCount += delta;

	}

	public final int getActionCount()
	{
		return actionCount;
	}

	public final void setCount(int count)
	{
		this.count = count;
	}

	public final void decrementCount(int delta)
	{
		// delta is signed, as in decrementActionCount.
		count += delta;

	}

	public final int getCount()
	{
		return count;
	}

	/**
	 * Clears only the inventory index; the flag and type lists are left as they are.
	 */
	public final void clearSlot(byte slotIndex, Item item)
	{
		if ((slotIndex >= 0) && (slotIndex < items.length))
		{
			items[slotIndex] = null;
			return;
		}
	}

	public final byte countSlots()
	{
		byte count = 0;
		for (byte i = 0; i < slots.length; i++)
		{
			if (slots[i] != null)
			{
				count = (byte) (count + 1);
			}
		}
		return count;
	}

	/**
	 * Each record's total is added to or taken from the first `typeBonus` row with the same stat
	 * value. A record whose stat has no row changes nothing. With a row {7, 2} and a record of
	 * stat 7 and total 5, adding gives {7, 7} and removing brings it back to {7, 2}. The sum is
	 * cast to short, so it wraps past 32767. Entries of `equipped` must be non-null.
	 */
	private static void applyBonuses(UnitStats[] equipped, boolean add)
	{
		if (equipped == null)
		{
			return;
		}
		for (byte e = 0; e < equipped.length; e++)
		{
			for (short t = 0; t < typeBonus.length; t++)
			{
				if (typeBonus[t][0] == equipped[e].value)
				{
					if (add)
					{
						typeBonus[t][1] = (short) (typeBonus[t][1] + equipped[e].total);
					}
					else
					{
						typeBonus[t][1] = (short) (typeBonus[t][1] - equipped[e].total);

					}
					break;
				}
			}
		}
	}

	/**
	 * Empties every group and resets all bonus sums, then puts each non-null source item into the
	 * first free place of its type's group and adds its bonuses. An item whose group is already
	 * full is left out. Every type must be between 1 and 6.
	 */
	public final void rebuildSlots(Item[] source)
	{
		slotsByType = new Item[6][];
		slotsByType[0] = new Item[2];
		slotsByType[1] = new Item[1];
		slotsByType[2] = new Item[1];
		slotsByType[3] = new Item[1];
		slotsByType[4] = new Item[1];
		slotsByType[5] = new Item[4];

		// typeBonus holds one row per stat, as {stat value, summed bonus}. It is static, so every
		// Player shares it, and each rebuild resets all the sums to zero.
		typeBonus = new short[primaryItems.length + secondaryItems.length][2];
		for (byte i = 0; i < primaryItems.length; i++)
		{
			typeBonus[i][0] = (short) primaryItems[i].value;
			typeBonus[i][1] = 0;
		}
		for (byte i = 0; i < secondaryItems.length; i++)
		{
			typeBonus[i + primaryItems.length][0] = (short) secondaryItems[i].value;
			typeBonus[i + primaryItems.length][1] = 0;
		}
		if (source == null)
		{
			return;
		}
		for (int i = 0; i < source.length; i++)
		{
			if (source[i] != null)
			{
				Item[] group = slotsByType[source[i].getType() - 1];
				for (int j = 0; j < group.length; j++)
				{
					if (group[j] == null)
					{
						group[j] = source[i];
						applyBonuses(group[j].stats, true);
						break;
					}
				}
			}
		}
	}

	// Copies each equipped item into the fixed output index for its type.
	public final void fillTypedSlots(Item[] out)
	{
		if ((out == null) || (out.length < 0))
		{
			return;
		}
		// Type 1 items go to indexes 5 and 6, and type 6 items to 1 to 4, in the order met. Types
		// 3, 4, 2 and 5 go to 0, 7, 8 and 9, so `out` needs at least ten entries.
		byte equipIdx = 0;

		byte weapIdx = 0;
		for (int g = 0; g < slotsByType.length; g++)
		{
			for (int s = 0; s < slotsByType[g].length; s++)
			{
				if (slotsByType[g][s] != null)
				{
					byte target = 0;
					switch (slotsByType[g][s].getType())
					{
						case 1 :
							target = (byte) (5 + equipIdx++);
							break;
						case 2 :
							target = 8;
							break;
						case 3 :
							target = 0;
							break;
						case 4 :
							target = 7;
							break;
						case 5 :
							target = 9;
							break;
						case 6 :
							target = (byte) (1 + weapIdx++);
							break;
					}
					out[target] = slotsByType[g][s];
				}
			}
		}
	}

	public static int lookupBonus(short stat)
	{
		for (short i = 0; i < typeBonus.length; i++)
		{
			if (typeBonus[i][0] == stat)
			{
				return typeBonus[i][1];
			}
		}
		return 0;
	}

	/**
	 * When the group is full and already holds a matching item, it returns true with no change and
	 * no message. When the group is full otherwise, `group[0]` is first returned to the inventory
	 * through `placeItem`, with the shared message, and a failure there aborts the equip. Then
	 * subcommand 4 and the target's position are appended.
	 */
	public final boolean equipItem(Item target)
	{
		Item[] group = slotsByType[target.getType() - 1];
		boolean hasMatch = false;

		boolean hasEmpty = false;
		for (byte i = 0; i < group.length; i++)
		{
			if (group[i] == null)
			{
				hasEmpty = true;
			}
			else if (group[i].matches(target))
			{
				hasMatch = true;
			}
		}
		if ((hasMatch) && (!hasEmpty))
		{
			return true;
		}
		OutgoingMessage message = new OutgoingMessage(Codes.codes[48], (short) 0, Codes.codes[48]);

		byte emptySlot = -1;
		for (byte i = 0; i < group.length; i++)
		{
			if (group[i] == null)
			{
				emptySlot = i;
				break;
			}
		}
		if (emptySlot < 0)
		{
			if (!placeItem(group[0], message))
			{
				return false;
			}
			emptySlot = 0;
		}
		message.setSubCommand((byte) 4);
		message.putInt(target.getPosition());
		// A stacked item is split so that only one piece gets equipped
		if (target.getCount() > 1)
		{
			target.setCount(target.getCount() - 1, true);
			target = Item.split(target);
			target.setCount(1, true);
		}
		else
		{
			items[target.getSlotIndex()] = null;
		}
		Vector list = listForBit(target.getFlags());
		list.removeElement(target);
		typeLists[target.getType()].removeElement(target);
		group[emptySlot] = target;
		// Position 0 marks the equipped piece as waiting for a position, which
		// `fillMissingPosition` later supplies.
		target.setPosition(0);
		applyBonuses(target.stats, true);
		Logger.connection.send(message);
		return true;
	}

	/**
	 * Returns an equipped item to the inventory. It stacks onto the first matching inventory item,
	 * with subcommand 1 and that item's position, or else fills the first empty index, with
	 * subcommand 2 and the index. With no match and no free index, it shows text 135 under the
	 * title 211 and returns false, and the group keeps the item. A caller-supplied message is left
	 * for the caller to send.
	 */
	public final boolean placeItem(Item item, OutgoingMessage message)
	{
		Item[] group = slotsByType[item.getType() - 1];
		boolean announce = message == null;
		if (message == null)
		{
			message = new OutgoingMessage(Codes.codes[48]);
		}
		String warning = null;
		message.setSubCommand((byte) 3);
		message.putInt(item.getPosition());
		Unit matching = null;
		short emptyUnitSlot = -1;
		for (short k = 0; k < items.length; k++)
		{
			if ((items[k] != null) && (items[k].matches(item)))
			{
				matching = items[k];
				emptyUnitSlot = -1;
				break;
			}
		}
		for (short k = 0; k < items.length; k++)
		{
			if (items[k] == null)
			{
				emptyUnitSlot = k;
				break;
			}
		}
		if ((matching == null) && (emptyUnitSlot < 0))
		{
			warning = Strings.get(135, null);
			Game.showMessage(warning, Strings.get(211, null));
			return false;
		}
		if (matching != null)
		{
			message.setSubCommand((byte) 1);
			message.putInt(matching.getPosition());
			matching.setCount(matching.getCount() + 1, true);
		}
		else
		{
			message.setSubCommand((byte) 2);
			message.putShort(emptyUnitSlot);
			item.setSlotIndex(emptyUnitSlot);
			item.setState((byte) 0);
			items[emptyUnitSlot] = item;
			Vector list = listForBit(item.getFlags());
			list.addElement(item);
			typeLists[item.getType()].addElement(item);
		}
		// The item is found by identity, so an equal but distinct item stays in the group.
		for (byte i = 0; i < group.length; i++)
		{
			if (group[i] != item)
			{
				continue;
			}
			applyBonuses(group[i].stats, false);
			group[i] = null;
		}
		if (announce)
		{
			Logger.connection.send(message);
		}
		return true;
	}

	/**
	 * Gives `source`'s position to the first equipped item of the same type that still has
	 * position 0, and to no other.
	 */
	public final void fillMissingPosition(Item source)
	{
		Item[] group = slotsByType[source.getType() - 1];
		for (byte i = 0; i < group.length; i++)
		{
			if ((group[i] == null) || (group[i].getPosition() != 0))
			{
				continue;
			}
			group[i].setPosition(source.getPosition());
			return;
		}
	}

	public static void sendUpdate()
	{
		// Sends a code-69 message with no payload.
		Logger.connection.send(new OutgoingMessage(Codes.codes[69], (short) 0, Codes.codes[69]));
	}

	public final void setOptions(String[] options)
	{
		this.options = options;
	}

	public final String[] getOptions()
	{
		return options;
	}

	public final UnitInfo[] getSprites()
	{
		return sprites;
	}

	public final void setSprites(UnitInfo[] sprites)
	{
		this.sprites = sprites;
	}

	public final byte getKind()
	{
		return kind;
	}
}
