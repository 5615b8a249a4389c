/*
 * Walks the intro thread through both start questions and checks that fire on the second one turns
 * sound effects back on.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Phone.class)
public class SoundQuestionTest {

	@Test
	public void fireConfirmsTheSoundEffectsAnswer() throws Exception {
		Thread intro = introThread();
		waitIn(intro, "unnamed.TitleScreen.run");
		give(SOFT_RIGHT);
		waitIn(intro, "unnamed.WavInfoScreen.run");
		assertEquals("right soft leaves the music as it was", 60, MusicPlayer.volume);
		// Cleared first, so the last assertion can only pass if the answer turns it on.
		MusicPlayer.soundOn = false;
		give(RIGHT);
		give(LEFT);
		give(FIRE);
		until("the logo intro", () -> runs(intro, "unnamed.LogoScreen.run"));
		assertTrue(MusicPlayer.soundOn);
	}
}
