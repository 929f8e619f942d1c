import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import eldato.WapPayForm;

/**
 * Plays the running game as its player does: key codes into the game's Layout, then waits for what
 * the game shows. Runs inside the emulator (InEmulator); no lambdas, as the emulator's class loader
 * can't read them.
 */
public class Play {
	public static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, LEFT_SOFT = -6, RIGHT_SOFT = -7,
			STAR = 42, POUND = 35, ZERO = 48;

	/** What a test waits for. */
	public abstract static class Until {
		public abstract boolean done() throws Exception;
		public String toString() {
			return getClass().getName();
		}
	}

	public static Layout game() throws Exception {
		until(new Until() {
			public boolean done() {
				return GameMIDlet.gameScreen != null && GameMIDlet.gameScreen.scene != null;
			}
		});
		return GameMIDlet.gameScreen;
	}

	public static BattleScreen battle() {
		return Unit.game;
	}

	/** Presses and releases a key, holding it for a few frames; then gives the game up to a second to read it. */
	public static void key(int code) throws Exception {
		Layout game = game();
		game.keyPressed(code);
		Thread.sleep(200);
		game.keyReleased(code);
		for (int i = 0; i < 10 && (game.keysPressed & game.mapKey(code)) != 0; i++) {
			Thread.sleep(100);
		}
		Thread.sleep(100);
	}

	public static void until(Until until) throws Exception {
		for (long end = System.currentTimeMillis() + 60000; !until.done(); Thread.sleep(30)) {
			if (System.currentTimeMillis() > end) {
				fail("waited in vain for " + until);
			}
		}
	}

	/** Waits until the game's current scene is of this class. */
	public static Screen scene(final Class type) throws Exception {
		until(new Until() {
			public boolean done() throws Exception {
				return type.isInstance(game().scene);
			}
			public String toString() {
				return type.getName() + " (now " + GameMIDlet.gameScreen.scene + ")";
			}
		});
		return game().scene;
	}

	/** Boots to the main menu: the sound question (its preselected answer, off), then the title. */
	public static CarouselMenu mainMenu() throws Exception {
		scene(ItemListScreen2.class);
		key(FIRE);
		return title();
	}

	/** Back to the title and on to the main menu. */
	public static CarouselMenu title() throws Exception {
		until(new Until() {
			public boolean done() {
				return battle() != null && battle().phase == 4 && battle().dialogStage == 4;
			}
		});
		key(FIRE);
		return (CarouselMenu) scene(CarouselMenu.class);
	}

	/** On the main menu, turns the ring to the entry labelled with string label and selects it. */
	public static void menu(int label) throws Exception {
		CarouselMenu menu = (CarouselMenu) scene(CarouselMenu.class);
		for (int i = 0; !menu.items[menu.selected].equals(Screen.getString(label)); i++) {
			if (i == menu.items.length) {
				fail("no main menu entry " + Screen.getString(label));
			}
			key(RIGHT);
		}
		key(FIRE);
	}

	/** Opens a paid entry with this key and leaves its payment form unpaid. */
	public static void unpaid(int key) throws Exception {
		key(key);
		Phone.waitFor("支付方式");
		assertTrue(Display.getDisplay(GameMIDlet.instance).getCurrent() instanceof WapPayForm);
		Phone.press(Command.CANCEL);
		back();
	}

	/** The game is shown again and takes keys: the form's going doesn't pause it. */
	public static void back() throws Exception {
		Phone.waitForScreen(game());
		Thread.sleep(500);
		assertFalse(Layout.paused);
	}

	/** Waits for the world map to take keys again. */
	public static BattleScreen world() throws Exception {
		final BattleScreen g = battle();
		until(new Until() {
			public boolean done() throws Exception {
				return g.phase == 11 && g.mode == 20 && game().scene == g && g.canEndTurn() && !g.busy;
			}
			public String toString() {
				return "the world map (now phase " + g.phase + ", mode " + g.mode + ", " + GameMIDlet.gameScreen.scene + ", busy " + g.busy + ")";
			}
		});
		return g;
	}

	/** Sortie from the world map (the cursor on Pilots): level 1 loads, shows its banner and starts. */
	public static BattleScreen sortie() throws Exception {
		final BattleScreen g = world();
		key(UP);
		assertEquals(4, g.lastLocation);
		key(FIRE);
		until(new Until() { // level 1 loaded, its intro banner
			public boolean done() throws Exception {
				return g.menuKind == 1 && g.phase == 39;
			}
		});
		until(new Until() {
			public boolean done() throws Exception {
				return g.phase == 11 && g.mode == 0;
			}
		});
		return g;
	}

