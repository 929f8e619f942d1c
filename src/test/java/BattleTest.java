import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;

// The first battle (level 1: m1, p1, ev1), played with the keys from New game and Sortie.
@RunWith(InEmulator.class)
public class BattleTest extends Play {

	static void cursor(int x, int y) throws Exception {
		BattleScreen g = battle();
		for (int i = 0; g.cursorCol != x || g.cursorRow != y; i++) {
			assertTrue("cursor to " + x + "," + y, i < 30);
			key(g.cursorCol < x ? RIGHT : g.cursorCol > x ? LEFT : g.cursorRow < y ? DOWN : UP);
		}
	}

	/** The rows of the unit's action popup, once it shows. */
	static String[] popup() throws Exception {
		until(new Until() {
			public boolean done() throws Exception {
				return game().scene == battle().activeMenu && battle().activeMenu.state == 2;
			}
		});
		return battle().activeMenu.lines;
	}

	static int enemies() {
		return battle().countUnits(-1, -1, (byte) 2);
	}

	/** Selects the unit and moves it to the free reachable tile nearest an enemy and attacks, or waits where it is. */
	static void act(Unit u, boolean attack) throws Exception {
		BattleScreen g = battle();
		cursor(u.tileX, u.tileY);
		key(FIRE);
		int[] best = {u.tileX, u.tileY};
		int near = attack ? 99 : 0;
		for (int y = 0; y < g.mapRows; y++) {
			for (int x = 0; x < g.mapCols; x++) {
				for (int k = 0; k < g.units.size(); k++) {
					Unit e = (Unit) g.units.elementAt(k);
					int d = Math.abs(e.tileX - x) + Math.abs(e.tileY - y);
					if (g.cfgA[y][x] > 0 && (g.unitAt(x, y) == null || g.unitAt(x, y) == u) && e.owner == 2 && !e.hasFlag((byte) 1) && d < near) {
						near = d;
						best = new int[] {x, y};
					}
				}
			}
		}
		cursor(best[0], best[1]);
		key(FIRE);
		String[] actions = popup();
		if (attack && Arrays.asList(actions).contains(Screen.getString(101))) {
			Equipment gun = (Equipment) u.hand.elementAt(0);
			choose(Screen.getString(101)); // reload
			choose(gun.item.name);
			assertEquals(Unit.getCardValue(gun, 6), gun.durability);
			actions = popup();
		}
		if (attack && Arrays.asList(actions).contains(Screen.getString(23))) {
			choose(Screen.getString(23)); // attack
			choose(((Equipment) u.hand.elementAt(0)).item.name);
			key(FIRE); // the target
			scene(TradePanel.class);
			key(FIRE);
		} else {
			choose(Screen.getString(26)); // wait
		}
	}

	/** Plays the player's turns until the battle ends: each unit goes next to an enemy and attacks it, or only waits. */
	static void play(boolean attack) throws Exception {
		while (turn(attack)) {
			for (int k = 0; k < 2 && turn(attack) && enemies() > 0; k++) {
				if (unit(k).mode == 0 && !unit(k).hasFlag((byte) 1)) {
					act(unit(k), attack);
				}
			}
			assertTrue(attack || unit(2).energy + unit(3).energy == 270); // nor counters
		}
	}

	@Test
	public void winsTheFirstBattleWithTheKeysAndReturnsToTheWorldMapWithTheRewards() throws Exception {
		start();
		Layout.random = new Random() { // every strike connects, none is critical: the battle goes the same way each run
			public int nextInt() {
				return 50;
			}
		};
		int gold = Unit.gold;
		int score = unit(0).score + unit(1).score;
		play(true);
		world();
		assertTrue(seen.toString(), seen.indexOf(Screen.getString(45)) >= 0); // victory
		assertTrue(Unit.gold >= gold + 1000); // ev1's reward: 1000 gold and a repair kit
		assertEquals(2, ((Equipment) Equipment.bag.lastElement()).item.id);
		assertTrue(unit(0).score + unit(1).score > score); // experience, kept into the world map
		assertEquals(0, unit(0).mode);
		assertTrue(unit(0).hasFlag((byte) 1) && unit(0).energy == unit(0).maxEnergy);
	}

	@Test
	public void losesTheFirstBattleWhenItsUnitsOnlyWaitAndReturnsToTheTitle() throws Exception {
		BattleScreen g = start();
		play(false); // no attacks, no counters
		assertTrue(seen.toString(), seen.indexOf(Screen.getString(46)) >= 0); // defeat
		assertEquals(4, g.phase); // the title, then the main menu with its choices
		key(FIRE);
		scene(CarouselMenu.class);
	}

