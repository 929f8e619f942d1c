/*
 * Boots through loading and the sound question to the main menu, then checks that setting 0 stays
 * off.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class BootTest extends Play {

	@Test
	public void bootsThroughLoadingAndTheSoundQuestionToTheMainMenu() throws Exception {
		mainMenu();
		assertFalse(Layout.settingEnabled[0]);
	}
}
