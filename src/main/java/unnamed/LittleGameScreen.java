/*
 * Runs a timing mini-game. A marker bounces across a meter of width meterMax, 4 pixels per frame,
 * and a press while it is inside a centred band of zonePercent of the meter scores one hit. play
 * shows a tip until the first -5 press, then runs a 2000 ms countdown, then drains timeLeft. It
 * returns the score when time runs out or the target is reached, and returns 0 if -7 ends the
 * game. handleInput changes score, canPress and showResult, and draw reads them, moves the marker
 * and animates the board.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class LittleGameScreen {
	public GameScene owner;
	public CompositeSprite backdrop;
	public CompositeSprite board;
	public Sprite hitNumbers;
	public Sprite countdownSprite;
	public Image startImage;
	public CompositeSprite tipArea;
	public Image tipImage;
	public int tick = 0;
	public int score;
	public int target;
	public int meterPos;
	public int meterStep = 1;
	public int frameTick;
	public long timeLeft = 20000L;
	public boolean finished;
	public int zonePercent = 33;
	public int meterMax = 146;
	public long introTime = 2000L;
	public boolean canPress = true;
	public boolean showResult;
	private final GameScene game;

	public LittleGameScreen(GameScene game, GameScene owner, CompositeSprite board, CompositeSprite backdrop, CompositeSprite tip, int target,
			int zonePercent, int timeLeft) {
		this.game = game;
		this.owner = owner;
		this.backdrop = backdrop;
		this.tipArea = tip;
		this.target = target;
		this.zonePercent = zonePercent;
		this.timeLeft = timeLeft;
		this.tipImage = GameUtils.loadImage("/images/text/tip_littlegame.png");
		this.board = board;
		board.setOffset(GameUtils.centerX(board.width), GameUtils.centerY(board.height));
		hitNumbers = GameUtils.loadSprite("/images/hit_number.png", 10, 1);
		countdownSprite = GameUtils.loadSprite("/images/littlegamenumber.png", 3, 1);
		countdownSprite.setPosition(GameUtils.centerX(countdownSprite.getWidth()), GameUtils.centerY(countdownSprite.getHeight()));
		startImage = GameUtils.loadImage("/images/littlegamestart.png");
	}

	public final int play() {
		while (!finished) {
			long frameStart = System.currentTimeMillis();
			handleInput();
			draw();
			game.canvas.flushGraphics();
			// A frame shorter than 30 ms is padded by sleeping, and elapsed is then counted as
			// exactly 30. The timers therefore drop by at least 30 ms per frame.
			long elapsed = System.currentTimeMillis() - frameStart;
			if (elapsed < 30L) {
				GameUtils.sleep((int) (30L - elapsed));
				elapsed = 30L;
			}
			// No time passes while the tip is up. The countdown uses up introTime before timeLeft
			// starts to drop, so the intro never eats into play time.
			if (tipImage != null) {
				continue;
			}
			if (introTime > 0L) {
				introTime -= elapsed;
				continue;
			}
			timeLeft -= elapsed;
			if (timeLeft <= 0L) {
				return score;
			}
			if (score >= target) {
				return score;
			}
		}
		// Only reached when the -7 key sets finished, so quitting scores nothing.
		return 0;
	}

	private void draw() {
		int color = 16370018;
		owner.drawHud();
		backdrop.draw(game.graphics);
		if (tipImage != null) {
			tipArea.draw(game.graphics);
			game.graphics.drawImage(tipImage, 82 + tipArea.offsetX, 58 + tipArea.offsetY, 0);
			owner.menu.draw(game.graphics);
			return;
		}
		// After a hit, the board advances one frame every 5 draws until it reaches its last frame.
		// It then goes back to frame 0 and the highlight colour returns to normal.
		if (showResult) {
			color = 16777215;
			if (++frameTick % 5 == 0) {
				board.nextFrame();
				if (board.currentFrame == board.getFrameCount() - 1) {
					board.setFrame(0);
					showResult = false;
				}
			}
		}
		board.draw(game.graphics);
		ScreenEffects.drawNumber(game.graphics, hitNumbers, score, 95 + board.offsetX, 71 + board.offsetY);
		ScreenEffects.drawNumber(game.graphics, hitNumbers, target, 125 + board.offsetX, 71 + board.offsetY);
		ScreenEffects.drawNumber(game.graphics, hitNumbers, (int) (timeLeft / 1000L), 116 + board.offsetX,
				122 + board.offsetY);
		game.graphics.setColor(color);
		// With meterMax 146 and zonePercent 33, the band is 146*33/100 = 48 pixels wide.
		int bandWidth = meterMax * zonePercent / 100;
		game.graphics.fillRect(GameUtils.centerX(bandWidth), 44 + board.offsetY, bandWidth, 10);
		if (introTime > 0L) {
			// The 2000 ms intro, which starts in full once the tip is gone, shows 3, 2 and 1 for
			// 500 ms each, then the start image for the last 500 ms.
			int countdown = (int) ((introTime - 1L) / 500L);
			// Countdown n selects sprite frame n-1. At introTime 2000 that is (1999)/500 = 3, so
			// frame 2.
			if (countdown > 0) {
				countdownSprite.setFrame(countdown - 1);
				countdownSprite.paint(game.graphics);
			} else {
				game.graphics.drawImage(startImage, GameUtils.centerX(startImage.getWidth()),
						GameUtils.centerY(startImage.getHeight()), 0);
			}
		} else {
			game.graphics.setColor(15151409);
			// The marker reverses at either end and each reversal allows a new press, so at most
			// one press counts per sweep. The clamps keep it within 0..meterMax after a 4-pixel
			// step overshoots.
			if (meterPos >= meterMax) {
				meterStep = -4;
				canPress = true;
			} else if (meterPos <= 0) {
				meterStep = 4;
				canPress = true;
			}
			meterPos += meterStep;
			if (meterPos > meterMax) {
				meterPos = meterMax;
			}
			if (meterPos < 0) {
				meterPos = 0;
			}
			game.graphics.fillRect(15 + board.offsetX + meterPos, 44 + board.offsetY, 2, 10);
			if (meterPos == 0) {
				canPress = true;
			}
		}
		owner.menu.draw(game.graphics);
	}

	private void handleInput() {
		int actionCode;
		// keys are polled only every other frame
		if (tick++ % 2 == 0) {
			return;
		}
		if ((actionCode = game.canvas.getKeyStates()) == -6) {
			game.updateMusic();
		} else {
			if (actionCode == -7) {
				finished = true;
				return;
			}
			if (actionCode == -5) {
				if (tipImage != null) {
					tipImage = null;
					return;
				}
				// Presses during the countdown are ignored. The first press only dismisses the
				// tip.
				if (introTime <= 0L) {
					if (!canPress) {
						return;
					}
					// a press counts only while the marker is inside the centred band
					int bandWidth = meterMax * zonePercent / 100;
					// With meterMax 146 and a band of 48, hits need meterPos in 73-24 = 49 through
					// 73+24 = 97.
					if (meterPos < meterMax / 2 - bandWidth / 2 || meterPos > meterMax / 2 + bandWidth / 2) {
						showResult = false;
						// A miss shows the board's last frame. draw clears it on the next hit,
						// when the animation wraps to frame 0.
						board.setFrame(board.getFrameCount() - 1);
					} else {
						score++;
						showResult = true;
					}
					canPress = false;
				}
			}
		}
	}
}
