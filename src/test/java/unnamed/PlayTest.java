/*
 * Plays a new game on the canvas: each test runs GameScene.run on a screen thread and drives it
 * only through keys, changes to the GameState fields it shares, and checks on the call stack and
 * on screen pixels. Helpers wait for the main loop, dialogs and menu screens before giving the
 * next key, because a key given at the wrong moment is dropped or read by the wrong screen.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * A new game on the phone's canvas, as the title menu starts one, played by keys.
 */
@RunWith(Phone.class)
public class PlayTest {
	GameScene scene;
	GameState data;
	Thread game;

	@Before
	public void newGame() throws Exception {
		// The intro thread must stay parked, or it would read keys as well; deleting the save
		// makes the scene start a new game with its start messages.
		parkIntro();
		if (GameUtils.storeExists("save")) {
			RecordStore.deleteRecordStore("save");
		}
		MainCanvas.instance.configFlag = false;
		scene = new GameScene(MainCanvas.instance, MainCanvas.graphics);
		data = scene.data;
		game = start(scene::run);
		until("the first start message", () -> shows("/images/text/gamestart.png"));
		press(FIRE);
		until("the second start message", () -> shows("/images/text/gamestart2.png"));
		press(FIRE);
		playing();
	}

	@After
	public void endGame() throws Exception {
		// Setting the flag ends the main loop; the assertion fails a test whose screen thread is
		// still stuck in a dialog or screen.
		scene.exitRequested = true;
		game.join(5000);
		assertFalse("the game ended in its main loop", game.isAlive());
	}

	/** Waits until the main loop runs a few frames, in no screen or dialog of its own. */
	void playing() throws Exception {
		int frame = GameScene.frameCounter;
		until("play", () -> GameScene.frameCounter > frame + 3 && mainLoop());
	}

	boolean mainLoop() {
		// Anonymous GameScene$N classes are the menu screens, so a match above GameScene.run on
		// the stack means the loop is inside a screen or dialog.
		return runsOutside(game, "unnamed.GameScene.run",
				"unnamed\\.(GameScene\\$\\d.*|MessageScreen.*|LevelUpScreen.*|LittleGameScreen.*|GameScene\\.confirmDialog|MainCanvas\\.clearKeys)");
	}

	void openMenu() throws Exception {
		press(FIRE);
		// Frame 0 of the bottom bar is the open menu; frame 1 is the hidden menu, as the menu test
		// shows.
		until("the menu", () -> scene.popup == null && scene.bottomBar.currentFrame == 0);
	}

	/** Runs a menu entry; the menu opens first unless it shows. */
	void runEntry(int entry) throws Exception {
		until("the main loop", this::mainLoop);
		if (scene.bottomBar.currentFrame != 0) {
			openMenu();
		}
		while (scene.menuIndex != entry) {
			give(RIGHT);
			// The menu sprite's frame is the entry index plus one, so this waits for the picture
			// to catch up before the next key.
			until("the menu moves", () -> scene.menu.currentFrame == scene.menuIndex + 1);
		}
		give(FIRE);
	}

	void seen(String image) throws Exception {
		Phone.seen(game, image);
	}

	void answer(String image) throws Exception {
		Phone.answer(game, image);
	}

	/** Changes the game's lists while the main loop waits in the exit dialog. */
	void paused(Runnable change) throws Exception {
		// The right soft key opens the exit dialog, which holds the main loop while the lists are
		// changed; answering no returns to play.
		give(SOFT_RIGHT);
		waitIn(game, "unnamed.GameScene.confirmDialog");
		change.run();
		confirm(false);
		playing();
	}

