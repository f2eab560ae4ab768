package garmelix.ui.screen;

import javax.microedition.lcdui.Graphics;

import garmelix.actor.Game;
import garmelix.actor.MessageBox;
import garmelix.actor.Widget;
import garmelix.text.Font;

/**
 * Text, with color and style.
 * 
 */
public final class TextLabel extends Widget {

	/** text */
	String text;

	private int kind;

	/**
	 * Background color, negative if none
	 */
	public int bgColor = -1;

	/**
	 * Font used for the text.
	 */
	private Font font;

	public TextLabel(String text, short x, short y, Font f, int kind) {
		if (!text.equals("\u0000")) {
			this.text = text;
		} else {
			this.text = "";
		}

		this.x = x;
		this.y = y;
		this.font = f;

		this.color = MessageBox.defaultColor;
		this.colorState = 0;

		this.kind = kind;
	}

	public final short getWidth() {
		return font == null || text == null ? 0 : (short)font.stringWidth(text);
	}

	public final short getHeight() {
		return font == null || text == null ? 0 : (short)font.height;
	}

	/**
	 * Returns true if the font to be used for this widget is the parameter.
	 * @param font
	 */
	public final boolean canSelect(Font font) {
		if (font == this.font) {
			return true;
		}
		return false;
	}

	/**
	 * Draws this widget with offset.
	 * 
	 * @param g 
	 * @param tx x offset
	 * @param ty y offset
	 * @param textStyle style to draw with, 0 for the widget's own style
	 */
	public final void paint(Graphics g, short tx, short ty, byte textStyle) {
		if (g == null || text == null || font == null)
			return;

		if (bgColor >= 0) {
			Game.setColor(g, bgColor);
			g.fillRect(this.x - tx, this.y - ty, getWidth(), getHeight());
		}

		if (text.equals(""))
			return;

		if (textStyle == 0) {
			font.draw(g, text, this.x - tx, this.y - ty, this.style);
		} else {
			font.draw(g, text, this.x - tx, this.y - ty, textStyle);
		}

		// draw colored outline of the widget, colorState gives its thickness
		if (this.color != MessageBox.defaultColor) {
			int oldColor = Game.getColor(g);
			Game.setColor(g, this.color);
			for (byte i = 1; i <= this.colorState; i++) {
				g.drawRect(this.x - tx - i, this.y - ty - i, font.stringWidth(text.trim()) + 2 * i, font.height + 2 * i);
			}
			Game.setColor(g, oldColor);
		}
	}

	public final String getText() {
		return text;
	}

	/**
	 * Returns the kind given at construction.
	 */
	public final int getSelectability() {
		return kind;
	}
}
