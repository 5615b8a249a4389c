/*
 * Plays a splash sequence on the shared canvas: a three-part logo fades in from white, holds,
 * fades back to white, and then six letter sprites rise one after another to the screen's vertical
 * center, with a seventh image placed under them. The constructor loads the images and sets start
 * positions. run then calls render every 33 ms until finished is set. render moves a phase field
 * through 0 (fade-in), 1 (hold), 2 (fade-out) and 3 (letters), and the phase picks what each frame
 * draws. fadeStep and phaseTimer are shared between phases, so each phase relies on the one before
 * leaving them at 0 or resetting them.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class LogoScreen
{
    /**
     * Sleep between frames in run; phase 0 adds its own 100 ms, so its frames take about 133 ms.
     */
    private long delayMs;
    /**
     * Set once phase 3 has held the finished letters for 22 frames; it ends the loop in run.
     */
    private boolean finished;
    public MainCanvas canvas;
    public Graphics graphics;
	
    /**
     * Used only to center logo part 0 horizontally; on a 240 px canvas its x is (240 - 111) / 2 =
     * 64.
     */
    private short logoWidth = 111;
    /**
     * Three logo parts; parts 1 and 2 are positioned relative to part 0.
     */
    private Sprite[] logoSprites;
    /**
     * Entries 0 to 5 share one strip image, each showing one frame of it; entry 6 is a separate
     * image shown below them at the end.
     */
    private Sprite[] letterSprites;
    /**
     * Drawn repeatedly at the logo's position to wash it toward white; more overlays give a paler
     * logo.
     */
    private Image alphaImage;

    /**
     * Counter for both fades: it runs 0 to 7 in phase 0 and 0 to 9 in phase 2, and is back at 0
     * when each fade ends.
     */
    private short fadeStep = 0;
    /**
     * Width of the letter row; every letter x is an offset from (canvas width - 90) / 2.
     */
    private short letterBlockWidth = 90;
    /**
     * A letter must rise above this line, 30 px above the bottom, before the next letter starts
     * moving.
     */
    private short letterBaseY;
    /**
     * Pixels each moving letter rises per frame; also the margin used by the slideLetter methods.
     */
    private short slideSpeed = 10;

	/**
	 * Each flag is set when its letter reaches its resting place; letter5Landed also starts the
	 * closing wait in phase 3.
	 */
	private boolean letter0Landed = false;
    private boolean letter1Landed = false;
    private boolean letter2Landed = false;
    private boolean letter3Landed = false;
    private boolean letter4Landed = false;
    private boolean letter5Landed = false;
    /**
     * Frame counter for the hold in phase 1 and the closing wait in phase 3; reset to 0 when phase
     * 2 ends.
     */
    private short phaseTimer;
    private short phase = 0;
    /**
     * Phase to enter after the fade-out in phase 2; phase 1 sets it to 3.
     */
    private short nextPhase = 0;

    /**
     * Loading must come before layout, because layoutSprites sets frames on the loaded sprites and
     * reads their heights.
     */
    public LogoScreen(MainCanvas canvas, Graphics graphics) {
        this.canvas = canvas;
        this.graphics = graphics;
        this.delayMs = 33;

        this.loadImages();
        this.layoutSprites();
    }
    
    /**
     * On an IOException only a message is printed, and any sprite not yet created stays null.
     */
    private void loadImages() {
        this.letterSprites = new Sprite[7];
        this.logoSprites = new Sprite[3];
        try {
            this.logoSprites[0] = new Sprite(Image.createImage("/images/title/auerlogo_1.png"));
            this.logoSprites[1] = new Sprite(Image.createImage("/images/title/auerlogo_2.png"));
            this.logoSprites[2] = new Sprite(Image.createImage("/images/title/auerlogo_3.png"));
            Image lettersImage = Image.createImage("/images/title/e7playlogo_1.png");

            // Each frame is one sixth of the strip's width; for example, a 120 px strip gives 20
            // px frames.
            for (int i = 0; i < 6; i++) {
                this.letterSprites[i] = new Sprite(lettersImage, lettersImage.getWidth() / 6, lettersImage.getHeight());
            }
            this.letterSprites[6] = new Sprite(Image.createImage("/images/title/e7playlogo_2.png"));
            this.alphaImage = Image.createImage("/images/title/alpha_w.png");
            System.gc();
        }
        catch (IOException ex) {
            System.err.println("Failed loading images!");
        }
    }
    
    /**
     * Sets each letter to its own frame and centers logo part 0. It starts all six letters at y
     * equal to the canvas height, just below the visible area.
     */
    private void layoutSprites() {
        for (int i = 0; i < 6; ++i) {
            this.letterSprites[i].setFrame(i);
        }
        this.logoSprites[0].setPosition((this.canvas.getWidth() - this.logoWidth) / 2, (this.canvas.getHeight() - this.logoSprites[0].getHeight()) / 2);
        // Parts 1 and 2 sit 44 px right of part 0's left edge, 3 and 15 px below its top.
        this.logoSprites[1].setPosition(this.logoSprites[0].getX() + 44, this.logoSprites[0].getY() + 3);
        this.logoSprites[2].setPosition(this.logoSprites[0].getX() + 44, this.logoSprites[0].getY() + 15);
        // Letter x is (width - 90) / 2 plus an offset; on a 240 px canvas letter 0 is at 75 and
        // letter 5 at 148.
        this.letterSprites[0].setPosition((this.canvas.getWidth() - this.letterBlockWidth) / 2, this.canvas.getHeight());
        this.letterSprites[1].setPosition((this.canvas.getWidth() - this.letterBlockWidth) / 2 + 15, this.canvas.getHeight());
        this.letterSprites[2].setPosition((this.canvas.getWidth() - this.letterBlockWidth) / 2 + 28, this.canvas.getHeight());
        this.letterSprites[3].setPosition((this.canvas.getWidth() - this.letterBlockWidth) / 2 + 47, this.canvas.getHeight());
        this.letterSprites[4].setPosition((this.canvas.getWidth() - this.letterBlockWidth) / 2 + 58, this.canvas.getHeight());
        this.letterSprites[5].setPosition((this.canvas.getWidth() - this.letterBlockWidth) / 2 + 73, this.canvas.getHeight());
        this.phase = 0;
        // Example: on a 320 px canvas, letter i+1 starts moving once letter i is above y = 290.
        this.letterBaseY = (short)(this.canvas.getHeight() - 30);
    }

    /**
     * Blocks the calling thread until phase 3 sets finished; an interrupt only cuts one sleep
     * short.
     */
    public final void run() {
        while (!this.finished) {
            this.render(this.graphics);
            try {
                Thread.sleep(this.delayMs);
            }
            catch (InterruptedException ex) {}
        }
    }

	/**
	 * Draws one frame for the current phase and may switch to the next phase; the flushGraphics at
	 * the end shows the frame in every phase.
	 */
	private void render(final Graphics graphics) {
        if (this.phase == 0) {
			graphics.setColor(255, 255, 255);
			graphics.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
            this.logoSprites[0].paint(graphics);
            // Part 1 appears when fadeStep reaches 6 and part 2 at 7, the last two frames of the
            // fade-in.
            if (this.fadeStep > 5) {
                this.logoSprites[1].paint(graphics);
            }
            if (this.fadeStep > 6) {
                this.logoSprites[2].paint(graphics);
            }
            // Overlaying the translucent white image several times fades the logo in
            for (int i = 8 - this.fadeStep; i > 0; --i) {
                graphics.drawImage(this.alphaImage, this.logoSprites[0].getX(), this.logoSprites[0].getY(), Graphics.LEFT | Graphics.TOP);
            }
            // The overlay count runs from 8 (fadeStep 0) down to 1 (fadeStep 7); when fadeStep
            // wraps from 7 to 0, the 8-frame fade-in is over.
            this.fadeStep = nextFrame(this.fadeStep, 8);
            try {
                // Extra pause that slows only the fade-in frames.
                Thread.sleep(100L);
            }
            catch (InterruptedException ex2) {}
            if (this.fadeStep == 0) {
                this.phase = 1;
            }
        }
        else if (this.phase == 1) {
            // The screen is not cleared, so the parts are drawn over whatever the previous frame
            // left.
            this.logoSprites[0].paint(graphics);
            this.logoSprites[1].paint(graphics);
            this.logoSprites[2].paint(graphics);
            // phaseTimer is checked before it is incremented, so the hold lasts 22 frames (timer 0
            // to 21).
            if (this.phaseTimer > 20) {
                this.phase = 2;
                this.nextPhase = 3;
            }
            ++this.phaseTimer;
        }
        else if (this.phase == 2) {
            // With no clear, overlays pile up from frame to frame: 0, 1, ... 9 per frame, 45 in
            // total, so the logo whitens steadily.
            for (int i = 0; i < this.fadeStep; ++i) {
                graphics.drawImage(this.alphaImage, this.logoSprites[0].getX(), this.logoSprites[0].getY(), Graphics.LEFT | Graphics.TOP);
            }
            this.fadeStep = nextFrame(this.fadeStep, 10);
            // fadeStep wraps to 0 after ten frames; only this transition starts the music, and
            // phaseTimer is zeroed for the closing wait in phase 3.
            if (this.fadeStep == 0) {
                this.phase = this.nextPhase;
                MusicPlayer musicPlayer = new MusicPlayer("/music/logo.mid");
                musicPlayer.play(1);
                musicPlayer.start();
                this.phaseTimer = 0;
            }
        }
        else if (this.phase == 3) {
			graphics.setColor(255, 255, 255);
			graphics.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
            // Letter 0 always moves; each later letter moves and is drawn only once the letter
            // before it has risen above letterBaseY.
            this.letterSprites[0].move(0, -this.slideSpeed);
            this.slideLetter0(this.letterSprites[0], true);
            this.letterSprites[0].paint(graphics);
            if (this.letterSprites[0].getY() < this.letterBaseY) {
                this.letterSprites[1].move(0, -this.slideSpeed);
                this.slideLetter1(this.letterSprites[1], true);
                this.letterSprites[1].paint(graphics);
            }
            if (this.letterSprites[1].getY() < this.letterBaseY) {
                this.letterSprites[2].move(0, -this.slideSpeed);
                this.slideLetter2(this.letterSprites[2], true);
                this.letterSprites[2].paint(graphics);
            }
            if (this.letterSprites[2].getY() < this.letterBaseY) {
                this.letterSprites[3].move(0, -this.slideSpeed);
                this.slideLetter3(this.letterSprites[3], true);
                this.letterSprites[3].paint(graphics);
            }
            if (this.letterSprites[3].getY() < this.letterBaseY) {
                this.letterSprites[4].move(0, -this.slideSpeed);
                this.slideLetter4(this.letterSprites[4], true);
                this.letterSprites[4].paint(graphics);
            }
            if (this.letterSprites[4].getY() < this.letterBaseY) {
                this.letterSprites[5].move(0, -this.slideSpeed);
                this.slideLetter5(this.letterSprites[5], true);
                this.letterSprites[5].paint(graphics);
            }
            // After the last letter lands, image 6 is placed 2 px below letter 0, and the screen
            // holds for 22 more frames before finishing.
            if (this.letter5Landed) {
                this.letterSprites[6].setPosition(this.letterSprites[0].getX(), this.letterSprites[0].getY() + this.letterSprites[0].getHeight() + 2);
                this.letterSprites[6].paint(graphics);
                if (this.phaseTimer > 20) {
                    this.finished = true;
                }
                ++this.phaseTimer;
            }
        }
        this.canvas.flushGraphics();
    }
    
    /**
     * Stops letter 0 at the vertical center, (height - spriteHeight) / 2. Once its y drops below
     * that center minus slideSpeed, it is snapped to the center and marked landed. From then on
     * every call resets it there, undoing the move render made just before. Example: with a 320 px
     * canvas and a 20 px sprite the limit is 140; y goes 310, 300, ... 140, then 130 is snapped to
     * 150. Nothing happens when b is false; render always passes true.
     */
    private void slideLetter0(final Sprite sprite, final boolean b) {
        final int targetY = (this.canvas.getHeight() - sprite.getHeight()) / 2 - this.slideSpeed;
        if (b) {
            if (sprite.getY() < targetY) {
                sprite.setPosition((this.canvas.getWidth() - this.letterBlockWidth) / 2, targetY + this.slideSpeed);
                this.letter0Landed = true;
            }
            if (this.letter0Landed) {
                sprite.setPosition((this.canvas.getWidth() - this.letterBlockWidth) / 2, targetY + this.slideSpeed);
            }
        }
    }


    /**
     * Same as slideLetter0 for letter 1, with x offset 15 and its own landed flag.
     */
    private void slideLetter1(final Sprite sprite, final boolean b) {
        final int targetY = (this.canvas.getHeight() - sprite.getHeight()) / 2 - this.slideSpeed;
        if (b) {
            if (sprite.getY() < targetY) {
                sprite.setPosition((this.canvas.getWidth() - this.letterBlockWidth) / 2 + 15, targetY + this.slideSpeed);
                this.letter1Landed = true;
            }
            if (this.letter1Landed) {
                sprite.setPosition((this.canvas.getWidth() - this.letterBlockWidth) / 2 + 15, targetY + this.slideSpeed);
            }
        }
    }
    
    /**
     * Same as slideLetter0 for letter 2, with x offset 28.
     */
    private void slideLetter2(final Sprite sprite, final boolean b) {
        final int targetY = (this.canvas.getHeight() - sprite.getHeight()) / 2 - this.slideSpeed;
        if (b) {
            if (sprite.getY() < targetY) {
                sprite.setPosition((this.canvas.getWidth() - this.letterBlockWidth) / 2 + 28, targetY + this.slideSpeed);
                this.letter2Landed = true;
            }
            if (this.letter2Landed) {
                sprite.setPosition((this.canvas.getWidth() - this.letterBlockWidth) / 2 + 28, targetY + this.slideSpeed);
            }
        }
    }
    
    /**
     * Same as slideLetter0 for letter 3, with x offset 47.
     */
    private void slideLetter3(final Sprite sprite, final boolean b) {
        final int targetY = (this.canvas.getHeight() - sprite.getHeight()) / 2 - this.slideSpeed;
        if (b) {
            if (sprite.getY() < targetY) {
                sprite.setPosition((this.canvas.getWidth() - this.letterBlockWidth) / 2 + 47, targetY + this.slideSpeed);
                this.letter3Landed = true;
            }
            if (this.letter3Landed) {
                sprite.setPosition((this.canvas.getWidth() - this.letterBlockWidth) / 2 + 47, targetY + this.slideSpeed);
            }
        }
    }
    
    /**
     * Same as slideLetter0 for letter 4, with x offset 58.
     */
    private void slideLetter4(final Sprite sprite, final boolean b) {
        final int targetY = (this.canvas.getHeight() - sprite.getHeight()) / 2 - this.slideSpeed;
        if (b) {
            if (sprite.getY() < targetY) {
                sprite.setPosition((this.canvas.getWidth() - this.letterBlockWidth) / 2 + 58, targetY + this.slideSpeed);
                this.letter4Landed = true;
            }
            if (this.letter4Landed) {
                sprite.setPosition((this.canvas.getWidth() - this.letterBlockWidth) / 2 + 58, targetY + this.slideSpeed);
            }
        }
    }
    
    /**
     * Same as slideLetter0 for letter 5, with x offset 73; its landed flag is what lets phase 3
     * finish.
     */
    private void slideLetter5(final Sprite sprite, final boolean b) {
        final int targetY = (this.canvas.getHeight() - sprite.getHeight()) / 2 - this.slideSpeed;
        if (b) {
            if (sprite.getY() < targetY) {
                sprite.setPosition((this.canvas.getWidth() - this.letterBlockWidth) / 2 + 73, targetY + this.slideSpeed);
                this.letter5Landed = true;
            }
            if (this.letter5Landed) {
                sprite.setPosition((this.canvas.getWidth() - this.letterBlockWidth) / 2 + 73, targetY + this.slideSpeed);
            }
        }
    }
    
    /**
     * Advances a cyclic counter and wraps it to 0 at the limit. For example, nextFrame(7, 8)
     * returns 0, and the callers treat that 0 as the end of a phase.
     */
    private static short nextFrame(int value, final int limit) {
        ++value;
        if (value >= limit) {
            value = 0;
        }
        // The cast cannot lose data for the limits used here, 8 and 10.
        return (short)value;
    }
}
