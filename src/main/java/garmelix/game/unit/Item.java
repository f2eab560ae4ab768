package garmelix.game.unit;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import garmelix.MapData;
import garmelix.actor.Fonts;
import garmelix.actor.Game;
import garmelix.actor.MessageBox;
import garmelix.net.Logger;
import garmelix.text.Strings;
import garmelix.ui.screen.BaseMenuScreen;

/**
 * An item of the player's inventory or equipment: its type (1..6 are the equipment groups of
 * Player), one bag filter bit, the stat bonuses it gives when equipped, count, cost, its place on
 * the server, its slot in the bag, owned and remaining state, and ranks.
 * <p>
 * Unit fields in use: power = the item's key, count, hp = the amount picked in a list (sell,
 * order), levels = the ranks, imageIndex = the icon, active = usable now.
 */
public final class Item extends Unit
{
	/** Icons are 25x23, ten to a sheet: icon n is column n % 10 of sheet "items" + n / 10. */
	private static final short ICON_WIDTH = 25;
	private static final short ICON_HEIGHT = 23;
	private static final byte ICONS_PER_SHEET = 10;

	/** MapData image ids of the icon sheets; -1 not loaded yet, -2 missing. */
	private static short[] iconSheetIds = {-1, -1, -1, -1};

	/** String ids of the description lines. */
	private static final short TEXT_COUNT = 280;
	private static final short TEXT_COST = 281;
	private static final short TEXT_REMAINING = 282;

	/** Stat bonuses given while the item is equipped. */
	public UnitStats[] stats;

	private byte type;
	private byte flags;
	private int cost;
	private int position;
	private boolean owned;
	private int remaining;
	private byte state;

	/**
	 * Builds an item from one item record, whose fields come in this order:
	 * <ol>
	 * <li>int key: the item's key (Unit power; sent back by drop/sell/order)</li>
	 * <li>int position: the item's place on the server (sent by equip/unequip); 0 while unknown</li>
	 * <li>short slot: index in the bag array (Player.setup), -1 when equipped</li>
	 * <li>byte type: 1..6 equipment group (1 two places, 6 four places, the others one), 7 other</li>
	 * <li>byte flags: one bag filter bit, 1, 2, 4, 8 or 16</li>
	 * <li>short icon: icon number (see getIcon)</li>
	 * <li>String name</li>
	 * <li>int count: how many are stacked</li>
	 * <li>int cost: price, compared with the player's money</li>
	 * <li>boolean owned</li>
	 * <li>int remaining: time left before it can be used; 0 = usable now</li>
	 * <li>byte state: 0 in the bag, 1 equipped</li>
	 * <li>int[] ranks: getRank(i) reads entry i (may be null)</li>
	 * <li>UnitStats[] stats: bonuses, value = stat key, text = label, total = amount (may be null)</li>
	 * </ol>
	 * The item is usable (active) when nothing remains.
	 */
	public Item(int key, int position, short slot, byte type, byte flags, short icon, String name, int count, int cost, boolean owned, int remaining, byte state, int[] ranks, UnitStats[] stats)
	{
		super();
		this.power = key;
		this.position = position;
		this.slot = slot;
		this.type = type;
		this.flags = flags;
		this.imageIndex = icon;
		this.name = name;
		this.setCount(count, false);
		this.cost = cost;
		this.owned = owned;
		this.remaining = remaining;
		this.state = state;
		this.setLevels(ranks);
		this.stats = stats;
		// A negative remaining also counts as usable.
		this.active = remaining <= 0;
		this.setNote("");
	}

	/**
	 * A copy of the item, outside the bag (slot -1), with nothing picked; the caller sets its
	 * count (a piece split off a stack).
	 */
	public static Item split(Item source)
	{
		// The ranks are copied so the piece's levels can change apart from the source. stats is
		// the same array as the source's.
		int[] ranks = null;
		if(source.levels != null)
		{
			ranks = new int[source.levels.length];
			System.arraycopy(source.levels, 0, ranks, 0, ranks.length);
		}
		Item copy = new Item(source.power, source.position, (short)-1, source.type, source.flags, (short)source.imageIndex, source.name, source.count, source.cost, source.owned, source.remaining, source.state, ranks, source.stats);
		// active is copied because the constructor derives it from remaining alone, while reload
		// also weighs the cost.
		copy.active = source.active;
		copy.kind = source.kind;
		copy.setNote(source.getNote());
		return copy;
	}

	/** Loads the first icon sheet (the others load when first drawn). */
	public static void loadIcons()
	{
		getIcon(0);
	}