	/** New game, the first battle won (its enemies taken off, as beaten), back on the world map with the party. */
	public static BattleScreen party() throws Exception {
		mainMenu();
		key(FIRE);
		final BattleScreen g = sortie();
		for (int i = 0; i < g.units.size(); i++) {
			Unit unit = (Unit) g.units.elementAt(i);
			if (unit.owner == 2) {
				unit.setFlag((byte) 1);
			}
		}
		until(new Until() { // the windows that wait for a key read (not menus): the battle is won and left
			public boolean done() throws Exception {
				if (game().scene instanceof MenuPanel && ((MenuPanel) game().scene).kind != 11) {
					key(FIRE);
				}
				return g.mode == 20;
			}
			public String toString() {
				return "the world map (now mode " + g.mode + ", " + GameMIDlet.gameScreen.scene + ")";
			}
		});
		return world();
	}

	/** Waits until the MIDlet has told the device it is destroyed. */
	public static void ended() throws Exception {
		final Field destroyed = MIDlet.class.getDeclaredField("destroyed");
		destroyed.setAccessible(true);
		until(new Until() {
			public boolean done() throws Exception {
				return destroyed.getBoolean(GameMIDlet.instance);
			}
		});
	}

	/** Paints the screen (null: the whole game) offscreen as the device would; returns its pixels. */
	public static int[] frame(Screen scene) throws Exception {
		int w = Layout.screenWidth, h = Layout.screenHeight;
		Image image = Image.createImage(w, h);
		if (scene == null) {
			game().paint(image.getGraphics());
		} else {
			scene.paint(image.getGraphics());
		}
		int[] rgb = new int[w * h];
		image.getRGB(rgb, 0, w, 0, 0, w, h);
		return rgb;
	}

	/** The battle's unit of this type. */
	public static Unit unit(int type) {
		return battle().findUnit((byte) type);
	}

	/** What the battle's windows showed (victory, defeat, rewards). */
	public static StringBuffer seen = new StringBuffer();

	/** New game, Sortie: the first battle, its intro closed, waiting for the player. */
	public static BattleScreen start() throws Exception {
		mainMenu();
		key(FIRE);
		BattleScreen g = sortie();
		assertTrue(turn(true));
		return g;
	}

	/**
	 * Closes windows (FIRE; a counter-weapon choice takes the first weapon, or none) until the player's side waits in
	 * mode 0; false once the battle has ended (world map or title).
	 */
	public static boolean turn(final boolean counter) throws Exception {
		final BattleScreen g = battle();
		final boolean[] over = {false};
		until(new Until() {
			public boolean done() throws Exception {
				Screen s = game().scene;
				if (g.mode == 20 || g.phase == 4) {
					return over[0] = true;
				}
				if (s == g.actionWindow && g.actionKind == 4) {
					choose(counter ? list().lines[0] : "------");
				} else if (s instanceof MenuPanel && ((MenuPanel) s).kind != 11) {
					MenuPanel m = (MenuPanel) s;
					if (m.lines != null && seen.indexOf(m.toString()) < 0) {
						seen.append(m).append(Arrays.asList(m.lines));
					}
					if (m.autoCloseTimer == -1) { // the others close by themselves
						key(FIRE);
					}
				} else if (s instanceof AttributeScreen) {
					key(FIRE);
				}
				return s == g && g.phase == 11 && g.mode == 0 && g.currentSide == 0 && g.canEndTurn() && EventScript.current > 0;
			}
		});
		return !over[0];
	}

	/** The list now shown: a popup, or the action list inside actionWindow. */
	public static MenuPanel list() throws Exception {
		Screen s = game().scene;
		return s == battle().actionWindow ? battle().actionMenu : s instanceof MenuPanel ? (MenuPanel) s : null;
	}

	/** Picks the row with this label in the list now shown, which it returns. */
	public static MenuPanel choose(final String label) throws Exception {
		until(new Until() {
			public boolean done() throws Exception {
				MenuPanel list = list();
				return list != null && list.lines != null && Arrays.asList(list.lines).contains(label) && list.state == 2;
			}
			public String toString() {
				return "a list with " + label + " (now " + GameMIDlet.gameScreen.scene + ")";
			}
		});
		MenuPanel list = list();
		int row = Arrays.asList(list.lines).indexOf(label);
		while (list.selectedIndex != row) {
			key(row < list.selectedIndex ? UP : DOWN);
		}
		key(FIRE);
		return list;
	}
}
