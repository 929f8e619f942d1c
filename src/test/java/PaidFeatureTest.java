import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Command;

import org.junit.Test;
import org.junit.runner.RunWith;

import portal.PortalServer;

// The game's paid features and its achievement upload, through the payment form against the stand-in
// server (never paid); the world map's paid places are in WorldMapTest, the form's own paths in WapPayFormTest.
@RunWith(InEmulator.class)
public class PaidFeatureTest extends Play {

	/** The payment form shows this offer; by SMS it asks for price / 100 messages at 1元; then it is left unpaid. */
	private static void refuse(String offer, int price) throws Exception {
		Phone.waitFor(offer);
		Phone.press(Command.OK);
		Phone.waitFor("支付失败，请选择其他方式支付:");
		Phone.choose("支付失败，请选择其他方式支付:", 1);
		Phone.press(Command.OK);
		Phone.waitFor("你需要发送" + price / 100 + "条短信，资费1元/条");
		Phone.press(Command.CANCEL);
		Phone.waitFor("付费失败");
		Phone.press(Command.CANCEL);
		back();
	}

	/** The game is shown again and takes keys: the form's going doesn't pause it. */
	private static void back() throws Exception {
		Phone.waitForScreen(game());
		Thread.sleep(500);
		assertFalse(Layout.paused);
	}

	/** New game, Sortie, the first battle waiting for the player's keys. */
	private static BattleScreen ready() throws Exception {
		mainMenu();
		key(FIRE);
		final BattleScreen g = sortie();
		for (int i = 0; i < 2; i++, Thread.sleep(1000)) { // ready, and still so once the story had time to speak
			until(new Until() {
				public boolean done() throws Exception {
					if (game().scene instanceof MenuPanel) {
						key(FIRE);
					}
					return game().scene == g && g.phase == 11 && g.mode == 0 && g.currentSide == 0 && g.canEndTurn() && g.flagM;
				}
			});
		}
		return g;
	}

	/** Picks the row labelled with string label in the list now shown, which it returns. */
	private static MenuPanel pick(final int label) throws Exception {
		until(new Until() {
			public boolean done() throws Exception {
				return game().scene instanceof MenuPanel && ((MenuPanel) game().scene).state == 2
						&& Arrays.asList(((MenuPanel) game().scene).lines).contains(Screen.getString(label));
			}
		});
		MenuPanel list = (MenuPanel) game().scene;
		while (!list.lines[list.selectedIndex].equals(Screen.getString(label))) {
			key(DOWN);
		}
		key(FIRE);
		return list;
	}

	@Test
	public void sortieAfterTheFirstBattleOffersAllLevelsForFourYuanAndUnpaidStaysOnTheMap() throws Exception {
		PortalServer server = Phone.server(0);
		BattleScreen g = party();
		assertEquals(1, g.playerLevel);
		assertEquals(4, g.lastLocation);
		key(FIRE);
		refuse("4元(400拉币)开通所有关卡，共10个剧情关卡，永久有效！是否支付？", 400);
		assertSame(g, world());
		assertEquals(1, g.menuKind);
		server.http.stop(0);
	}

	@Test
	public void keyZeroOffersTheBattlefieldSaveAndTheBattleMenuSellsFullApOnlyWhenPaidAndOnce() throws Exception {
		PortalServer server = Phone.server(0);
		BattleScreen g = ready();
		key(ZERO);
		Phone.waitFor("2元(200拉币)永久开通战场保存功能，是否支付？");
		Phone.press(Command.CANCEL);
		back();
		Unit unit = (Unit) g.units.lastElement(); // the player's
		unit.food = 0;
		key(LEFT_SOFT);
		assertTrue(Arrays.asList(pick(90).lines).contains(Screen.getString(13))); // no battlefield save yet
		pick(79);
		refuse("1元(100拉币)使所有队员AP加到最大，是否支付？", 100);
		assertEquals(0, unit.food);
		// paid, by the test's answers
		Phone.Answer.on(server, "/gs/chargecheck.do", Integer.valueOf(2), "enough", "10001", Integer.valueOf(500));
		Phone.Answer.on(server, "/gs/chargeuse.do", Integer.valueOf(0));
		key(LEFT_SOFT);
		pick(90);
		pick(79);
		Phone.waitFor("1元(100拉币)使所有队员AP加到最大，是否支付？");
		Phone.choose("支付方式", 0);
		Phone.press(Command.OK);
		Phone.waitFor("付费成功");
		Phone.press(Command.OK);
		back();
		assertEquals(Unit.getStat(unit, (byte) 9), unit.food);
		assertFalse(BattleScreen.hasPurchase(6)); // used up: bought again next time
		server.http.stop(0);
	}

	@Test
	public void anAchievementGoesUpFromTheBattleMenu() throws Exception {
		PortalServer server = Phone.server(0);
		ready();
		key(LEFT_SOFT);
		pick(113);
		key(FIRE);
		Phone.waitFor("乐游ID用于记录您的成就");
		Phone.press(Command.OK);
		Phone.waitFor("您的成就已上传!");
		Phone.press(Command.OK);
		back();
		server.http.stop(0);
	}
}
