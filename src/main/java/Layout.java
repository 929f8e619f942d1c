/*
 * Runs the game's canvas. A background thread shows the splash until its state reaches 2, then
 * updates and repaints the current Screen about once every 65 ms, and stops when stopScene clears
 * the running flag. paint draws one of three views: a pause screen, the splash, or the scene with
 * a scrolling notice bar on top. Key events become bit masks in keysDown and keysPressed, which
 * scenes poll, and the two soft commands press the same bits. Static helpers share state for MIDI
 * playback, pak archives searched before jar resources, record-store saves and bitmap-font text;
 * initMidi must run before loadPlayer or playMusic, and initPak before loadPak.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class Layout extends Canvas implements Runnable, CommandListener {

	public static Display display;
	public Screen scene; // scene
	public static int screenWidth, screenHeight;
	/**
	 * Filled by run with the first two entries of the Screen string table.
	 */
	public static String[] strings;
	public static boolean[] settingEnabled = new boolean[] { true, true, true }; // settings: 0 music, 1 story dialogue, 2 death notices
	
	public static final Font defaultFont = Font.getDefaultFont();
	public static final Font font = Layout.defaultFont;
	
	public static final int fontHeight = Layout.font.getHeight() + 2;
	public static final int fontLineHeight = Layout.fontHeight + 2;
	public static final int smallFontHeight = Layout.defaultFont.getHeight() + 2;
	public static final int messageHeight = Layout.smallFontHeight + 2;
	public static final int fontOffset = Layout.font.getHeight(); // glyph height alone; fontHeight adds 2 to it
	
	private boolean running;
	public static boolean loading = true;
	public static boolean paused = false;
	public static Vector messages = new Vector();
	/**
	 * Pixels the front notice has scrolled left from the right edge; drawMessage adds 3 per paint.
	 */
	public static short messageOffset = 0;
	/**
	 * Number of queued notices, kept in step with messages and capped at 6 by addMessage.
	 */
	public static byte messageCount = 0;
	public static byte settingValue; // saved with the settings record
	public static String exitUrl = "";
	public static byte exitAction;
	
	public static Random random = new Random();

	// Bitmap fonts
	public static Sprite2[] fonts = new Sprite2[3];
	
	// Glyph index per font for the characters '*' (42) to ':' (58); -1 uses the system font
	public static final byte[][] charMap = { 
        { 14, 11, -1, 12, 13, 10, 9, 0, 1, 2, 3, 4, 5, 6, 7, 8,-1},
		{ -1, 11, -1, 12, 13, 10, 9, 0, 1, 2, 3, 4, 5, 6, 7, 8,-1},
		{ -1, 11, -1, 12,-1, 10, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9,-1} };
	
	// MIDI resource names by track index
    public static final String[] midiNames = { "title", "boss", "p", "e", "", "world", "win", "over", "" };
    public static final byte[] trackFlags = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 }; // 1 = track may be played
    // Players by track index
    public static Player[] players;
    public static Player currentPlayer;
    public static boolean[] playerLoaded;
    public static int currentTrackIndex = -1;
    /**
     * Set to -1 by stopMusic, so it only keeps its value while that track's player is current.
     */
    public static int lastTrackIndex; // index of last track played
    public static int lastLoopCount; // loop count of last track played
    /**
     * Checked each unpaused frame by run, which keeps retrying playMusic until the player reports
     * STARTED.
     */
    public static int pendingTrack = -1; // track to resume after a pause
    public static int pendingLoop;
    public static int pendingDelay; // frames before the pending track is played
    
	public boolean inputEnabled;
	/**
	 * While true, pauseGame does not pause; enableInput and disableInput set it together with
	 * inputEnabled.
	 */
	public boolean inputPending = false;

	public static byte[][][] pakData;
	public static String[][] pakNames;

	/**
	 * Bits of keys currently held, set by pressKey and cleared per key by releaseKey.
	 */
	public int keysDown = 0;
	public int lastKey = 0;
	/**
	 * Bits latched on press that stay set after release until wasKeyPressed consumes them or
	 * clearKeys runs.
	 */
	public int keysPressed;
	public long lastKeyTime;

	public static Form errorForm;
    public Command leftCommand;
	public Command rightCommand;
	
	public boolean hasLeftCommand, hasRightCommand;
	public byte leftAction = 0;
	public byte rightAction = 0;
	
	public Layout(final GameMIDlet midlet) {
		try {
			// Registered as the engine before the strings load and before any scene exists, so
			// Screen code can reach this canvas from the start.
			Screen.engine = this;
			// Full-screen mode is set before reading the size so that the stored width and height
			// cover the whole display.
			this.setFullScreenMode(true);
			Screen.loadStrings("/t.bin", false);
			Layout.screenWidth = getCanvasWidth();
			Layout.screenHeight = getCanvasHeight();
			Layout.display = Display.getDisplay(midlet);
			Layout.display.setCurrent(this);
			// Starts run; any exception during this setup is swallowed and leaves the canvas
			// without its thread.
			new Thread(this).start();
		} catch (final Exception ex) {
		}
	}

	public final int getCanvasWidth() {
		return getWidth();
	}

	public final int getCanvasHeight() {
		return getHeight();
	}
	
	public final void showNotify() {
		clearKeys();
	}

	public final void hideNotify() {
		pauseGame();
	}
   /** Pauses the game and stops the music. */
	public final void pauseGame() {
		clearKeys();
		if (scene != null) 
		{
		if (!inputPending && !paused) {
			clearCommands();
			paused = true;
			// Only a track started with loop count -1 (endless) is remembered, so a one-shot
			// jingle is not replayed after the pause.
			if (currentPlayer != null && playerLoaded[0] && settingEnabled[0]) {
				if (lastLoopCount == -1) {
				// remember the looping track so it resumes after the pause
					pendingTrack = lastTrackIndex;
					pendingLoop = lastLoopCount;
				}
			}
			// stop music
			stopMusic();
		}
		// After unlock, inputPending is still true but inputEnabled is false, so this hide
		// consumes the pending flag without pausing.
		if (!this.inputEnabled) {
			inputPending = false;
		}
	  }
	}
	
	public static final void initFonts() {
    	fonts[0] = new Sprite2 ("lchars");
		fonts[1] = new Sprite2 ("chars");
	}
	