	/** Answers each dialog that the game opens until it plays on. */
	void dismissAll() throws Exception {
		while (true) {
			int frame = GameScene.frameCounter;
			until("play or a dialog", () -> GameScene.frameCounter > frame + 5 || runs(game, "unnamed.MessageScreen.run") || runs(game, "unnamed.LevelUpScreen.run"));
			if (!runs(game, "unnamed.MessageScreen.run") && !runs(game, "unnamed.LevelUpScreen.run")) {
				return;
			}
			// A fire given while clearKeys runs would be dropped and the loop would wait on the
			// same dialog forever.
			until("the dialog reads keys", () -> !runs(game, "unnamed.MainCanvas.clearKeys"));
			give(FIRE);
		}
	}

	void confirm(boolean yes) throws Exception {
		waitIn(game, "unnamed.GameScene.confirmDialog");
		// Left selects yes and right selects no before fire confirms.
		give(yes ? LEFT : RIGHT);
		give(FIRE);
		until("the dialog closes", () -> !runs(game, "unnamed.GameScene.confirmDialog"));
	}

	/** Leaves a menu screen and waits for the main loop with the menu shown. */
	void leave(String screen) throws Exception {
		waitIn(game, screen);
		give(SOFT_RIGHT);
		until("the main loop", () -> !runs(game, screen));
	}

	/**
	 * Plays the timing mini-game by watching the marker on the screen: fire while it crosses the
	 * middle of the scoring band, once a pass.
	 */
	void hitRings(int zonePercent) throws Exception {
		waitIn(game, "unnamed.LittleGameScreen.play");
		until("the mini-game tip", () -> shows("/images/text/tip_littlegame.png"));
		give(FIRE);
		// The scoring band is zonePercent of a 146-pixel meter centred on x 120; for the 40
		// percent of training row 0 the band is 58 pixels, and fire goes when the marker is within
		// 14 pixels of the centre.
		int band = 146 * zonePercent / 100;
		int[] row = new int[240];
		Image screen = Image.createImage(240, 320);
		boolean pressed = false;
		long end = System.currentTimeMillis() + 40000;
		while (runs(game, "unnamed.LittleGameScreen.play") && System.currentTimeMillis() < end) {
			MainCanvas.instance.paint(screen.getGraphics());
			// Only the pixel row at y 139 is read; the marker is the rightmost pixel of its colour
			// in that row, or -1 when none is found.
			screen.getRGB(row, 0, 240, 0, 139, 240, 1);
			int marker = -1;
			for (int x = 0; x < 240; x++) {
				if ((row[x] & 0xffffff) == 0xe73131) {
					marker = x;
				}
			}
			boolean middle = marker >= 120 - band / 4 && marker <= 120 + band / 4;
			// pressed holds whether the previous frame was in the middle, so each pass fires once,
			// on entering the middle.
			if (middle && !pressed) {
				press(FIRE);
			}
			pressed = middle;
			Thread.sleep(5);
		}
	}

	@Test
	public void theRestaurantRuns() throws Exception {
		Customer walker = (Customer) data.customers.elementAt(0);
		int x = walker.walkX;
		until("a passer-by walks", () -> walker.walkX != x);
		until("a customer queues", () -> data.customersNormal.size() + data.customersOut.size() > 0);
		until("a group sits at a lane", () -> {
			for (int i = 0; i < data.lanes.length; i++) {
				if (data.lanes[i].laneIndex == i && data.lanes[i].items.size() > 0) {
					return true;
				}
			}
			return false;
		});
		Companion girl = (Companion) data.units.elementAt(0);
		until("the girl serves a lane", () -> girl.serving);
		int score = data.score;
		// A new game starts with 20000 coins, so payment shows as coins above that amount.
		until("she is paid", () -> data.coins > 20000);
		assertTrue(data.score > score);
	}

	@Test
	public void leftAndRightScrollTheStageWithinItsEdges() throws Exception {
		int start = scene.scrollX;
		hold(LEFT);
		// The target is clamped at 0 on the left; scrollX only approaches it, so the wait stops
		// within 10 pixels.
		until("the stage scrolls to its left edge", () -> scene.scrollTarget == 0 && scene.scrollX > -10);
		release(LEFT);
		assertTrue(scene.scrollX <= 0);
		hold(RIGHT);
		until("the stage scrolls to its right edge", () -> scene.scrollX < start);
		release(RIGHT);
		// The right edge stops where the stage's right end meets the screen's, at screenWidth
		// minus the stage width.
		assertTrue(scene.scrollX >= MainCanvas.screenWidth - data.getStageWidth());

		openMenu();
		int scroll = scene.scrollTarget;
		give(LEFT);
		assertEquals("no scrolling while the menu shows", scroll, scene.scrollTarget);
		give(SOFT_RIGHT);
	}

