package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TitleScreen {

	public MainCanvas canvas;
	public Graphics graphics;

	private Sprite musicSprite;
	private Sprite toggleSprite;

	/**
	 * Holds only 0 or 1; the key handler wraps it in both directions.
	 */
	private short selection;  // 0 or 1

	private boolean done;

	/**
	 * Confirm sets 2 for selection 0 and 0 for selection 1; leaving with the back key keeps the
	 * earlier value, 2, so the music stays as it was.
	 */
	public short result = 2;  // music setting chosen on confirm

	private long delay;


	public TitleScreen(MainCanvas canvas, Graphics graphics) {
	    this.canvas = canvas;
	    this.graphics = graphics;

	    canvas.setFullScreenMode(true);
	    // This is the sleep per frame in milliseconds, about 30 frames per second.
	    delay = 33;

	    loadImages();
	    layout();

	}

	// Load core title screen images.
	private void loadImages() {
	    try {
	        musicSprite = new Sprite(Image.createImage(
	                "/images/title/musicbg.png"));
	
	        Image onOffImg = Image.createImage("/images/title/onoff.png");
	        // onoff.png stacks two frames vertically, so each frame is half the image height.
	        toggleSprite = new Sprite(onOffImg,
	                onOffImg.getWidth(), onOffImg.getHeight() / 2);
	        onOffImg = null;
	
	        System.gc();
	    } catch (IOException e) {
	        System.err.println("Failed loading images!");
	    }
	}

	// Position interface elements.
	private void layout() {
	    // Centres the panel; the toggle offsets below are measured from its top-left corner.
	    musicSprite.setPosition(
	            (canvas.getWidth() - musicSprite.getWidth()) / 2,
	            (canvas.getHeight() - musicSprite.getHeight()) / 2);

	    toggleSprite.setFrame(0);
	    toggleSprite.setPosition(
	            musicSprite.getX() + 22,
	            musicSprite.getY() + 50);

	    selection = 0;
	}

	// Main loop.
	public final void run() {
		while (!done) {
			handleKeys();
			updateToggle();
			paint(graphics);
	
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
	
			}
		}
	}
	
	// Keyboard input; compares against raw device key codes.
	private void handleKeys() {
	// This switches on the whole state value, so a case matches only when it is the exact state
	// with nothing else set.
	switch (canvas.getKeyStates()) {
	case -1:
	    // Move selection up; wrap around.
	    selection--;
	    if (selection < 0) {
	        selection = 1;
	    }
	    break;
	
	case -2:
	    // Move selection down; wrap around.
	    selection++;
	    if (selection > 1) {
	        selection = 0;
	    }
	    break;
	
	case -5:
	    // Confirm the current selection.
	    confirm();
	    break;	    
	
	case -7:
	    // Leave the title screen without changing the setting.
	    done = true;
	    break;
	
	case -6:
	    return;
	}
}
	
	// Apply selection as the music setting, then finish.
	private void confirm() {
		if (selection == 0) {
		    result = 2;
		}
		else if (selection == 1) {
		    result =0;
		}
	
		// Exit title screen after choosing music setting.
		done = true;
	}

	// Position toggle sprite based on selection.
	private void updateToggle() {
	    if (selection == 0) {
	        toggleSprite.setFrame(0);
	        toggleSprite.setPosition(
	                musicSprite.getX() + 22,
	                musicSprite.getY() + 50);
	    } else if (selection == 1) {
	        toggleSprite.setFrame(1);
	        // Selection 1 sits 14 pixels lower than selection 0 (64 against 50) and uses the
	        // second frame.
	        toggleSprite.setPosition(
	                musicSprite.getX() + 22,
	                musicSprite.getY() + 64);
	    }
}
	// Draw everything for the title screen.
	private void paint(Graphics g) {
	    // Clear background.
	    g.setColor(0xFF, 0xFF, 0xFF);
	    g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
	
	    // Draw music panel and toggle.
	    musicSprite.paint(g);
	    toggleSprite.paint(g);
	
	    // Flush buffer to screen.
	    canvas.flushGraphics();
}
}