public final void run() 
{
    try 
    {
        // The first repaint happens while loading is true, so paint returns without drawing
        // anything.
        this.repaintNow();
		Layout.strings = new String[] { Screen.getString(0), Screen.getString(1)};
        
        final BattleScreen battle = new BattleScreen();
        this.scene = battle;
        
         SplashScreen.startTime = System.currentTimeMillis();
        SplashScreen.loadImages();
        // The splash runs on its own 50 ms tick, and the main loop below only starts once
        // SplashScreen.state reaches 2.
        do {
            SplashScreen.updateState();
			this.repaintNow();
			try {
                Thread.sleep(50L);
			} catch (final Exception ex) {
			}
		} while (SplashScreen.state != 2);
        
       this.running = true;
        battle.setPhase((byte) 38);
        while (this.running) {
            final long currentTimeMillis = System.currentTimeMillis();
          if (!Layout.paused) {
              // pendingDelay counts frames; keyPressed sets it to 10 on unpause, so the music
              // comes back about ten frames after play resumes.
              if (pendingTrack >= 0 && --pendingDelay<= 0) {
					playMusic(pendingTrack, pendingLoop);
					if (currentPlayer != null && currentPlayer.getState() == Player.STARTED) {
						pendingTrack = -1;
					}
				}
				this.scene.update();
				this.repaintNow();
			}
            // Sleeps for the rest of a 65 ms frame, but never less than 10 ms; for example, a 20
            // ms frame sleeps 45 ms and a 70 ms frame sleeps 10 ms.
            int delay = 65 - (int)(System.currentTimeMillis() - currentTimeMillis);
				if (delay < 10) {
					delay = 10;
				}
				if (delay > 0) {
					try {
						Thread.sleep(delay);
					} catch (final Exception ex2) {
					}
				}
			}
			// Reached only after stopScene ends the loop; the chosen exit action runs before the
			// MIDlet is destroyed.
			stopMusic();
			handleExit();
			if (GameMIDlet.gameScreen != null) {
				GameMIDlet.instance.destroyApp(true);
			}
			} catch 
            (final Exception e) {
            // Any exception escaping the game loop ends the thread and puts up the error form.
            showError("Game error: " + e);
                return;
		}

	}
	
