import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import portal.PortalServer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Works the emulator's current screen as the phone's user would, with the game's HTTP pointed at a
 * fresh stand-in server through the proxy settings.
 */
public class Phone {

	/** A blocking call (a form's static entry), run on its own thread as the game would. */
	public abstract static class Call extends Thread {
		private Object result;
		protected abstract Object call() throws Exception;
		public void run() {
			try {
				result = call();
			} catch (Exception e) {
				e.printStackTrace();
				result = e;
			}
		}
		public Object result() throws InterruptedException {
			join(60000);
			return isAlive() ? "still running" : result;
		}
		public Call go() {
			start();
			return this;
		}
	}

	// Inside the emulator, the JDK's server classes come from outside its MIDlet class loader, as the
	// server runs beside the emulator (JUnit also makes an instance outside, where there is nothing to do).
	static {
		String[] names = {"HttpServer", "HttpHandler", "HttpExchange", "Headers"};
		ClassLoader loader = Phone.class.getClassLoader();
		try {
			for (int i = 0; i < names.length; i++) {
				loader.getClass().getMethod("disableClassPreporcessing", String.class).invoke(loader, "com.sun.net.httpserver." + names[i]);
			}
		} catch (Exception e) {
		}
	}

	public static PortalServer server(int port) throws Exception {
		PortalServer server = new PortalServer(port);
		proxy(server.http.getAddress().getPort());
		return server;
	}

	// Points the game's HTTP at this port, once the emulator has handled the events of its start.
	public static void proxy(int port) throws Exception {
		serially(null, null, null);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/** The running MIDlet, as the emulator (outside the MIDlet class loader) knows it. */
	public static MIDlet midlet() throws Exception {
		return (MIDlet) ClassLoader.getSystemClassLoader().loadClass("org.microemu.MIDletBridge").getMethod("getCurrentMIDlet").invoke(null);
	}

	public static Displayable screen() throws Exception {
		return Display.getDisplay(midlet()).getCurrent();
	}

	/** The current form's texts: labels, texts, choices and fields. */
	public static String text() throws Exception {
		StringBuffer text = new StringBuffer();
		Displayable screen = screen();
		for (int i = 0; screen instanceof Form && i < ((Form) screen).size(); i++) {
			Item item = ((Form) screen).get(i);
			text.append(item.getLabel()).append('|');
			if (item instanceof StringItem) {
				text.append(((StringItem) item).getText());
			} else if (item instanceof TextField) {
				text.append(((TextField) item).getString());
			} else if (item instanceof ChoiceGroup) {
				for (int j = 0; j < ((ChoiceGroup) item).size(); j++) {
					text.append(((ChoiceGroup) item).getString(j)).append('|');
				}
			}
			text.append('\n');
		}
		return text.toString();
	}

	public static void waitFor(String shown) throws Exception {
		for (long end = System.currentTimeMillis() + 30000; text().indexOf(shown) < 0; Thread.sleep(50)) {
			if (System.currentTimeMillis() > end) {
				fail("no \"" + shown + "\" on the screen " + screen() + ":\n" + text());
			}
		}
	}

	/** Waits until the current screen is this one, or one of this class. */
	public static void waitForScreen(Object shown) throws Exception {
		for (long end = System.currentTimeMillis() + 30000; shown != screen() && !(shown instanceof Class && ((Class) shown).isInstance(screen())); Thread.sleep(50)) {
			if (System.currentTimeMillis() > end) {
				fail(shown + " not shown");
			}
		}
	}

	/** Presses the soft key of the current screen's command of this type (Command.OK, CANCEL ...). */
	public static void press(int type) throws Exception {
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			Displayable screen = screen();
			Vector commands = (Vector) call(screen, Displayable.class, "getCommands");
			for (int i = 0; i < commands.size(); i++) {
				Command command = (Command) commands.elementAt(i);
				if (command.getCommandType() == type) {
					((CommandListener) call(screen, Displayable.class, "getCommandListener")).commandAction(command, screen);
					return;
				}
			}
		}
		fail("no command of type " + type + " on:\n" + text());
	}

	/** Calls a member that the emulator keeps from the MIDlet (the user's keys, the screen's parts). */
	public static Object call(Object on, Class type, String name) throws Exception {
		Method method = type.getDeclaredMethod(name);
		method.setAccessible(true);
		return method.invoke(on);
	}

