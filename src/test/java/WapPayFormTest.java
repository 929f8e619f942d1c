/*
 * Runs WapPayForm's payment and achievement entries on a background Call thread while the test
 * thread works the emulator's current form with Phone's helpers: pressing commands, choosing
 * options, typing fields and waiting for expected texts. Each test first starts a PortalServer on
 * a free port and points the HTTP proxy at it. Answer.on can replace single server paths with
 * fixed binary replies. The Call's result holds the entry's boolean outcome, read once the form
 * has been left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.junit.runner.RunWith;

import eldato.WapPayForm;
import portal.PortalServer;

// The payment form against the stand-in server, which refuses every payment: each path ends unpaid.
@RunWith(InEmulator.class)
public class WapPayFormTest extends Phone {

	/**
	 * Returns only once the first form shows "支付方式", so the caller's next press reaches that form.
	 * Product "4" and amount 200 are what hasBalance checks afterwards.
	 */
	private static Call pay() throws Exception {
		Call pay = new Call() {
			protected Object call() throws Exception {
				return Boolean.valueOf(WapPayForm.runPayment(midlet(), new Form("game"), "Unlock", "G1", "4", "0", 200));
			}
		}.go();
		waitFor("支付方式");
		return pay;
	}

	private static void unpaid(Call pay) throws Exception {
		// result() waits up to a minute for the payment thread; if it still runs, it returns
		// "still running" and the assertion fails.
		press(Command.CANCEL);
		assertEquals(Boolean.FALSE, pay.result());
		assertFalse(WapPayForm.hasBalance("4", 200));
	}

	@Test
	public void payByPhoneRegistersAndEndsUnpaidAfterTheTopUpsAndTheSms() throws Exception {
		// Port 0 lets the system pick a free port; server() reads back the bound port for the
		// proxy.
		PortalServer server = server(0);
		Call pay = pay();
		press(Command.OK);
		waitFor("支付失败，请选择其他方式支付:");
		assertTrue(WapPayForm.getAccount()[0].length() > 0);
		choose("支付失败，请选择其他方式支付:", 1);
		press(Command.OK);
		waitFor("你需要发送2条短信");
		press(Command.OK);
		waitFor("发送错误");
		press(Command.CANCEL);
		waitFor("付费失败");
		unpaid(pay);
		// A delay of 0 stops the server without waiting for open exchanges.
		server.http.stop(0);
	}

	@Test
	public void payWithABadIdShowsTheBadLoginThenQuickRegistersAndEndsUnpaid() throws Exception {
		PortalServer server = server(0);
		Call pay = pay();
		choose("支付方式", 2);
		press(Command.OK);
		type("乐游ID", "nobody");
		press(Command.OK);
		waitFor("你的乐游ID/密码有误");
		press(Command.ITEM);
		waitFor("支付失败，请选择其他方式支付:");
		unpaid(pay);
		server.http.stop(0);
	}

	@Test
	public void payByCardIsRefusedAndOutsideTheMainlandEndsUnpaid() throws Exception {
		PortalServer server = server(0);
		Call pay = pay();
		choose("支付方式", 1);
		press(Command.OK);
		waitFor("充50元给5300拉币");
		press(Command.OK);
		type("卡号", "12345678901234567");
		type("卡密码", "123456789012345678");
		press(Command.OK);
		waitFor("神州行充值出现异常情况");
		unpaid(pay);
		pay = pay();
		choose("支付方式", 3);
		press(Command.OK);
		waitFor("http://www.paygate.example/pay");
		press(Command.OK);
		assertEquals(Boolean.FALSE, pay.result());
		server.http.stop(0);
	}

	@Test
	public void anAchievementIsUploaded() throws Exception {
		PortalServer server = server(0);
		Call upload = new Call() {
			protected Object call() throws Exception {
				return Boolean.valueOf(WapPayForm.runAchievement(midlet(), new Form("game"), "Won", "G1", "30", "first win"));
			}
		}.go();
		waitFor("乐游ID用于记录您的成就");
		press(Command.OK);
		waitFor("您的成就已上传!");
		press(Command.OK);
		assertEquals(Boolean.TRUE, upload.result());
		server.http.stop(0);
	}

	@Test
	public void withoutNetworkTheRegistrationFailsAndThePaymentEndsUnpaid() throws Exception {
		// Binding port 0 and then closing the socket leaves a port with nothing listening, so each
		// proxied request is refused.
		ServerSocket closed = new ServerSocket(0);
		proxy(closed.getLocalPort());
		closed.close();
		Call pay = pay();
		press(Command.OK);
		waitFor("注册乐游ID失败");
		waitFor("付费失败");
		unpaid(pay);
	}

	@Test
	public void anUnparsableChargeCheckEndsUnpaid() throws Exception {
		PortalServer server = server(0);
		// The reply holds a single int, which the form reports as a parse error.
		Answer.on(server, "/gs/chargecheck.do", Integer.valueOf(1));
		Call pay = pay();
		press(Command.OK);
		waitFor("数据解析错误");
		waitFor("付费失败");
		unpaid(pay);
		server.http.stop(0);
	}

	@Test
	public void aGatewaySetToPaidByTheTestGrantsThePayment() throws Exception {
		PortalServer server = server(0);
		// Answer writes the values in this order: int 2, two UTF texts, then int 500.
		Answer.on(server, "/gs/chargecheck.do", Integer.valueOf(2), "enough", "10001", Integer.valueOf(500));
		Answer.on(server, "/gs/chargeuse.do", Integer.valueOf(0));
		Call pay = pay();
		press(Command.OK);
		waitFor("付费成功");
		press(Command.OK);
		assertEquals(Boolean.TRUE, pay.result());
		assertTrue(WapPayForm.hasBalance("4", 200));
		server.http.stop(0);
	}
}
