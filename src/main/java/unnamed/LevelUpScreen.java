/*
 * Shows a modal level-up panel over the owner's HUD. The constructor loads and centres two panels,
 * a tip image and a two-frame star sprite. run loops every 30 ms, handling input, drawing and
 * flushing, until a closing key sets done. Five stars are drawn in a row, and the first starCount
 * of them use frame 0.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class LevelUpScreen {
	public CompositeSprite bigRect;
	public CompositeSprite girlRect;
	public Image tipImage;
	public GameScene owner;
	public Sprite stars;
	public int tick;
	public boolean done;
	public int starCount;
	private final GameScene game;

	public LevelUpScreen(GameScene game, GameScene owner, int starCount) {
		this.game = game;
		tick = 0;
		this.owner = owner;
		this.starCount = starCount;
		bigRect = CompositeSprite.load("bigrect");
		bigRect.setOffset(GameUtils.centerX(bigRect.width), GameUtils.centerY(bigRect.height));
		girlRect = CompositeSprite.load("girlrect");
		girlRect.setOffset(GameUtils.centerX(girlRect.width), GameUtils.centerY(girlRect.height));
		tipImage = GameUtils.loadImage("/images/text/tip_uplevel.png");
		stars = GameUtils.loadSprite("/images/star.png", 1, 2);
	}

	public final void run() {
		while (!done) {
			handleInput();
			draw();
			game.canvas.flushGraphics();
			GameUtils.sleep(30);
		}
	}

	private void draw() {
		owner.drawHud();
		bigRect.draw(game.graphics);
		girlRect.draw(game.graphics);
		game.graphics.drawImage(tipImage, 82 + girlRect.offsetX, 58 + girlRect.offsetY, 0);
		// With starCount 3, stars 0 to 2 use frame 0 and stars 3 and 4 use frame 1, each one
		// star-width to the right of the last.
		for (int index = 0; index < 5; index++) {
			int starX = 82 + girlRect.offsetX + index * stars.getWidth();
			int starY = 130 + girlRect.offsetY;
			if (starCount > index) {
				stars.setFrame(0);
			} else {
				stars.setFrame(1);
			}
			stars.setPosition(starX, starY);
			stars.paint(game.graphics);
		}
	}

	private void handleInput() {
		int actionCode;
		// Keys are read only on odd ticks, so one press is not handled on two frames in a row.
		if (tick++ % 2 == 0) {
			return;
		}
		// Code -6 goes to game.updateMusic and leaves the screen open. Only -7 or -5 closes it.
		if ((actionCode = game.canvas.getKeyStates()) == -6) {
			game.updateMusic();
			return;
		}
		if (actionCode == -7 || actionCode == -5) {
			done = true;
		}
	}
}
