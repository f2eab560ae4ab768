package garmelix.actor;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import garmelix.Main2;
import garmelix.MapData;
import garmelix.common.DialogCallback;
import garmelix.game.unit.Item;
import garmelix.game.unit.Unit;
import garmelix.game.unit.Player;
import garmelix.game.unit.UnitGroup;
import garmelix.net.Logger;
import garmelix.text.Strings;
import garmelix.ui.SoftKeyCommand;
import garmelix.ui.screen.BagView;
import garmelix.ui.screen.BaseMenuScreen;
import garmelix.ui.screen.PopupMenu;
import garmelix.ui.screen.UnitInfo;

/**
 * The one full-screen canvas of the game (Game.canvas) and the static drawing and dialog helpers.
 * It shows the map view (the 50x50 cells around the player, the pieces, the player and the chat
 * lines), or the current screen (a stack: a screen opened with push goes back to the one below),
 * or a battle; a message, yes/no or input dialog goes on top. A thread repaints about 15 times a
 * second while the game runs, which drives the animations.
 */
public final class Game extends Canvas implements Runnable, CommandListener {

	/** the canvas */
	public static Game canvas;

	/** another player's army, as ArmyView(-4) shows it */
	public static UnitGroup[] armyCache;

	/** set while a screen keeps the heroes on the map still */
	public static boolean busy;

	/** the shared list of the help screens (-7, -11) */
	public static Unit[] units;

	/** set while the skill screen has unsent points */
	public static boolean screenActive;

	/** the items the server sent for BagView(-2) expanded */
	public static Item[] expandedBagItems;

	/** the text typed into the last input dialog answered yes */
	private static String inputText = "";

	/** map cell size in pixels, and the map's size in cells */
	private static final byte TILE = 25;
	/**
	 * The map is 50 * 25 = 1250 pixels square.
	 */
	private static final byte MAP_SIZE = 50;

	/** background of the screens (parchment) and of the dialogs */
	public static final int BACKGROUND = 0xE8D8A8;
	private static final int BORDER = 0x511E08;

	/** colours of the cell types 0 to 7 when no tile image is there */
	private static final int[] TILE_COLORS = {0x101010, 0x4A8A3A, 0xC8B070, 0x9A8060, 0x3060B0, 0x2A5A2A, 0x707070, 0xE0E0E8};

	/** ms per frame of the repaint thread (about 15 per second) */
	private static final int FRAME = 66;

	/** chat lines on the map view: how many, and how long each stays */
	private static final byte CHAT_LINES = 3;
	private static final int CHAT_TIME = 8000;

	/** dialog kinds */
	private static final byte MESSAGE = 1;
	private static final byte CONFIRM = 2;
	private static final byte INPUT = 3;

	/** setMode: 2 shows the dialog box (Game.dialog) over the view until a key is pressed */
	public static final byte MODE_NORMAL = 0;
	public static final byte MODE_DETAILS = 2;

	/** setState: 3 is the finished game (FinishCommand) */
	public static final byte STATE_PLAYING = 0;
	public static final byte STATE_FINISHED = 3;

	/** string ids of the soft keys: OK and back */
	private static final short TEXT_OK = 146;
	private static final short TEXT_BACK = 43;

	/** the screen shown, null on the map view */
	public BaseMenuScreen currentScreen;

	/** the box that setMode(MODE_DETAILS) shows (InvitationView puts a tier and count in it) */
	public MessageBox dialog;

	/** the map (MapData is static; Hero asks it through here) */
	public MapData map = new MapData();

	/** what the server sent for the screens */
	public ScreenManager screenManager = new ScreenManager();

	/** the battle shown when no screen is, or null */
	public Battle battle;

	/** screens below the current one */
	private final Vector screens = new Vector();

	/** the screen closed last, so getActiveView has one to give on the map view */
	private BaseMenuScreen lastScreen;

	/** dialogs waiting, the first one is shown */
	private final Vector dialogs = new Vector();

	/** chat lines: String[] {name, text} and the time each goes */
	private final Vector chatLines = new Vector();
	private final Vector chatTimes = new Vector();

	/**
	 * Written by stop and start from other threads; run compares it to its own thread on every
	 * loop, so it must be volatile.
	 */
	private volatile Thread thread;
	private volatile boolean running = true;
	private boolean locked = false;
	private byte mode = MODE_NORMAL;
	private byte state = STATE_PLAYING;

	/** offered while the game is paused: any key runs it */
	private SoftKeyCommand resume;

	/** the map view follows the player unless the arrows moved it; viewX/Y are pixels */
	private boolean follow = true;
	private int viewX;
	private int viewY;

	/** tile images of the cell types (-1: none) */
	private final short[] tileIds = new short[8];
	private boolean imagesLoaded = false;

	/** the pointer press was taken by the canvas (bar, menu, dialog) */
	private boolean pointerTaken;

	/** TextBox editing the input dialog's text */
	private TextBox textBox;
	private Command okCommand;
	private Command backCommand;

	/**
	 * One waiting dialog.
	 */
	private static final class Dialog {
		byte kind;
		String title;
		MessageBox box;
		StringBuffer input;
		DialogCallback listener;
	}

	public Game() {
		canvas = this;
		this.setFullScreenMode(true);
		int w = this.getWidth();
		int h = this.getHeight();
		// On 240 x 320 the box is 192 x 80 at (24, 120); paint draws an 8-pixel frame around it.
		this.dialog = new MessageBox((short)24, (short)(h / 2 - 40), (short)(w - 48), (short)80, false, false);
		this.init();
	}

