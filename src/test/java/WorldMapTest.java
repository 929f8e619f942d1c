import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import eldato.WapPayForm;

// New game, the world map (phase 11, mode 20, driven by world.e) and its places, on the shipped data.
@RunWith(InEmulator.class)
public class WorldMapTest extends Play {

	/** Waits for this screen to be shown (again). */
	private static void at(final Screen screen) throws Exception {
		until(new Until() {
			public boolean done() throws Exception {
				return game().scene == screen;
			}
			public String toString() {
				return screen + " (now " + GameMIDlet.gameScreen.scene + ")";
			}
		});
	}

	@Test
	public void newGameOpensThePlacesAndSortieStartsTheFirstBattle() throws Exception {
		mainMenu();
		key(FIRE);
		BattleScreen g = world();
		for (int i = 0; i < 5; i++) {
			assertEquals(1, Slot.slots[i].slotFlag);
		}
		assertEquals(0, g.lastLocation);
		key(FIRE); // no pilots before the first battle: MenuScreen shows no list
		assertSame(g, world());
		key(RIGHT_SOFT); // quit? (no)
		assertTrue(g.titleConfirm != null);
		key(RIGHT_SOFT);
		world();
		sortie();
		assertEquals(4, g.units.size()); // the party and the enemies of p1
	}

	@Test
	public void pilotsListTheKitbagSkillPointsOnlyWhenPaidAndAttributesSpendThem() throws Exception {
		BattleScreen g = party();
		assertEquals(6000, Unit.gold);
		key(DOWN);
		key(FIRE);
		MenuScreen pilots = (MenuScreen) scene(MenuScreen.class);
		assertEquals(2, pilots.items.length);
		key(FIRE);
		Screen menu = scene(MenuPanel.class);
		final Unit pilot = g.selectedUnit2;
		assertSame(pilots.items[0], pilot);
		key(FIRE);
		KitbagScreen kitbag = (KitbagScreen) scene(KitbagScreen.class);
		key(RIGHT);
		key(RIGHT);
		key(RIGHT);
		assertEquals(3, kitbag.currentTab);
		assertEquals(pilot.hand.size(), kitbag.itemCount);
		key(FIRE); // the item's description
		scene(MenuPanel.class);
		key(RIGHT_SOFT);
		at(kitbag);
		key(RIGHT_SOFT);
		at(menu);
		key(DOWN);
		key(DOWN);
		unpaid(FIRE);
		assertEquals(0, pilot.minX);
		WapPayForm.putBalance("3", 200); // paid, by the test
		key(FIRE);
		back();
		until(new Until() {
			public boolean done() {
				return pilot.minX == 10;
			}
		});
		at(menu);
		key(UP);
		key(FIRE);
		AttributeScreen attributes = (AttributeScreen) scene(AttributeScreen.class);
		byte melee = pilot.stats[5];
		key(RIGHT);
		key(RIGHT);
		key(LEFT);
		assertEquals(melee, pilot.stats[5]);
		key(FIRE);
		key(FIRE);
		at(menu);
		assertEquals(melee + 1, pilot.stats[5]);
		assertEquals(9, pilot.minX);
		// the list without a title, in a style other than 0 and 1, draws portrait rows
		frame(new MenuScreen((byte) 2, null, g));
		Phone.waitForDrawn(pilot.unitType.name + "\n" + (pilot.turn + 1) + "\u7ea7");
	}

