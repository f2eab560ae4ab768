/*
 * Holds the game's shared static state: a 50 by 50 byte grid of map cells, a growable array of
 * actor pieces, per-kind tile shapes read from a resource, and a cache of loaded images. Each cell
 * byte packs a type in its low three bits, a subtype in bits three to six and a blocked flag in
 * the top bit. markPieceCells sets that flag under every cell a piece's shape covers, and
 * clearPieceCells lifts it. relocatePiece combines the overlap, obstacle, player and passability
 * checks to move an actor to a nearby free spot. Shape-based checks depend on loadTileInfos having
 * run, since findTileInfo returns null until then.
 */
package garmelix;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

import garmelix.actor.Actor;
import garmelix.net.Logger;
import garmelix.game.unit.Player;

public final class MapData
{
	public static Image[] images;
	public static String[] imageNames;

	/**
	 * Shapes in resource order, looked up by kind through a linear search.
	 */
	private static TileInfo [] tileInfos;

	/**
	 * Slots can be null; removing a piece leaves a hole that addPiece fills again.
	 */
	private static Actor[] pieces = null;

	private static byte [] mapData = null;

	private static byte defaultFlag = 0;
	public static byte maxStep = 5;

	private static byte typeMask = 7;		// 00000111
	private static byte kindMask = 120;	// 01111000
	private static byte blockedBit = -128;// 10000000 전진불가표시.
	/**
	 * Clears only the blocked bit and keeps both type and subtype.
	 */
	private static byte valueMask = 127;	

	public static int timeLimit = 10000;	// 최초 10000
	public static int difficulty = 2;
	public static int startLevel = 1;
	public static boolean mapLoaded = false;
	public final static byte startCell[] = new byte[] {9, 1}; 


	public static int pieceCount()
	{
		// Counts slots, empty ones included, not stored pieces.
		return pieces == null ? 0:pieces.length;
	}

	/**
	 * row is used as a slot index; a negative index, an index past the end or an empty slot all
	 * give null.
	 */
	public static Actor pieceAt(int row)
	{
		if(row < 0)
			return null;
		if(pieces != null && pieces.length > row)
			return pieces[row];
		return null;
	}

	/**
	 * Matches only a piece's anchor cell, not the other cells of its shape, and skips inactive
	 * pieces.
	 */
	public static Actor getPieceAt(byte c, byte r)
	{
		int pi;

		if((pi = indexOfPieceAt(c, r)) >= 0)
		{
			return pieces[pi];
		}
		return null;
	}

	/**
	 * Returns the first active piece anchored at (c, r), scanning slots in order.
	 */
	public static Actor findActivePiece(byte c, byte r, boolean count)
	{
		int pi;

		if(pieces == null)
		{
			pi = -1;
			return null;
		}
		else
		{
			pi = -1;

			for(int i = 0; i < pieces.length; i++)
			{
				if(pieces[i] != null && pieces[i].getCol() == c && pieces[i].getRow() == r && pieces[i].isActive() == true)
				{
					pi = i;
					break;
				}
			}
		}

		if(pi < 0)
		{
			return null;
		}
		else
		{
			return pieces[pi];
		}
	}

	public static int indexOfPiece(Actor actor)
	{
		if(actor == null)
		{
			return -1;
		}
		else
		{
			// Only active pieces match, so an actor that is stored but inactive still yields -1.
			return indexOfPieceByKind(actor.getId(), actor.getKind());
		}
	}

	public static int indexOfPieceByKind(int id, byte type)
	{
		int ret;

		if(pieces == null)
		{
			return -1;
		}

		ret = -1;

		for(int i = 0; i < pieces.length; i++)
		{
			if(pieces[i] != null && pieces[i].getId() == id && pieces[i].getKind() == type && pieces[i].isActive())
			{
				ret = i;
				break;
			}
		}

		return ret;
	}

	/**
	 * Unlike indexOfPieceByKind, this also matches inactive pieces.
	 */
	public static int indexOfPieceOfKind(int id, byte type)
	{
		int ret;

		if(pieces == null)
		{
			return -1;
		}

		ret = -1;

		for(int i = 0; i < pieces.length; i++)
		{
			if(pieces[i] != null && pieces[i].getId() == id && pieces[i].getKind() == type)
			{
				ret = i;
				break;
			}
		}

		return ret;
	}

