/*
 * Runs LittleGameScreen.play in its own thread on a GameScene that never runs, and steers it by
 * watching the screen's fields: tip, countdown, marker position and score. The value play returns
 * lands in rings, which starts at -1, so a game that never finishes fails the final checks.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The timing mini-game, made as the training screen makes it, on a game that is not running.
 */
@RunWith(Phone.class)
public class MiniGameTest {
	GameScene scene;
	LittleGameScreen miniGame;
	int[] rings = { -1 };
	Thread screen;

	@Before
	public void park() throws Exception {
		parkIntro();
		scene = new GameScene(MainCanvas.instance, MainCanvas.graphics);
	}

	void open(int target, int timeMs) throws Exception {
		CompositeSprite bigRect = CompositeSprite.load("bigrect");
		bigRect.setOffset(GameUtils.centerX(bigRect.width), GameUtils.centerY(bigRect.height));
		CompositeSprite girlRect = CompositeSprite.load("girlrect");
		girlRect.setOffset(GameUtils.centerX(girlRect.width), GameUtils.centerY(girlRect.height));
		miniGame = new LittleGameScreen(scene, scene, CompositeSprite.load("littlegame_train"), bigRect, girlRect, target, 33, timeMs);
		// play blocks until the game ends, so it runs on a separate daemon thread while this
		// thread gives the keys.
		screen = start(() -> rings[0] = miniGame.play());
		until("the tip", () -> shows("/images/text/tip_littlegame.png"));
	}

	void play(int target, int timeMs) throws Exception {
		open(target, timeMs);
		give(FIRE);
		until("the countdown ends", () -> miniGame.introTime <= 0);
	}

	/** Fires once while the marker crosses the middle of the centred band. */
	void ring() throws Exception {
		int score = miniGame.score;
		// Waiting for canPress stops the fire from arriving before the screen accepts presses; the
		// ring counts only once score has risen by one, so each call adds exactly one ring.
		until("the marker in the middle", () -> miniGame.canPress && Math.abs(miniGame.meterPos - 73) <= 8);
		give(FIRE);
		until("a ring", () -> miniGame.score == score + 1);
	}

	@Test
	public void ringsInTheBandReachTheTarget() throws Exception {
		play(2, 30000);
		assertNull("fire leaves the tip", miniGame.tipImage);
		ring();
		ring();
		screen.join(5000);
		assertEquals(2, rings[0]);
	}

	@Test
	public void aMissShowsTheLastBoardFrameAndRightSoftQuitsWithNothing() throws Exception {
		play(5, 30000);
		ring();
		// Below 30 the marker is outside the band, so this fire is a miss: the board shows its
		// last frame and the score stays at 1.
		until("the marker outside the band", () -> miniGame.canPress && miniGame.meterPos < 30);
		give(FIRE);
		until("the miss frame", () -> miniGame.board.currentFrame == miniGame.board.getFrameCount() - 1);
		assertEquals(1, miniGame.score);
		// Quitting with the right soft key returns 0, not the one ring already scored.
		give(SOFT_RIGHT);
		screen.join(5000);
		assertEquals(0, rings[0]);
	}

	@Test
	public void theClockWaitsForTheTipThenTheGameEndsWhenTheTimeRunsOut() throws Exception {
		// With a 300 ms game left on its tip for 2.5 s, introTime stays at 2000 and timeLeft at
		// 300, so neither clock runs until fire closes the tip; after that the game runs out of
		// time with 0 rings of 5.
		open(5, 300);
		Thread.sleep(2500);
		assertEquals(2000, miniGame.introTime);
		assertEquals(300, miniGame.timeLeft);
		give(FIRE);
		screen.join(5000);
		assertFalse(screen.isAlive());
		assertEquals(0, rings[0]);
	}
}
