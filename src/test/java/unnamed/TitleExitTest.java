/*
 * Parks the intro, runs a title menu, moves its cursor with down and up, raises the volume with
 * the left soft key and leaves the MIDlet with the right.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

import core.GameMIDlet;

@RunWith(Phone.class)
public class TitleExitTest {

	@Test
	public void theTitleMenuMovesItsCursorStepsTheVolumeAndExits() throws Exception {
		parkIntro();
		MenuScreen title = new MenuScreen(MainCanvas.instance, MainCanvas.graphics);
		startTitle(title);
		give(DOWN);
		until("entry 1", () -> title.logo.currentFrame == 1);
		give(UP);
		give(UP);
		// Two ups from entry 1 land on entry 4, so up wraps from the first entry to the last.
		until("entry 4", () -> title.logo.currentFrame == 4);

		MusicPlayer.volume = 60;
		give(SOFT_LEFT);
		until("volume 80", () -> MusicPlayer.volume == 80);
		// The probed column is 17 + 21 = 38, which the label names as the fourth bar.
		until("four bars", () -> pixel(17 + 7 * 3, 314) == 0xffe955);

		give(SOFT_RIGHT);
		until("the MIDlet exits", () -> MIDletBridge.getCurrentMIDlet() != GameMIDlet.instance);
	}
}
