package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Shows a sound on/off prompt and stores the answer in MusicPlayer.soundOn. The constructor sets
 * full-screen mode, takes the screen centre and loads a title image and two sprites cut from the
 * same sheet. run draws and reads keys every 100 ms until a -5 press ends it. Code -3 selects the
 * first choice and -4 the second.
 */
public final class WavInfoScreen {
	public MainCanvas canvas;
	public Graphics graphics;
	private boolean finished = false;
	private Image titleImage;
	private Sprite[] sprites = new Sprite[2];
	private short originX;
	private short originY;
	private long frameDelay;
	private boolean selected = false;

	public WavInfoScreen(MainCanvas canvas, Graphics graphics) {
		this.canvas = canvas;
		this.graphics = graphics;
		canvas.setFullScreenMode(true);
		originX = (short) (canvas.getWidth() / 2);
		originY = (short) (canvas.getHeight() / 2);
		graphics.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
		frameDelay = 100L;
		load();
	}

	private void load() {
		try {
			titleImage = Image.createImage("/images/title/wav_info.png");
			this.sprites[0] = new Sprite(Image.createImage("/images/title/yesno_1.png"), 20, 10);
			this.sprites[1] = new Sprite(Image.createImage("/images/title/yesno_1.png"), 20, 10);
		} catch (Exception e) {
			System.out.println(e);
		}
		// The two sprites use different frame pairs, {0,1} and {2,3}, from the same sheet.
		sprites[0].setFrameSequence(new int[]{0, 1});
		sprites[1].setFrameSequence(new int[]{2, 3});
		// Both sprites are placed from the screen centre, before the origin is moved to the
		// title's top-left corner. With 20-pixel-wide frames they sit 20 and 40 pixels right of
		// centre.
		sprites[0].setPosition(originX + sprites[0].getWidth(), originY - titleImage.getHeight() / 4);
		sprites[1].setPosition(originX + sprites[0].getWidth() * 2, originY - titleImage.getHeight() / 4);
		originX -= titleImage.getWidth() / 2;
		originY -= titleImage.getHeight() / 2;
	}

	public final void run() {
		canvas.clearKeys();
		while (!finished) {
			draw();
			handleKeys();
			try {
				Thread.sleep(frameDelay);
			} catch (InterruptedException ex) {
				// ignore
			}
		}
	}

	private void draw() {
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
		graphics.drawImage(titleImage, originX, originY, Graphics.LEFT | Graphics.TOP);
		// Frames index the sequences. When selected, the first sprite shows sheet frame 1 and the
		// second shows sheet frame 2. Otherwise they show frames 0 and 3.
		if (selected) {
			sprites[0].setFrame(1);
			sprites[1].setFrame(0);
		} else {
			sprites[0].setFrame(0);
			sprites[1].setFrame(1);
		}
		sprites[0].paint(graphics);
		sprites[1].paint(graphics);
		canvas.flushGraphics();
	}

	/**
	 * Setting finished stops the loop before draw runs again, so the nulled image and sprites are
	 * not used afterwards.
	 */
	private void dispose() {
		finished = true;
		titleImage = null;
		sprites = null;
		System.gc();
	}

	private void handleKeys() {
		switch (canvas.getKeyStates()) {
		case -4:
			selected = false;
			break;
		case -3:
			selected = true;
			break;
		case -5:
			dispose();
			MusicPlayer.soundOn = selected;
			break;
		default:
			break;
		}
	}
}