	@Test
	public void theMenuPopsUpChoosesRunsAndSaves() throws Exception {
		openMenu();
		assertEquals(1, scene.menu.currentFrame);
		give(RIGHT);
		until("entry 1", () -> scene.menuIndex == 1 && scene.menu.currentFrame == 2);
		give(LEFT);
		// Two lefts from entry 1 pass entry 0 and wrap to entry 4, the last of the five.
		give(LEFT);
		until("entry 4", () -> scene.menuIndex == 4 && scene.menu.currentFrame == 5);
		give(SOFT_RIGHT);
		until("the menu hides", () -> scene.bottomBar.currentFrame == 1);

		data.coins = 12345;
		runEntry(4);
		// Leaving the goals screen (GameScene$5) writes the save; record 1 holds the GameState
		// bytes, so coins read back as 12345.
		leave("unnamed.GameScene$5.run");
		until("the save", () -> GameUtils.storeExists("save"));
		RecordStore store = GameUtils.openStore("save");
		assertEquals(12345, new GameState(store.getRecord(1)).coins);
		store.closeRecordStore();
		give(SOFT_RIGHT);
	}

	@Test
	public void hiringPutsTheGirlOnTheStageAndTakesHerCost() throws Exception {
		runEntry(0);
		answer("/images/text/explain_employe00.png");
		waitIn(game, "unnamed.GameScene$1.run");
		// Two fires lead from the hire list to the confirm dialog for girl type 1, as the type
		// check below shows; she costs 2000 + 1 * 1000, so 17000 coins remain.
		give(FIRE);
		give(FIRE);
		confirm(true);
		until("the new girl", () -> data.units.size() == 2);
		assertEquals(1, ((Companion) data.units.elementAt(1)).type);
		assertEquals(20000 - Dice.hireCost(1), data.coins);

		give(DOWN);
		give(FIRE);
		// At level 1 capacityFor allows two girls, so the next hire is refused; removing one while
		// the message shows lets the next choice reach the level check instead.
		seen("/images/text/employe_full.png");
		data.units.removeElementAt(1);
		answer("/images/text/employe_full.png");
		give(DOWN);
		give(FIRE);
		answer("/images/text/employe_nolevel.png");
		data.coins = 0;
		give(UP);
		give(FIRE);
		answer("/images/text/employe_nomoney.png");
		give(UP);
		give(UP);
		give(FIRE);
		// Fire on a girl already in the team opens no dialog, so the test waits 20 frames and
		// checks that neither a message nor a confirm dialog appeared.
		int frame = GameScene.frameCounter;
		until("a few frames", () -> GameScene.frameCounter > frame + 20);
		assertFalse("a girl already hired is ignored", runs(game, "unnamed.MessageScreen.run") || runs(game, "unnamed.GameScene.confirmDialog"));
		assertEquals(1, data.units.size());
		leave("unnamed.GameScene$1.run");
		give(SOFT_RIGHT);
	}

	@Test
	public void trainingWithEnoughRingsCompletesTheRow() throws Exception {
		runEntry(1);
		waitIn(game, "unnamed.GameScene$2.run");
		give(FIRE);
		// One coin below trainCost(0), which is 1000, brings the no-money message; with 20000 the
		// confirmed row leaves 19000.
		data.coins = Dice.trainCost(0) - 1;
		give(FIRE);
		answer("/images/text/train_nomoney.png");
		data.coins = 20000;
		give(FIRE);
		confirm(true);
		until("the cost is paid", () -> data.coins == 20000 - Dice.trainCost(0));
		// Row 0's band is 40 percent of the meter, which hitRings turns into 58 pixels.
		hitRings(Dice.trainZonePercent(0));
		answer("/images/text/train_ok.png");
		assertEquals(100, data.trainProgress[0]);
		give(SOFT_RIGHT);
	}

