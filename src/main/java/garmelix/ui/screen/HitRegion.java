package garmelix.ui.screen;

/**
 * One touchable cell of OrderScreen: the rectangle a slot was drawn in during the last paint,
 * with the tab (row) and the item index it shows, so a pointer press can select that item.
 */
final class HitRegion {

	/** top left corner of the cell */
	final short x;
	final short y;

	/** size of the cell in pixels */
	final int width;
	final int height;

	/** the tab (row of the order screen) the cell belongs to */
	final byte tab;

	/** index of the item shown in the cell, within its tab */
	final short index;

	/**
	 * A region is fixed once made. A cell drawn somewhere else on a later paint needs a new
	 * region.
	 */
	HitRegion(short x, short y, int width, int height, byte tab, short index) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.tab = tab;
		this.index = index;
	}
}