public final void stopScene(final byte action) 
{
        this.running = false;
        // Read by handleExit once run leaves its loop.
        Layout.exitAction = action;
	}
	
	public static final void handleExit() {
		try {
			// Action 4 opens the portal page with the title and subtitle texts as query
			// parameters; action 5 opens exitUrl if it is neither null nor empty; any other value
			// does nothing.
			switch (Layout.exitAction) {
			case 4:
			    GameMIDlet.instance.platformRequest("http://www.portal.example/wap/home/userindex.do?gamecode=0B13&userName=" + BattleScreen.titleText + "&passWord=" + BattleScreen.subtitleText);
			    break;
			case 5:
			   if (Layout.exitUrl != null) {
			       if (!Layout.exitUrl.equals("")) {
					GameMIDlet.instance.platformRequest(Layout.exitUrl);
			       }
			    }
				break;
			}
		} catch (Exception ex) {
		}
		
	}
	
public static final int randomInt(final int max) {
		return randomRange(0, max);
	}
	
	/**
	 * Takes the absolute value of a random int modulo the span and shifts it by min, so both ends
	 * are inclusive; for example, min 2 and max 5 gives a span of 4 and results 2 to 5.
	 */
	public static final int randomRange(final int min, final int max) {
                int nextInt;
                if ((nextInt = Layout.random.nextInt()) < 0) {
			nextInt = -nextInt;
		}
		return nextInt % (max - min + 1) + min;
	}

	public static final int nextRandom() {
		return Layout.random.nextInt();
	}

	/**
	 * Reads up to four big-endian bytes, with the first byte sign-extended; near the end of the
	 * array fewer bytes are combined. For example, 00 00 01 2C gives 300.
	 */
	public static final int readInt(final byte[] array, final int offset) {
		int value = array[offset];
		if (offset + 1 < array.length) {
			value = (value << 8 | (array[offset + 1] & 0xFF));
		}
		if (offset + 2 < array.length) {
			value = (value << 8 | (array[offset + 2] & 0xFF));
		}
		if (offset + 3 < array.length) {
			value = (value << 8 | (array[offset + 3] & 0xFF));
		}
		return value;
	}
	
        /**
         * Big-endian with the first byte signed; for example, FF 10 gives -256 | 0x10, which is
         * -240.
         */
        public static final int readShort(final byte[] array, final int offset) {
		int value = array[offset];
		if (offset + 1 < array.length) {
			value = (value << 8 | (array[offset + 1] & 0xFF));
		}
		return value;
	}

	public static final String readString(final DataInputStream dataInputStream) throws Exception {
		return dataInputStream.readUTF();
	}

	/**
	 * Returns a value from 0 to count - 1, unlike randomInt, whose upper bound is inclusive.
	 */
	public static final int randomBelow(final int count) {
		return randomRange(0, count - 1);
	}

	public static final void useColor(final Graphics g, final int color) {
		g.setColor(color);
	}
	
     /**
      * Assumes every character is one frame wide; for example, a frameWidth of 8 and "123" give
      * 24.
      */
     public static final int textWidth(final byte fontIndex, final String s) {
		return Layout.fonts[fontIndex].frameWidth * s.length();
	}
	
	public static final int textWidthOf(final byte fontIndex, final int count) {
	     return Layout.fonts[fontIndex].frameWidth * count;
	}

	public static final int fontHeightOf(final byte fontIndex) {
		return Layout.fonts[fontIndex].frameHeight;
	}

	 /**
	  * The anchor bits match the Graphics constants RIGHT (8), HCENTER (1), BOTTOM (32) and
	  * VCENTER (2), applied by moving the top-left origin that drawText expects.
	  */
	 public static final void drawAligned(final Graphics g, final String s, int x, int y, final int fontIndex, final int anchor) {
		if ((anchor & 0x8) != 0x0) {
			x -= textWidth((byte)fontIndex, s);
		}
		else if ((anchor & 0x1) != 0x0) {
			x -= textWidth((byte)fontIndex, s) / 2;
		}
		
		if ((anchor & 0x20) != 0x0) {
			y -= fontHeightOf((byte)fontIndex);
		}
		else if ((anchor & 0x2) != 0x0) {
			y -= fontHeightOf((byte)fontIndex) / 2;
		}
	    drawText(g, s, x, y, fontIndex);
	}
	
	public static final void drawText(final Graphics g, final String s, int x, final int y, final int fontIndex) {
		for (int length = s.length(), i = 0; i < length; ++i) {
			char c;
			// Characters outside '*' to ':' are skipped, with neither a draw nor an advance of x.
			if ((c = s.charAt(i)) >= '*' && c <= ':') {
				byte glyph;
				// The index is the character minus '*'; for example, in font 2, '0' (48) is index
				// 6, which maps to glyph 0.
				if ((glyph = Layout.charMap[fontIndex][c - '*']) != -1) {
				fonts[fontIndex].setSequenceIndex(glyph);
					fonts[fontIndex].draw(g, x, y);
					x += fonts[fontIndex].frameWidth;
				}
				else {
					// A -1 entry falls back to the Graphics font for that one character, advancing
					// x by its measured width instead of a frame width.
					byte[] bytes = {(byte)c};
					String s2 = new String(bytes);
					g.drawString(s2, x, y, g.LEFT | g.TOP);
					x += g.getFont().stringWidth(s2);
				}
			}
		}
	}


	public static final void drawStringRaw(final Graphics g, final String s, final int x, final int y, final int anchor) {
		g.drawString(s, x, y, anchor);
	}
	
	public final void setScene(final Screen screen) {
		clearKeys();
		screen.onShow();
		scene = screen;
        screen.onHide();
	}
	
	public final void enableInput() {
	// Both flags are set so that the display change that follows (such as showing the error form)
	// does not trigger a pause in hideNotify.
	this.inputPending = true;
		this.inputEnabled = true;
	}
	
	public final void disableInput() {
	    this.inputPending = false;
		this.inputEnabled = false;
	}

	/** Ends enableInput's lock but keeps inputPending: the next hideNotify clears it instead of pausing. */
	public final void unlock() {
		this.inputEnabled = false;
	}

	 public static final void initMidi() {
		// Each array gets one slot per track name, indexed the same way as midiNames.
		players = new Player[Layout.midiNames.length];
		playerLoaded = new boolean[Layout.midiNames.length];
	}

	public static final void loadPlayer(final int track) {
		try {
			// Cleared first so that a failed load leaves the track unplayable; playMusic checks
			// this flag.
			playerLoaded[track] = false;
			// Looks in the loaded pak archives first and then in the jar, by way of openResource.
			InputStream stream = openResource(midiNames[track] + ".mid");
			players[track] = Manager.createPlayer(stream, "audio/midi");
			playerLoaded[track] = true;
		} catch (Exception ex) {
		}
	}
	
	public static final void stopMusic() 
	{
        try {
			if (currentPlayer != null) {
				currentPlayer.stop();
				currentPlayer.deallocate();
				currentPlayer = null;
				currentTrackIndex = -1;
				lastTrackIndex = -1;
			}
		} catch (Exception ex) {
		}
	}

	   public static final void playMusic(final int track, int loops) 
	{
	// Playback is refused when music is turned off, when the track is already current, when
	// trackFlags does not allow it, or when the player failed to load.
	if (!settingEnabled[0]) {
	return;
}
        if (currentTrackIndex == track) {
            return;
        }
        if (trackFlags[track] != 1) {
        return;
        }
        if (!playerLoaded[track]) {
        return;
        }
        try {
			if (currentPlayer != null) 
			{
			currentPlayer.stop();
			currentPlayer.deallocate();
			}
    // A loop count of 0 is treated as -1, which in the media API means loop without end.
    if (loops == 0) {
    loops = -1;
			}
			// While paused, the request is only recorded, and run starts it after the pause ends.
			if (Layout.paused) {
				Layout.pendingTrack = track;
				Layout.pendingLoop = loops;
			}
			else {
				currentPlayer = players[track];
				currentPlayer.setLoopCount(loops);
				currentPlayer.start();
currentTrackIndex = track;
				lastTrackIndex = track;
				lastLoopCount = loops;
			}
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Sections are read in a fixed order: prototypes, skills, items, tiles, cached item data, item
	 * definition strings and entries, tile data, then slots. Any exception silently drops
	 * everything after it.
	 */
	public static final void loadResources(final String name) {
		try {
			final InputStream resourceAsStream = "".getClass()
					.getResourceAsStream(name);
			final DataInputStream dataInputStream = new DataInputStream(
					resourceAsStream);
			// Counts read as plain bytes are signed, so a count above 127 is negative and its loop
			// runs zero times; the tile and entry counts are masked to 0 to 255.
			final byte prototypeCount = dataInputStream.readByte();
			for (byte b = 0; b < prototypeCount; ++b) {
				Prototype.readPrototype(dataInputStream);
			}
			final byte skillCount = dataInputStream.readByte();
			for (byte b2 = 0; b2 < skillCount; ++b2) {
				Skill.read(dataInputStream);
			}
			final byte itemCount = dataInputStream.readByte();
			for (byte b3 = 0; b3 < itemCount; ++b3) {
				ItemData.readItem(dataInputStream);
			}
			final int tileCount = (Tile.count = (dataInputStream.readByte() & 0xFF));
			for (int i = 0; i < tileCount; ++i) {
				Tile.readTile(dataInputStream);
			}
			final byte cacheCount = dataInputStream.readByte();
			for (byte b4 = 0; b4 < cacheCount; ++b4) {
				ItemData.loadCachedData(dataInputStream);
			}
			ItemDef.readStrings(dataInputStream);
			for (int entryCount = (dataInputStream.readByte() & 0xFF), n3 = 0; n3 < entryCount; ++n3) {
				ItemDef.readEntry(dataInputStream);
			}
			// The level byte also serves as the number of tile data blocks that follow it.
			Tile.currentLevel = dataInputStream.readByte();
			final byte currentLevel = Tile.currentLevel;
			for (byte b6 = 0; b6 < currentLevel; ++b6) {
				Tile.readTileData(dataInputStream);
			}
			final byte slotCount = dataInputStream.readByte();
			for (int k = 0; k < slotCount; ++k) {
				Slot.readSlot(dataInputStream);
			}
			dataInputStream.close();
		} catch (Exception ex) {
		}
	}
	
	 public static final void initPak() {
		// Seven pak slots, numbered 0 to 6, matching the /0.pak to /6.pak resources and the loop
		// bound in findPakData.
		pakNames = new String[7][];
		pakData = new byte[7][][];
	}

	public static final void unloadPak(final byte index) {
		try {
			pakNames[index] = null;
			pakData[index] = null;
			System.gc();
		} catch (Exception ex) {
		}
	}

	public static final void loadPak(final boolean skip, final int index) {
		if (skip) {
			return;
		}
		try {
			// A slot that is already loaded is left unchanged, so calling this twice costs
			// nothing.
			if (pakNames[index] == null) {
				pakNames[index] = null;
				InputStream resourceAsStream = null;
            
				resourceAsStream = GameMIDlet.gameScreen.getClass()
						.getResourceAsStream("/" + index + ".pak");
				final DataInputStream dataInputStream = new DataInputStream(
						resourceAsStream);
				// Layout: a short count, then count pairs of a UTF name and a short size, then the
				// data blocks in the same order. Sizes are signed shorts, so a block can hold at
				// most 32767 bytes.
				final short count = dataInputStream.readShort();
				pakNames[index] = new String[count];
				final int[] sizes = new int[count];
				for (int k = 0; k < count; ++k) {
					pakNames[index][k] = dataInputStream.readUTF();
					sizes[k] = dataInputStream.readShort();
				}
				pakData[index] = null;
				pakData[index] = new byte[pakNames[index].length][];
				for (int m = 0; m < count; ++m) {
					pakData[index][m] = new byte[sizes[m]];
					dataInputStream.readFully(pakData[index][m]);
				}
				dataInputStream.close();
			}
		} catch (Exception ex2) 
		    {
			// A partial read empties the slot so that findPakData never sees names without their
			// data.
			pakNames[index] = null;
			pakData[index] = null;
			System.gc();
		}
	}

	 public static final byte[] findPakData(final String name) {
		if (Layout.pakNames == null) {
			return null;
		}
		// Slots are searched from 0 upward and the first matching name wins, so a lower slot
		// overrides a higher one.
		for (int i = 0; i < 7; ++i) {
			if (Layout.pakNames[i] != null) {
				for (int length = Layout.pakNames[i].length, j = 0; j < length; ++j) {
					if (name.equals(Layout.pakNames[i][j])) {
						// Returns the cached array itself, so a caller that changes it alters the
						// pak contents.
						return Layout.pakData[i][j];
					}
				}
			}
		}
		return null;
	}
	
	public static final InputStream openResource(final String name) {
		byte[] packed;
		if ((packed = findPakData(name)) == null) {
			return GameMIDlet.gameScreen.getClass()
					.getResourceAsStream("/" + name);
		}
		return new ByteArrayInputStream(packed);
	}	
		
	public static final DataInputStream openDataStream(final String name) {
		return new DataInputStream(openResource(name));
		
	}

	public static final byte[] readResource(final String name) {
		try {
			byte[] packed;
			if ((packed = findPakData(name)) != null) {
				return packed;
			}
			final DataInputStream dataInputStream = new DataInputStream(GameMIDlet.gameScreen
					.getClass().getResourceAsStream("/" + name));
			final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			final byte[] buffer = new byte[4000];
			int read;
			while ((read = dataInputStream.read(buffer)) != -1) {
				byteArrayOutputStream.write(buffer, 0, read);
			}
			dataInputStream.close();
			return byteArrayOutputStream.toByteArray();
		} catch (Exception ex) {
			return null;
		}
	}
	
	 /**
	  * Copies the bytes so that the caller owns an array separate from any pak cache entry.
	  */
	 public static final byte[] readPng(final String name) {
		try {
			final byte[] source;
			if ((source = readResource(name + ".png")) == null) {
				return null;
			}
			final byte[] array = new byte[source.length];
			System.arraycopy(source, 0, array, 0, source.length);
			return array;
		} catch (final Exception ex) {
			return null;
		}
	}
	
	
	public static final byte[] readRecord(final String name, final int slot) {
		RecordStore recordStore = null;
		try {
			// The store name is the name followed by the slot number, such as "save" and 2 giving
			// "save2"; with create set to false, a missing store throws and the method returns
			// null.
			recordStore = RecordStore.openRecordStore(name + slot, false);
			return recordStore.getRecord(1);
		} catch (final Exception ex) {
			return null;
		} finally {
			closeStore(recordStore);
       }
}

	
	private static final void closeStore(final RecordStore recordStore) {
		if (recordStore == null) {
			return;
		}
		try {
			recordStore.closeRecordStore();
		}
		catch (final Exception ex) {
		}
	}

	public static final void writeRecord(final String name, final int slot, final byte[] data) {
		if (data == null) {
			return;
		}
		RecordStore recordStore = null;
		try {
			// The first record added to a new store gets ID 1, so later saves overwrite that same
			// record.
			recordStore = RecordStore.openRecordStore(name + slot, true);
			final int numRecords = recordStore.getNumRecords();
			if (numRecords == 0) {
				recordStore.addRecord(data, 0, data.length);
			} else {
				recordStore.setRecord(1, data, 0, data.length);
			}
		} catch (final Exception ex) {
		} finally {
			closeStore(recordStore);
		}
	}
		
	public final void repaintNow() {
		this.repaint();
		this.serviceRepaints();
	}
	
	public final void paint(final Graphics g) {
		if (Layout.loading) {
			return;
		}
		if (Layout.paused) {
			g.setColor(0);
			g.fillRect(0, 0, Layout.screenWidth, Layout.screenHeight);
			g.setColor(16777215);
			// Anchor 17 is HCENTER | TOP, centering the pause text 10 pixels above the middle of
			// the screen.
			g.drawString(Screen.getString(2), Layout.screenWidth >> 1, (Layout.screenHeight >> 1) - 10, 17);
			return;
		}
		if (SplashScreen.state != 2) {
			SplashScreen.paint(g);
			return;
		}
		this.scene.paint(g);
		drawMessage(g);
	}

	/** Empties the notice bar for a new level. */
	public static final void reset() {
		Layout.messages.removeAllElements();
		Layout.messageOffset = 0;
		Layout.messageCount = 0;
	}

	public static final void addMessage(final String s) {
		// When six notices are already queued, new ones are dropped rather than added.
		if (messageCount >= 6) {
			return;
		}
		++messageCount;
		Layout.messages.addElement(s);
	}

	public final void drawMessage(final Graphics g) {
		if (Layout.messages.size() > 0) {
			g.setClip(0, 0, Layout.screenWidth, Layout.screenHeight);
			final String s = (String)Layout.messages.elementAt(0);
			// The text starts at the right edge and moves 3 pixels left each frame.
			final int x = Layout.screenWidth - (int)Layout.messageOffset;
			g.setColor(3758425);
			g.fillRect(0, Layout.screenHeight - Layout.messageHeight, Layout.screenWidth, Layout.messageHeight);
			g.setColor(16777215);
			g.drawString(s, x, Layout.screenHeight - Layout.messageHeight, 20);
			Layout.messageOffset+=3;
			// The notice is removed once it has fully left the screen; for example, on a 240-pixel
			// screen, a 60-pixel string takes 100 frames.
			if ((Layout.messageOffset>=Layout.screenWidth+Layout.defaultFont.stringWidth(s))) {
				Layout.messages.removeElementAt(0);
				--messageCount;
				Layout.messageOffset = 0;
			}
		}
	}
	
	public final int mapKey(final int keyCode) {
		switch (keyCode) {
		// Codes -6 and -7 give the same bits (1024 and 2048) that commandAction presses for the
		// left and right commands.
		case -6: {
			return 1024;
		}
		case -7: {
			return 2048;
		}
		case KEY_NUM1: {
			return 64;
		}
		case KEY_NUM2: {
			return 1;
		}
		case KEY_NUM3: {
			return 128;
		}
		case KEY_NUM4: {
			return 4;
		}
		case KEY_NUM5: {
			return 16;
		}
		case KEY_NUM6: {
			return 8;
		}
		case KEY_NUM7: {
			return 256;
		}
		case KEY_NUM8: {
			return 2;
		}
		case KEY_NUM9: {
			return 512;
		}
		case KEY_STAR: {
			return 262144;
		}
		case KEY_NUM0: {
			return 32;
		}
		case KEY_POUND: {
			return 524288;
		}
		default: {
			// Keys not matched above fall back to the game action, so arrow keys share their bits
			// with 2, 8, 4, 6 and 5.
			switch (this.getGameAction(keyCode)) {
			case UP: {
				return 1;
			}
			case DOWN: {
				return 2;
			}
			case LEFT: {
				return 4;
			}
			case RIGHT: {
				return 8;
			}
			case FIRE: {
				return 16;
			}
			default: {
				return 0;
			}
			}
		}
		}
	}

public final void keyPressed(final int keyCode) {
		if (Layout.paused) {
			// While paused, only the star key is handled, and it resumes the game.
			if (keyCode == KEY_STAR) {
				Layout.paused = false;
				Layout.pendingDelay = 10;
				if (this.scene != null) {
					this.scene.onShow();
					this.scene.onHide();
				}
			}
			return;
		}
		this.pressKey(this.mapKey(keyCode));
	}

	public final void pressKey(final int key) {
		this.lastKey = key;
		this.lastKeyTime = System.currentTimeMillis();
		this.keysDown |= key;
		this.keysPressed |= key;
	}
	
	public final boolean hasKeysDown() {
		if (this.keysDown != 0) {
			return true;
		}
		return false;
	}
	
	public final void clearKeys() {
	this.keysPressed = 0;
		this.keysDown = 0;
		this.lastKey = 0;
	}
	public final boolean wasKeyPressed(final int mask) {
		final boolean pressed = (this.keysPressed & mask) != 0x0;
		// Clears the tested bits, so each press is reported once; a mask with several bits reports
		// true if any of them is set.
		this.keysPressed &= ~mask;
		return pressed;
	}
public final boolean isKeyHeld(final int key) {
		// True only while the same key has been the last one pressed for at least 300 ms and has
		// not been released.
		return this.lastKey == key && System.currentTimeMillis() - this.lastKeyTime >= 300L;
	}

	public final boolean isKeyDown(final int mask) {
		if ((this.keysDown & mask) != 0x0) {
			return true;
		}
		return false;
	}
	
	public final void keyReleased(final int keyCode) {
		this.releaseKey(this.mapKey(keyCode));
	}
public final void releaseKey(final int key) {
		if (key == this.lastKey) {
			this.lastKey = 0;
		}
		this.keysDown &= ~key;
	}
	
	public static final void log(final String s) {
		System.out.println(s);
	}

	 public static final void showError(final String s) {
		// Only the first error is shown; later calls are ignored while errorForm is set.
		if (errorForm != null) {
			return;
		}
		GameMIDlet.gameScreen.enableInput();
		errorForm = new Form("\u9519\u8bef");
		errorForm.append(s);
		final Command command = new Command("\u9000\u51fa", Command.EXIT, 1);
		errorForm.addCommand(command);
		// The exit command is neither the left nor the right command, so commandAction takes its
		// last branch and destroys the app.
		errorForm.setCommandListener(GameMIDlet.gameScreen);
		display.setCurrent(errorForm);
	}

	public final byte commandIndex(final String s) {
		// Maps the label to an action code by matching entries of the string table; strings 3, 5
		// and 69 share code 1, and an unknown label gives -1.
		if (s.equals(Screen.strings[3]) || s.equals(Screen.strings[5]) || s.equals(Screen.strings[69])) {
			return 1;
		}
		if (s.equals(Screen.strings[4])) {
			return 0;
		}
		if (s.equals(Screen.strings[6])) {
			return 2;
		}
		if (s.equals(Screen.strings[70])) {
			return 3;
		}
		return -1;
	}
	
	public final void clearCommands() {
		if (this.leftCommand != null) {
			this.removeCommand(this.leftCommand);
			this.leftCommand = null;
		}
		if (this.rightCommand != null) {
			this.removeCommand(this.rightCommand);
			this.rightCommand = null;
		}
		this.hasLeftCommand = false;
		this.hasRightCommand = false;
	}

	public final void setCommands(final String left, final String right) {
		// Resets first, so a null side ends up with no command and its has-flag stays false.
		this.clearCommands();
		if (left != null) {
			this.hasLeftCommand = true;
			this.leftAction = this.commandIndex(left);
		}
		if (right != null) {
			this.hasRightCommand = true;
			this.rightAction = this.commandIndex(right);
		}
    }

	public final void commandAction(final Command command, final Displayable displayable) {
		if (command == this.leftCommand) {
			// Soft commands are turned into the same key bits as the soft keys, so scenes read
			// them through wasKeyPressed.
			this.pressKey(1024);
		}
		else if (command == this.rightCommand) {
			this.pressKey(2048);
		}
		else {
			Layout.display.setCurrent(this);
			Screen.engine.disableInput();
			GameMIDlet.instance.destroyApp(true);
		}
	}
}