	/**
	 * The sheet holding icon number icon; its column is icon % 10. Null when it cannot be loaded.
	 */
	public static Image getIcon(int icon)
	{
		// Icon 23 lies on sheet 2 ("items2.png"), column 3, at x 75. With four sheets, icons 0..39
		// can show.
		int sheet = icon / ICONS_PER_SHEET;
		// Negative icons, icons past the last sheet and sheets that failed to load give null.
		if(icon < 0 || sheet >= iconSheetIds.length || iconSheetIds[sheet] == -2)
		{
			return null;
		}
		if(iconSheetIds[sheet] == -1)
		{
			short id = MapData.cacheImage("items" + sheet + ".png");
			// A failed load is marked -2 so it is not tried again on every draw.
			iconSheetIds[sheet] = id < 0 ? -2 : id;
		}
		return iconSheetIds[sheet] < 0 ? null : MapData.getImage(iconSheetIds[sheet]);
	}

	/**
	 * Every bag item starts a list screen with nothing picked and usable when nothing remains.
	 */
	public static void reset()
	{
		Item[] items;
		// Without a player or a list nothing changes.
		if(Player.instance == null || (items = Player.instance.getListItems((byte)-1)) == null)
		{
			return;
		}
		for(int i = 0; i < items.length; i++)
		{
			if(items[i] != null)
			{
				items[i].setHp(0);
				items[i].active = items[i].remaining <= 0;
			}
		}
	}

	/**
	 * For picking an item to pay with: a bag item is usable only when nothing remains and the
	 * player can afford it (the money test of BagView).
	 */
	public static void reload()
	{
		Item[] items;
		if(Player.instance == null || (items = Player.instance.getListItems((byte)-1)) == null)
		{
			return;
		}
		int money = 0;
		try
		{
			// If the money cannot be computed it stays 0, so only items with no cost and nothing
			// remaining become usable.
			money = Player.instance.calcBonus(Player.instance.secondaryItems, UnitStats.defaultValue, 0);
		}
		catch(Exception e)
		{
			Logger.log("Item.reload " + e, false);
		}
		for(int i = 0; i < items.length; i++)
		{
			if(items[i] != null)
			{
				items[i].active = items[i].remaining <= 0 && items[i].cost <= money;
			}
		}
	}

	public final byte getType()
	{
		return this.type;
	}

	public final byte getFlags()
	{
		return this.flags;
	}

	/**
	 * The filter of a list that shows only some kinds (OrderScreen's filter mask): -1 lets every
	 * item through, else the item's filter bit must be one of the mask's bits.
	 */
	public final boolean isAvailable(byte mask)
	{
		// Flags 4 passes mask 6 but not mask 3.
		return mask == -1 || (this.flags & mask) != 0;
	}

	public final int getCost()
	{
		return this.cost;
	}

	public final int getPosition()
	{
		return this.position;
	}

	public final void setPosition(int position)
	{
		this.position = position;
	}

	public final int getSlotIndex()
	{
		return this.slot;
	}

	public final void setSlotIndex(short slotIndex)
	{
		this.slot = slotIndex;
	}

	public final void setState(byte state)
	{
		this.state = state;
	}

	public final boolean isOwned()
	{
		return this.owned;
	}

	public final int getRemaining()
	{
		return this.remaining;
	}

	/** Rank number index; 0 when the item has no such rank. */
	public final int getRank(byte index)
	{
		return this.getLevelAt(index);
	}

	/** The equipment group (1..6), or 0 when the item cannot be equipped. */
	public final byte getTier()
	{
		// Type 7 and any value outside 1..6 give 0.
		return this.type >= 1 && this.type <= 6 ? this.type : 0;
	}

	/** 1 while the item is equipped, else 0. */
	public final byte getEquipState()
	{
		return this.state;
	}

	/** The same item (key and type): a stack it can join. */
	public final boolean matches(Unit other)
	{
		return this.isSameKind(other);
	}

	public final boolean isSameKind(Unit other)
	{
		if(!(other instanceof Item))
		{
			return false;
		}
		Item item = (Item)other;
		// Name, count and slot do not matter; a unit of another class never matches.
		return item.power == this.power && item.type == this.type;
	}

	public final byte getTypeCode()
	{
		return 2;
	}

