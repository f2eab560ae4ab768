package garmelix.actor;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import garmelix.MapData;
import garmelix.TileInfo;

/**
 * A piece on the 50x50 map (the base of Hero): its id and kind, its state and its cell. The kind
 * picks the piece's shape (TileInfo from res/imageSize); moving the piece clears the blocked bits
 * of the cells it left and sets them on the cells it now covers. Also owns the shared character
 * sheet (pieces and the player) and the race pictures.
 * <p>
 * A new piece is set up with {@link #setup(int, byte, byte)}, placed with
 * {@link #setPosition(byte, byte, boolean)}, then handed to MapData.addPiece and
 * MapData.relocatePiece.
 */
public class Actor
{
	/** State of a piece that is neither drawn nor blocks its cells. */
	public static final byte STATE_HIDDEN = 0;
	/** State of a piece that stands still. */
	public static final byte STATE_STANDING = 1;
	/** State of a piece that wanders (Hero). */
	public static final byte STATE_WANDERING = 2;

	/** Kind of the piece that stands for the player; the player never blocks it. */
	public static final byte KIND_PLAYER = 2;

	/** Map cells are 25 pixels square. */
	private static final short TILE_SIZE = 25;

	/** A frame of the character sheet is 44 pixels wide: 28 rows of body, 14 rows of footer. */
	private static final short FRAME_WIDTH = 44;
	private static final short BODY_HEIGHT = 28;

	/** MapData image ids of the two sheets, -1 until loaded. */
	private static short imageId = -1;
	/**
	 * A negative id means not loaded; a negative result from cacheImage is simply tried again on
	 * the next call.
	 */
	private static short raceImageId = -1;

	private int id;
	private byte kind;
	private byte state = STATE_HIDDEN;
	private byte col;
	private byte row;

	/** True once the piece has been given a cell. */
	private boolean placed = false;

	/** True while this piece's cells carry its blocked bits in MapData. */
	private boolean marked = false;

	/** The piece whose draw runs now (a Hero asks MapData.isOccupied from there). */
	public static Actor drawing;

	/**
	 * The character sheet: one 44-pixel column per character, the body in the top 28 rows and the
	 * footer in the 14 rows below (Player.drawBody/drawFooter). Null when it cannot be loaded.
	 */
	public static Image getImage()
	{
		if(imageId < 0)
		{
			imageId = MapData.cacheImage("hero.png");
		}
		return MapData.getImage(imageId);
	}

	/**
	 * The race pictures: one 44x28 frame per race, side by side (UnitInfo.draw).
	 */
	public static Image getRaceImage()
	{
		if(raceImageId < 0)
		{
			raceImageId = MapData.cacheImage("race.png");
		}
		return MapData.getImage(raceImageId);
	}

	/**
	 * Sets who the piece is and what it does. A piece already on the map has its blocked cells
	 * redone for the new kind and state; a hidden piece blocks nothing.
	 */
	public void setup(int id, byte kind, byte state)
	{
		// The old cells are cleared before the kind changes, because the cells a piece covers
		// follow from its kind; clearing afterwards would clear the new shape and leave the old
		// one set.
		if(this.marked)
		{
			MapData.clearPieceCells(this);
			this.marked = false;
		}
		this.id = id;
		this.kind = kind;
		this.state = state;
		// A piece never given a cell blocks nothing, otherwise it would mark the cells around (0,
		// 0).
		if(this.placed && this.isActive())
		{
			MapData.markPieceCells(this);
			this.marked = true;
		}
	}

	/**
	 * Draws the body frame of the piece's kind (column kind - 1 of the character sheet, the first
	 * column when the sheet has no such column) with its top left at the piece's cell. The frame is
	 * cut to the kind's image size when res/imageSize gives one.
	 */
	public void draw(Graphics g, int offsetX, int offsetY)
	{
		// Set before the early return, so a Hero asking MapData sees this piece even when nothing
		// is drawn.
		drawing = this;
		Image sheet;
		if(g == null || !this.isVisible() || (sheet = getImage()) == null)
		{
			return;
		}
		int sheetWidth = Game.getImageWidth(sheet);
		// Kind 1 uses column 0. For example, kind 3 uses pixels 88 to 131, so the sheet must be at
		// least 132 wide or column 0 is used instead.
		int frame = this.kind - 1;
		if(frame < 0 || (frame + 1) * FRAME_WIDTH > sheetWidth)
		{
			frame = 0;
		}
		int w = FRAME_WIDTH;
		int h = BODY_HEIGHT;
		TileInfo info = MapData.findTileInfo(this.kind);
		if(info != null)
		{
			// The kind's size only ever narrows the frame; a width of 30 cuts the 44-pixel frame
			// to 30, while a width of 60 is ignored.
			if(info.width > 0 && info.width < w)
			{
				w = info.width;
			}
			if(info.height > 0 && info.height < h)
			{
				h = info.height;
			}
		}
		// The region must stay inside the sheet.
		w = Math.min(w, sheetWidth - frame * FRAME_WIDTH);
		h = Math.min(h, Game.getImageHeight(sheet));
		if(w <= 0 || h <= 0)
		{
			return;
		}
		// The frame's top left sits on the cell's corner: col 4 with offsetX 50 gives x = 4 * 25 -
		// 50 = 50.
		Game.drawRegion(g, sheet, frame * FRAME_WIDTH, 0, w, h, 0, this.col * TILE_SIZE - offsetX, this.row * TILE_SIZE - offsetY, 0);
	}

	public final byte getCol()
	{
		return this.col;
	}

	public final byte getRow()
	{
		return this.row;
	}

	/** Same as getCol (Hero's spelling). */
	public final byte getTileX()
	{
		return this.col;
	}

	/** Same as getRow (Hero's spelling). */
	public final byte getTileY()
	{
		return this.row;
	}

	public final int getId()
	{
		return this.id;
	}

	public final byte getKind()
	{
		return this.kind;
	}

	public final byte getState()
	{
		return this.state;
	}

	/** Hidden pieces are not drawn. */
	public final boolean isVisible()
	{
		return this.state != STATE_HIDDEN;
	}

	/** Only active pieces block cells and are found by MapData's searches. */
	public final boolean isActive()
	{
		return this.state != STATE_HIDDEN;
	}

	/** The player's own piece may stand where the player is. */
	public final boolean ignoresPlayer()
	{
		return this.kind == KIND_PLAYER;
	}

	/**
	 * Puts the piece on cell (c, r): the blocked bits of the cells it covered are cleared, and
	 * those of the cells it covers now are set while it is active. The animated flag is not used:
	 * a piece always jumps to the cell.
	 */
	public final void moveTo(byte c, byte r, boolean animated)
	{
		// Clearing must come before col and row change, since clearPieceCells works from the cell
		// the piece holds now.
		if(this.marked)
		{
			MapData.clearPieceCells(this);
			this.marked = false;
		}
		this.col = c;
		this.row = r;
		// placed is set first, so a later setup on this piece marks its cells again.
		this.placed = true;
		if(this.isActive())
		{
			MapData.markPieceCells(this);
			this.marked = true;
		}
	}

	/**
	 * Hook for a new position (MapData.relocatePiece, the dispatcher); subclasses that keep state
	 * bound to the cell override it. The base just moves.
	 */
	public void setPosition(byte c, byte r, boolean animated)
	{
		this.moveTo(c, r, animated);
	}
}
