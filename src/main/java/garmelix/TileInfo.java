package garmelix;

/**
 * Shape of one kind of map piece, read from the resource res/imageSize by MapData.loadTileInfos:
 * the piece's image size in pixels, its depth, the cells it covers as (col, row) offsets from the
 * piece's own cell, and its segment bytes.
 */
public final class TileInfo
{
	/** The piece kind this shape belongs to (Actor.getKind). */
	public byte kind;

	/** Width of the piece's image in pixels. */
	public byte width;

	/** Height of the piece's image in pixels. */
	public byte height;

	/**
	 * As with width and height, these are signed bytes; Actor.draw ignores a width or height of 0
	 * or less, which is what any stored value above 127 reads as.
	 */
	public byte depth;

	/** Number of entries in cells. */
	public byte cellCount;

	/** cellCount pairs of (col, row) offsets; every one of them is blocked while the piece stands. */
	public byte[][] cells;

	/** Null when the entry has no segments. */
	public byte[] segments;
}