	@Test
	public void hangarUpgradesWithinTheGoldBuysSellsStoresDepositsAndPaintsOnlyPaid() throws Exception {
		BattleScreen g = party();
		key(DOWN);
		key(DOWN);
		key(FIRE);
		scene(MenuScreen.class);
		key(FIRE);
		Screen menu = scene(MenuPanel.class);
		Unit mech = g.selectedUnit2;
		short energy = mech.maxEnergy;
		// Upgrade: the frame, three levels cost 14000 of the 6000 held, two levels 6000
		key(DOWN);
		key(FIRE);
		key(FIRE);
		UpgradePanel upgrade = (UpgradePanel) scene(UpgradePanel.class);
		key(RIGHT);
		key(RIGHT);
		key(RIGHT);
		key(FIRE);
		at(upgrade);
		assertEquals(0, mech.moveLeft);
		key(LEFT);
		key(FIRE);
		key(FIRE);
		until(new Until() {
			public boolean done() {
				return Unit.gold == 0;
			}
		});
		assertEquals(2, mech.moveLeft);
		assertTrue(mech.maxEnergy > energy);
		key(RIGHT_SOFT);
		key(RIGHT_SOFT);
		// Equipment, on the weapon row: buying needs gold
		key(UP);
		key(FIRE);
		EquipmentPanel equipment = (EquipmentPanel) scene(EquipmentPanel.class);
		Equipment sword = (Equipment) mech.hand.elementAt(0);
		key(FIRE);
		key(FIRE);
		ItemListScreen shop = (ItemListScreen) scene(ItemListScreen.class);
		key(FIRE);
		at(shop);
		assertSame(sword, mech.hand.elementAt(0));
		key(RIGHT_SOFT);
		at(equipment);
		// sell it for half its price
		key(FIRE);
		key(DOWN);
		key(FIRE);
		key(FIRE);
		at(equipment);
		assertEquals(sword.item.price / 2, Unit.gold);
		assertEquals(-1, mech.hand.indexOf(sword));
		// the empty weapon row takes the warehouse's repair kit
		assertEquals(1, Equipment.bag.size());
		key(FIRE);
		key(DOWN);
		key(FIRE);
		key(FIRE);
		at(equipment);
		assertEquals(0, Equipment.bag.size());
		assertEquals(2, mech.hand.size());
		// deposit a bag row's kit, then buy another in place of the one left (200 of the 400 held)
		key(DOWN);
		key(DOWN);
		assertEquals(EquipmentPanel.bagStart, equipment.selectedIndex);
		key(FIRE);
		key(DOWN);
		key(DOWN);
		key(DOWN);
		key(FIRE);
		at(equipment);
		assertEquals(1, Equipment.bag.size());
		key(FIRE);
		key(FIRE);
		key(FIRE);
		at(equipment);
		assertEquals(200, Unit.gold);
		assertEquals(2, Equipment.bag.size());
		assertEquals(1, mech.hand.size());
		// Paint: unpaid, nothing; paid by the test, the scheme's palette recolours the player's sheet
		key(RIGHT_SOFT);
		at(menu);
		key(DOWN);
		key(DOWN);
		key(FIRE);
		key(DOWN);
		key(DOWN);
		unpaid(FIRE);
		assertEquals(0, g.playerRank);
		WapPayForm.putBalance("4", 200);
		key(FIRE);
		back();
		at(menu);
		assertEquals(2, g.playerRank);
		int[] pixel = new int[1];
		Assets.getImage(0, g.playerRank, 0).getRGB(pixel, 0, 1, 0, 0, 1, 1);
		assertEquals(0xEBEBEB, pixel[0] & 0xFFFFFF);
		// gold, unpaid: nothing
		key(DOWN);
		unpaid(FIRE);
		assertEquals(200, Unit.gold);
	}

	@Test
	public void trainingStaysUnpaidSaveLoadOpensItsListAndRightSoftQuitsToTheTitle() throws Exception {
		BattleScreen g = party();
		key(UP);
		key(FIRE);
		ItemListScreen2 saves = (ItemListScreen2) scene(ItemListScreen2.class);
		assertEquals(Slot.getName((byte) 3), saves.title);
		key(RIGHT_SOFT);
		world();
		key(UP);
		key(FIRE);
		ItemListScreen2 training = (ItemListScreen2) scene(ItemListScreen2.class);
		unpaid(FIRE);
		assertSame(training, game().scene);
		assertEquals(1, g.menuKind);
		key(RIGHT_SOFT);
		world();
		key(RIGHT_SOFT);
		key(FIRE);
		until(new Until() {
			public boolean done() {
				return battle().phase == 4;
			}
		});
	}
}
