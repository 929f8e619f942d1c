import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;

import eldato.WapPayForm;

/** Saving and loading: the slots of the world map's Save/Load place, suspend and Continue, the records. */
@RunWith(InEmulator.class)
public class SaveTest extends Play {

	/** At the world map: opens the Save/Load place and the slot list of one of its entries. */
	private static ItemListScreen2 slots(boolean load) throws Exception {
		while (battle().lastLocation != 3) {
			key(UP);
		}
		key(FIRE);
		assertEquals(Slot.getName((byte) 3), ((ItemListScreen2) scene(ItemListScreen2.class)).title);
		if (load) {
			key(DOWN);
		}
		key(FIRE);
		return (ItemListScreen2) scene(ItemListScreen2.class);
	}

	/** From the battle's system menu: the suspend entry, confirmed; its progress bar shows while it saves. */
	private static void suspend(int label) throws Exception {
		key(LEFT_SOFT);
		choose(Screen.getString(label));
		key(FIRE);
		saving();
	}

	/** The save's progress bar (phase 17), held still for a look, until it is full. */
	private static void saving() throws Exception {
		final BattleScreen g = battle();
		Layout.paused = true;
		assertEquals(17, g.phase);
		int[] rgb = frame(g);
		assertEquals(0x006ECC, rgb[(g.centerY + 12) * Layout.screenWidth + (Layout.screenWidth - 100 >> 1) - 2] & 0xFFFFFF);
		Layout.paused = false;
		until(new Until() {
			public boolean done() {
				return g.phase != 17;
			}
		});
	}

	@Test
	public void savingInASlotWritesItAndShowsItsLabelAndSettingsWhileEmptySlotsStayEmpty() throws Exception {
		BattleScreen g = party();
		ItemListScreen2 list = slots(false);
		assertSame(ItemListScreen2.activeSub, list);
		assertEquals(Screen.getString(65), list.title);
		key(DOWN);
		key(FIRE); // an empty slot saves at once
		saving();
		assertSame(list, game().scene);
		assertTrue(BattleScreen.mapNames[1].startsWith(Slot.getName((byte) 4) + "\n"));
		assertEquals(Slot.getName((byte) 4), list.itemNames[1]);
		assertEquals(Screen.getString(7), list.itemDetails[0]);
		assertEquals(-1, BattleScreen.saveData1[0]);
		assertTrue(BattleScreen.saveData1[1] != -1);
		assertNull(Layout.readRecord("jijia", 2));
		frame(list);
		// The slot table is written with it, and reads back as it was.
		byte[] settings = Layout.readRecord("jijia", 0);
		assertArrayEquals(BattleScreen.saveSettings(), settings);
		BattleScreen.mapNames[1] = "";
		BattleScreen.saveData1[1] = -1;
		BattleScreen.loadSettings(settings);
		assertArrayEquals(settings, BattleScreen.saveSettings());
		// An occupied slot asks first.
		key(FIRE);
		key(FIRE);
		saving();
		key(RIGHT_SOFT);
		key(RIGHT_SOFT);
		world();
		// The load list: the empty slot can't be loaded.
		Unit.gold = 1;
		list = slots(true);
		key(FIRE);
		assertSame(list, game().scene);
		assertEquals(1, Unit.gold);
	}

