package garmelix.text;

import javax.microedition.lcdui.Graphics;

/**
 * A text font: one of the device's javax.microedition.lcdui fonts with its own colour, and
 * optionally a one-pixel shadow so the text reads on any background. No bitmap glyph art exists.
 */
public final class Font {

	private final javax.microedition.lcdui.Font font;

	/** line height in pixels */
	public int height;

	/** colour of the text */
	public int color;

	/** colour of the text in style 1 (highlighted) */
	public int highlight;

	/** colour of the shadow, -1 for none */
	public int shadow;

	/**
	 * @param face lcdui face (FACE_SYSTEM, FACE_PROPORTIONAL, FACE_MONOSPACE)
	 * @param style lcdui style (STYLE_PLAIN, STYLE_BOLD, ..)
	 * @param size lcdui size (SIZE_SMALL, SIZE_MEDIUM, SIZE_LARGE)
	 * @param color text colour 0xRRGGBB
	 * @param shadow shadow colour, -1 for none
	 */
	public Font(int face, int style, int size, int color, int shadow) {
		this.font = javax.microedition.lcdui.Font.getFont(face, style, size);
		this.height = this.font.getHeight();
		this.color = color;
		// The highlight colour is the same for every font, whatever colour is given; callers may
		// overwrite the public field.
		this.highlight = 0xFFE070;
		this.shadow = shadow;
	}

	public int stringWidth(String text) {
		return text == null ? 0 : this.font.stringWidth(text);
	}

	/**
	 * Draws the text with its top left corner at x, y. Style 0 uses the font's colour, 1 the
	 * highlight colour, 2 adds a black shadow to a font without one.
	 */
	public void draw(Graphics g, String text, int x, int y, byte style) {
		int textColor = style == 1 ? this.highlight : this.color;
		// Style 2 adds a black shadow only when the font has none; a font with its own shadow
		// keeps that colour. Any style other than 1 uses the normal text colour.
		int shadowColor = style == 2 && this.shadow < 0 ? 0 : this.shadow;
		this.paint(g, text, x, y, textColor, shadowColor);
	}

	/**
	 * Draws the text at the anchor point, as Graphics.drawString does; VCENTER is allowed here too
	 * and an anchor of 0 means TOP|LEFT.
	 */
	public void drawString(Graphics g, String text, int x, int y, int anchor) {
		if (text == null) {
			return;
		}
		// HCENTER is tested before RIGHT, so it wins when both are set. A 40-pixel text centred at
		// x 100 starts at 80.
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= this.stringWidth(text) / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= this.stringWidth(text);
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= this.height / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= this.height;
		} else if ((anchor & Graphics.BASELINE) != 0) {
			// With TOP or no vertical flag, y is already the top and stays as it is.
			y -= this.font.getBaselinePosition();
		}
		// Unlike draw(), drawString always uses the normal colour and the font's own shadow.
		this.paint(g, text, x, y, this.color, this.shadow);
	}

	private void paint(Graphics g, String text, int x, int y, int textColor, int shadowColor) {
		if (g == null || text == null || text.length() == 0) {
			return;
		}
		// The caller's colour and font are put back at the end, so later drawing on g is not
		// affected.
		int oldColor = g.getColor();
		javax.microedition.lcdui.Font oldFont = g.getFont();
		g.setFont(this.font);
		if (shadowColor >= 0) {
			g.setColor(shadowColor);
			// The shadow goes first, one pixel right and down, so the text drawn next covers all
			// of it except that edge.
			g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
		}
		g.setColor(textColor);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
		g.setFont(oldFont);
		g.setColor(oldColor);
	}
}