	/** Picks an option of the current form's choice group with this label. */
	public static void choose(String label, int option) throws Exception {
		Form form = (Form) screen();
		for (int i = 0; i < form.size(); i++) {
			if (form.get(i) instanceof ChoiceGroup && label.equals(form.get(i).getLabel())) {
				((ChoiceGroup) form.get(i)).setSelectedIndex(option, true);
				((ItemStateListener) form).itemStateChanged(form.get(i));
				return;
			}
		}
		fail("no choice " + label + " on:\n" + text());
	}

	public static void type(String label, String value) throws Exception {
		Form form = (Form) screen();
		for (int i = 0; i < form.size(); i++) {
			if (form.get(i) instanceof TextField && label.equals(form.get(i).getLabel())) {
				((TextField) form.get(i)).setString(value);
				return;
			}
		}
		fail("no field " + label + " on:\n" + text());
	}

	/** The texts that the current canvas draws now (its paint, as the emulator calls it). */
	public static String drawn() throws Exception {
		final StringBuffer text = new StringBuffer();
		Graphics g = new Graphics() {
			public void drawString(String s, int x, int y, int anchor) {
				text.append(s).append('\n');
			}
			public void setClip(int x, int y, int width, int height) {
			}
			public void setColor(int rgb) {
			}
			public void setFont(Font font) {
			}
			public void fillRect(int x, int y, int width, int height) {
			}
			public void drawRect(int x, int y, int width, int height) {
			}
			public void drawImage(Image image, int x, int y, int anchor) {
			}
		};
		serially("paint", Graphics.class, g);
		return text.toString();
	}

	/**
	 * Presses a key on the current canvas, given by its game action (Canvas.UP, FIRE ...) or, below 0,
	 * its code; then two frames go by, as between a user's presses.
	 */
	public static void key(int key) throws Exception {
		serially("keyPressed", int.class, Integer.valueOf(key < 0 ? key : ((Canvas) screen()).getKeyCode(key)));
		drawn();
		drawn();
	}

	// Calls the current canvas's method (if named) as the emulator does, on its event thread between its
	// paints, after the events before it.
	private static void serially(String name, Class type, final Object argument) throws Exception {
		final Method method = name == null ? null : Canvas.class.getDeclaredMethod(name, type);
		final Displayable screen = screen();
		final Object[] done = {null};
		Display.getDisplay(midlet()).callSerially(new Runnable() {
			public void run() {
				try {
					if (method != null && screen instanceof Canvas) {
						method.setAccessible(true);
						method.invoke(screen, argument);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				synchronized (done) {
					done[0] = Boolean.TRUE;
					done.notify();
				}
			}
		});
		synchronized (done) {
			for (long end = System.currentTimeMillis() + 30000; done[0] == null && System.currentTimeMillis() < end;) {
				done.wait(100);
			}
		}
	}

	public static void waitForDrawn(String shown) throws Exception {
		waitForDrawn(shown, true);
	}

	public static void waitForDrawn(String text, boolean shown) throws Exception {
		for (long end = System.currentTimeMillis() + 30000; (drawn().indexOf(text) >= 0) != shown; Thread.sleep(50)) {
			if (System.currentTimeMillis() > end) {
				fail("\"" + text + "\" " + (shown ? "not" : "still") + " drawn on " + screen() + ":\n" + drawn());
			}
		}
	}

	/** Test-only: the server answers a path with these values (ints and UTF texts) from now on. */
	public static class Answer implements HttpHandler {
		private Object[] values;
		public static void on(PortalServer server, String path, Object... values) {
			Answer answer = new Answer();
			answer.values = values;
			server.http.createContext(path, answer);
		}
		public void handle(HttpExchange exchange) throws IOException {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int i = 0; i < values.length; i++) {
				if (values[i] instanceof Integer) {
					out.writeInt(((Integer) values[i]).intValue());
				} else {
					out.writeUTF((String) values[i]);
				}
			}
			exchange.getResponseHeaders().set("Content-Type", "audio/midi");
			exchange.sendResponseHeaders(200, bytes.size());
			exchange.getResponseBody().write(bytes.toByteArray());
			exchange.close();
		}
	}
}
