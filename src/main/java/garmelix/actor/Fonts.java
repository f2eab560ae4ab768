package garmelix.actor;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import garmelix.MapData;
import garmelix.command.Codes;
import garmelix.command.OutgoingMessage;
import garmelix.net.Logger;
import garmelix.text.Font;

/**
 * The fonts every view draws with, the menu caption and the small status icons; it also owns the
 * map view's two soft-key commands (MenuCommand on the left, BackCommand on the right).
 * Screens are light (parchment) with dark text; labels drawn on black or on images are light
 * with a shadow.
 */
public final class Fonts {

	/**
	 * The class's own Font is garmelix.text.Font, so the lcdui constants are written out in full.
	 */
	private static final int FACE = javax.microedition.lcdui.Font.FACE_PROPORTIONAL;
	private static final int PLAIN = javax.microedition.lcdui.Font.STYLE_PLAIN;
	private static final int BOLD = javax.microedition.lcdui.Font.STYLE_BOLD;
	private static final int ITALIC = javax.microedition.lcdui.Font.STYLE_ITALIC;
	private static final int SMALL = javax.microedition.lcdui.Font.SIZE_SMALL;
	private static final int MEDIUM = javax.microedition.lcdui.Font.SIZE_MEDIUM;

	/** dark text on the screens */
	private static final int TEXT = 0x2B1B0B;
	private static final int WHITE = 0xFFFFFF;
	private static final int BLACK = 0x000000;

	/** the fonts of the "\fN" markup in MessageBox texts */
	public static Font font0 = new Font(FACE, PLAIN, SMALL, TEXT, -1);
	public static Font font1 = new Font(FACE, BOLD, SMALL, TEXT, -1);
	public static Font font2 = new Font(FACE, PLAIN, SMALL, 0x8B1A1A, -1);
	public static Font font3 = new Font(FACE, BOLD, SMALL, 0x1F5A1F, -1);
	public static Font font4 = new Font(FACE, BOLD, MEDIUM, TEXT, -1);
	public static Font font5 = new Font(FACE, ITALIC, SMALL, 0x5A4A3A, -1);
	public static Font font6 = new Font(FACE, PLAIN, SMALL, 0x1A3A8B, -1);
	public static Font font7 = new Font(FACE, BOLD, SMALL, 0xFFE070, BLACK);

	/** body texts of the screens */
	public static Font textFont = font0;
	public static Font bodyFont = font0;
	public static Font defaultFont = new Font(FACE, PLAIN, MEDIUM, TEXT, -1);
	public static Font normal = font0;
	public static Font textStyle = font0;
	public static Font listFont = font0;
	/** chat names */
	public static Font nameStyle = new Font(FACE, BOLD, SMALL, 0x1A3A8B, -1);

	/** labels on black or coloured boxes (counts, names) */
	public static Font countFont = new Font(FACE, BOLD, SMALL, WHITE, -1);
	public static Font centerFont = countFont;
	public static Font font = new Font(FACE, PLAIN, SMALL, WHITE, -1);
	public static Font badgeFont = new Font(FACE, BOLD, SMALL, BLACK, -1);
	public static Font labelFont = new Font(FACE, PLAIN, SMALL, WHITE, BLACK);

	/** menus and soft keys, drawn over images */
	public static Font menuFont = new Font(FACE, BOLD, MEDIUM, TEXT, -1);
	public static Font highlightFont = new Font(FACE, BOLD, SMALL, 0xFFE070, BLACK);
	public static Font plainFont = new Font(FACE, PLAIN, SMALL, WHITE, BLACK);

	/** caption of the menu screen shown last (TextMenuScreen) */
	public static String caption = "";

	/** the icon sheet: one row of ICON_SIZE square icons */
	private static final String ICONS = "icons.png";
	private static final byte ICON_SIZE = 10;
	/**
	 * -1 until the sheet is first asked for; drawIcon loads it on first use.
	 */
	private static short iconsId = -1;

	/** the owner of the map view's soft-key commands */
	static final Fonts owner = new Fonts();

	/** left soft key on the map view: asks the server for its main menu */
	final MenuCommand menuCommand;

	/** right soft key on the map view: Main2.goBack */
	final BackCommand backCommand;

	private Fonts() {
		this.menuCommand = new MenuCommand(this);
		this.backCommand = new BackCommand(this);
	}

	/**
	 * The font of a font id (MapData.getType of a screen's font id): 0 to 7 are font0 to font7.
	 */
	public static Font get(byte id) {
		// Only the low three bits count: id 9 gives font1, and (byte) -1 gives font7.
		switch (id & 7) {
		case 1:
			return font1;
		case 2:
			return font2;
		case 3:
			return font3;
		case 4:
			return font4;
		case 5:
			return font5;
		case 6:
			return font6;
		case 7:
			return font7;
		default:
			return font0;
		}
	}

	/**
	 * Draws icon number icon of the icon sheet with its top left corner at x, y.
	 *
	 * @param transform a Sprite transform (0 = none)
	 */
	public static void drawIcon(Graphics g, byte icon, short x, short y, int transform) {
		if (g == null || icon < 0) {
			return;
		}
		if (iconsId < 0) {
			iconsId = MapData.cacheImage(ICONS);
		}
		Image sheet = MapData.getImage(iconsId);
		// An icon past the sheet draws nothing; for example, a 50-pixel-wide sheet holds icons 0
		// to 4.
		if (sheet == null || (icon + 1) * ICON_SIZE > sheet.getWidth()) {
			return;
		}
		Game.drawRegion(g, sheet, icon * ICON_SIZE, 0, ICON_SIZE, ICON_SIZE, transform, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * MenuCommand is offered again (the map view is back): no menu is shown any more.
	 */
	public static void onMenuShow(Fonts owner) {
		caption = "";
	}

	/**
	 * MenuCommand chosen: asks the server for its main menu (message 1); the server answers with
	 * a TextMenuScreen.
	 */
	public static void onMenuAction(Fonts owner) {
		try {
			// A failure is only logged and no menu appears.
			Logger.connection.send(new OutgoingMessage(Codes.codes[1]));
		} catch (Exception e) {
			Logger.log("menu " + e.getMessage());
		}
	}
}