	/**
	 * Draws the icon in the 30x30 cell; the flag bits are those of UnitGroup: 1 selection, 2 count,
	 * 4 stars of rank 0, 0x10 picked amount, 0x20 with 0x40 the active mark, 0x300 a rank label.
	 */
	public final void draw(Graphics g, short xpos, short ypos, short flags)
	{
		if(g == null)
		{
			return;
		}
		short oldClipX = (short)Game.getClipX(g);
		short oldClipY = (short)Game.getClipY(g);
		short oldClipW = (short)Game.getClipWidth(g);
		short oldClipH = (short)Game.getClipHeight(g);
		// The clip covers the 30x30 cell plus a label-font line below it, so labels drawn under
		// the icon stay visible.
		g.setClip(xpos, ypos, 30, 30 + Fonts.labelFont.height);
		try
		{
			Image sheet;
			// The sheet must be wide enough for the icon's column: column 3 needs at least 100
			// pixels of width, and 23 of height.
			if((sheet = getIcon(this.imageIndex)) != null && Game.getImageWidth(sheet) >= ICON_WIDTH * (this.imageIndex % ICONS_PER_SHEET + 1) && Game.getImageHeight(sheet) >= ICON_HEIGHT)
			{
				// The 25x23 icon sits 2 pixels right and 4 down inside the cell.
				Game.drawRegion(g, sheet, ICON_WIDTH * (this.imageIndex % ICONS_PER_SHEET), 0, ICON_WIDTH, ICON_HEIGHT, 0, xpos + 2, ypos + 4, 0);
			}
			if((flags & 1) == 1)
			{
				Unit.drawSelection(g, xpos, ypos);
			}
			if((flags & 4) == 4)
			{
				Unit.drawStars(g, xpos, ypos, (byte)this.getRank((byte)0));
			}
			// A single item shows no count.
			if((flags & 2) == 2 && this.count > 1)
			{
				Unit.drawCornerLabel(g, xpos, ypos, this.countText);
			}
			if((flags & 0x10) == 16 && this.hp > 0)
			{
				Unit.drawCenteredLabel(g, xpos, ypos, this.hpText);
			}
			if((flags & 0x300) != 0)
			{
				// 0x100 shows rank label 0, 0x200 label 1, 0x300 label 2.
				Unit.drawNameLabel(g, xpos, ypos, this.getLevelText((byte)(((flags & 0x300) >> 8) - 1)));
			}
			// Both 0x20 and 0x40 must be set.
			if((flags & 0x60) == 0x60)
			{
				BaseMenuScreen.drawActiveMark(g, xpos, ypos, !this.active, this.active);
			}
		}
		finally
		{
			// The caller's clip is restored even when drawing throws.
			g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
		}
	}

	/**
	 * Fills the box with the name, the note (flag 0x1000), the bonuses, the count, the cost and the
	 * time remaining.
	 */
	public final void describe(MessageBox msgBox, short flags)
	{
		if(msgBox == null)
		{
			return;
		}
		msgBox.clear();
		StringBuffer line = new StringBuffer();
		if(this.name != null)
		{
			msgBox.addTextDefault(this.name, Fonts.textFont, false, -1);
		}
		// The note line is added only when flag 0x1000 asks for it and the note is not empty.
		if((flags & 0x1000) == 0x1000 && this.getNote() != null && !this.getNote().equals(""))
		{
			line.append(Strings.get(174, null)).append(": ").append(this.getNote());
			msgBox.addTextDefault(line.toString(), Fonts.textFont, false, -1);
			// The buffer is emptied after each line so it can build the next.
			line.delete(0, line.length());
		}
		if(this.stats != null)
		{
			for(byte i = 0; i < this.stats.length; i++)
			{
				if(this.stats[i] == null)
				{
					continue;
				}
				line.append(this.stats[i].text).append(": ");
				// Same colour codes as the hero's bonuses in HelpView.
				if(this.stats[i].total >= 0)
				{
					// A total of 0 shows as +0.
					line.append("\f7").append("+").append(this.stats[i].total).append("\f1");
				}
				else
				{
					line.append("\f2").append("-").append(Math.abs(this.stats[i].total)).append("\f1");
				}
				msgBox.addTextDefault(line.toString(), Fonts.textFont, false, -1);
				line.delete(0, line.length());
			}
		}
		// The count, cost and remaining lines appear only when above 1, 0 and 0.
		if(this.count > 1)
		{
			line.append(Strings.get(TEXT_COUNT, null)).append(": ").append(this.count);
			msgBox.addTextDefault(line.toString(), Fonts.textFont, false, -1);
			line.delete(0, line.length());
		}
		if(this.cost > 0)
		{
			line.append(Strings.get(TEXT_COST, null)).append(": ").append(this.cost);
			msgBox.addTextDefault(line.toString(), Fonts.textFont, false, -1);
			line.delete(0, line.length());
		}
		if(this.remaining > 0)
		{
			// The remaining time fills the text's first argument.
			msgBox.addTextDefault(Strings.get(TEXT_REMAINING, new String[] {String.valueOf(this.remaining)}), Fonts.textFont, false, -1);
		}
	}
}
