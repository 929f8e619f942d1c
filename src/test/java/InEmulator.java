import java.lang.reflect.InvocationTargetException;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs each test method inside MicroEmulator, without a window: it starts GameMIDlet afresh (a new
 * MIDlet class loader, so fresh statics, with memory record stores and the JAD's properties), then
 * loads the test class through that loader, where the game's classes are rewritten as on the
 * emulator, and runs the method there.
 */
public class InEmulator extends BlockJUnit4ClassRunner {

	public InEmulator(Class<?> type) throws InitializationError {
		super(type);
	}

	protected Statement methodInvoker(final FrameworkMethod method, Object unused) {
		return new Statement() {
			public void evaluate() throws Throwable {
				System.setProperty("java.awt.headless", "true");
				Headless.main(new String[] { "--propertiesjad", "game.jad", "GameMIDlet" });
				ClassLoader loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
				Class<?> type = loader.loadClass(getTestClass().getName());
				try {
					type.getMethod(method.getName()).invoke(type.newInstance());
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			}
		};
	}
}
