package garmelix.actor;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import garmelix.game.unit.UnitGroup;
import garmelix.net.Logger;
import garmelix.text.Strings;

/**
 * The battle view: the two sides' unit groups on a grid of 8 columns by 8 rows, and a queue of
 * effects (AttackEffect, TileAnimation, FrameAnimation) played one after another on top.
 * <p>
 * Each cell byte holds the id of the unit standing on it in its low seven bits (0 = empty) and a
 * mark in its high bit (drawn as a dark cell; the effects keep it). A unit's cell is also kept
 * in the unit itself: column = UnitGroup.getLevel(), row = UnitGroup.getSize().
 * Unit ids: own side entry i is id 1 + i, enemy side entry i is id 65 + i.
 */
public final class Battle
{
	public static final byte COLUMNS = 8;
	/**
	 * 8 columns of 27 pixels by 8 rows of 24 make a 216 x 192 pixel grid.
	 */
	public static final byte ROWS = 8;

	/** First id of the enemy side; the own side starts at 1. */
	public static final byte ENEMY_IDS = 65;

	/** A cell is 27 pixels wide and 24 high; a unit's 23-pixel sprite stands in it. */
	private static final short CELL_WIDTH = 27;
	static final short CELL_HEIGHT = 24;

	/** UnitGroup.draw flags: fight mode (0x80) with the count shown (0x02). */
	private static final short FIGHT_FLAGS = 0x82;

	/** An effect that has not finished after this many frames is dropped. */
	private static final short MAX_EFFECT_FRAMES = 100;

	private static final int BACKGROUND_COLOR = 0x304020;
	private static final int GRID_COLOR = 0x506838;
	private static final int MARK_COLOR = 0x182010;

	/** String ids of the leave dialog. */
	private static final short TEXT_TITLE = 283;
	private static final short TEXT_LEAVE = 284;

	private final byte[][] cells = new byte[COLUMNS][ROWS];
	/**
	 * Indexed by id: 128 slots cover every seven-bit id, and slot 0 is never filled, so an empty
	 * cell finds null.
	 */
	private final UnitGroup[] units = new UnitGroup[128];
	private final Vector effects = new Vector();
	/**
	 * Counts the frames of the front effect only; it goes back to 0 whenever an effect leaves the
	 * queue.
	 */
	private short effectFrames = 0;
	private short originX;
	private short originY;

	/**
	 * Puts both sides on the grid. ownCells[i] and enemyCells[i] give the cell of own[i] and
	 * enemy[i], packed as column in the high nibble and row in the low nibble (the packing of
	 * TileAnimation's frames); a null cell array keeps the cells the units already hold
	 * (getLevel/getSize). Null units are skipped, their ids stay free.
	 */
	public Battle(UnitGroup[] own, byte[] ownCells, UnitGroup[] enemy, byte[] enemyCells)
	{
		this.layout();
		this.placeSide(own, ownCells, (byte)1);
		this.placeSide(enemy, enemyCells, ENEMY_IDS);
	}

	private void placeSide(UnitGroup[] side, byte[] sideCells, byte firstId)
	{
		if(side == null)
		{
			return;
		}
		// Ids stop at 127; entries past that are not placed.
		for(int i = 0; i < side.length && firstId + i < this.units.length; i++)
		{
			if(side[i] == null)
			{
				continue;
			}
			if(sideCells != null && i < sideCells.length)
			{
				// 0x35 gives column 3, row 5. The mask after the shift drops sign extension, so
				// 0xF2 gives column 15, which setUnit logs as off the grid.
				side[i].setLevel((byte)((sideCells[i] >> 4) & 0xF));
				side[i].setSize((byte)(sideCells[i] & 0xF));
			}
			setUnit(this, (byte)(firstId + i), side[i]);
		}
	}

	/** Centres the grid on the canvas. */
	private void layout()
	{
		int w = Game.canvas != null ? Game.canvas.getWidth() : 240;
		int h = Game.canvas != null ? Game.canvas.getHeight() : 320;
		// On a 240 x 320 canvas this gives origin (12, 64); a canvas narrower than 216 pixels
		// gives a negative origin and the grid is cut at both sides.
		this.originX = (short)((w - COLUMNS * CELL_WIDTH) / 2);
		this.originY = (short)((h - ROWS * CELL_HEIGHT) / 2);
	}

	/** The grid, indexed [column][row]. */
	public static byte[][] getCells(Battle battle)
	{
		return battle.cells;
	}

	public static boolean hasUnit(Battle battle, byte id)
	{
		// A byte id is at most 127, so only negative ids and 0 need rejecting before indexing the
		// 128-slot table.
		return battle != null && id > 0 && battle.units[id] != null;
	}

	/** Null for an unknown id. */
	public UnitGroup getUnit(byte id)
	{
		return id > 0 ? this.units[id] : null;
	}

	/**
	 * Stores the unit under id; a unit (not null) is also written into the cell it holds, keeping
	 * that cell's mark. Storing null only forgets the unit: removeUnit clears its cell.
	 */
	public static void setUnit(Battle battle, byte id, UnitGroup unit)
	{
		if(battle == null || id <= 0)
		{
			return;
		}
		battle.units[id] = unit;
		if(unit != null)
		{
			byte c = unit.getLevel();
			byte r = unit.getSize();
			if(c >= 0 && c < COLUMNS && r >= 0 && r < ROWS)
			{
				// Keeps the cell's mark bit and replaces its id: a cell of 0x80 given id 5 becomes
				// 0x85.
				battle.cells[c][r] = (byte)(battle.cells[c][r] & 0x80 | id);
			}
			else
			{
				Logger.log("battle: unit " + id + " off the grid", false);
			}
		}
	}

