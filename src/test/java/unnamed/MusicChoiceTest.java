/*
 * Choosing the second title-menu entry shows the sound question with the music volume set to 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Phone.class)
public class MusicChoiceTest {

	@Test
	public void theSecondAnswerMutesTheMusic() throws Exception {
		Thread intro = introThread();
		waitIn(intro, "unnamed.TitleScreen.run");
		give(DOWN);
		give(FIRE);
		until("the sound question", () -> runs(intro, "unnamed.WavInfoScreen.run"));
		assertEquals(0, MusicPlayer.volume);
	}
}
