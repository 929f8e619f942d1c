/*
 * Drives the community scoring canvas, the charge form and the sign-in client inside the emulator,
 * each test against a local PortalServer that it stops as its last step. LiveScoreCanvas.show runs
 * inside a Call, so keys can be sent while it is up and its return read afterwards. The sign-in
 * helper first registers an account through PassportApi, then types that account's fields into the
 * canvas's text boxes. Extra handlers (Moved, Answer) are mounted on the server to force a
 * redirect or a malformed reply.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.junit.runner.RunWith;

import eldato.LiveChargeForm;
import passport.PassportApi;
import portal.PortalServer;
import priveza.LiveScoreCanvas;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

// The community screen, its charge form and the sign-in client under them against the stand-in server.
@RunWith(InEmulator.class)
public class LiveScoreCanvasTest extends Phone {

	/**
	 * Key code handed to LiveScoreCanvas.show as its exit key; the tests press it to leave a
	 * section or the canvas and get back to the form they passed in.
	 */
	private static final int EXIT = -7;

	private static Call show(final Form back) throws Exception {
		return show(back, 240);
	}

	/**
	 * Opens the canvas at the given width and a fixed height of 320; the Call's result is
	 * "returned" once show has come back, and the wait for the heading makes sure the first paint
	 * happened before any key is sent.
	 */
	private static Call show(final Form back, final int width) throws Exception {
		Call show = new Call() {
			protected Object call() throws Exception {
				LiveScoreCanvas.show(midlet(), back, "G1", "Tactics", "", width, 320, EXIT, 0);
				return "returned";
			}
		}.go();
		waitForDrawn("来给Tactics评分");
		return show;
	}

	/**
	 * FIRE on the focused field opens a TextBox; the value is set directly and OK returns to the
	 * canvas, so the next key reaches the canvas again.
	 */
	private static void edit(String value) throws Exception {
		key(Canvas.FIRE);
		waitForScreen(TextBox.class);
		((TextBox) screen()).setString(value);
		press(Command.OK);
		waitForScreen(LiveScoreCanvas.class);
	}

	/**
	 * Registration reply split on commas: element 1 is typed into the first field and later drawn
	 * as the signed-in ID, element 2 goes into the second field.
	 */
	private static String[] account;

	// Registers an account at the stand-in, shows the screen at this width and signs in with it.
	private static Call signIn(Form back, int width) throws Exception {
		Hashtable reg = new Hashtable();
		reg.put("api.url", "http://live.paygate.example:8081/gs/reg.do");
		// Registers straight through PassportApi before the canvas shows, so the account exists on
		// the server when the canvas signs in with it.
		account = PassportApi.split(PassportApi.requestApi(reg, false), ",");
		Call show = show(back, width);
		edit(account[1]);
		key(Canvas.DOWN);
		edit(account[2]);
		key(Canvas.DOWN);
		// After two DOWN moves past both fields, FIRE submits the sign-in.
		key(Canvas.FIRE);
		return show;
	}

	@Test
	public void showsTheSectionsFollowsTheKeysAndReturns() throws Exception {
		PortalServer server = server(0);
		Form back = new Form("game");
		Call show = signIn(back, 240);
		waitForDrawn("乐游ID：" + account[1]);
		// No ratings before this account rates; after DOWN and FIRE the thank-you text appears and
		// the drawn count becomes 1.
		waitForDrawn("（0位玩家评分）");
		waitForDrawn("获取数据……", false);
		key(Canvas.DOWN);
		key(Canvas.FIRE);
		waitForDrawn("谢谢你的参与");
		key(Canvas.DOWN);
		waitForDrawn("（1位玩家评分）");
		// Five DOWN steps, one UP and one DOWN land on the section whose content lists this
		// account's ID on a line of its own.
		for (int i = 0; i < 5; i++) {
			key(Canvas.DOWN);
		}
		key(Canvas.UP);
		key(Canvas.DOWN);
		key(Canvas.FIRE);
		waitForDrawn("\n" + account[1] + "\n");
		key(EXIT);
		// The result is "returned" only once show came back after EXIT, and the display is then
		// the Form given to it.
		assertEquals("returned", show.result());
		waitForScreen(back);
		server.http.stop(0);
	}

	/** Test-only: the server answers a path with 302 and this Location from now on. */
	public static class Moved implements HttpHandler {
		/**
		 * Relative path, so the client has to resolve it against the host it asked.
		 */
		private String location;
		public static void on(PortalServer server, String path, String location) {
			Moved moved = new Moved();
			moved.location = location;
			server.http.createContext(path, moved);
		}
		public void handle(HttpExchange exchange) throws IOException {
			exchange.getResponseHeaders().set("Location", location);
			// A length of -1 tells HttpServer there is no body, so the 302 carries only its
			// Location header.
			exchange.sendResponseHeaders(302, -1);
			exchange.close();
		}
	}

	@Test
	public void theSignInClientFollowsARedirectToAPathOnTheSameHost() throws Exception {
		PortalServer server = server(0);
		Moved.on(server, "/passport/reg.do", "/gs/reg.do");
		Hashtable reg = new Hashtable();
		reg.put("api.url", "http://live.paygate.example:8081/passport/reg.do");
		// Error code 0 means the client reached /gs/reg.do after the redirect and parsed its
		// reply.
		assertEquals(0, PassportApi.parseErrorCode(PassportApi.requestApi(reg, false)));
		server.http.stop(0);
	}

	@Test
	public void aNarrowScreenWrapsTheScoreButtonsAndTheText() throws Exception {
		PortalServer server = server(0);
		Call show = signIn(new Form("game"), 100);
		waitForDrawn("（0位玩家评分）");
		// With the buttons wrapped at width 100 it takes five DOWN steps, not one, before FIRE
		// rates.
		for (int i = 0; i < 5; i++) {
			key(Canvas.DOWN);
		}
		key(Canvas.FIRE);
		waitForDrawn("谢谢你的参与");

		LiveScoreCanvas canvas = (LiveScoreCanvas) screen();
		Font font = Font.getDefaultFont();
		// Empty text yields no lines at all, not one empty line.
		assertEquals(0, canvas.wrapText("", font, 92).length);
		// One text has no break points and the other mixes wide glyphs with Latin; for both, every
		// line fits 92 pixels and the lines rejoin to the exact input, so wrapping neither drops
		// nor inserts characters.
		String[] texts = { "abcdefghijklmnopqrstuvwxyz0123456789", "很好abcdefghijklmnopqrstuvwxyz" };
		for (int i = 0; i < texts.length; i++) {
			String[] lines = canvas.wrapText(texts[i], font, 92);
			String joined = "";
			for (int j = 0; j < lines.length; j++) {
				assertTrue(lines[j], font.stringWidth(lines[j]) <= 92);
				joined += lines[j];
			}
			assertEquals(texts[i], joined);
		}
		key(EXIT);
		key(EXIT);
		show.result();
		server.http.stop(0);
	}

	@Test
	public void aMalformedReplyShowsTheParseFailure() throws Exception {
		PortalServer server = server(0);
		// Truncated JSON for the section data; the canvas reports the parse failure with code -7
		// in its text.
		Answer.on(server, "/livecms/sns.do", "[{\"q\":");
		Call show = show(new Form("game"));
		key(Canvas.DOWN);
		key(Canvas.DOWN);
		key(Canvas.FIRE);
		waitForDrawn("数据分析失败(-7)");
		key(EXIT);
		key(EXIT);
		show.result();
		server.http.stop(0);
	}

	@Test
	public void theChargeFormEndsUnpaid() throws Exception {
		PortalServer server = server(0);
		Call charge = new Call() {
			protected Object call() throws Exception {
				// Runs inside a Call so the form can be answered from the test; with the charge
				// refused it returns false.
				return Boolean.valueOf(LiveChargeForm.checkAndCharge(midlet(), new Form("game"), "Unlock", "G1", "4", "0", 200, false));
			}
		}.go();
		waitFor("手机直接支付");
		press(Command.OK);
		// OK on the direct phone payment gets the server's low-balance reply, and CANCEL then
		// abandons the charge.
		waitFor("balance too low");
		press(Command.CANCEL);
		assertEquals(Boolean.FALSE, charge.result());
		// After the unpaid charge, hasEnough for the same code and amount is still false.
		assertFalse(LiveChargeForm.hasEnough("4", 200));
		server.http.stop(0);
	}
}
