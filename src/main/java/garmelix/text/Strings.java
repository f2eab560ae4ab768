package garmelix.text;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import garmelix.net.Logger;

/**
 * The string table: every text the client shows is looked up here by number. The table is the
 * UTF-8 resource /garmelix/strings.txt, one entry per line as "ID&lt;TAB&gt;text"; in the text "\n"
 * stands for a newline and "\\" for a backslash, and {0}, {1}.. are parameter slots. Empty lines
 * and lines starting with '#' are skipped. An unknown id gives "".
 */
public final class Strings {

	/** resource holding the table */
	private static final String RESOURCE = "/garmelix/strings.txt";

	/** the ids of the table, ascending; null until load() has run */
	private static int[] ids = null;

	/** texts[i] is the text of ids[i] */
	private static String[] texts = null;

	private Strings() {
	}

	/**
	 * Reads the table from the class path. A missing or unreadable resource leaves an empty table,
	 * so every lookup then gives "".
	 */
	public static synchronized void load() {
		final Vector table = new Vector();
		InputStream in = null;
		try {
			in = Strings.class.getResourceAsStream(RESOURCE);
			if (in != null) {
				final ByteArrayOutputStream out = new ByteArrayOutputStream();
				final byte[] buffer = new byte[512];
				int n;
				// Reading stops at the first read that returns 0 or less.
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
				// The whole file is decoded at once, so a multi-byte UTF-8 character split across
				// two 512-byte reads still decodes whole.
				parse(new String(out.toByteArray(), "UTF-8"), table);
			} else {
				Logger.log("Strings: " + RESOURCE + " not found");
			}
		} catch (IOException e) {
			Logger.log(e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		// the entries are sorted by id so that get() can search them by halves
		final int count = table.size();
		final int[] newIds = new int[count];
		final String[] newTexts = new String[count];
		for (int i = 0; i < count; i++) {
			final Object[] entry = (Object[]) table.elementAt(i);
			// parse() kept only ids that parse as ints, so this cannot throw.
			final int id = Integer.parseInt((String) entry[0]);
			int j = i;
			// Insertion sort, so equal ids keep their file order; with a duplicate id, which text
			// get() finds depends on where the search lands.
			while (j > 0 && newIds[j - 1] > id) {
				newIds[j] = newIds[j - 1];
				newTexts[j] = newTexts[j - 1];
				j--;
			}
			newIds[j] = id;
			newTexts[j] = (String) entry[1];
		}
		// ids is written last because get() takes a non-null ids as a loaded table. A failed load
		// still leaves an empty array, so load() does not run again on the next lookup.
		texts = newTexts;
		ids = newIds;
	}

	/**
	 * Splits the file into lines and adds each "ID<TAB>text" entry to the table as a pair
	 * {id, text}; lines without a tab or with an id that is not a number are skipped.
	 */
	private static void parse(String data, Vector table) {
		int start = 0;
		// a byte order mark at the start is not part of the first id
		if (data.length() > 0 && data.charAt(0) == '\uFEFF') {
			start = 1;
		}
		while (start < data.length()) {
			int end = data.indexOf('\n', start);
			if (end < 0) {
				end = data.length();
			}
			String line = data.substring(start, end);
			start = end + 1;
			// Lines ending in CRLF lose the CR as well.
			if (line.endsWith("\r")) {
				line = line.substring(0, line.length() - 1);
			}
			if (line.length() == 0 || line.charAt(0) == '#') {
				continue;
			}
			final int tab = line.indexOf('\t');
			// No tab, or a tab in the first column (an empty id), means the line is not an entry.
			if (tab <= 0) {
				continue;
			}
			// Spaces around the id are allowed: " 12 \tHi" gives entry 12. The text after the tab
			// is kept untrimmed.
			final String id = line.substring(0, tab).trim();
			try {
				Integer.parseInt(id);
			} catch (NumberFormatException e) {
				// not an entry
				continue;
			}
			table.addElement(new Object[] { id, unescape(line.substring(tab + 1)) });
		}
	}

	/**
	 * Turns "\n" into a newline and "\\" into a backslash; any other backslash is kept as it is.
	 */
	private static String unescape(String text) {
		if (text.indexOf('\\') < 0) {
			return text;
		}
		final StringBuffer b = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			final char c = text.charAt(i);
			// A backslash as the last character, or followed by anything but 'n' or '\\', is
			// copied as it is. For example "a\t" keeps both characters.
			if (c == '\\' && i + 1 < text.length()) {
				final char next = text.charAt(i + 1);
				if (next == 'n') {
					b.append('\n');
					i++;
					continue;
				}
				if (next == '\\') {
					b.append('\\');
					i++;
					continue;
				}
			}
			b.append(c);
		}
		return b.toString();
	}

	/**
	 * Returns the text of an id, or "" for an unknown id. The table is loaded on first use.
	 */
	public static String get(int id) {
		if (ids == null) {
			load();
		}
		int low = 0;
		int high = ids.length - 1;
		while (low <= high) {
			// Shifting with >>> keeps the midpoint non-negative even if low + high overflows.
			final int middle = (low + high) >>> 1;
			if (ids[middle] < id) {
				low = middle + 1;
			} else if (ids[middle] > id) {
				high = middle - 1;
			} else {
				return texts[middle];
			}
		}
		return "";
	}

	/**
	 * Returns the text of an id with its slots {0}, {1}.. filled from params; a null params gives
	 * the plain text, and a slot without a value (or with a null value) becomes "".
	 */
	public static String get(int id, String[] params) {
		final String text = get(id);
		if (params == null || text.indexOf('{') < 0) {
			return text;
		}
		final StringBuffer b = new StringBuffer(text.length() + 16);
		int i = 0;
		while (i < text.length()) {
			final char c = text.charAt(i);
			if (c == '{') {
				final int close = text.indexOf('}', i + 1);
				// "{}" is not a slot and is copied literally, as is a '{' with no '}' after it.
				// Example: "{0} of {1}" with {"3", "5"} gives "3 of 5".
				if (close > i + 1) {
					int slot = -1;
					try {
						slot = Integer.parseInt(text.substring(i + 1, close));
					} catch (NumberFormatException e) {
						slot = -1;
					}
					// A negative or non-numeric slot such as "{-1}" or "{x}" is copied literally.
					// A slot past the end of params, or with a null value, becomes "": "{2}" with
					// two params gives "".
					if (slot >= 0) {
						if (slot < params.length && params[slot] != null) {
							b.append(params[slot]);
						}
						i = close + 1;
						continue;
					}
				}
			}
			b.append(c);
			i++;
		}
		return b.toString();
	}
}