	// ------------------------------------------------------------------ static helpers

	public static int getImageWidth(Image image) {
		return image == null ? 0 : image.getWidth();
	}

	public static int getImageHeight(Image image) {
		return image == null ? 0 : image.getHeight();
	}

	/**
	 * @return the width of the whole tile sheet with that image id
	 */
	public static int getTileWidth(short imageId) {
		return getImageWidth(MapData.getImage(imageId));
	}

	/**
	 * @return the line height of a font id (Fonts.get)
	 */
	public static int fontHeight(byte fontId) {
		return Fonts.get(fontId).height;
	}

	public static int getClipX(Graphics g) {
		return g.getClipX();
	}

	public static int getClipY(Graphics g) {
		return g.getClipY();
	}

	public static int getClipWidth(Graphics g) {
		return g.getClipWidth();
	}

	public static int getClipHeight(Graphics g) {
		return g.getClipHeight();
	}

	public static int getColor(Graphics g) {
		return g.getColor();
	}

	public static void setColor(Graphics g, int color) {
		// Only the 24 colour bits go to the Graphics; higher bits are dropped.
		g.setColor(color & 0xFFFFFF);
	}

	/**
	 * Graphics.drawRegion with the region cut to the image (a placeholder may be smaller than the
	 * art was); a null image draws nothing and an anchor of 0 means TOP|LEFT.
	 */
	public static void drawRegion(Graphics g, Image image, int xSrc, int ySrc, int w, int h, int transform, int x, int y, int anchor) {
		if (g == null || image == null) {
			return;
		}
		// A negative source start shrinks the region: xSrc -5 with w 20 becomes xSrc 0 with w 15.
		if (xSrc < 0) {
			w += xSrc;
			xSrc = 0;
		}
		if (ySrc < 0) {
			h += ySrc;
			ySrc = 0;
		}
		w = Math.min(w, image.getWidth() - xSrc);
		h = Math.min(h, image.getHeight() - ySrc);
		if (w <= 0 || h <= 0) {
			return;
		}
		// An axis with no anchor gets LEFT or TOP, so 0 draws as TOP|LEFT and VCENTER alone draws
		// as VCENTER|LEFT.
		if ((anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) == 0) {
			anchor |= Graphics.LEFT;
		}
		if ((anchor & (Graphics.TOP | Graphics.VCENTER | Graphics.BOTTOM)) == 0) {
			anchor |= Graphics.TOP;
		}
		// A failed draw is only logged, so one bad region does not end the whole paint.
		try {
			g.drawRegion(image, xSrc, ySrc, w, h, transform, x, y, anchor);
		} catch (Exception e) {
			Logger.log("drawRegion " + e);
		}
	}