	@Test
	public void designRingsAddTenPercentAndUnlockTheVariant() throws Exception {
		// Starting at 70 percent, enough rings bring design row 1 to 100; its cost of 1500 + 500
		// leaves 18000 coins.
		data.designProgress[1] = 70;
		runEntry(2);
		waitIn(game, "unnamed.GameScene$3.run");
		give(FIRE);
		give(DOWN);
		give(FIRE);
		confirm(true);
		hitRings(Dice.developZonePercent(1));
		answer("/images/text/develop_ok.png");
		assertEquals(100, data.designProgress[1]);
		assertEquals(20000 - Dice.developCost(1), data.coins);

		data.designProgress[2] = 0;
		// Back at level 1, a row whose rowLevels entry is above 1 is refused with the level
		// message.
		data.level = 1;
		runEntry(2);
		waitIn(game, "unnamed.GameScene$3.run");
		give(FIRE);
		give(DOWN);
		give(DOWN);
		give(DOWN);
		give(FIRE);
		answer("/images/text/develop_nolevel.png");
		leave("unnamed.GameScene$3.run");
		give(SOFT_RIGHT);
	}

	@Test
	public void theWardrobeDressesAGirlInUnlockedClothes() throws Exception {
		// Setting progress to 100 unlocks variant 3; the wait also checks that the girl got a new
		// body sprite.
		data.designProgress[3] = 100;
		Companion girl = (Companion) data.units.elementAt(0);
		CompositeSprite body = girl.body;
		runEntry(3);
		waitIn(game, "unnamed.GameScene$4.runLoop");
		give(FIRE);
		give(RIGHT);
		until("variant 3", () -> girl.variant == 3 && girl.body != body);
		give(RIGHT);
		until("variant 0", () -> girl.variant == 0);
		leave("unnamed.GameScene$4.runLoop");

		give(SOFT_RIGHT);
		// With the team emptied while the exit dialog holds the loop, the wardrobe entry shows the
		// no-girl message and opens no screen.
		paused(() -> data.units.removeAllElements());
		runEntry(3);
		answer("/images/text/nogirl.png");
		give(SOFT_RIGHT);
	}

	@Test
	public void theGoalsListShowsCheckMarksAndScrolls() throws Exception {
		data.flags[1] = true;
		runEntry(4);
		waitIn(game, "unnamed.GameScene$5.run");
		until("the goals' intro text", () -> shows("/images/text/explain_goal.png"));
		give(FIRE);
		// The goals box is 150 by 120 and centred on the 240 by 320 screen, so its corner is at
		// 45, 100.
		int x = (240 - 150) / 2, y = (320 - 120) / 2;
		until("the list", () -> pixel(x + 43, y + 21) == colourOf("/images/text/text_goal2.png", 0, 0));
		// The first row and the second, whose flag is set, show the check image sampled at x 0 and
		// x 8.
		assertEquals(colourOf("/images/check.png", 0, 0), pixel(x + 33, y + 21));
		assertEquals(colourOf("/images/check.png", 8, 0), pixel(x + 33, y + 36));
		for (int i = 0; i < 6; i++) {
			give(DOWN);
		}
		// After six downs, the text image is sampled 10 pixels lower at the same spot, and the
		// flagged goal's check now sits in the first row.
		until("the list scrolls by one goal", () -> pixel(x + 43, y + 21) == colourOf("/images/text/text_goal2.png", 0, 10));
		assertEquals(colourOf("/images/check.png", 8, 0), pixel(x + 33, y + 21));
		leave("unnamed.GameScene$5.run");
		give(SOFT_RIGHT);
	}

