/*
 * Runs the real launch path against the stub server. It follows the splash's hand-over within 5 s,
 * checks the next screen's type and that the splash finishes, and prints both screens.
 */
package r001.edu;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import r001.edu.main.face.MainActivity;

/**
 * The start: the launcher opens the splash, which hands over to the main screen's home tab with the
 * configured resource fetched from the server. Prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void splashHandsOverToHomeTab() throws Exception {
		Activity splash = AppHost.launch();
		System.out.println("== " + splash.getClass().getSimpleName() + "\n" + AppHost.screen(splash));
		Activity main = AppHost.follow(5000);
		assertTrue(main instanceof MainActivity);
		assertTrue(splash.isFinishing());
		// 元 appears once a price from the server shows. The wait's result is not asserted, so
		// after 10 s the screen is printed as it stands.
		AppHost.waitFor(10000, () -> AppHost.screen(main).contains("元"));
		System.out.println("== " + main.getClass().getSimpleName() + "\n" + AppHost.screen(main));
	}
}