	public static int indexOfPieceAt(byte c, byte r)
	{
		int ret;
		Actor actor;

		if(pieces == null || pieces.length == 0)
		{
			return -1;
		}

		ret = -1;

		for(int i = 0; i < pieces.length; i++)
		{
			if((actor = pieces[i]) != null && actor.getCol() == c && actor.getRow() == r && actor.isActive())
			{
				ret = i;
				break;
			}
		}

		return ret;
	}

	/**
	 * An actor with the same id and kind as a stored one returns that slot and is not stored.
	 * Otherwise it takes the first empty slot, and a full array grows by 10: a full 10-slot array
	 * becomes 20 slots and the actor goes to index 10.
	 */
	public static int addPiece(Actor a)
	{
		if(a == null)
		{
			return -1;
		}

		if(pieces == null)
		{
			pieces = new Actor[10];
		}

		int ti =-1;

		// The whole array is scanned for a duplicate before the empty slot is used, so a duplicate
		// sitting after an empty slot still wins.
		for(int i = 0; i < pieces.length; i++)
		{
			// 같은 종류가 이미 있으면 그 번호를 돌려줌.
			if(pieces[i] != null && pieces[i].getId() == a.getId() && pieces[i].getKind() == a.getKind())
			{
				return i;
			}

			if(pieces[i] == null && ti < 0)
			{
				ti = i;
			}
		}

		if(ti < 0)
		{
			ti = pieces.length;
			Actor[] ts = new Actor[pieces.length + 10];
			System.arraycopy(pieces, 0, ts, 0, pieces.length);
			pieces = ts;
		}

		pieces[ti] = a;
		return ti;
	}

	/**
	 * The piece's blocked bits are lifted before its slot is emptied, so the grid does not keep
	 * marks for a piece that is gone. An index of -1 is ignored.
	 */
	private static void removePieceAt(int index)
	{
		if(pieces == null || pieces.length == 0)
		{
			return;
		}

		if(index >= 0 && index < pieces.length && pieces[index] != null)
		{
			clearPieceCells(pieces[index]);
			pieces[index] = null;
		}
	}
	
	/**
	 * Removes the first piece with this id and kind, active or not; when nothing matches, -1 is
	 * passed on and ignored.
	 */
	public static void removePieceOfKind(int id, byte type)
	{
		int ti;

		if(pieces == null)
		{
			return;
		}

		ti = -1;

		for(int i = 0; i < pieces.length; i++)
		{
			if(pieces[i] != null && pieces[i].getId() == id && pieces[i].getKind() == type)
			{
				ti = i;
				break;
			}
		}

		removePieceAt(ti);
	}

	/**
	 * Every stored piece has its cells unblocked and its slot emptied; the array itself is kept at
	 * its size.
	 */
	public static final void removeAllPieces()
	{
		if(pieces == null || pieces.length == 0)
		{
			return;
		}
		for(short i = 0; i < pieces.length; ++i)
		{
			Actor a;
			if(pieces == null || (a = pieces[i]) == null)
			{
				continue;
			}
			int index = -1;
			for(int j = 0; j < pieces.length && index < 0; ++j)
			{
				if(pieces[j] == a)
				{
					index = j;
				}
			}
			removePieceAt(index);
		}
	}

	/**
	 * Places the actor's shape with its anchor at (c, r) and compares each of its cells with each
	 * cell of every other active piece at that piece's current position. For example, cells
	 * (0,0),(1,0) placed at (5,5) cover (5,5) and (6,5), and so they hit a piece with cell (0,0)
	 * anchored at (6,5). Pieces whose kind has no shape are skipped.
	 */
	private static Actor findOverlap(Actor actor, byte c, byte r)
	{
		if(actor == null)
		{
			return null;
		}

		if(pieces == null)
		{
			return null;
		}

		TileInfo info = findTileInfo(actor.getKind());
		for(int i = 0; i < pieces.length; i++)
		{
			if(pieces[i] == null || pieces[i] == actor || pieces[i].isActive() == false)
			{
				continue;
			}
			TileInfo other = findTileInfo(pieces[i].getKind());
			if(other == null)
			{
				continue;
			}
			for(byte a = 0; a < info.cellCount; a++)
			{
				for(byte b = 0; b < other.cellCount; b++)
				{
					if(c + info.cells[a][0] == pieces[i].getCol() + other.cells[b][0] && r + info.cells[a][1] == pieces[i].getRow() + other.cells[b][1])
					{
						return pieces[i];
					}
				}
			}
		}
		return null;
	}

