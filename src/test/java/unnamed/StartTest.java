/*
 * Checks that startup copies the settings resource into the canvas fields, then answers both intro
 * questions with fire and waits for the logo screen and then the menu screen to run.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.*;

import java.io.DataInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Phone.class)
public class StartTest {

	@Test
	public void startReadsTheSettingsAndRunsTheIntroScreensInOrder() throws Exception {
		// Read in the order the fields are compared: two shorts for the screen size, then a byte,
		// then a boolean.
		DataInputStream initdata = new DataInputStream(getClass().getResourceAsStream("/file/initdata"));
		assertEquals(initdata.readShort(), MainCanvas.screenWidth);
		assertEquals(initdata.readShort(), MainCanvas.screenHeight);
		assertEquals(initdata.readByte(), MainCanvas.instance.deviceType);
		assertEquals(initdata.readBoolean(), MainCanvas.instance.configFlag);

		Thread intro = introThread();
		waitIn(intro, "unnamed.TitleScreen.run");
		press(FIRE);
		waitIn(intro, "unnamed.WavInfoScreen.run");
		press(FIRE);
		until("the logo intro runs", () -> runs(intro, "unnamed.LogoScreen.run"));
		until("the title runs", () -> runs(intro, "unnamed.MenuScreen.run"));
	}
}
