/*
 * Boots the game in the emulator and exercises the main menu: the loader's progress bar and the
 * sound question, the help, about and info pages, settings and their record, exit confirmation,
 * the portal entry and pause on hide. The last tests call drawing helpers directly (notice bar,
 * sprite alignment, text panel) once the game is up. Screens are reached with the Play helpers and
 * checked through scene fields or through pixels read back with frame; shows polls until a panel's
 * wrapped lines join to an expected string.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Boot, the main menu's own entries, pause and resume. */
@RunWith(InEmulator.class)
public class MainMenuTest extends Play {

	@Test
	public void bootLoadsWithItsProgressShownThenAsksAboutSound() throws Exception {
		// Before any key the first scene is the sound question, with item string 11 preselected.
		ItemListScreen2 question = (ItemListScreen2) scene(ItemListScreen2.class);
		assertEquals(Screen.getString(0), question.title);
		assertEquals(Screen.getString(11), question.items[question.selectedIndex]);
		// Phase 38 is still painted by the loader, its bar as full as initialize's last report.
		BattleScreen game = battle();
		// Phase 38 still belongs to the loader, so its progress bar can be read from the frame.
		assertEquals(38, game.phase);
		int[] rgb = frame(game);
		// Index of the bar's left end in the row-major frame: row centerY + 16, column centerX -
		// 50.
		int at = (game.centerY + 16) * Layout.screenWidth + game.centerX - 50;
		// Pixel 99 from that end is still fill colour and pixel 100 is not, so all 100 pixels of
		// the bar are filled.
		assertEquals(0xbde55e, rgb[at + 99] & 0xFFFFFF);
		assertEquals(0x505050, rgb[at + 100] & 0xFFFFFF);
		// Both bitmap fonts are loaded, with a glyph for every character they map.
		for (int font = 0; font < 2; font++) {
			// Passes only if drawText gets through every listed character in fonts 0 and 1 without
			// throwing.
			Layout.drawText(Image.createImage(200, 20).getGraphics(), "*+,-./0123456789:", 0, 0, font);
		}
		frame(null);
	}

	@Test
	public void helpPagesTurnWithTheArrowsAboutAndInfoShowTheirText() throws Exception {
		mainMenu();
		// The menu's OK soft key, bottom left.
		assertEquals(0x465a78, frame(null)[Layout.screenWidth * (Layout.screenHeight - 1)] & 0xFFFFFF);
		menu(20);
		BattleScreen game = battle();
		// Help opens on string 53 and RIGHT turns to 54, which the list labels as page 2 of 8.
		shows(game.pageText, 53);
		key(RIGHT);
		shows(game.pageText, 54);
		assertEquals(Screen.getString(20) + " 2/8", game.pageList.lines[game.pageList.selectedIndex]);
		key(LEFT);
		// Two LEFT steps from page 2 pass page 1 and wrap round to page 8, string 60 (53 + 7).
		key(LEFT);
		shows(game.pageText, 60);
		frame(null);
		key(RIGHT_SOFT);
		// Entry 18 shows string 52 and entry 96 shows 97, each closed with the right soft key.
		menu(18);
		shows(game.pageText, 52);
		frame(null);
		key(RIGHT_SOFT);
		menu(96);
		shows(game.pageText, 97);
		key(RIGHT_SOFT);
		scene(CarouselMenu.class);
	}