	/**
	 * With no map loaded, every position counts as blocked. Shape cells off the grid read as 0
	 * from getCell, which is type 0, so a shape hanging over the edge is rejected.
	 */
	private static boolean hasObstacle(Actor a, byte c, byte r)
	{
		if(a == null)
		{
			return false;
		}
		if(!hasMapData())
		{
			return true;
		}

		TileInfo info = findTileInfo(a.getKind());
		for(byte i = 0; i < info.cellCount; ++i)
		{
			byte cell = getCell((byte)(c + info.cells[i][0]), (byte)(r + info.cells[i][1]));
			if(getSubtype(cell) > 0 || isEmptyCell(cell))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * True when any cell of the shape placed at (c, r) lands on the player's column and row.
	 */
	private static boolean blockedByPlayer(Actor a, byte c, byte r)
	{
		if(a == null)
		{
			return false;
		}
		// Player.instance is the player here. Actors that ignore the player are never blocked by
		// it.
		if(Player.instance == null || a.ignoresPlayer())
		{
			return false;
		}
		
		TileInfo info = findTileInfo(a.getKind());
		for(byte i = 0; i < info.cellCount; ++i)
		{
			if(c + info.cells[i][0] == Player.instance.getColumn() && r + info.cells[i][1] == Player.instance.getRow())
			{
				return true;
			}
		}
		return false;
	}

	// 50 * 50
	public synchronized static boolean setMapData(byte[] data)
	{
		// The array is stored as it is, row by row: cell (3, 2) sits at index 2 * 50 + 3 = 103.
		if(data == null || data.length != 50 * 50)
		{
			return false;
		}

		mapData = data;
		return true;
	}

	public static boolean hasMapData()
	{
		if(mapData != null)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public synchronized static void clearMapData()
	{
		mapData = null;
	}

	public static boolean inBounds(short c, short r)
	{
		if(c < 0 || c >= 50)
		{
			return false;
		}

		if(r < 0 || r >= 50)
		{
			return false;
		}

		return true;
	}

	/**
	 * Gives 0, a type-0 value, when no map is loaded or the position is off the grid.
	 */
	public static byte getCell(short c, short r)
	{
		if(hasMapData() == false || inBounds(c, r) == false)
		{
			return 0;
		}

		return mapData[r * 50 + c];
	}

	public static byte getCellByIndex(int index)
	{
		if(mapData == null || index < 0 || index >= mapData.length)
		{
			return 0;
		}
		return mapData[index];
	}

	/**
	 * Writes that fall off the grid, or that come while no map is loaded, are dropped silently.
	 */
	private static void setCell(byte c, byte r, byte value)
	{
		if(hasMapData() == false || inBounds(c, r) == false)
		{
			return;
		}

		mapData[r * 50 + c] = value;
	}

	public static void unblockCell(byte c, byte r)
	{
		if(hasMapData() == false || inBounds(c, r) == false)
		{
			return;
		}
		// Example: a blocked type-2 cell holds -126 (top bit and 2), and -126 & 127 = 2.
		setCell(c, r, (byte)(getCell(c, r) & valueMask));
	}

	public static void clearPieceCells(Actor a)
	{
		if(a == null)
		{
			return;
		}

		TileInfo info;

		if((info = findTileInfo(a.getKind())) == null || info.cellCount <= 0)
		{
			return;
		}

		for(byte i = 0; i < info.cellCount; i++)
		{
			unblockCell((byte)(a.getCol() + info.cells[i][0]), (byte)(a.getRow() + info.cells[i][1]));
		}
	}

	public static void markPieceCells(Actor a)
	{
		if(a == null)
		{
			return;
		}

		TileInfo info;

		if((info = findTileInfo(a.getKind())) == null || info.cellCount <= 0)
		{
			return;
		}

		for(byte i = 0; i < info.cellCount; i++)
		{
			byte c = (byte)(a.getCol() + info.cells[i][0]);
			byte r = (byte)(a.getRow() + info.cells[i][1]);

			if(hasMapData() == false || inBounds(c, r) == false)
			{
				continue;
			}

			// ORing with -128 sets the top bit: 2 becomes -126, and the type and subtype bits stay
			// as they were.
			setCell(c, r, (byte)(getCell(c, r) | blockedBit));
		}
	}

	public static byte getType(byte value)
	{
		return (byte)(value & typeMask);
	}

	public static byte getSubtype(byte b)
	{
		// The mask keeps bits three to six, giving 0 to 15. For example, 26 & 120 = 24 and 24 >> 3
		// = 3, while getType(26) = 2.
		return (byte) ((b & kindMask) >> 3);
	}

	/**
	 * Only the type bits are tested, so a blocked cell of type 0 still counts as empty.
	 */
	public static boolean isEmptyCell(byte b)
	{
		// 빈공간 검사.
		byte type = MapData.getType(b);
		if(type == 0) return true;
		return false;
	}

	/**
	 * A cell is occupied for the piece being drawn (Actor.drawing) while another active piece
	 * covers it; the cells the piece holds itself do not count against it.
	 */
	public static boolean isOccupied(byte c, byte r)
	{
		return findOverlap(Actor.drawing, c, r) != null;
	}

	/**
	 * A cell needs subtype 0, a clear blocked bit and a nonzero type. So 2 passes, while -126
	 * (blocked), 26 (subtype 3) and 0 do not.
	 */
	public static boolean isPassable(byte value)
	{
		byte blockType = (byte)(value & typeMask);
		byte subtype = getSubtype(value);
		return subtype == 0 && (value & blockedBit) != blockedBit && blockType != 0;
	}
	private static boolean isPassableAt(byte c, byte r)
	{
		// A position off the grid, or any position while no map is loaded, is never passable.
		if(hasMapData() == false || inBounds(c, r) == false)
		{
			return false;
		}
		return isPassable(getCell(c, r));
	}

	/**
	 * A name already cached returns its slot. Otherwise the image goes into the first empty slot,
	 * and both arrays grow when none is left. If loading fails, -1 is returned and the slot and
	 * its name stay empty.
	 */
	public static short cacheImage(String name)
	{
		if(name == null)
		{
			return -1;
		}
		if(images == null)
		{
			images = new Image[5];
			imageNames = new String[5];
		}

		synchronized(Main2.instance)
		{
			for(short i = 0; i < imageNames.length; ++i)
			{
				if(imageNames[i] == null)
				{
					continue;
				}
				if(imageNames[i].equals(name))
				{
					return i;
				}
			}
			short index = -1;
			for(short i = 0; i < images.length; ++i)
			{
				if(images[i] != null)
				{
					continue;
				}
				index = i;
				break;
			}
			if(index < 0)
			{
				index = (short)images.length;
				Image[] newImages = new Image[images.length + 5];
				System.arraycopy(images, 0, newImages, 0, images.length);
				images = newImages;

				String[] newNames = new String[newImages.length + 5];
				System.arraycopy(imageNames, 0, newNames, 0, imageNames.length);
				imageNames = newNames;
			}

			// Names are resolved under the /garmelix/res/ resource folder.
			StringBuffer path = new StringBuffer("/garmelix/res/");
			path.append(name);
			images[index] = loadImage(path.toString());
			if(images[index] == null)
			{
				return -1;
			}
			imageNames[index] = name;
			return index;
		}
	}

	/**
	 * Any exception is logged with the path and gives null.
	 */
	public static Image loadImage(String url)
	{
		try
		{
			return Image.createImage(url);
		}
		catch(Exception e)
		{
			Logger.log(new StringBuffer().append("loadImage[").append(url).append("]: ").append(e.getMessage()).toString());
			return null;
		}
	}

   /**
    * The resource holds a count byte and then, for each entry: kind, width, height, depth,
    * cellCount, cellCount pairs of column and row offsets, segmentCount and that many segment
    * bytes. For example, bytes 1, 4,2,2,1, 2, 0,0, 1,0, 0 describe a single kind 4 shape of width
    * 2 and height 2 with cells (0,0) and (1,0) and no segments.
    */
   public static void loadTileInfos()
    {
        InputStream is;
        if((is = Main2.instance.getClass().getResourceAsStream("/garmelix/res/imageSize")) == null)
        {
            return;
        }

        try
        {
            // The size is taken from available() and filled by one read call.
            byte data[] = new byte[is.available()];
            is.read(data);
            is.close();
            if(data.length == 0)
            {
                return;
            }
            int index = 0;
            // Bytes are signed, so any count above 127 is read as negative.
            int infoCount = data[index++];

            TileInfo info;
            int segmentCount = 0;
            tileInfos = new TileInfo[infoCount];

            for(byte t = 0; t < infoCount; t++)
            {
                info = new TileInfo();
                info.kind = data[index++];
                info.width = data[index++];
                info.height = data[index++];
                info.depth = data[index++];
                info.cellCount = data[index++];

                if(info.cellCount > 0)
                {
                    info.cells = new byte[info.cellCount][2];

                    // j and k advance together, one row of cells per offset pair.
                    for(int j = 0, k = 0; k < info.cellCount; k++)
                    {
                        info.cells[j][0] = data[index++];
                        info.cells[j++][1] = data[index++];
                    }
                }

                if((segmentCount = data[index++]) > 0)
                {
                    info.segments = new byte[segmentCount];
                    for(int j = 0; j < segmentCount; j++)
                    {
                        info.segments[j] = data[index++];
                    }
                }

                tileInfos[t] = info;
            }
        }
        catch(Exception e)
        {
            Logger.log(e.getMessage());
            return;
        }
    }

    /**
     * Returns the first entry with a matching kind, or null if nothing has been loaded or no entry
     * matches.
     */
    public static TileInfo findTileInfo(byte type)
    {
    	if(tileInfos == null || tileInfos.length == 0)
    	{
    		return null;
    	}

    	for(byte i = 0; i < tileInfos.length; i++)
    	{
    		if(tileInfos[i] != null && tileInfos[i].kind == type)
    		{
    			return tileInfos[i];
    		}
    	}
    	return null;
    }

    /**
     * Returns null for -1 from a failed cacheImage, for any index past the end and for an empty
     * slot.
     */
    public static Image getImage(short index)
    {
        try
        {
            if(images == null)
            {
                return null;
            }
            if(index < 0 || index >= images.length)
            {
                return null;
            }
            return images[index];
        }
        catch(Exception e)
        {
        	Logger.log(new StringBuffer().append("getImage[").append(index).append("] ").append(e).toString());
            return null;
        }
    }

	/**
	 * If the current spot already passes every check, the loop never runs. Otherwise it scans
	 * squares of radius 1 to 20 around the starting cell, column by column from left to right and
	 * top to bottom within each column, and takes the first candidate that passes. For a blocked
	 * actor at (10,10), the first try is (9,9). For a monster the anchor cell must also be
	 * passable. If nothing fits within radius 20, the actor stays where it was.
	 */
	public static void relocatePiece(Actor actor, boolean monster)
	{
		byte c,r;
		// A kind with no tile shape has no cells to place, so such an actor stays where it is.
		if(actor == null || findTileInfo(actor.getKind()) == null)
		{
			return;
		}
		c = actor.getCol();
		r = actor.getRow();

		for(byte size = 1; findOverlap(actor, c, r) != null || hasObstacle(actor, c, r) || blockedByPlayer(actor, c, r) || (monster && isPassableAt(c, r) == false); size++)
		{
			for(byte x = (byte)(c - size); x <= c + size; x++)
			{
				// Only the anchor is bounds-checked here; shape cells past the edge are rejected
				// through hasObstacle.
				if(x < 0 || x >= 50)
				{
					continue;
				}

				for(byte y = (byte)(r - size); y <= r + size; y++)
				{
					if(y < 0 || y >= 50)
					{
						continue;
					}

					if(findOverlap(actor, x, y) != null || hasObstacle(actor, x, y) || blockedByPlayer(actor, x, y))
					{
						continue;
					}
					if(monster && isPassableAt(x, y) == false)
					{
						continue;
					}
					actor.setPosition(x, y, false);
					return;
				}
			}

			if(size >= 20)
			{
				break;
			}
		}
	}
}
