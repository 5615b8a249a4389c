/*
 * Parks the intro, then runs the logo screen and the music question on their own threads. The logo
 * test waits for the screen to end by itself and compares screen pixels against the two logo
 * images. The question test checks that up and down wrap between the answers.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Phone.class)
public class TitleScreensTest {

	@Before
	public void park() throws Exception {
		parkIntro();
	}

	@Test
	public void theLogoIntroLandsSixLettersAndTheCaptionAndEnds() throws Exception {
		Thread logo = start(() -> new LogoScreen(MainCanvas.instance, MainCanvas.graphics).run());
		logo.join(15000);
		assertFalse("it ends by itself", logo.isAlive());
		for (int letter = 0; letter < 6; letter++) {
			// Each letter's x is the logo's left edge, (240 - 90) / 2 = 75, plus its offset; the
			// third letter is at 75 + 28 = 103 and is probed one pixel in.
			int x = (240 - 90) / 2 + new int[] { 0, 15, 28, 47, 58, 73 }[letter];
			assertEquals(colourOf("/images/title/e7playlogo_1.png", letter * 15, 0), pixel(x + 1, (320 - 30) / 2 + 1));
		}
		assertEquals(colourOf("/images/title/e7playlogo_2.png", 0, 0), pixel((240 - 90) / 2 + 1, (320 - 30) / 2 + 33));
	}

	@Test
	public void upAndDownWrapBetweenTheTwoMusicAnswers() throws Exception {
		TitleScreen question = new TitleScreen(MainCanvas.instance, MainCanvas.graphics);
		Thread screen = start(question::run);
		waitIn(screen, "unnamed.TitleScreen.run");
		give(UP);
		give(FIRE);
		screen.join(5000);
		assertEquals("up from the first answer is the second", 0, question.result);

		question = new TitleScreen(MainCanvas.instance, MainCanvas.graphics);
		screen = start(question::run);
		waitIn(screen, "unnamed.TitleScreen.run");
		give(DOWN);
		give(DOWN);
		give(FIRE);
		screen.join(5000);
		assertEquals("down from the second answer is the first", 2, question.result);
	}
}