	@Test
	public void settingsStartAndStopTheMusicAndAreKeptInRecordJijia0() throws Exception {
		mainMenu();
		final StringBuffer calls = new StringBuffer();
		// Player proxy in slot 0 records each method name called on it and returns null, so the
		// later assertion sees the order in which the game drives the music.
		Layout.players[0] = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] { Player.class },
				new InvocationHandler() {
					public Object invoke(Object player, Method method, Object[] args) {
						calls.append(method.getName()).append(' ');
						return null;
					}
				});
		Layout.playerLoaded[0] = true;
		menu(17);
		ItemListScreen2 settings = (ItemListScreen2) scene(ItemListScreen2.class);
		assertEquals(Screen.getString(1), settings.items[1]);
		// FIRE toggles the first entry on, DOWN and FIRE toggle the second off, and the right soft
		// key leaves with the record written.
		key(FIRE);
		key(DOWN);
		key(FIRE);
		key(RIGHT_SOFT);
		scene(CarouselMenu.class);
		assertTrue(Layout.settingEnabled[0]);
		assertFalse(Layout.settingEnabled[1]);
		assertEquals(0, Layout.currentTrackIndex);
		// Byte 0 of record 0 in store jijia is 5 here and 4 once setting 0 is off again, and
		// loadSettings turns 4 into only setting 2 on, so byte 0 holds setting i in bit i (5 =
		// 0b101: settings 0 and 2).
		assertArrayEquals(new byte[] { 5, -1, 0, 0, 0, 0, -1, 0, 0, 0, 0, 0, 0 }, Layout.readRecord("jijia", 0));
		menu(17);
		key(FIRE);
		key(RIGHT_SOFT);
		scene(CarouselMenu.class);
		// Turning the music on called setLoopCount and start; turning it off called stop and
		// deallocate.
		assertEquals("setLoopCount start stop deallocate ", calls.toString());
		assertEquals(4, Layout.readRecord("jijia", 0)[0]);
		// The next start reads the record back over the defaults.
		Layout.settingEnabled[1] = true;
		BattleScreen.loadSettings(Layout.readRecord("jijia", 0));
		assertArrayEquals(new boolean[] { false, false, true }, Layout.settingEnabled);
	}

	@Test
	public void exitAsksFirstThenEndsTheMidlet() throws Exception {
		mainMenu();
		menu(19);
		// Exit first shows a panel of string 44 formatted with string 19 and an empty string; the
		// right soft key cancels back to the carousel, FIRE confirms and the MIDlet ends.
		shows((MenuPanel) scene(MenuPanel.class), Screen.formatString(44, new String[] { Screen.getString(19), "" }));
		key(RIGHT_SOFT);
		scene(CarouselMenu.class);
		menu(19);
		scene(MenuPanel.class);
		key(FIRE);
		ended();
	}

	@Test
	public void portalEntryHandsTheSavedAccountToThePlatformAndEnds() throws Exception {
		mainMenu();
		// An account the pay form saved earlier: record 2 of its store.
		Class.forName("eldato.WapPayForm");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Saved account layout: user name, password, then two booleans, written as record 2.
		out.writeUTF("u7");
		out.writeUTF("p7");
		out.writeBoolean(false);
		out.writeBoolean(false);
		RecordStore store = RecordStore.openRecordStore("wappay_gil_api", false);
		store.setRecord(2, bytes.toByteArray(), 0, bytes.size());
		store.closeRecordStore();
		final String[] request = new String[1];
		// The device's side of MIDlet.platformRequest (the emulator only logs the address).
		ClassLoader emulator = MIDlet.class.getClassLoader();
		// The test's classes come from the MIDlet loader, so the emulator's bridge is reached
		// through MIDlet's own loader, the one the game's calls go through.
		Class bridge = emulator.loadClass("org.microemu.MIDletBridge"), type = emulator.loadClass("org.microemu.MicroEmulator");
		final Object device = bridge.getMethod("getMicroEmulator").invoke(null);
		// The proxy notes the address given to platformRequest and forwards every call to the real
		// emulator object, so the emulator keeps working.
		bridge.getMethod("setMicroEmulator", type).invoke(null, Proxy.newProxyInstance(emulator, new Class[] { type },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
						if (method.getName().equals("platformRequest")) {
							request[0] = (String) args[0];
						}
						return method.invoke(device, args);
					}
				}));
		menu(89);
		ended();
		// The portal address carries the game code and the user name and password saved in record
		// 2.
		assertEquals("http://www.portal.example/wap/home/userindex.do?gamecode=0B13&userName=u7&passWord=p7", request[0]);
	}

	@Test
	public void hidingTheCanvasPausesAndStarResumes() throws Exception {
		final CarouselMenu menu = mainMenu();
		// Showing another Displayable hides the canvas; the wait ends once Layout.paused is set.
		Display.getDisplay(GameMIDlet.instance).setCurrent(new Form(""));
		until(new Until() {
			public boolean done() {
				return Layout.paused;
			}
		});
		int[] rgb = frame(null);
		// The pause screen is black in the top-left pixel and has at least one white pixel in the
		// middle third of the frame.
		assertEquals(0, rgb[0] & 0xFFFFFF);
		boolean text = false;
		for (int i = rgb.length / 3; i < rgb.length * 2 / 3; i++) {
			text |= (rgb[i] & 0xFFFFFF) == 0xFFFFFF;
		}
		assertTrue(text);
		Display.getDisplay(GameMIDlet.instance).setCurrent(game());
		// While paused, RIGHT leaves the carousel selection at 0; STAR resumes and the next RIGHT
		// moves it to 1.
		key(RIGHT);
		Thread.sleep(300);
		assertEquals(0, menu.selected);
		key(STAR);
		key(RIGHT);
		until(new Until() {
			public boolean done() {
				return menu.selected == 1;
			}
		});
	}

	@Test
	public void theNoticeBarShowsEachNoticeAfterSixHaveScrolledAway() throws Exception {
		mainMenu();
		Layout.paused = true; // the bar is drawn here alone
		Graphics g = Image.createImage(1, 1).getGraphics();
		// Seven notices, each drained by drawing until the queue is empty before the next is
		// added, so the queue holds exactly one each time.
		for (int i = 0; i < 7; i++) {
			Layout.addMessage("notice " + i);
			assertEquals(1, Layout.messages.size());
			while (Layout.messages.size() > 0) {
				game().drawMessage(g);
			}
		}
		Layout.paused = false;
	}

	@Test
	public void spritesAlignToTheVerticalCentreAndFlippedToTheOtherEdge() throws Exception {
		game();
		Sprite sprite = Sprite.create("q"), flipped = new Sprite(sprite, 2);
		// Flag 2 centres vertically: an area 10 taller than the sprite gives y = 10 / 2 = 5.
		sprite.align(2, sprite.width, sprite.height + 10);
		assertEquals(5, sprite.y);
		// The flipped copy with flag 16 sits at the other edge: y = (height + 10) - height = 10.
		flipped.align(16, flipped.width, flipped.height + 10);
		assertEquals(10, flipped.y);
	}

	@Test
	public void aScrollingTextPanelInsetsItsTextByItsHeaderIconOnce() throws Exception {
		game();
		Sprite icon = Sprite.create("q");
		MenuPanel panel = new MenuPanel((byte) 10, 0, 15);
		// Four text lines in a 40-high panel make it scrollable, and the inset equals one icon
		// width, not two.
		panel.setTitledText(icon, null, "1\n2\n3\n4", Layout.screenWidth, 40, (byte) 3);
		assertTrue(panel.scrollable);
		assertEquals(icon.width, panel.leftInset);
	}

	/**
	 * Looks the expected text up by its string index.
	 */
	private static void shows(MenuPanel panel, int string) throws Exception {
		shows(panel, Screen.getString(string));
	}

	/** Waits until the panel shows the text (its wrapped lines joined). */
	private static void shows(final MenuPanel panel, final String text) throws Exception {
		until(new Until() {
			public boolean done() {
				StringBuffer shown = new StringBuffer();
				for (int i = 0; i < panel.lines.length; i++) {
					shown.append(panel.lines[i]);
				}
				// Wrapped lines lose the newlines, so they are removed from the expected text
				// before comparing.
				return shown.toString().equals(text.replace("\n", ""));
			}
			// Lets the Until describe itself by the expected text.
			public String toString() {
				return text;
			}
		});
	}
}