	@Test
	public void aReachedGoalIsAnnouncedOnce() throws Exception {
		// Level 5 with score 5000 reaches goal 0; after the tip its flag is set and no message
		// follows in the next ten frames.
		data.level = 5;
		data.score = 5000;
		answer("/images/text/tip_goal.png");
		playing();
		assertTrue(data.flags[0]);
		int frame = GameScene.frameCounter;
		until("a few frames", () -> GameScene.frameCounter > frame + 10);
		assertFalse(runs(game, "unnamed.MessageScreen.run"));
	}

	@Test
	public void aLevelUpShowsTheLevelsStars() throws Exception {
		// Score 1000 equals levelScores[1], so the game moves to level 2 and shows the level-up
		// dialog with its stars in a row below the text.
		data.score = 1000;
		waitIn(game, "unnamed.LevelUpScreen.run");
		until("the level-up text", () -> shows("/images/text/tip_uplevel.png"));
		int x = (240 - 172) / 2 + 83, y = (320 - 160) / 2 + 131;
		assertEquals(colourOf("/images/star.png", 0, 0), pixel(x + 16, y));
		assertEquals(colourOf("/images/star.png", 0, 16), pixel(x + 32, y));
		give(FIRE);
		playing();
		assertEquals(2, data.level);
	}

	@Test
	public void aGirlPastHerAgeLeavesAndAnEmptyTeamIsReminded() throws Exception {
		Companion girl = (Companion) data.units.elementAt(0);
		// Passing Dice.ageLimit makes the girl leave with a tip; setting the frame counter to 990
		// then brings the reminder about the empty team.
		girl.age = Dice.ageLimit + 1;
		answer("/images/text/tip_keepemploye.png");
		playing();
		assertEquals(0, data.units.size());
		GameScene.frameCounter = 990;
		answer("/images/text/needgirl.png");
		playing();
	}

	@Test
	public void rightSoftAsksAndYesLeavesTheGame() throws Exception {
		give(SOFT_RIGHT);
		confirm(false);
		playing();
		give(SOFT_RIGHT);
		confirm(true);
		game.join(5000);
		assertFalse(game.isAlive());
	}

	@Test
	public void leftSoftStepsTheVolumeAndItsBars() throws Exception {
		// Each left soft key adds 20 to the volume: 60 gives 80, with four bars lit at 7-pixel
		// steps from x 17 and the fifth unlit; two more presses give 0, so the volume wraps after
		// 100.
		MusicPlayer.volume = 60;
		give(SOFT_LEFT);
		until("volume 80", () -> MusicPlayer.volume == 80);
		until("four bars", () -> pixel(17 + 7 * 3, 314) == 0xffe955);
		assertNotEquals(0xffe955, pixel(17 + 7 * 4, 314));
		give(SOFT_LEFT);
		give(SOFT_LEFT);
		until("volume 0", () -> MusicPlayer.volume == 0);
	}

	@Test
	public void testKeysWorkWhenTheSettingsAllowThem() throws Exception {
		int coins = data.coins;
		// Key 49 is the number key 1; with configFlag off it changes nothing.
		give(49);
		playing();
		assertEquals("off by default", coins, data.coins);
		MainCanvas.instance.configFlag = true;
		int pool = data.pool.size();
		give(48);
		until("a customer is sent", () -> data.pool.size() < pool);
		give(49);
		until("10000 coins", () -> data.coins >= coins + 10000);
		give(55);
		until("all training", () -> data.trainProgress[9] == 100);
		// The large jumps in training, design and score open level-up and goal dialogs, which must
		// be answered before the next key can reach the main loop.
		dismissAll();
		give(57);
		until("all designs", () -> data.designProgress[9] == 100);
		dismissAll();
		int score = data.score;
		give(51);
		until("10000 score", () -> data.score >= score + 10000);
		dismissAll();
		// configFlag lives on the shared canvas, so it is switched back off for the other tests.
		MainCanvas.instance.configFlag = false;
	}
}