	/** Takes the unit off the table and its id out of every cell, keeping the cells' marks. */
	public static void removeUnit(Battle battle, byte id)
	{
		if(battle == null || id <= 0)
		{
			return;
		}
		battle.units[id] = null;
		for(byte c = 0; c < COLUMNS; c++)
		{
			for(byte r = 0; r < ROWS; r++)
			{
				if((battle.cells[c][r] & 0x7F) == id)
				{
					// The compound assignment casts back to byte and keeps only the mark bit: 0x85
					// becomes 0x80 and 0x05 becomes 0.
					battle.cells[c][r] &= 0xFFFFFF80;
				}
			}
		}
	}

	/** Left edge of a column on the screen. */
	public static short getScreenX(Battle battle, byte column)
	{
		return (short)(battle.originX + column * CELL_WIDTH);
	}

	/** Bottom edge of a row on the screen: a unit is drawn 24 pixels above it. */
	public static short getScreenY(Battle battle, byte row)
	{
		// Row 0 ends at originY + 24; the drawing code subtracts CELL_HEIGHT to reach the top of a
		// cell.
		return (short)(battle.originY + (row + 1) * CELL_HEIGHT);
	}

	/** Queues an effect; it plays once every effect queued before it has finished. */
	public void addEffect(Effect effect)
	{
		if(effect == null)
		{
			return;
		}
		synchronized(this.effects)
		{
			this.effects.addElement(effect);
		}
	}

	/** True while effects are queued. */
	public boolean isPlaying()
	{
		synchronized(this.effects)
		{
			return this.effects.size() > 0;
		}
	}

	/**
	 * Draws the grid, every unit on its cell (row by row, so lower units cover higher ones), then
	 * one frame of the current effect.
	 */
	public void paint(Graphics g)
	{
		if(g == null)
		{
			return;
		}
		// Recomputed on every paint so a change of canvas size moves the grid.
		this.layout();
		int w = Game.canvas != null ? Game.canvas.getWidth() : 240;
		int h = Game.canvas != null ? Game.canvas.getHeight() : 320;
		Game.setColor(g, BACKGROUND_COLOR);
		g.fillRect(0, 0, w, h);
		for(byte r = 0; r < ROWS; r++)
		{
			for(byte c = 0; c < COLUMNS; c++)
			{
				short x = getScreenX(this, c);
				short y = (short)(getScreenY(this, r) - CELL_HEIGHT);
				if((this.cells[c][r] & 0x80) != 0)
				{
					Game.setColor(g, MARK_COLOR);
					g.fillRect(x, y, CELL_WIDTH, CELL_HEIGHT);
				}
				Game.setColor(g, GRID_COLOR);
				g.drawRect(x, y, CELL_WIDTH, CELL_HEIGHT);
			}
		}
		for(byte r = 0; r < ROWS; r++)
		{
			for(byte c = 0; c < COLUMNS; c++)
			{
				// The id bits select the unit; an empty cell (id 0) selects slot 0, which is
				// always null.
				UnitGroup unit = this.units[this.cells[c][r] & 0x7F];
				if(unit == null)
				{
					continue;
				}
				try
				{
					unit.draw(g, getScreenX(this, c), (short)(getScreenY(this, r) - CELL_HEIGHT), FIGHT_FLAGS);
				}
				catch(Exception e)
				{
					Logger.log("battle unit " + e, false);
				}
			}
		}
		this.playEffects(g);
	}

	/**
	 * Draws the first queued effect. An effect whose isFinished answers true is dropped, and the
	 * next one starts in the same frame; so is one that throws or runs too long.
	 */
	private void playEffects(Graphics g)
	{
		synchronized(this.effects)
		{
			while(this.effects.size() > 0)
			{
				Effect effect = (Effect)this.effects.elementAt(0);
				// The frame limit is checked first, so an effect that never finishes is dropped
				// after 100 frames, about 6.6 seconds at the canvas's 66 ms per frame.
				boolean done = this.effectFrames >= MAX_EFFECT_FRAMES || effect.isFinished();
				if(!done)
				{
					try
					{
						effect.draw(g);
						++this.effectFrames;
						// Only one effect is drawn per frame; the next one waits until this one
						// leaves the queue.
						return;
					}
					catch(Exception e)
					{
						Logger.log("battle effect " + e, false);
					}
				}
				// Every effect that leaves the queue is reset first, whether it finished, ran out
				// of frames or threw.
				effect.reset();
				this.effects.removeElementAt(0);
				this.effectFrames = 0;
			}
		}
	}

	/**
	 * Key hook for the canvas while the battle is shown: a soft key asks whether to leave; the
	 * answer yes sends message 39 (SendRequestTask).
	 */
	public void handleKey(int keyCode)
	{
		if(keyCode == -6 || keyCode == -7)
		{
			Game.showDialog(Strings.get(TEXT_TITLE), Strings.get(TEXT_LEAVE), "", new SendRequestTask(this));
		}
	}
}
