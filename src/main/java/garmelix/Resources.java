package garmelix;

import javax.microedition.lcdui.Image;

/**
 * Image lookup by the id MapData.cacheImage gave out.
 */
public final class Resources {

	private Resources() {
	}

	/**
	 * @return the cached image, or null for an unknown id
	 */
	public static Image getImage(short id) {
		// Shares MapData's cache, so an id is only good for the image it was handed out for.
		return MapData.getImage(id);
	}
}
