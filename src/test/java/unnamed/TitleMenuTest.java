/*
 * Opens a fresh title menu for each test, with no save, and checks the new game, continue, help
 * and credits entries. Helpers pick an entry by stepping down until the logo frame matches, answer
 * message images on the screen thread, and leave a running game through its confirm dialog. After
 * each test the screen is told to finish and its thread is joined.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import core.GameMIDlet;

/**
 * The title menu's entries, on a title screen started as the intro starts it.
 */
@RunWith(Phone.class)
public class TitleMenuTest {
	/**
	 * Its logo frame tracks the selected entry, which is what the helpers and tests poll.
	 */
	MenuScreen title;
	Thread screen;

	@Before
	public void openTitle() throws Exception {
		parkIntro();
		// Deleted so each test starts without a save, which the continue test depends on.
		if (GameUtils.storeExists("save")) {
			RecordStore.deleteRecordStore("save");
		}
		title = new MenuScreen(MainCanvas.instance, MainCanvas.graphics);
		screen = startTitle(title);
	}

	@After
	public void leave() throws Exception {
		// Setting finished lets the screen thread end; the join waits at most five seconds, so a
		// screen that keeps running does not block the run.
		title.finished = true;
		screen.join(5000);
	}

	void choose(int entry) throws Exception {
		// The entry must be one the logo frame reaches, or this loop keeps stepping.
		while (title.logo.currentFrame != entry) {
			give(DOWN);
		}
		give(FIRE);
	}

	void answer(String image) throws Exception {
		Phone.answer(screen, image);
	}

	void leaveTheGame() throws Exception {
		// Play is proven by at least four more frames, frame + 4, before the exit keys are given.
		int frame = GameScene.frameCounter;
		until("play", () -> GameScene.frameCounter > frame + 3);
		give(SOFT_RIGHT);
		waitIn(screen, "unnamed.GameScene.confirmDialog");
		give(LEFT);
		give(FIRE);
		titleMenu(screen);
	}

	@Test
	public void newGameShowsTwoStartMessagesThenPlaysAndYesReturnsToTheMenu() throws Exception {
		choose(0);
		answer("/images/text/gamestart.png");
		answer("/images/text/gamestart2.png");
		assertTrue(runs(screen, "unnamed.GameScene.run"));
		leaveTheGame();
	}

	@Test
	public void continueLoadsTheSaveAndNothingHappensWithoutOne() throws Exception {
		choose(1);
		// With no save, fire on continue keeps the menu showing and starts no game.
		titleMenu(screen);
		assertFalse(runs(screen, "unnamed.GameScene.run"));

		// A state with a known train progress and one companion of type 5 is stored as record 1,
		// which the test later reads back.
		GameState saved = new GameState();
		saved.trainProgress[3] = 77;
		saved.addUnit(new Companion((byte) 5));
		byte[] bytes = saved.toBytes();
		GameUtils.saveRecord("save", bytes, 1);
		give(FIRE);
		answer("/images/text/continue.png");
		int frame = GameScene.frameCounter;
		until("play", () -> GameScene.frameCounter > frame + 3);
		// The game saves after the goals screen: open the menu, step left to goals, leave them.
		give(FIRE);
		until("the menu pops up", () -> GameScene.frameCounter > frame + 10);
		give(LEFT);
		give(FIRE);
		waitIn(screen, "unnamed.GameScene$5.run");
		give(SOFT_RIGHT);
		// The game has saved once record 1 no longer equals the bytes written above; each poll
		// opens and closes the store.
		until("the game saves", () -> {
			RecordStore store = GameUtils.openStore("save");
			byte[] record = store.getRecord(1);
			store.closeRecordStore();
			return !Arrays.equals(bytes, record);
		});
		RecordStore store = GameUtils.openStore("save");
		GameState loaded = new GameState(store.getRecord(1));
		store.closeRecordStore();
		// Both stored values must survive the game's own save and reload.
		assertEquals(77, loaded.trainProgress[3]);
		assertEquals(5, ((Companion) loaded.units.elementAt(0)).type);
		give(SOFT_RIGHT);
		leaveTheGame();
	}

	@Test
	public void helpShowsTheExplainPageUntilFire() throws Exception {
		choose(2);
		// Waits for the help code to run and to be past clearKeys before any key is given.
		until("the help page", () -> runs(screen, "unnamed.MenuScreen$1.run") && !runs(screen, "unnamed.MainCanvas.clearKeys"));
		until("its frame", () -> pixel(120, 100) == colourOf("/images/newsprite/explain240.png", 0, 0));
		assertEquals("the bar shows the menu state", 0, title.bar.currentFrame);
		give(FIRE);
		titleMenu(screen);
		// The bar frame goes from 0 during help to 1 back on the menu.
		assertEquals(1, title.bar.currentFrame);
	}

	@Test
	public void creditsScrollTheSuiteAttributesAndTheMakerLines() throws Exception {
		assertEquals("Restaurant developers", GameMIDlet.instance.getAppProperty("MIDlet-Vendor"));
		assertEquals("Restaurant", GameMIDlet.instance.getAppProperty("MIDlet-Name"));
		assertEquals("1.0.0", GameMIDlet.instance.getAppProperty("MIDlet-Version"));
		choose(3);
		until("the credits", () -> runs(screen, "unnamed.ScreenEffects.scrollCredits") && !runs(screen, "unnamed.MainCanvas.clearKeys"));
		// Scrolling is proven when the first dark row rises more than five pixels, for example
		// from row 200 to 194 or above.
		int top = topOfText();
		until("the text scrolls up", () -> topOfText() < top - 5);
		give(FIRE);
		titleMenu(screen);
	}

	/** The first screen row with dark pixels, where text is drawn over the light backdrop. */
	static int topOfText() {
		// Paints the canvas into an off-screen 240 by 320 image, then scans it one row at a time
		// from the top.
		Image shot = Image.createImage(240, 320);
		MainCanvas.instance.paint(shot.getGraphics());
		int[] row = new int[240];
		for (int y = 0; y < 320; y++) {
			shot.getRGB(row, 0, 240, 0, y, 240, 1);
			for (int x = 0; x < 240; x++) {
				// Dark means all three channels are below 64: 0x303030 counts, but 0x404040 does
				// not, since 64 is not below 64.
				if ((row[x] & 0xff) < 64 && (row[x] >> 8 & 0xff) < 64 && (row[x] >> 16 & 0xff) < 64) {
					return y;
				}
			}
		}
		// With no dark pixel anywhere, 320 is returned, one past the last row.
		return 320;
	}
}