	/**
	 * Draws one cell of a tile sheet: the image is cut into cols x rows cells, numbered row by row.
	 */
	public static void drawRegion(Graphics g, short imageId, byte cols, byte rows, byte cell, int transform, int x, int y) {
		Image image = MapData.getImage(imageId);
		if (image == null || cols <= 0 || rows <= 0 || cell < 0) {
			return;
		}
		// Cell sizes round down: an image 100 pixels wide cut into 3 columns gives 33-pixel cells,
		// and cell 4 of 3 columns is column 1, row 1.
		int cw = image.getWidth() / cols;
		int ch = image.getHeight() / rows;
		drawRegion(g, image, (cell % cols) * cw, (cell / cols) * ch, cw, ch, transform, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * A message; OK closes it.
	 */
	public static void showMessage(String title, String text) {
		addDialog(MESSAGE, title, text, null, null);
	}

	/**
	 * A yes/no question: yes runs l.onStart(), no l.onStop().
	 *
	 * @param extra more text, shown below text
	 */
	public static void showDialog(String title, String text, String extra, DialogCallback l) {
		String all = text;
		if (extra != null && extra.length() > 0) {
			all = text == null || text.length() == 0 ? extra : text + "\n" + extra;
		}
		addDialog(CONFIRM, title, all, null, l);
	}

	/**
	 * An input dialog: the number keys type digits, '*' deletes, FIRE opens a TextBox for any text.
	 * Yes runs l.onStart() with the text in getInputText(), no runs l.onStop().
	 *
	 * @param text the prompt
	 * @param extra the text to start with
	 */
	public static void showInput(String title, String text, String extra, DialogCallback l) {
		addDialog(INPUT, title, text, extra == null ? "" : extra, l);
	}

	/**
	 * @return the text of the last input dialog answered yes
	 */
	public static String getInputText() {
		return inputText;
	}

	private static void addDialog(byte kind, String title, String text, String input, DialogCallback l) {
		// Before the canvas exists the dialog is only logged and its listener is never called.
		if (canvas == null) {
			Logger.log("dialog " + title + ": " + text);
			return;
		}
		Dialog d = new Dialog();
		d.kind = kind;
		d.title = title == null ? "" : title;
		// Only input dialogs carry a buffer; answerDialog and the key handling read it only for
		// INPUT.
		d.input = input == null ? null : new StringBuffer(input);
		d.listener = l;
		d.box = canvas.layoutText(text == null ? "" : text, kind == INPUT);
		synchronized (canvas.dialogs) {
			canvas.dialogs.addElement(d);
		}
		canvas.repaint();
	}

	/**
	 * Wraps a dialog's text into a box sized to it (at most half the screen high).
	 */
	private MessageBox layoutText(String text, boolean input) {
		short x = 22;
		short width = (short)(this.getWidth() - 44);
		MessageBox measure = new MessageBox(x, (short)0, width, (short)1000, false, false);
		measure.addTextDefault(text, Fonts.defaultFont, false, -1);
		// At least one line high and at most half the screen; text beyond that is cut. On a
		// 320-high screen, text measuring 200 pixels gets 160.
		int height = Math.max(Fonts.defaultFont.height, Math.min(measure.cursorY, this.getHeight() / 2));
		int titleHeight = Fonts.font4.height + 6;
		int inputHeight = input ? Fonts.defaultFont.height + 12 : 0;
		int boxHeight = 8 + titleHeight + height + inputHeight + 8;
		// Puts the text under a vertically centred frame. With h 320, title 20 and text 60 the
		// frame is 96 high and the text starts at (320 - 96) / 2 + 8 + 20 = 140. paintDialog works
		// the top back out with the same sums, so both must change together.
		short y = (short)((this.getHeight() - boxHeight) / 2 + 8 + titleHeight);
		MessageBox box = new MessageBox(x, y, width, (short)height, false, false);
		box.addTextDefault(text, Fonts.defaultFont, false, -1);
		return box;
	}

	private Dialog frontDialog() {
		synchronized (this.dialogs) {
			return this.dialogs.isEmpty() ? null : (Dialog)this.dialogs.elementAt(0);
		}
	}

	/**
	 * Takes the front dialog away and runs its answer.
	 */
	private void answerDialog(boolean yes) {
		Dialog d;
		synchronized (this.dialogs) {
			if (this.dialogs.isEmpty()) {
				return;
			}
			d = (Dialog)this.dialogs.elementAt(0);
			// The dialog leaves the queue under the lock, but the callbacks run outside it, so a
			// listener may open another dialog.
			this.dialogs.removeElementAt(0);
		}
		if (d.kind == INPUT && yes) {
			// Stored before onStart runs, so the listener reads it through getInputText.
			inputText = d.input.toString();
		}
		if (d.listener != null) {
			if (yes) {
				d.listener.onStart();
			} else {
				d.listener.onStop();
			}
		}
		this.repaint();
	}

	// ------------------------------------------------------------------ state

	/**
	 * Loads the tile images of the map and resets the map view to follow the player.
	 */
	public void init() {
		this.follow = true;
		// Tile images load only once, and only once the MIDlet exists.
		if (this.imagesLoaded || Main2.instance == null) {
			return;
		}
		this.imagesLoaded = true;
		for (byte t = 0; t < this.tileIds.length; t++) {
			this.tileIds[t] = MapData.cacheImage("tile" + t + ".png");
		}
	}

	/**
	 * Starts the repaint thread.
	 */
	public void start() {
		// Once stop has cleared the field a new thread is made; the old one ends on its next
		// check, because the field no longer names it.
		if (this.thread == null) {
			this.thread = new Thread(this);
			this.thread.start();
		}
	}

	/**
	 * Stops the repaint thread; setRunning(true) starts it again.
	 */
	public void stop() {
		// Nothing is interrupted: the thread ends after its current sleep, up to one frame later.
		this.thread = null;
	}

	/**
	 * Pauses (false) or resumes (true) the game; a paused game only waits for the offered command.
	 */
	public void setRunning(boolean running) {
		this.running = running;
		if (running) {
			this.resume = null;
			this.start();
		}
		this.repaint();
	}

	/**
	 * While the game is paused, any key runs this command (ResumeCommand).
	 */
	public void offerCommand(SoftKeyCommand command) {
		this.resume = command;
		if (command != null) {
			command.onShow();
		}
		this.repaint();
	}

	/**
	 * @param state STATE_FINISHED shows the game as ended, STATE_PLAYING shows it again
	 */
	public void setState(byte state) {
		this.state = state;
		this.repaint();
	}

	/**
	 * @param mode MODE_DETAILS shows the dialog box over the view until a key is pressed
	 */
	public void setMode(byte mode) {
		this.mode = mode;
		this.repaint();
	}

	public boolean isLocked() {
		return this.locked;
	}

	/**
	 * A locked canvas takes no keys while the connection is up (a request is on its way).
	 */
	public void setLocked(boolean locked) {
		this.locked = locked;
		this.repaint();
	}

	/**
	 * True while the heroes on the map have to stand still: paused, finished, or something over
	 * the map view.
	 */
	public boolean isBusy() {
		// Any waiting dialog or shown details box also counts as busy.
		return busy || !this.running || this.state != STATE_PLAYING || this.currentScreen != null || this.battle != null
				|| this.frontDialog() != null || this.mode != MODE_NORMAL;
	}

	public boolean isVisible() {
		return this.isShown();
	}

	/**
	 * Repaints now.
	 */
	public void update() {
		this.expireChat();
		this.repaint();
		this.serviceRepaints();
	}

	public void redraw() {
		this.repaint();
	}

	/**
	 * Repaints; now (before returning) when full is set.
	 */
	public void refresh(boolean full) {
		this.repaint();
		if (full) {
			this.serviceRepaints();
		}
	}

	// ------------------------------------------------------------------ screens

	/**
	 * Shows a screen. With push the current screen stays below it (pop/refresh go back to it),
	 * without push the current screen is dropped.
	 */
	public void setScreen(BaseMenuScreen screen, boolean push) {
		if (screen == null) {
			this.closeScreen();
			return;
		}
		synchronized (this.screens) {
			// Showing the current screen again does not push it onto the stack.
			if (this.currentScreen != null && this.currentScreen != screen) {
				if (push) {
					this.screens.addElement(this.currentScreen);
				} else {
					// Without push only the current screen is replaced; the screens below it stay
					// on the stack.
					this.lastScreen = this.currentScreen;
				}
			}
			this.currentScreen = screen;
		}
		// A new screen hides the details box.
		this.mode = MODE_NORMAL;
		this.repaint();
	}

	/**
	 * The current screen, or on the map view the screen closed last (null if there was none).
	 */
	public BaseMenuScreen getActiveView() {
		return this.currentScreen != null ? this.currentScreen : this.lastScreen;
	}

	/**
	 * Back one step: a form or text box over the canvas is closed, else the current screen goes
	 * back to the one below it (or to the map view).
	 */
	public void pop() {
		// When a TextBox or form covers the canvas, back only brings the canvas back and the
		// screen stays.
		if (!this.isCanvasShown()) {
			this.showCanvas();
			return;
		}
		this.leaveScreen();
	}

	/**
	 * The current screen's job is done (its exit, closing the chat, the answer to an invitation):
	 * it goes back to the screen below it, or to the map view.
	 */
	public void refresh() {
		this.showCanvas();
		this.leaveScreen();
	}

	/**
	 * Closes every screen: back to the map view.
	 */
	public void closeScreen() {
		synchronized (this.screens) {
			if (this.currentScreen != null) {
				this.lastScreen = this.currentScreen;
			}
			// The whole stack goes; only the top screen is kept as lastScreen.
			this.screens.removeAllElements();
			this.currentScreen = null;
		}
		this.mode = MODE_NORMAL;
		this.showCanvas();
		this.onMapShown();
		this.repaint();
	}

	/**
	 * Closes the current screen and the ones below it: back to the map view.
	 */
	public void exit() {
		this.closeScreen();
	}

	/**
	 * Closes what is shown over the view: a form (the display goes back to the canvas) and the
	 * dialog box.
	 */
	public void closeDialog() {
		this.mode = MODE_NORMAL;
		this.showCanvas();
		this.repaint();
	}

	/**
	 * Opens the bag on the items of one type, to pick one to equip (BagView -6).
	 */
	public void selectItem(short itemType, boolean push) {
		BagView bag = new BagView((short)-6);
		// The item type is cut to a byte, so types above 127 arrive negative (200 becomes -56).
		bag.setPendingAction((byte)itemType);
		this.setScreen(bag, push);
	}

	/**
	 * Shows a battle (null ends it); a screen, when one is open, stays in front of it.
	 */
	public void setBattle(Battle battle) {
		this.battle = battle;
		this.repaint();
	}

	private void leaveScreen() {
		boolean map;
		synchronized (this.screens) {
			if (this.currentScreen == null) {
				return;
			}
			this.lastScreen = this.currentScreen;
			if (this.screens.isEmpty()) {
				this.currentScreen = null;
			} else {
				this.currentScreen = (BaseMenuScreen)this.screens.lastElement();
				this.screens.removeElementAt(this.screens.size() - 1);
			}
			// Decided inside the lock, but the commands are offered outside it.
			map = this.currentScreen == null;
		}
		this.mode = MODE_NORMAL;
		if (map) {
			this.onMapShown();
		}
		this.repaint();
	}

	/**
	 * The map view is back: its soft-key commands are offered again.
	 */
	private void onMapShown() {
		this.follow = true;
		Fonts.owner.menuCommand.onShow();
		Fonts.owner.backCommand.onShow();
	}

	private boolean isCanvasShown() {
		// With no MIDlet, the canvas is taken to be shown.
		return Main2.instance == null || Display.getDisplay(Main2.instance).getCurrent() == this;
	}

	private void showCanvas() {
		if (Main2.instance != null && Display.getDisplay(Main2.instance).getCurrent() != this) {
			Display.getDisplay(Main2.instance).setCurrent(this);
		}
	}

	// ------------------------------------------------------------------ chat lines

	/**
	 * @return the number of a free chat line on the map view, or -1 when all are in use
	 */
	public byte nextFreeSlot() {
		this.expireChat();
		synchronized (this.chatLines) {
			return this.chatLines.size() < CHAT_LINES ? (byte)this.chatLines.size() : -1;
		}
	}

	/**
	 * Shows a chat line on the map view for a while; the oldest line goes when all are in use.
	 */
	public void addLine(String name, String text) {
		synchronized (this.chatLines) {
			// lines and times are added and removed together at the same index, so entry i of one
			// always matches entry i of the other.
			if (this.chatLines.size() >= CHAT_LINES) {
				this.chatLines.removeElementAt(0);
				this.chatTimes.removeElementAt(0);
			}
			this.chatLines.addElement(new String[] {name == null ? "" : name, text == null ? "" : text});
			this.chatTimes.addElement(new Long(System.currentTimeMillis() + CHAT_TIME));
		}
		this.repaint();
	}

	private void expireChat() {
		long now = System.currentTimeMillis();
		synchronized (this.chatLines) {
			// Times only grow along the vector because each line is added CHAT_TIME after the one
			// before, so checking the front is enough.
			while (!this.chatTimes.isEmpty() && ((Long)this.chatTimes.elementAt(0)).longValue() <= now) {
				this.chatLines.removeElementAt(0);
				this.chatTimes.removeElementAt(0);
			}
		}
	}

	// ------------------------------------------------------------------ repaint thread

	public void run() {
		Thread me = Thread.currentThread();
		while (this.thread == me) {
			long start = System.currentTimeMillis();
			// While the game is paused or hidden the thread only sleeps, so nothing animates.
			if (this.running && this.isShown()) {
				this.expireChat();
				this.repaint();
			}
			// Sleeps for what is left of the 66 ms: a paint taking 20 ms leaves 46. The sleep is
			// at least 10 ms, so the thread never spins.
			long wait = FRAME - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait < 10 ? 10 : wait);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	// ------------------------------------------------------------------ painting

	protected void paint(Graphics g) {
		int w = this.getWidth();
		int h = this.getHeight();
		try {
			// The clip is reset before the view and again before the overlays, because a screen or
			// a scrolled input line may leave a smaller one.
			g.setClip(0, 0, w, h);
			// Precedence: a finished game, then a screen, then a battle, then the map.
			if (this.state == STATE_FINISHED) {
				this.paintFinished(g, w, h);
			} else if (this.currentScreen != null) {
				setColor(g, BACKGROUND);
				g.fillRect(0, 0, w, h);
				this.currentScreen.paint(g);
			} else if (this.battle != null) {
				this.battle.paint(g);
			} else {
				this.paintMap(g, w, h);
			}
			g.setClip(0, 0, w, h);
			if (this.mode == MODE_DETAILS && this.dialog != null) {
				this.paintFrame(g, this.dialog.x - 8, this.dialog.y - 8, this.dialog.getWidth() + 16, this.dialog.getHeight() + 16);
				this.dialog.paintLines(g, (byte)0);
			}
			Dialog d = this.frontDialog();
			if (d != null) {
				this.paintDialog(g, d, w, h);
			}
			// A paused game that is waiting for its resume command shows only an OK label; any key
			// resumes it.
			if (!this.running && this.resume != null) {
				this.paintSoftLabels(g, w, h, Strings.get(TEXT_OK), null);
			}
			if (this.locked) {
				setColor(g, 0xFFE070);
				g.fillArc(w - 12, 4, 8, 8, 0, 360);
			}
		} catch (Exception e) {
			Logger.log("paint " + e);
		}
	}

	/**
	 * The map view: cells, the player's footer, the pieces and the player row by row (lower ones in
	 * front), the chat lines and the soft keys.
	 */
	private void paintMap(Graphics g, int w, int h) {
		setColor(g, 0);
		g.fillRect(0, 0, w, h);
		Player player = Player.instance;
		// Until the player and the map have arrived, the connection's status text is shown
		// instead.
		if (player == null || !MapData.hasMapData()) {
			String text = Main2.gameplay != null ? Main2.gameplay.getText() : "";
			Fonts.labelFont.drawString(g, text, w / 2, h / 2, Graphics.HCENTER | Graphics.VCENTER);
			PopupMenu.paintSoftKeys(g);
			return;
		}
		int mapWidth = MAP_SIZE * TILE;
		if (this.follow) {
			// Centres the player's cell: column 10 on a 240-wide screen gives 10 * 25 + 12 - 120 =
			// 142.
			this.viewX = player.getColumn() * TILE + TILE / 2 - w / 2;
			this.viewY = player.getRow() * TILE + TILE / 2 - h / 2;
		}
		// Keeps the view on the 1250-pixel map: on a 240-wide screen viewX stays between 0 and
		// 1010.
		this.viewX = clamp(this.viewX, 0, mapWidth - w);
		this.viewY = clamp(this.viewY, 0, mapWidth - h);
		int offX = this.viewX;
		int offY = this.viewY;

		// Covers partial cells at both edges: offY 142 with h 320 paints rows 5 to 18.
		for (int r = offY / TILE; r <= (offY + h) / TILE && r < MAP_SIZE; r++) {
			for (int c = offX / TILE; c <= (offX + w) / TILE && c < MAP_SIZE; c++) {
				this.paintCell(g, MapData.getCell((short)c, (short)r), c * TILE - offX, r * TILE - offY);
			}
		}

		// The footer goes first so every body, the player's own included, is drawn over it.
		player.drawFooter(g, offX, offY);
		Actor[] pieces = sortedPieces();
		int p = 0;
		for (byte r = 0; r < MAP_SIZE; r++) {
			// Pieces come sorted by row; those on the player's row are drawn before the player's
			// body, so the body covers them.
			while (p < pieces.length && pieces[p].getRow() <= r) {
				pieces[p++].draw(g, offX, offY);
			}
			if (r == player.getRow()) {
				player.drawBody(g, offX, offY);
			}
		}
		// Pieces whose row lies past the last map row are drawn last, on top.
		while (p < pieces.length) {
			pieces[p++].draw(g, offX, offY);
		}

		this.paintChat(g, w);
		PopupMenu.paintSoftKeys(g);
	}

	private static int clamp(int value, int min, int max) {
		if (max < min) {
			// When the map is smaller than the screen the view is centred: a 1300-wide screen
			// gives (0 - 50) / 2 = -25, which leaves a 25-pixel border on each side.
			return (min + max) / 2;
		}
		return value < min ? min : value > max ? max : value;
	}

	/**
	 * One cell: the tile of its type; a cell with a subtype (an obstacle) gets a dark inset.
	 */
	private void paintCell(Graphics g, byte cell, int x, int y) {
		byte type = MapData.getType(cell);
		Image tile = this.tileIds[type] >= 0 ? MapData.getImage(this.tileIds[type]) : null;
		if (tile != null) {
			drawRegion(g, tile, 0, 0, TILE, TILE, 0, x, y, Graphics.TOP | Graphics.LEFT);
		} else {
			setColor(g, TILE_COLORS[type]);
			g.fillRect(x, y, TILE, TILE);
		}
		// The inset leaves a 4-pixel rim: a 17 x 17 square in the 25-pixel cell.
		if (MapData.getSubtype(cell) > 0) {
			setColor(g, 0x303020);
			g.fillRect(x + 4, y + 4, TILE - 8, TILE - 8);
		}
	}

	/**
	 * @return the pieces on the map, by row
	 */
	private static Actor[] sortedPieces() {
		Vector list = new Vector();
		for (int i = 0; i < MapData.pieceCount(); i++) {
			Actor a = MapData.pieceAt(i);
			if (a == null) {
				continue;
			}
			int j = list.size();
			// Insertion stops at the first entry whose row is not higher, so pieces on the same
			// row keep MapData's order.
			while (j > 0 && ((Actor)list.elementAt(j - 1)).getRow() > a.getRow()) {
				j--;
			}
			list.insertElementAt(a, j);
		}
		Actor[] result = new Actor[list.size()];
		list.copyInto(result);
		return result;
	}

	private void paintChat(Graphics g, int w) {
		synchronized (this.chatLines) {
			int y = 2;
			for (int i = 0; i < this.chatLines.size(); i++) {
				String[] line = (String[])this.chatLines.elementAt(i);
				String name = line[0].length() > 0 ? line[0] + ": " : "";
				setColor(g, 0);
				g.fillRect(0, y, w, Fonts.labelFont.height + 2);
				Fonts.highlightFont.drawString(g, name, 2, y + 1, Graphics.TOP | Graphics.LEFT);
				Fonts.plainFont.drawString(g, line[1], 2 + Fonts.highlightFont.stringWidth(name), y + 1, Graphics.TOP | Graphics.LEFT);
				y += Fonts.labelFont.height + 2;
			}
		}
	}

	private void paintDialog(Graphics g, Dialog d, int w, int h) {
		MessageBox box = d.box;
		int titleHeight = Fonts.font4.height + 6;
		int inputHeight = d.kind == INPUT ? Fonts.defaultFont.height + 12 : 0;
		// Works the frame's top back out from the box; this must stay the same sum as in
		// layoutText.
		int top = box.y - 8 - titleHeight;
		this.paintFrame(g, 12, top, w - 24, 8 + titleHeight + box.getHeight() + inputHeight + 8);
		Fonts.font4.drawString(g, d.title, w / 2, top + 6, Graphics.TOP | Graphics.HCENTER);
		box.paintLines(g, (byte)0);
		if (d.kind == INPUT) {
			int y = box.y + box.getHeight() + 4;
			setColor(g, 0xFFFFFF);
			g.fillRect(22, y, w - 44, Fonts.defaultFont.height + 4);
			setColor(g, BORDER);
			g.drawRect(22, y, w - 44, Fonts.defaultFont.height + 4);
			String text = d.input.toString() + "_";
			int x = 25;
			int room = w - 50;
			// A text wider than the field is shifted left so its end and the cursor stay visible,
			// and the clip hides the part that runs over the left edge.
			if (Fonts.defaultFont.stringWidth(text) > room) {
				x += room - Fonts.defaultFont.stringWidth(text);
				g.setClip(23, y, w - 46, Fonts.defaultFont.height + 4);
			}
			Fonts.defaultFont.drawString(g, text, x, y + 2, Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, w, h);
		}
		if (d.kind == MESSAGE) {
			PopupMenu.paintOkKey(g);
		} else {
			this.paintSoftLabels(g, w, h, Strings.get(TEXT_OK), Strings.get(TEXT_BACK));
		}
	}

	private void paintFrame(Graphics g, int x, int y, int w, int h) {
		setColor(g, BACKGROUND);
		g.fillRect(x, y, w, h);
		setColor(g, BORDER);
		g.drawRect(x, y, w - 1, h - 1);
		g.drawRect(x + 1, y + 1, w - 3, h - 3);
	}

	/**
	 * A black strip at the bottom with a left and a right soft-key label (null: none).
	 */
	private void paintSoftLabels(Graphics g, int w, int h, String left, String right) {
		int barHeight = Fonts.highlightFont.height + 4;
		setColor(g, 0);
		g.fillRect(0, h - barHeight, w, barHeight);
		Fonts.highlightFont.drawString(g, left, 4, h - barHeight / 2, Graphics.LEFT | Graphics.VCENTER);
		Fonts.highlightFont.drawString(g, right, w - 4, h - barHeight / 2, Graphics.RIGHT | Graphics.VCENTER);
	}

	/**
	 * The finished game: the connection's last text; OK connects again, back quits.
	 */
	private void paintFinished(Graphics g, int w, int h) {
		setColor(g, 0);
		g.fillRect(0, 0, w, h);
		String text = Main2.gameplay != null ? Main2.gameplay.getText() : "";
		Fonts.labelFont.drawString(g, text, w / 2, h / 2, Graphics.HCENTER | Graphics.VCENTER);
		this.paintSoftLabels(g, w, h, Strings.get(TEXT_OK), Strings.get(TEXT_BACK));
	}

	// ------------------------------------------------------------------ keys

	protected void keyPressed(int keyCode) {
		try {
			this.handleKeyCode(keyCode);
		} catch (Exception e) {
			Logger.log("key " + keyCode + ": " + e);
		}
		// Repaints after every key, even when handling it threw.
		this.repaint();
	}

	protected void keyRepeated(int keyCode) {
		int action = this.action(keyCode);
		// Only arrows repeat, so holding fire or a soft key runs its action just once.
		if (action == UP || action == DOWN || action == LEFT || action == RIGHT) {
			this.keyPressed(keyCode);
		}
	}

	private int action(int keyCode) {
		try {
			// getGameAction throws on a code that is not a valid key; 0 then stands for no action.
			return this.getGameAction(keyCode);
		} catch (Exception e) {
			return 0;
		}
	}

	private void handleKeyCode(int keyCode) throws Exception {
		SoftKeyCommand command = this.resume;
		// Order matters: a paused game with a resume command takes any key, then a dialog, then
		// the finished game; a paused game with no command ignores keys.
		if (!this.running && command != null) {
			command.onAction();
			return;
		}
		Dialog d = this.frontDialog();
		if (d != null) {
			this.dialogKey(d, keyCode);
			return;
		}
		if (this.state == STATE_FINISHED) {
			if (keyCode == PopupMenu.leftSoftKey) {
				this.state = STATE_PLAYING;
				this.closeScreen();
				if (Main2.gameplay != null) {
					Main2.gameplay.restart(true);
				}
				this.setRunning(true);
			} else if (keyCode == PopupMenu.rightSoftKey && Main2.instance != null) {
				Main2.instance.exit();
			}
			return;
		}
		if (!this.running) {
			return;
		}
		if (this.mode == MODE_DETAILS) {
			// The key that closes the details box does nothing else.
			this.mode = MODE_NORMAL;
			return;
		}
		if (this.locked) {
			// The lock holds only while the connection is up; once it is down, the next key
			// unlocks the canvas and is handled as usual.
			if (Main2.gameplay != null && Main2.gameplay.isConnected()) {
				return;
			}
			this.locked = false;
		}
		BaseMenuScreen screen = this.currentScreen;
		if (screen != null) {
			this.screenKey(screen, keyCode);
		} else if (this.battle != null) {
			this.battle.handleKey(keyCode);
		} else {
			this.mapKey(keyCode);
		}
	}

	/**
	 * Soft keys go to the screen's popup menu: the left one opens or closes the left menu, the right
	 * one the right menu (or runs the right menu's only entry, such as back, at once). Arrows and
	 * fire go to the open menu (fire chooses its entry), else to the screen.
	 */
	private void screenKey(BaseMenuScreen screen, int keyCode) throws Exception {
		PopupMenu menu = screen.popupMenu;
		if (keyCode == PopupMenu.leftSoftKey || keyCode == PopupMenu.rightSoftKey) {
			if (menu != null) {
				this.execute(screen, menu.handleFire(keyCode == PopupMenu.rightSoftKey, keyCode == PopupMenu.leftSoftKey, false));
			}
			return;
		}
		int action = this.action(keyCode);
		// Number keys go to the screen even while a menu is open, although many phones map them to
		// arrows and fire.
		if (menu != null && menu.isOpen() && action != 0 && (keyCode < '0' || keyCode > '9')) {
			if (action == FIRE) {
				this.execute(screen, menu.handleFire(false, false, true));
			} else {
				menu.handleKey(action);
			}
			return;
		}
		screen.handleKey(keyCode);
	}

	private void execute(BaseMenuScreen screen, UnitInfo item) throws Exception {
		if (item != null) {
			screen.executeItem(item);
		}
	}

	/**
	 * The map view: left soft key MenuCommand, right soft key BackCommand, arrows move the view a
	 * cell, fire brings it back to the player.
	 */
	private void mapKey(int keyCode) {
		if (keyCode == PopupMenu.leftSoftKey) {
			Fonts.owner.menuCommand.onAction();
			return;
		}
		if (keyCode == PopupMenu.rightSoftKey) {
			Fonts.owner.backCommand.onAction();
			return;
		}
		switch (this.action(keyCode)) {
		case UP:
			this.moveView(0, -TILE);
			break;
		case DOWN:
			this.moveView(0, TILE);
			break;
		case LEFT:
			this.moveView(-TILE, 0);
			break;
		case RIGHT:
			this.moveView(TILE, 0);
			break;
		case FIRE:
			this.follow = true;
			break;
		}
	}

	private void moveView(int dx, int dy) {
		this.follow = false;
		this.viewX += dx;
		this.viewY += dy;
	}

	/**
	 * Clears the chat lines and brings the map view back to the player (BackCommand on the map).
	 */
	public void resetView() {
		synchronized (this.chatLines) {
			this.chatLines.removeAllElements();
			this.chatTimes.removeAllElements();
		}
		this.follow = true;
		this.repaint();
	}

	private void dialogKey(Dialog d, int keyCode) {
		boolean left = keyCode == PopupMenu.leftSoftKey;
		boolean right = keyCode == PopupMenu.rightSoftKey;
		// Soft keys are not turned into game actions, so they can never count as FIRE.
		int action = left || right ? 0 : this.action(keyCode);
		if (d.kind == INPUT) {
			// On the number keys the key code is the digit's character code, so it can be appended
			// as it is.
			if (keyCode >= '0' && keyCode <= '9') {
				d.input.append((char)keyCode);
				return;
			}
			if (keyCode == '*' || keyCode == -8) {
				if (d.input.length() > 0) {
					d.input.setLength(d.input.length() - 1);
				}
				return;
			}
			if (action == FIRE) {
				this.openTextBox(d);
				return;
			}
		}
		// On an input dialog FIRE opens the TextBox rather than answering; only the left soft key
		// says yes.
		if (left || (action == FIRE && d.kind != INPUT)) {
			this.answerDialog(true);
		} else if (right) {
			// The right soft key closes a message as answered (OK), but answers no to a question
			// or input.
			this.answerDialog(d.kind == MESSAGE);
		} else if (action == UP) {
			d.box.selectPrevious();
		} else if (action == DOWN) {
			d.box.selectNext();
		}
	}

	private void openTextBox(Dialog d) {
		if (Main2.instance == null) {
			return;
		}
		String text = d.input.toString();
		// TextBox throws when its starting text is longer than its maximum size, so the text is
		// cut to the 64 allowed first.
		if (text.length() > 64) {
			text = text.substring(0, 64);
		}
		this.textBox = new TextBox(d.title, text, 64, TextField.ANY);
		this.okCommand = new Command(label(TEXT_OK, "OK"), Command.OK, 1);
		this.backCommand = new Command(label(TEXT_BACK, "Back"), Command.BACK, 1);
		this.textBox.addCommand(this.okCommand);
		this.textBox.addCommand(this.backCommand);
		this.textBox.setCommandListener(this);
		Display.getDisplay(Main2.instance).setCurrent(this.textBox);
	}

	private static String label(short id, String fallback) {
		String text = Strings.get(id);
		return text == null || text.length() == 0 ? fallback : text;
	}

	/**
	 * The TextBox of an input dialog: OK takes its text into the dialog; both go back to the canvas.
	 */
	public void commandAction(Command c, Displayable d) {
		if (d == this.textBox) {
			Dialog front = this.frontDialog();
			// The text goes into the front dialog only while that dialog is still an input dialog.
			if (c == this.okCommand && front != null && front.kind == INPUT) {
				front.input.setLength(0);
				front.input.append(this.textBox.getString());
			}
			this.textBox = null;
			this.showCanvas();
			this.repaint();
		}
	}

	// ------------------------------------------------------------------ pointer

	/**
	 * A press on the bottom strip is a soft key (left or right half); on a dialog anywhere else
	 * it is fire; an open popup menu takes presses on its items; the rest goes to the screen.
	 */
	protected void pointerPressed(int x, int y) {
		this.pointerTaken = true;
		try {
			int w = this.getWidth();
			int h = this.getHeight();
			// A press counts as on the soft-key strip if it is within the font height + 6 pixels
			// of the bottom, slightly taller than the painted strip (height + 4).
			boolean bar = y >= h - (Fonts.highlightFont.height + 6);
			int soft = x < w / 2 ? PopupMenu.leftSoftKey : PopupMenu.rightSoftKey;
			BaseMenuScreen screen = this.currentScreen;
			Dialog d = this.frontDialog();
			// A paused game waiting for its resume command takes the press even when a dialog is
			// up.
			if (d != null && !(!this.running && this.resume != null)) {
				if (bar) {
					this.handleKeyCode(soft);
				} else if (d.kind == INPUT) {
					this.openTextBox(d);
				} else if (d.kind == MESSAGE) {
					this.answerDialog(true);
				}
			} else if (this.state == STATE_FINISHED) {
				if (bar) {
					this.handleKeyCode(soft);
				}
			} else if (!this.running || this.mode == MODE_DETAILS) {
				// While paused or showing the details box, any press acts as the left soft key.
				this.handleKeyCode(PopupMenu.leftSoftKey);
			} else if (screen != null) {
				PopupMenu menu = screen.popupMenu;
				if (menu != null && menu.isOpen() && menu.handleTouch(x, y)) {
					this.execute(screen, menu.handleFire(false, false, true));
				} else if (bar) {
					this.handleKeyCode(soft);
				} else {
					// Cleared so the matching release and drags reach the screen too.
					this.pointerTaken = false;
					screen.onPointerPressed(x, y);
				}
			} else if (bar || this.battle != null) {
				this.handleKeyCode(bar ? soft : PopupMenu.leftSoftKey);
			} else {
				// Moves the view by the press's offset from the centre: a press at (200, 160) on
				// 240 x 320 moves it 80 pixels right, and the map stops following the player.
				this.moveView(x - w / 2, y - h / 2);
			}
		} catch (Exception e) {
			Logger.log("pointer " + e);
		}
		this.repaint();
	}

	protected void pointerReleased(int x, int y) {
		BaseMenuScreen screen = this.currentScreen;
		if (!this.pointerTaken && screen != null) {
			try {
				screen.onPointerReleased(x, y);
			} catch (Exception e) {
				Logger.log("pointer " + e);
			}
		}
		this.pointerTaken = false;
		this.repaint();
	}

	protected void pointerDragged(int x, int y) {
		BaseMenuScreen screen = this.currentScreen;
		if (!this.pointerTaken && screen != null) {
			try {
				screen.onPointerDragged(x, y);
			} catch (Exception e) {
				Logger.log("pointer " + e);
			}
			this.repaint();
		}
	}
}