	@Test
	public void loadingASlotAtTheWorldMapOrFromTheMainMenuBringsItsWorldBackAndPlayGoesOn() throws Exception {
		BattleScreen g = party();
		slots(false);
		key(FIRE);
		saving();
		key(RIGHT_SOFT);
		key(RIGHT_SOFT);
		world();
		byte[] slot = Layout.readRecord("jijia", 2);
		Unit pilot = (Unit) g.units.elementAt(0);
		byte melee = pilot.stats[5];
		// Play changes the world: gold, the warehouse, a place, a pilot, the world script.
		Unit.gold = 1;
		Equipment.bag.removeAllElements();
		Slot.slots[2].slotFlag = 0;
		pilot.stats[5] = 99;
		EventScript.current = 0;
		slots(true);
		key(FIRE);
		world();
		assertArrayEquals(slot, g.saveState(true));
		assertEquals(6000, Unit.gold);
		assertEquals(1, Equipment.bag.size());
		assertEquals(1, Slot.slots[2].slotFlag);
		assertEquals(2, g.units.size());
		assertEquals(melee, ((Unit) g.units.elementAt(0)).stats[5]);
		assertEquals(1, EventScript.current);
		// Quit to the title; the main menu's Load.
		key(RIGHT_SOFT);
		key(FIRE);
		title();
		Unit.gold = 1;
		menu(15);
		ItemListScreen2 list = (ItemListScreen2) scene(ItemListScreen2.class);
		assertEquals(Slot.getName((byte) 4), list.itemNames[0]);
		key(FIRE);
		world();
		assertArrayEquals(slot, g.saveState(true));
		while (g.lastLocation != 0) {
			key(UP);
		}
		key(FIRE); // the pilots are back
		assertEquals(2, ((MenuScreen) scene(MenuScreen.class)).items.length);
	}

	@Test
	public void suspendingInBattleWritesJijia1AndContinueAppearsAndBringsTheBattleBack() throws Exception {
		CarouselMenu menu = mainMenu();
		assertEquals(Screen.getString(16), menu.items[0]); // no Continue
		key(FIRE);
		BattleScreen g = sortie();
		turn(true);
		// One unit moves and waits.
		Unit moved = g.unitAt(2, 9);
		key(FIRE);
		key(UP);
		key(UP);
		key(FIRE);
		choose(Screen.getString(26));
		turn(true);
		assertSame(moved, g.unitAt(2, 7));
		WapPayForm.putBalance("9", 200); // battlefield save, paid by the test
		suspend(94);
		turn(true);
		byte[] suspended = Layout.readRecord("jijia", 1);
		assertEquals(1, Layout.readRecord("jijia", 0)[11]); // Continue, from the next start on
		// Back to the title: Continue is there now.
		key(LEFT_SOFT);
		choose(Screen.getString(49));
		key(FIRE);
		menu = title();
		assertEquals(Screen.getString(14), menu.items[0]);
		key(FIRE);
		turn(true);
		assertArrayEquals(suspended, g.saveState(false));
		assertEquals(1, g.menuKind);
		assertEquals(4, g.units.size());
		moved = g.unitAt(2, 7);
		assertTrue(moved.mode != 0);
		assertEquals(1, g.roundCount);
		assertEquals(1, EventScript.current); // the intro is over
		// Play goes on: the waiting unit has acted, the other one moves.
		key(FIRE);
		assertEquals(0, g.mode);
		key(LEFT);
		key(DOWN);
		key(FIRE);
		until(new Until() {
			public boolean done() {
				return battle().mode == 1;
			}
		});
	}

	@Test
	public void saveAndQuitWritesJijia1ThenClosesTheGameOnOk() throws Exception {
		start();
		suspend(13);
		MenuPanel closing = (MenuPanel) scene(MenuPanel.class);
		assertEquals("请按确定键关闭游戏！", closing.lines[0]);
		assertTrue(Layout.readRecord("jijia", 1).length > 0);
		assertTrue(BattleScreen.debugMode);
		key(FIRE);
		ended();
	}

	@Test
	public void aScriptsSaveStepEndsTheLevelOnTheWorldMapAsAClearedGame() throws Exception {
		BattleScreen g = start();
		EventScript script = new EventScript();
		script.steps = new ScriptStep[] { ScriptStep.read(new DataInputStream(new ByteArrayInputStream(new byte[] { 0, 1, 55 })), script) };
		EventScript.scripts[EventScript.current] = script;
		world();
		assertEquals(0x10, g.eventFlags & 0x10);
		assertEquals(2, g.units.size());
		assertEquals(1, EventScript.current); // the world script waits for a sortie again
		ItemListScreen2 list = slots(false);
		key(FIRE);
		saving();
		assertEquals(Screen.getString(8), list.itemNames[0]);
	}
}