	@Test
	public void aTurnsActionsWithTheKeys() throws Exception {
		final BattleScreen g = start();
		final Unit ares = unit(0), lina = unit(1), enemy = unit(2);
		// '*': the next unit that can act, after the one under the cursor
		key(STAR);
		Unit first = g.unitAt(g.cursorCol, g.cursorRow);
		key(STAR);
		assertSame(first == lina ? ares : lina, g.unitAt(g.cursorCol, g.cursorRow));
		// '#': the kitbag of the unit under the cursor
		cursor(ares.tileX, ares.tileY);
		key(POUND);
		scene(KitbagScreen.class);
		key(RIGHT_SOFT);
		// select: its reach (4 moves) shows; cancel
		key(FIRE);
		assertEquals(1, g.mode);
		assertTrue(g.cfgA[8][5] > 0 && g.cfgA[8][6] == 0);
		key(RIGHT_SOFT);
		assertEquals(0, g.mode);
		// one tile, 1 AP, next to Lina
		key(FIRE);
		cursor(2, 8);
		key(FIRE);
		assertEquals(Arrays.asList(Screen.getString(98), Screen.getString(24), Screen.getString(25), Screen.getString(26)), Arrays.asList(popup()));
		assertEquals(7, ares.food);
		// a skill on itself: 2 AP and its status, which keeps the skill from being used again while it lasts
		choose(Screen.getString(98));
		choose(Skill.byId(0).name);
		popup();
		assertEquals(5, ares.food);
		assertEquals(1, ares.statuses.size());
		choose(Screen.getString(98));
		assertEquals(Arrays.asList(Skill.byId(1).name), Arrays.asList(list().lines));
		// a skill on a target (mode 7): the repair, 3 AP, on Lina; it ends Ares's action with experience
		short score = ares.score;
		choose(Skill.byId(1).name);
		assertEquals(7, g.mode);
		assertEquals(2, ares.food);
		assertSame(lina, g.unitAt(g.cursorCol, g.cursorRow));
		key(FIRE);
		until(new Until() {
			public boolean done() {
				return ares.mode == 2;
			}
		});
		assertEquals(score + 15, ares.score);
		// an item on a tile (mode 23): the grenade hits the enemy and the tiles round it
		assertTrue(turn(true));
		cursor(lina.tileX, lina.tileY);
		key(FIRE);
		key(FIRE);
		choose(Screen.getString(25));
		choose("手雷");
		assertEquals(23, g.mode);
		cursor(enemy.tileX, enemy.tileY);
		key(FIRE);
		assertEquals(100, enemy.energy);
		// both have acted: the enemy side's banner, the AI's turn, the player's again; statuses tick
		scene(TimedMessage.class);
		assertTrue(turn(true));
		assertEquals(1, g.turnCount);
		assertEquals(1, ((StatusEffect) ares.statuses.elementAt(0)).level);
		// an item on a unit: a hurt unit's repair kit gives back 30 HP
		for (int k = 0; k < 2; k++) {
			final Unit u = unit(k);
			if (!u.hasFlag((byte) 1) && u.energy < u.maxEnergy) {
				short hp = u.energy;
				cursor(u.tileX, u.tileY);
				key(FIRE);
				key(FIRE);
				choose(Screen.getString(25));
				choose(((Equipment) u.hand.elementAt(1)).item.name);
				until(new Until() {
					public boolean done() {
						return u.mode == 2;
					}
				});
				assertEquals(Math.min(u.maxEnergy, hp + 30), u.energy);
				break;
			}
		}
		// '0': battlefield saving is bought, through the payment form, which stays unpaid
		assertTrue(turn(true));
		unpaid(ZERO);
		assertFalse(BattleScreen.hasPurchase(9));
	}

	/** Opens the system menu with the left soft key (back on the battle first) and picks an entry. */
	static MenuPanel system(int label) throws Exception {
		for (int i = 0; game().scene != battle(); i++) {
			assertTrue(i < 5);
			key(RIGHT_SOFT);
		}
		key(LEFT_SOFT);
		choose(Screen.getString(label));
		Thread.sleep(500);
		return list();
	}

	@Test
	public void theSystemMenu() throws Exception {
		BattleScreen g = start();
		Unit lina = unit(1);
		// a map event cell: Lina waits on it and the repair kit there goes to the bag
		int bag = Equipment.bag.size();
		cursor(lina.tileX, lina.tileY);
		key(FIRE);
		cursor(2, 6);
		key(FIRE);
		choose(Screen.getString(26));
		assertTrue(turn(true));
		assertEquals(bag + 1, Equipment.bag.size());
		// FIRE on an empty tile opens it too
		cursor(0, 0);
		key(FIRE);
		assertTrue(Arrays.asList(list().lines).contains(Screen.getString(48)));
		key(RIGHT_SOFT);
		assertEquals("消灭全部敌人。", system(48).lines[0]); // the objective
		assertEquals(15, system(20).kind); // help
		assertNull(system(17)); // settings
		assertTrue(game().scene instanceof ItemListScreen2);
		assertTrue(system(113).lines[0].startsWith("您当前的成就")); // achievements
		assertEquals(Screen.getString(73), system(13).lines[0]); // suspend: confirm first
		assertNotNull(system(90).lines); // the paid features not bought yet
		// retry: the level starts again, with the unit back and ready
		system(47);
		key(FIRE);
		assertTrue(turn(true));
		assertEquals(2, lina.tileX);
		assertEquals(9, lina.tileY);
		assertEquals(0, lina.mode);
		// quit to the title
		system(49);
		key(FIRE);
		until(new Until() {
			public boolean done() {
				return battle().phase == 4;
			}
		});
	}
}
