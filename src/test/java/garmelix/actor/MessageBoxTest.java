/*
 * Checks how MessageBox turns marked-up text into rows of widgets. "\f" and a digit pick the font.
 * "\n" starts a new row at the left edge. "\id" and a number tag the words that follow with that
 * selectable value until "\id0". The box helper always builds the box at x 16 and fills it with
 * font0, and the tests read the widgets back through getItem until it returns null. A headless
 * emulator is started once, before any box or font is used.
 */
package garmelix.actor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of MessageBox that texts and links rest on: the "\n", "\f" and "\id" markers,
 * wrapping at the box width, and moving between links (scrolling first to one off screen).
 */
public class MessageBoxTest {
    @BeforeClass
    public static void host() {
        // Runs once for the whole class, before any test builds a box or measures a font.
        org.microemu.app.Headless.main(new String[0]);
    }

    private static MessageBox box(int width, int height, String text) {
        // Every box sits at x 16, y 0, so the tests expect each row to begin at x 16. In a box 100
        // wide, the wrap test treats 96 pixels as the usable line width.
        MessageBox box = new MessageBox((short) 16, (short) 0, (short) width, (short) height, false, false, true);
        box.addTextDefault(text, Fonts.font0, false, -1);
        return box;
    }

    private static String joined(MessageBox box) {
        StringBuffer s = new StringBuffer();
        // Stops at the first null item, so the joined text is every row in order. Spaces stay on
        // the rows, which is why the result can equal the input word for word.
        for (int i = 0; box.getItem(i) != null; i++) {
            s.append(box.getItem(i).getText());
        }
        return s.toString();
    }

    @Test
    public void markersStartALineSwitchTheFontAndTagLinks() {
        // Expected result: a font1 row "Head", then "plain " on a new row, then "link" tagged 7,
        // then "tail" back at value 0.
        MessageBox box = box(200, 100, "\f1Head\nplain \\id7 link\\id0 tail");
        Widget head = box.getItem(0), plain = box.getItem(1), link = box.getItem(2);
        assertEquals("Head", head.getText());
        assertTrue(head.canSelect(Fonts.font1));
        assertEquals("plain ", plain.getText());
        assertEquals(16, plain.x);
        // The row advance is the height of the previous row's font plus 2. For a font1 height of
        // h, "plain " lands at head.y + h + 2.
        assertEquals(head.y + Fonts.font1.height + 2, plain.y);
        assertEquals("link", link.getText());
        assertEquals(7, link.getSelectability());
        // The link continues on the same row, just after the width of "plain ", measured in font1.
        // The font chosen by "\f1" carries over past the newline.
        assertEquals(16 + Fonts.font1.stringWidth("plain "), link.x);
        assertEquals("tail", box.getItem(3).getText());
        assertEquals(0, box.getItem(3).getSelectability());
        // Building the box already selects the first link, so its value, 7, is selected without
        // any key press.
        assertEquals(7, box.getSelectedValue());
    }

    @Test
    public void wrapsWholeWordsAtTheWidthAndBreaksAWordLongerThanALine() {
        garmelix.text.Font font = Fonts.font0;
        String words = "one two three four five six seven eight nine ten";
        MessageBox box = box(100, 100, words);
        assertEquals(words, joined(box));
        assertTrue(box.getItem(2) != null);
        // Walks consecutive pairs of rows. Each following row must start at x 16 and lie below the
        // one before it.
        for (int i = 0; box.getItem(i + 1) != null; i++) {
            String row = box.getItem(i).getText(), next = box.getItem(i + 1).getText();
            assertEquals(16, box.getItem(i + 1).x);
            assertTrue(box.getItem(i + 1).y > box.getItem(i).y);
            assertTrue(font.stringWidth(row) <= 96);
            if (next.indexOf(' ') > 0) {
                // Greedy wrapping: each row fits in 96 pixels, and adding the next row's first
                // word with its space would have passed 96.
                assertTrue(font.stringWidth(row + next.substring(0, next.indexOf(' ') + 1)) > 96);
            }
        }
        String long_ = "abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyz";
        box = box(100, 100, long_);
        assertEquals(long_, joined(box));
        String first = box.getItem(0).getText();
        // A word longer than a line is cut where the width first reaches 96. Dropping the first
        // row's last letter must put it back under 96.
        assertTrue(font.stringWidth(first) >= 96);
        assertTrue(font.stringWidth(first.substring(0, first.length() - 1)) < 96);
        // Text with no "\id" tag leaves nothing selected, which reads back as -1.
        assertEquals(-1, box.getSelectedValue());
    }

    /** Presses down (or up) until another link is selected: how many presses it took. */
    private static int press(MessageBox box, boolean down) {
        int value = box.getSelectedValue(), presses = 0;
        // The first check sees presses at 0 and raises it to 1 before pressing. If the value never
        // changes, the loop ends with 51, and the assertEquals that follows then fails.
        while (box.getSelectedValue() == value && presses++ < 50) {
            if (down) { box.selectNext(); } else { box.selectPrevious(); }
        }
        return presses;
    }

    @Test
    public void upAndDownMoveBetweenLinksScrollingFirstToOneOffScreen() {
        // At 40 pixels high, the four newlines push link 2 off screen. More than one press is
        // expected because the first press scrolls instead of selecting.
        MessageBox box = box(200, 40, "\\id1 one\\id0 \n\n\n\n\\id2 two\\id0 ");
        assertEquals(1, box.getSelectedValue());
        assertTrue(press(box, true) > 1);
        assertEquals(2, box.getSelectedValue());
        assertTrue(box.isItemVisible(1));
        assertTrue(press(box, false) > 1);
        assertEquals(1, box.getSelectedValue());
    }
}
