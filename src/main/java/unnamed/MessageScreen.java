/*
 * Shows a modal message box until a closing key is pressed. One constructor takes ready panels and
 * an overlay image. The other loads and centres the panels itself and shifts an optional sprite by
 * the inner panel's offset, so that sprite's position must be given relative to the panel. run
 * clears keys, saves the bottom bar frame, loops every 30 ms, and afterwards clears keys again and
 * restores that frame.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MessageScreen {
	public CompositeSprite bigRect;
	public CompositeSprite girlRect;
	public Image background;
	public Image overlay;
	public Sprite sprite;
	public int tick;
	public boolean done;
	public int savedState;
	private final GameScene game;

	public MessageScreen(GameScene game, Image background, Image overlay, CompositeSprite bigRect, CompositeSprite girlRect) {
		this.game = game;
		tick = 0;
		this.bigRect = bigRect;
		this.girlRect = girlRect;
		this.background = background;
		this.overlay = overlay;
	}

	public MessageScreen(GameScene game, Image image, Sprite sprite) {
		this.game = game;
		tick = 0;
		bigRect = CompositeSprite.load("bigrect");
		bigRect.setOffset(GameUtils.centerX(bigRect.width), GameUtils.centerY(bigRect.height));
		girlRect = CompositeSprite.load("girlrect");
		girlRect.setOffset(GameUtils.centerX(girlRect.width), GameUtils.centerY(girlRect.height));
		background = image;
		this.sprite = sprite;
		if (sprite != null) {
			// move adds the panel's top-left corner to the sprite's current position.
			sprite.move(girlRect.offsetX, girlRect.offsetY);
		}
	}

	public final void run() {
		// draw forces the bottom bar to frame 0 on every frame, so the caller's frame is kept here
		// and put back when the loop ends.
		savedState = game.bottomBar.currentFrame;
		game.canvas.clearKeys();
		while (!done) {
			handleInput();
			draw();
			game.canvas.flushGraphics();
			GameUtils.sleep(30);
		}
		// Clears keys again so the closing press is not read by the next screen.
		game.canvas.clearKeys();
		game.bottomBar.setFrame(savedState);
	}

	private void draw() {
		bigRect.draw(game.graphics);
		girlRect.draw(game.graphics);
		game.graphics.drawImage(background, 82 + girlRect.offsetX, 58 + girlRect.offsetY, 0);
		if (overlay != null) {
			game.graphics.drawImage(overlay, 82 + girlRect.offsetX, 70 + girlRect.offsetY, 0);
		}
		if (sprite != null) {
			sprite.paint(game.graphics);
		}
		game.bottomBar.setFrame(0);
		game.drawHud();
	}

	private void handleInput() {
		int actionCode;
		if (tick++ % 2 == 0) {
			return;
		}
		// Code -6 goes to game.updateMusic and leaves the box open. Only -7 or -5 closes it.
		if ((actionCode = game.canvas.getKeyStates()) == -6) {
			game.updateMusic();
			return;
		}
		if (actionCode == -7 || actionCode == -5) {
			done = true;
		}
	}
}
