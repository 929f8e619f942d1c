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
		BattleScreen g = start();
		key(ZERO);
		Phone.waitFor("2元(200拉币)永久开通战场保存功能，是否支付？");
		Phone.press(Command.CANCEL);
		back();
		Unit unit = (Unit) g.units.lastElement(); // the player's
		unit.food = 0;
		key(LEFT_SOFT);
		assertTrue(Arrays.asList(choose(Screen.getString(90)).lines).contains(Screen.getString(13))); // no battlefield save yet
		choose(Screen.getString(79));
		refuse("1元(100拉币)使所有队员AP加到最大，是否支付？", 100);
		assertEquals(0, unit.food);
		// paid, by the test's answers
		Phone.Answer.on(server, "/gs/chargecheck.do", Integer.valueOf(2), "enough", "10001", Integer.valueOf(500));
		Phone.Answer.on(server, "/gs/chargeuse.do", Integer.valueOf(0));
		key(LEFT_SOFT);
		choose(Screen.getString(90));
		choose(Screen.getString(79));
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
		start();
		key(LEFT_SOFT);
		choose(Screen.getString(113));
		key(FIRE);
		Phone.waitFor("乐游ID用于记录您的成就");
		Phone.press(Command.OK);
		Phone.waitFor("您的成就已上传!");
		Phone.press(Command.OK);
		back();
		server.http.stop(0);
	}
}
