/*
 * Runs the main management screen: it builds a GameState or restores one from saved bytes, draws
 * the scrolling stage between a top and a bottom HUD bar, and loops at about one pass per 30 ms
 * until an exit is confirmed. Each pass checks goals, advances the state, redraws through update,
 * reads keys, and then handles level-ups and companions who leave. In menu mode, key -5 opens one
 * of five nested screens (hiring, training, design, clothes, goals). Each is an anonymous object
 * with its own draw and input loop that borrows drawHud, menu, confirmDialog and updateMusic from
 * this scene. The bottom bar's frame doubles as the mode: 1 is stage view, with scrolling and
 * exit, and 0 is menu mode.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public final class GameScene implements Updatable {
    /**
     * Source of key states and the target of flushGraphics; every nested screen reads keys and
     * flushes through this same canvas.
     */
    public MainCanvas canvas;
    public Graphics   graphics;
    /**
     * Horizontal offset handed to data.render. clampScroll keeps it between screenWidth -
     * stageWidth and 0, and animateScroll eases it toward scrollTarget a tenth of the gap per
     * frame.
     */
    public int        scrollX;
    /**
     * Vertical offset of the stage, set once in initialize so that the map layer sits centred in
     * the screen height.
     */
    public int        topOffset;
    /**
     * Stage x that the view tries to centre on. The arrow keys move it in steps of 16 within 0 to
     * stageWidth - 16, and initialize snaps the view straight to its starting value of 350.
     */
    public int        scrollTarget = 350;
    public GameState  data;
    /**
     * Transition animation started when key -5 is pressed outside menu mode. update draws it and
     * advances it one frame per call, then clears it, and no submenu can open while it is
     * non-null.
     */
    public CompositeSprite    popup;
    public CompositeSprite    menu;
    /**
     * Which submenu key -5 opens, kept in 0 to 4 by modulo 5 wrapping. The menu sprite always
     * shows frame menuIndex + 1.
     */
    public int        menuIndex;
    /**
     * Digit strip of 12 frames used for coins and level in drawHud. It is static, so each
     * initialize call replaces it for every scene.
     */
    public static Sprite moneyNumbers;
    public static Sprite reputationNumbers;
    public CompositeSprite    topBar;
    public CompositeSprite    bottomBar;
    /**
     * Set only after the exit dialog is confirmed; the run loop tests it once per pass, so the
     * scene ends after the current pass completes.
     */
    public boolean    exitRequested;
    /**
     * Background track. The training and design screens release it and install their own player,
     * then a fresh game track, so this field always names the player that run releases at the end.
     */
    public MusicPlayer music;
    /**
     * Static pass counter. The main loop and the hiring screen's input both increment it; it paces
     * menu-mode input and triggers the single check at exactly 1000 in run.
     */
    public static int  frameCounter;
    /**
     * True only through the no-save constructor; run uses it to choose between the two start
     * messages and the continue message.
     */
    public boolean    newGame;
    /**
     * Fourteen entries, one per goal index 0 to 13, matching data.flags. It is rebuilt on every
     * updateGoals pass and holds only the goals completed on that pass.
     */
    public boolean[]  goalFlags;

    /**
     * Resumes from saved bytes. newGame keeps its default false, so run shows the continue message
     * instead of the two start messages.
     */
    public GameScene(MainCanvas mc, Graphics gfx, byte[] savedGame) {
        this.goalFlags = new boolean[14];
        this.canvas = mc;
        this.graphics = gfx;
        this.initialize(savedGame);
    }

    /**
     * Starts a fresh game: initialize receives null and so builds a new GameState with one
     * companion.
     */
    public GameScene(MainCanvas mc, Graphics gfx) {
        this.goalFlags = new boolean[14];
        this.canvas = mc;
        this.graphics = gfx;
        this.newGame = true;
        this.initialize(null);
    }

    /**
     * Loads all scene resources after the state exists, because topOffset reads
     * data.mapLayer.height and setScroll reads the stage width through clampScroll.
     */
    private void initialize(byte[] savedData) {
        // With no saved bytes the state starts with exactly one Companion of type 0; a save
        // instead restores whatever units it holds.
        if (savedData == null) {
            this.data = new GameState();
            final Companion initialUnit = new Companion((byte)0);
            this.data.addUnit(initialUnit);
        }
        else {
            this.data = new GameState(savedData);
        }
        this.menu = CompositeSprite.load("menu");
        // Centres the menu sprite on screen using its own width and height.
        this.menu.setOffset(GameUtils.centerX(this.menu.width), GameUtils.centerY(this.menu.height));
        // Bar art comes in two widths, and topBar and bottomBar are set only for a screen width of
        // 176 or 240. The anchoring step below needs bottomBar, so the screen must have one of
        // these two widths.
        if (MainCanvas.screenWidth == 176) {
            this.topBar = CompositeSprite.load("176barup");
            this.bottomBar = CompositeSprite.load("176bardown");
        }
        else if (MainCanvas.screenWidth == 240) {
            this.topBar = CompositeSprite.load("240barup");
            this.bottomBar = CompositeSprite.load("240bardown");
        }
        // Anchors the bottom bar flush with the screen's lower edge: y = screenHeight - bar
        // height.
        this.bottomBar.setOffset(0, MainCanvas.screenHeight - this.bottomBar.height);
        GameScene.moneyNumbers = GameUtils.loadSprite("/images/money_number.png", 12, 1);
        GameScene.reputationNumbers = GameUtils.loadSprite("/images/rep_number.png", 12, 1);
        // Frame 1 puts the scene in stage view, where the arrow keys scroll and key -7 asks to
        // exit.
        this.bottomBar.setFrame(1);
        // Centres the map vertically. For example, a 320 px screen with a 240 px map gives (320 -
        // 240) / 2 = 40; a map taller than the screen gives a negative offset.
        this.topOffset = (MainCanvas.screenHeight - this.data.mapLayer.height) / 2;
        (this.music = new MusicPlayer("/music/game.mid")).play(-1);
        this.music.start();
        // setScroll assigns scrollX directly, so the first frame already shows the view at the
        // target instead of easing in from 0.
        this.setScroll(this.scrollTarget);
    }

	/**
	 * Fades in, draws one frame so that the intro messages appear over the stage, then loops until
	 * exitRequested. Any exception drops straight to the music release and fade-out.
	 */
	public final void run() {
        ScreenEffects.fadeIn(this.graphics, this, new int[MainCanvas.screenWidth], 10);
        try {
            // One full redraw before the intro messages, so they have the stage and HUD underneath
            // them.
            this.update();
            if (this.newGame) {
                new MessageScreen(this, GameUtils.loadImage("/images/text/gamestart.png"), null).run();
                new MessageScreen(this, GameUtils.loadImage("/images/text/gamestart2.png"), null).run();
            }
            else {
                new MessageScreen(this, GameUtils.loadImage("/images/text/continue.png"), null).run();
            }
            // Order per pass: goals are checked before the state advances, the frame is drawn
            // before input so that menus read the current state, and level-ups and departures run
            // after the flush so that their screens overlay a fresh frame.
            while (!this.exitRequested) {
                this.updateGoals();
                ++GameScene.frameCounter;
                final long startMs = System.currentTimeMillis();
                this.data.update();
                this.update();
                this.handleInput();
                this.canvas.flushGraphics();
                // Frame pacing: a pass that took 12 ms sleeps 18 ms to fill 30 ms. A pass of 30 ms
                // or more does not sleep, so slow frames simply run long.
                final long frameMs = System.currentTimeMillis() - startMs;
                if (frameMs < 30L) {
                    GameUtils.sleep((int)(30L - frameMs));
                }
                // Compares the level derived from score with the stored one. A jump over several
                // levels sets the highest and shows one LevelUpScreen with that value.
                final int newLevel = Dice.levelForScore(this.data.score);
                if (newLevel > this.data.level) {
                    this.data.level = newLevel;
                    final MusicPlayer levelSound = new MusicPlayer("/music/s_08.wav");
                    levelSound.play(1);
                    levelSound.start();
                    new LevelUpScreen(this, this, this.data.level).run();
                }
                // Walks the unit list from the end, so removing the current element never shifts
                // an element that has not been visited yet.
                for (int i = this.data.units.size() - 1; i >= 0; --i) {
                    final Companion u = (Companion)this.data.units.elementAt(i);
                    // A companion leaves only when older than Dice.ageLimit and both target and
                    // nearby are null; while either is set she stays and is checked again on later
                    // passes.
                    if (u.age > Dice.ageLimit && u.target == null && u.nearby == null) {
                        // The name strip has two frames per type, and frame 2 * type is the same
                        // one that the clothes screen uses for the selected row.
                        final Sprite girlName = GameUtils.loadSprite("/images/girl/girlname.png", 2, 15);
                        girlName.setPosition(114, 58);
                        girlName.setFrame(2 * u.type);
                        final MusicPlayer leaveSound = new MusicPlayer("/music/s_09.wav");
                        leaveSound.play(1);
                        leaveSound.start();
                        new MessageScreen(this, GameUtils.loadImage("/images/text/tip_keepemploye.png"), girlName).run();
                        // indexOf locates the element just read at index i, so exactly that
                        // companion is removed after her farewell message closes.
                        this.data.units.removeElementAt(this.data.units.indexOf(u));
                    }
                }
                // Fires only on the pass where the counter equals 1000 exactly. The hiring screen
                // also advances the counter, so it can step past 1000 there, and nothing in this
                // class resets it.
                if (this.data.units.size() == 0 && GameScene.frameCounter == 1000) {
                    new MessageScreen(this, GameUtils.loadImage("/images/text/needgirl.png"), null).run();
                }
            }
        }
        catch (Exception err) {
            // Any exception ends the loop. Music release and fade-out still run below.
            err.printStackTrace();
        }
        this.music.release();
        ScreenEffects.fadeOut(this.graphics, new int[MainCanvas.screenWidth], 10);
    }

    /**
     * Promotes each goal into data.flags once its condition holds, and marks it in goalFlags only
     * on that pass, because every block is skipped once its flag is set. Each marked goal then
     * shows one message. Example: with score 12000 and flags 0 and 1 clear, both are set on one
     * pass and two messages appear, goal 0 first.
     */
    private void updateGoals() {
        // Cleared on every pass, so an entry can be true only for a goal completed during this
        // call.
        for (int i = 0; i < this.goalFlags.length; ++i) {
            this.goalFlags[i] = false;
        }
        if (!this.data.flags[0]) {
            // Score goals use thresholds of 5000, 10000 and 30000 for flags 0, 1 and 2; a score
            // that crosses several at once completes them all on the same pass.
            if (this.data.score >= 5000) {
                this.data.flags[0] = true;
            }
            // Mirrors the persistent flag, so it is true only if the threshold was met on this
            // pass; when it is unmet, both stay false and the block runs again next pass.
            this.goalFlags[0] = this.data.flags[0];
        }
        if (!this.data.flags[1]) {
            if (this.data.score >= 10000) {
                this.data.flags[1] = true;
            }
            this.goalFlags[1] = this.data.flags[1];
        }
        if (!this.data.flags[2]) {
            if (this.data.score >= 30000) {
                this.data.flags[2] = true;
            }
            this.goalFlags[2] = this.data.flags[2];
        }
        if (!this.data.flags[3]) {
            // Coin goals 3, 4 and 5 use thresholds of 50000, 100000 and 200000 on data.coins.
            if (this.data.coins >= 50000) {
                this.data.flags[3] = true;
            }
            this.goalFlags[3] = this.data.flags[3];
        }
        if (!this.data.flags[4]) {
            if (this.data.coins >= 100000) {
                this.data.flags[4] = true;
            }
            this.goalFlags[4] = this.data.flags[4];
        }
        if (!this.data.flags[5]) {
            if (this.data.coins >= 200000) {
                this.data.flags[5] = true;
            }
            this.goalFlags[5] = this.data.flags[5];
        }
        // Goals 6 to 13 assume true, then clear the flag on the first entry below 100 in the given
        // index range of trainProgress or designProgress.
        if (!this.data.flags[6]) {
            this.data.flags[6] = true;
            // Training bands: goal 6 checks rows 1 to 3, goal 8 rows 4 to 6 and goal 10 rows 7 to
            // 9, so row 0 counts only toward goal 12.
            for (int i = 1; i <= 3; ++i) {
                if (this.data.trainProgress[i] < 100) {
                    this.data.flags[6] = false;
                    break;
                }
            }
            this.goalFlags[6] = this.data.flags[6];
        }
        if (!this.data.flags[7]) {
            this.data.flags[7] = true;
            for (int i = 1; i <= 4; ++i) {
                // Design bands differ from the training ones: goal 7 checks rows 1 to 4, goal 9
                // rows 5 to 7 and goal 11 rows 8 and 9, so row 0 counts only toward goal 13.
                if (this.data.designProgress[i] < 100) {
                    this.data.flags[7] = false;
                    break;
                }
            }
            this.goalFlags[7] = this.data.flags[7];
        }
        if (!this.data.flags[8]) {
            this.data.flags[8] = true;
            for (int i = 4; i <= 6; ++i) {
                if (this.data.trainProgress[i] < 100) {
                    this.data.flags[8] = false;
                    break;
                }
            }
            this.goalFlags[8] = this.data.flags[8];
        }
        if (!this.data.flags[9]) {
            this.data.flags[9] = true;
            for (int i = 5; i <= 7; ++i) {
                if (this.data.designProgress[i] < 100) {
                    this.data.flags[9] = false;
                    break;
                }
            }
            this.goalFlags[9] = this.data.flags[9];
        }
        if (!this.data.flags[10]) {
            this.data.flags[10] = true;
            for (int i = 7; i <= 9; ++i) {
                if (this.data.trainProgress[i] < 100) {
                    this.data.flags[10] = false;
                    break;
                }
            }
            this.goalFlags[10] = this.data.flags[10];
        }
        if (!this.data.flags[11]) {
            this.data.flags[11] = true;
            for (int i = 8; i <= 9; ++i) {
                if (this.data.designProgress[i] < 100) {
                    this.data.flags[11] = false;
                    break;
                }
            }
            this.goalFlags[11] = this.data.flags[11];
        }
        if (!this.data.flags[12]) {
            this.data.flags[12] = true;
            // Goals 12 and 13 need every index 0 to 9 at 100 or more, so trainProgress and
            // designProgress must hold at least 10 entries.
            for (int i = 0; i <= 9; ++i) {
                if (this.data.trainProgress[i] < 100) {
                    this.data.flags[12] = false;
                    break;
                }
            }
            this.goalFlags[12] = this.data.flags[12];
        }
        if (!this.data.flags[13]) {
            this.data.flags[13] = true;
            for (int i = 0; i <= 9; ++i) {
                if (this.data.designProgress[i] < 100) {
                    this.data.flags[13] = false;
                    break;
                }
            }
            this.goalFlags[13] = this.data.flags[13];
        }
        // Shows one message per goal completed on this pass, in index order; text_goal holds 14
        // frames in one column, and frame i is the text for goal i.
        for (int i = 0; i < this.goalFlags.length; ++i) {
            if (this.goalFlags[i]) {
                // A fresh sprite is loaded for each message, so the frame and position set here
                // cannot leak into another goal's message.
                final Sprite goalSprite = GameUtils.loadSprite("/images/text/text_goal.png", 1, 14);
                goalSprite.setPosition(82, 70);
                goalSprite.setFrame(i);
                new MessageScreen(this, GameUtils.loadImage("/images/text/tip_goal.png"), goalSprite).run();
            }
        }
    }

    /**
     * Reads keys only every fifth pass in menu mode, roughly one key per 150 ms at 30 ms per pass,
     * so a held key does not race through the menu; stage view reads keys on every pass so that
     * scrolling stays smooth.
     */
    private void handleInput() {
        if (this.bottomBar.currentFrame == 0 && GameScene.frameCounter % 5 != 0) {
            return;
        }
        final int key = this.canvas.getKeyStates();
        // Number-key shortcuts, active only while canvas.configFlag is set. They do not return, so
        // the same key value still runs through the regular checks below.
        if (this.canvas.configFlag) {
            if (key == Canvas.KEY_NUM0) {
                // Asks the state to spawn a sequence at once instead of waiting for it.
                this.data.spawnSequence();
            }
            else if (key == Canvas.KEY_NUM1) {
                // Adds 10000 coins through addCoins, the same path that costs and earnings use.
                this.data.addCoins(10000);
            }
            else if (key == Canvas.KEY_NUM3) {
                // Adds 10000 score through addScore, which can trigger a level-up and the score
                // goals on the following passes.
                this.data.addScore(10000);
            }
            else if (key == Canvas.KEY_NUM7) {
                // Sets every training row to 100, which completes goals 6, 8, 10 and 12 on the next
                // updateGoals pass.
                for (int j = 0; j < this.data.trainProgress.length; ++j) {
                    this.data.trainProgress[j] = 100;
                }
            }
            else if (key == Canvas.KEY_NUM9) {
                // Sets every design row to 100, which completes goals 7, 9, 11 and 13 on the next
                // pass and makes every clothing variant selectable in the clothes screen.
                for (int j = 0; j < this.data.designProgress.length; ++j) {
                    this.data.designProgress[j] = 100;
                }
            }
        }
        // Key -6 steps the volume in any mode; each nested screen handles it the same way through
        // updateMusic.
        if (key == -6) {
            this.updateMusic();
        }
        else if (key == -7) {
            // In stage view, key -7 asks for exit confirmation; in menu mode it only returns to
            // stage view.
            if (this.bottomBar.currentFrame == 1) {
                // The dialog is centred but shifted 50 px down, as are the other confirm dialogs
                // in this class.
                final CompositeSprite dialog = CompositeSprite.load("isexit");
                dialog.setOffset(GameUtils.centerX(dialog.width), GameUtils.centerY(dialog.height) + 50);
                if (this.confirmDialog(dialog)) {
                    this.exitRequested = true;
                }
            }
            else if (this.bottomBar.currentFrame == 0) {
                this.bottomBar.setFrame(1);
            }
        }
        else if (key == -5) {
            // Key -5 opens the chosen submenu only in menu mode after the popup animation has
            // finished; otherwise it starts the popup and enters menu mode with the first entry
            // selected.
            if (this.bottomBar.currentFrame == 0 && this.popup == null) {
                // menuIndex 0 opens hiring, 1 training, 2 design, 3 clothes and 4 goals; every
                // case runs its screen to completion before the save below.
                switch (this.menuIndex) {
                    case 0: {
                        // Hiring screen: a list of 15 companion types with the selected row drawn
                        // at the centre, a scroll bar and a slide animation. It keeps the scene in
                        // menu mode both while open and after closing.
                        new Object() {
                            private final GameScene outer = GameScene.this;
                            public CompositeSprite bigRect;
                            public CompositeSprite girlRect;
                            public CompositeSprite selectRect;
                            public CompositeSprite employLabel;
                            public Sprite faceSprite;
                            public Sprite countSprite;
                            public Sprite nameSprite;
                            public Sprite heartSprite;
                            // Type index under the cursor, kept in 0 to 14 by the up and down
                            // keys.
                            public int selected;
                            // Set only by key -7; the loop in run tests it once per frame.
                            public boolean finished;
                            public Image explainImage;
                            public Image adoptImage;
                            public Image noImage;
                            // Pixel slide applied to every row. A key press shifts it by 48 and
                            // each frame moves it 6 back toward zero, so the list glides into
                            // place.
                            public int scrollOffset;
                            public GameScene owner;
                            
                            {
                                // The list opens on type 1 rather than type 0.
                                this.selected = 1;
                                this.owner = GameScene.this;
                                this.outer.bottomBar.setFrame(0);
                                (this.bigRect = CompositeSprite.load("bigrect")).setOffset(GameUtils.centerX(this.bigRect.width), GameUtils.centerY(this.bigRect.height));
                                (this.girlRect = CompositeSprite.load("girlrect")).setOffset(GameUtils.centerX(this.girlRect.width), GameUtils.centerY(this.girlRect.height));
                                (this.selectRect = CompositeSprite.load("employ_selectrect")).setOffset(GameUtils.centerX(this.selectRect.width), GameUtils.centerY(this.selectRect.height));
                                (this.employLabel = CompositeSprite.load("isemploy")).setOffset(GameUtils.centerX(this.employLabel.width), GameUtils.centerY(this.employLabel.height) + 50);
                                this.faceSprite = GameUtils.loadSprite("/images/girl/girlface.png", 15, 1);
                                this.nameSprite = GameUtils.loadSprite("/images/girl/girlname.png", 2, 15);
                                this.countSprite = GameUtils.loadSprite("/images/employ_number.png", 10, 1);
                                this.heartSprite = GameUtils.loadSprite("/images/heart.png", 1, 2);
                                // One of several introductory texts, chosen through
                                // GameUtils.randomInt(5); the first key -5 dismisses it and
                                // reveals the list.
                                this.explainImage = GameUtils.loadImage("/images/text/explain_employe" + GameUtils.randomInt(5) + ".png");
                                this.adoptImage = GameUtils.loadImage("/images/adopt.png");
                                this.noImage = GameUtils.loadImage("/images/employe_no.png");
                            }
                            
                            // Shows a fixed explanation first, then loops input, draw and flush
                            // until finished, and finally leaves the bottom bar in menu mode.
                            public final void run() {
                                new MessageScreen(this.outer, GameUtils.loadImage("/images/text/explain_employe00.png"), null).run();
                                while (!this.finished) {
                                    final long frameStart = System.currentTimeMillis();
                                    this.handleInput();
                                    this.drawFrame();
                                    this.outer.canvas.flushGraphics();
                                    // Presses change the offset only in steps of 48, which is a
                                    // multiple of 6, so the decay lands exactly on 0. For example,
                                    // 48 takes 8 frames, and a second press after 5 frames gives
                                    // 18 + 48 = 66, which takes 11 more.
                                    if (this.scrollOffset > 0) {
                                        this.scrollOffset -= 6;
                                    }
                                    else if (this.scrollOffset < 0) {
                                        this.scrollOffset += 6;
                                    }
                                    // Paced like the main loop: the sleep fills whatever remains
                                    // of 30 ms.
                                    final long elapsed = System.currentTimeMillis() - frameStart;
                                    if (elapsed < 30L) {
                                        GameUtils.sleep((int)(30L - elapsed));
                                    }
                                }
                                this.owner.bottomBar.setFrame(0);
                            }
                            
                            // While the explanation image is set it fills the panel; afterwards
                            // the list and a scroll bar replace it. The menu is drawn last, on
                            // top.
                            private void drawFrame() {
                                this.owner.drawHud();
                                this.bigRect.draw(this.outer.graphics);
                                if (this.explainImage != null) {
                                    this.girlRect.draw(this.outer.graphics);
                                    this.outer.graphics.drawImage(this.explainImage, this.girlRect.offsetX + 82, this.girlRect.offsetY + 58, 0);
                                }
                                else {
                                    this.drawSlots();
                                    this.outer.graphics.setColor(10718850);
                                    // Scroll track 108 px tall. The 21 px thumb sits at 43 + 94 *
                                    // selected / 15, so selected 14 gives 87 and the thumb ends
                                    // exactly at 108.
                                    this.outer.graphics.fillRect(this.bigRect.offsetX + 160, this.bigRect.offsetY + 43, 3, 108);
                                    this.outer.graphics.setColor(6180420);
                                    this.outer.graphics.fillRect(this.bigRect.offsetX + 160, this.bigRect.offsetY + 43 + 94 * this.selected / 15, 3, 21);
                                }
                                this.owner.menu.draw(this.outer.graphics);
                            }
                            
                            // Draws 15 candidate rows clipped to the list area, mapping row i to
                            // type j = selected + i - 7 so the selected type is row 7. With
                            // selected 1, rows 0 to 5 map below 0 and are skipped, and rows 6 to
                            // 14 show types 0 to 8.
                            private void drawSlots() {
                                this.outer.graphics.setClip(this.bigRect.offsetX + 2, this.bigRect.offsetY + 31, 172, 131);
                                for (int i = 0; i < 15; ++i) {
                                    final int j = this.selected + i - 7;
                                    if (j >= 0 && j < 15) {
                                        // Row pitch is the select box height plus 4 px, and
                                        // scrollOffset shifts every row together so that the list
                                        // slides back after a press.
                                        final int yOffset = (i - 7) * (4 + this.selectRect.height) + this.scrollOffset;
                                        // Frame 1 of the select box marks the chosen row and frame
                                        // 0 the others; the box is reused for every row by drawing
                                        // it at a y offset.
                                        if (j == this.selected) {
                                            this.selectRect.setFrame(1);
                                        }
                                        else {
                                            this.selectRect.setFrame(0);
                                        }
                                        this.selectRect.drawAt(this.outer.graphics, 0, yOffset);
                                        // Types whose required level exceeds the current level
                                        // show only the locked image, without face, stats or cost.
                                        if (this.outer.data.level >= Dice.levelRequired(j)) {
                                            this.faceSprite.setFrame(j);
                                            this.faceSprite.setPosition(18 + this.selectRect.offsetX, 1 + this.selectRect.offsetY + yOffset);
                                            this.faceSprite.paint(this.outer.graphics);
                                            this.nameSprite.setFrame(2 * j);
                                            this.nameSprite.setPosition(54 + this.selectRect.offsetX, 1 + this.selectRect.offsetY + yOffset);
                                            this.nameSprite.paint(this.outer.graphics);
                                            // Two rows of five hearts: frame 0 for each k below
                                            // the stat, frame 1 otherwise. For example, happiness
                                            // 3 draws three frame 0 hearts then two frame 1
                                            // hearts, and the motivation row sits one heart height
                                            // lower.
                                            for (int k = 0; k < 5; ++k) {
                                                if (Dice.happinessOf(j) > k) {
                                                    this.heartSprite.setFrame(0);
                                                }
                                                else {
                                                    this.heartSprite.setFrame(1);
                                                }
                                                this.heartSprite.setPosition(77 + this.selectRect.offsetX + k * this.heartSprite.getWidth(), 12 + this.selectRect.offsetY + yOffset);
                                                this.heartSprite.paint(this.outer.graphics);
                                                if (Dice.motivationOf(j) > k) {
                                                    this.heartSprite.setFrame(0);
                                                }
                                                else {
                                                    this.heartSprite.setFrame(1);
                                                }
                                                this.heartSprite.setPosition(77 + this.selectRect.offsetX + k * this.heartSprite.getWidth(), 12 + this.heartSprite.getHeight() + this.selectRect.offsetY + yOffset);
                                                this.heartSprite.paint(this.outer.graphics);
                                            }
                                            ScreenEffects.drawNumber(this.outer.graphics, this.countSprite, Dice.hireCost(j), 108 + this.selectRect.offsetX, 36 + this.selectRect.offsetY + yOffset);
                                            // continue skips only the adopt marker, so types not
                                            // yet hired show face, stats and cost but no marker.
                                            if (!this.outer.data.hasUnitOfType(j)) {
                                                continue;
                                            }
                                            this.outer.graphics.drawImage(this.adoptImage, 109 + this.selectRect.offsetX, 1 + this.selectRect.offsetY + yOffset, 0);
                                        }
                                        else {
                                            this.outer.graphics.drawImage(this.noImage, 20 + this.selectRect.offsetX, 1 + this.selectRect.offsetY + yOffset, 0);
                                        }
                                    }
                                }
                                // Restores the full-screen clip so that the menu drawn afterwards
                                // is not cut to the list area.
                                this.outer.graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                            }
                            
                            // Advances the scene's shared static counter and reads keys only when
                            // its value before the increment is a multiple of 5.
                            private void handleInput() {
                                if (frameCounter++ % 5 != 0) {
                                    return;
                                }
                                final int key = this.outer.canvas.getKeyStates();
                                if (key == -6) {
                                    this.outer.updateMusic();
                                }
                                else if (key == -7) {
                                    this.finished = true;
                                }
                                else if (key == -5) {
                                    // The first key -5 only dismisses the explanation; hiring
                                    // starts from the next press.
                                    if (this.explainImage != null) {
                                        this.explainImage = null;
                                    }
                                    else {
                                        // Checks run in this order: the capacity for the current
                                        // level, then whether the type is already hired, the level
                                        // requirement, the coins, and finally the confirmation
                                        // dialog.
                                        final int capacity = Dice.capacityFor(this.outer.data.level);
                                        if (this.outer.data.units.size() >= capacity) {
                                            new MessageScreen(this.outer, GameUtils.loadImage("/images/text/employe_full.png"), null).run();
                                        }
                                        else {
                                            // A type already on the team is ignored without any
                                            // message.
                                            if (this.outer.data.hasUnitOfType(this.selected)) {
                                                return;
                                            }
                                            if (this.outer.data.level < Dice.levelRequired(this.selected)) {
                                                new MessageScreen(this.outer, GameUtils.loadImage("/images/text/employe_nolevel.png"), null).run();
                                            }
                                            else if (this.outer.data.coins < Dice.hireCost(this.selected)) {
                                                new MessageScreen(this.outer, GameUtils.loadImage("/images/text/employe_nomoney.png"), null).run();
                                            }
                                            else if (this.outer.confirmDialog(this.employLabel)) {
                                                // The new companion gets the selected type as a
                                                // byte, and the same hireCost value shown in the row
                                                // is then deducted.
                                                this.outer.data.addUnit(new Companion((byte)this.selected));
                                                this.outer.data.addCoins(-Dice.hireCost(this.selected));
                                            }
                                        }
                                    }
                                }
                                else if (key == -1) {
                                    // The slide offset changes only when the selection really
                                    // moved, so pressing up at type 0 leaves the list still.
                                    --this.selected;
                                    if (this.selected < 0) {
                                        this.selected = 0;
                                    }
                                    else {
                                        this.scrollOffset -= 48;
                                    }
                                }
                                else if (key == -2) {
                                    // Mirrors the up key: at type 14 the selection stays put and
                                    // no slide starts.
                                    ++this.selected;
                                    if (this.selected >= 15) {
                                        this.selected = 14;
                                    }
                                    else {
                                        this.scrollOffset += 48;
                                    }
                                }
                            }
                        }.run();
                        break;
                    }
                    case 1: {
                        // Training screen. It has 10 rows, of which 5 are visible, and each row's
                        // progress is data.trainProgress[row] in percent.
                        new Object() {
                            private final GameScene outer = GameScene.this;
                            // Input is read on odd tick values only, halving the key rate at the
                            // fixed 30 ms frame.
                            public int tick = 0;
                            public CompositeSprite bigRect;
                            public CompositeSprite littleRect;
                            public CompositeSprite girlRect;
                            public CompositeSprite trainLabel;
                            public int scrollOffset;
                            // Row under the arrow, 0 to 9; the movement code keeps it between
                            // scrollOffset and scrollOffset + 4 so that it stays visible.
                            public int selectedRow;
                            public Image explainImage;
                            public Image rectImage;
                            public Image arrowImage;
                            public Sprite textSprite;
                            public Sprite costDigits;
                            public Sprite percentDigits;
                            public Image percentImage;
                            public GameScene owner;
                            public boolean done;
                            
                            {
                                this.owner = GameScene.this;
                                (this.bigRect = CompositeSprite.load("bigrect")).setOffset(GameUtils.centerX(this.bigRect.width), GameUtils.centerY(this.bigRect.height));
                                (this.littleRect = CompositeSprite.load("littlerect")).setOffset(GameUtils.centerX(this.littleRect.width), GameUtils.centerY(this.littleRect.height));
                                (this.girlRect = CompositeSprite.load("girlrect")).setOffset(GameUtils.centerX(this.girlRect.width), GameUtils.centerY(this.girlRect.height));
                                (this.trainLabel = CompositeSprite.load("istrain")).setOffset(GameUtils.centerX(this.trainLabel.width), GameUtils.centerY(this.trainLabel.height) + 50);
                                this.explainImage = GameUtils.loadImage("/images/text/explain_train" + GameUtils.randomInt(3) + ".png");
                                this.textSprite = GameUtils.loadSprite("/images/text/text_train.png", 3, 10);
                                this.rectImage = GameUtils.loadImage("/images/rect.png");
                                this.costDigits = GameUtils.loadSprite("/images/cost_number.png", 10, 1);
                                this.percentDigits = GameUtils.loadSprite("/images/percent_number.png", 10, 1);
                                this.percentImage = GameUtils.loadImage("/images/percent.png");
                                this.arrowImage = GameUtils.loadImage("/images/arrow.png");
                                // load the result images ahead of time
                                GameUtils.loadImage("/images/text/train_ok.png");
                                GameUtils.loadImage("/images/text/train_fail.png");
                            }
                            
                            // Unlike the hiring screen, each frame sleeps a flat 30 ms regardless
                            // of how long drawing took.
                            public final void run() {
                                while (!this.done) {
                                    this.handleInput();
                                    this.drawFrame();
                                    this.outer.canvas.flushGraphics();
                                    GameUtils.sleep(30);
                                }
                            }
                            
                            private void drawFrame() {
                                this.owner.drawHud();
                                this.bigRect.draw(this.outer.graphics);
                                if (this.explainImage != null) {
                                    this.girlRect.draw(this.outer.graphics);
                                    this.outer.graphics.drawImage(this.explainImage, this.girlRect.offsetX + 82, this.girlRect.offsetY + 58, 0);
                                }
                                else {
                                    this.littleRect.draw(this.outer.graphics);
                                    for (int i = 0; i < 5; ++i) {
                                        // visibleIndex is the data row shown in screen slot i;
                                        // scrollOffset stays within 0 to 5, so it never exceeds 9.
                                        final int visibleIndex = i + this.scrollOffset;
                                        if (visibleIndex == this.selectedRow) {
                                            // text_train holds three frames per row: +1 for the
                                            // selected row, which also gets the arrow, +0 for a
                                            // row the level allows, and +2 for a locked row.
                                            this.textSprite.setFrame(visibleIndex * 3 + 1);
                                            this.outer.graphics.drawImage(this.arrowImage, this.littleRect.offsetX - 10, this.littleRect.offsetY + 23 + i * 17, 0);
                                        }
                                        else if (this.outer.data.level >= Dice.trainLevel(visibleIndex)) {
                                            this.textSprite.setFrame(visibleIndex * 3);
                                        }
                                        else {
                                            this.textSprite.setFrame(visibleIndex * 3 + 2);
                                        }
                                        this.textSprite.setPosition(this.littleRect.offsetX + 8, this.littleRect.offsetY + 23 + i * 17);
                                        this.textSprite.paint(this.outer.graphics);
                                        this.outer.graphics.drawImage(this.rectImage, this.littleRect.offsetX + 93, this.littleRect.offsetY + 21 + i * 17, 0);
                                        this.outer.graphics.setColor(16691728);
                                        // Bar width scales with progress: an image 41 px wide at
                                        // 50 percent fills (41 - 1) * 50 / 100 = 20 px, inset 1 px
                                        // from the frame image.
                                        this.outer.graphics.fillRect(this.littleRect.offsetX + 94, this.littleRect.offsetY + 22 + i * 17, (this.rectImage.getWidth() - 1) * this.outer.data.trainProgress[visibleIndex] / 100, this.rectImage.getHeight() - 1);
                                        ScreenEffects.drawNumber(this.outer.graphics, this.percentDigits, this.outer.data.trainProgress[visibleIndex], this.littleRect.offsetX + 111, this.littleRect.offsetY + 24 + i * 17);
                                        this.outer.graphics.drawImage(this.percentImage, this.littleRect.offsetX + 116, this.littleRect.offsetY + 24 + i * 17, 0);
                                        ScreenEffects.drawNumber(this.outer.graphics, this.costDigits, Dice.trainCost(visibleIndex), this.littleRect.offsetX + 81, this.littleRect.offsetY + 23 + i * 17);
                                    }
                                }
                                this.owner.menu.draw(this.outer.graphics);
                            }
                            
                            private void handleInput() {
                                // The tick is compared before the increment, so reads happen on
                                // ticks 1, 3, 5 and so on.
                                if (this.tick++ % 2 == 0) {
                                    return;
                                }
                                final int key = this.outer.canvas.getKeyStates();
                                if (key == -6) {
                                    this.outer.updateMusic();
                                }
                                else if (key == -7) {
                                    this.done = true;
                                }
                                else if (key == -5) {
                                    if (this.explainImage != null) {
                                        this.explainImage = null;
                                    }
                                    else {
                                        // A row already at 100 ignores the key with no message and
                                        // no cost.
                                        if (this.outer.data.trainProgress[this.selectedRow] >= 100) {
                                            return;
                                        }
                                        if (this.outer.data.level < Dice.trainLevel(this.selectedRow)) {
                                            new MessageScreen(this.outer, GameUtils.loadImage("/images/text/train_nolevel.png"), null).run();
                                        }
                                        else if (this.outer.data.coins < Dice.trainCost(this.selectedRow)) {
                                            new MessageScreen(this.outer, GameUtils.loadImage("/images/text/train_nomoney.png"), null).run();
                                        }
                                        else if (this.outer.confirmDialog(this.trainLabel)) {
                                            // The cost is paid before the minigame starts, so it
                                            // is spent whatever the outcome.
                                            this.outer.data.addCoins(-Dice.trainCost(this.selectedRow));
                                            // Swaps the looping track for the minigame and back.
                                            // Assigning the new player to outer.music keeps the
                                            // field pointing at the live track for later volume
                                            // changes and the final release.
                                            this.outer.music.release();
                                            (this.outer.music = new MusicPlayer("/music/train.mid")).play(-1);
                                            this.outer.music.start();
                                            // Rings needed are the missing tenths. For example, a
                                            // row at 30 needs (100-30)/10 = 7. The last two
                                            // arguments are this row's band width in percent and
                                            // 30000 ms of play.
                                            final int rings = new LittleGameScreen(this.outer, this.owner, CompositeSprite.load("littlegame_train"), this.bigRect, this.girlRect, (100 - this.outer.data.trainProgress[this.selectedRow]) / 10, Dice.trainZonePercent(this.selectedRow), 30000).play();
                                            this.outer.music.release();
                                            (this.outer.music = new MusicPlayer("/music/game.mid")).play(-1);
                                            this.outer.music.start();
                                            // Stored progress changes only when rings reaches 10,
                                            // which jumps the row to 100; with fewer rings the row
                                            // keeps its value and the failure path runs.
                                            if (rings >= 10) {
                                                this.outer.data.trainProgress[this.selectedRow] = 100;
                                            }
                                            if (this.outer.data.trainProgress[this.selectedRow] >= 100) {
                                                final MusicPlayer okSound = new MusicPlayer("/music/s_03.wav");
                                                okSound.play(1);
                                                okSound.start();
                                                // Frame row * 3 is the plain row text, shown inside
                                                // the success message at 82, 82.
                                                this.textSprite.setFrame(this.selectedRow * 3);
                                                this.textSprite.setPosition(82, 82);
                                                new MessageScreen(this.outer, GameUtils.loadImage("/images/text/train_ok.png"), this.textSprite).run();
                                            }
                                            else {
                                                final MusicPlayer failSound = new MusicPlayer("/music/s_04.wav");
                                                failSound.play(1);
                                                failSound.start();
                                                new MessageScreen(this.outer, GameUtils.loadImage("/images/text/train_fail.png"), null, this.bigRect, this.girlRect).run();
                                            }
                                            // The screen closes after any attempt, success or
                                            // failure, which returns control to the menu and
                                            // triggers the save.
                                            this.done = true;
                                        }
                                    }
                                }
                                else if (key == -1) {
                                    // Moving up past the top of the window pulls the window with
                                    // it. For example, with row 2 and offset 2, the next press
                                    // gives row 1 and offset 1.
                                    --this.selectedRow;
                                    if (this.selectedRow < 0) {
                                        this.selectedRow = 0;
                                    }
                                    if (this.selectedRow < this.scrollOffset) {
                                        this.scrollOffset = this.selectedRow;
                                    }
                                }
                                else if (key == -2) {
                                    ++this.selectedRow;
                                    if (this.selectedRow >= 10) {
                                        this.selectedRow = 9;
                                    }
                                    // Moving down keeps the row in the last visible slot. For
                                    // example, with row 4 and offset 0, the next press gives row 5
                                    // and offset 1, showing rows 1 to 5.
                                    if (this.selectedRow > this.scrollOffset + 4) {
                                        this.scrollOffset = this.selectedRow - 4;
                                    }
                                }
                            }
                        }.run();
                        break;
                    }
                    case 2: {
                        // Design screen. It mirrors the training screen, but each row's progress
                        // is data.designProgress[row], and these values decide which clothing
                        // variants can be worn.
                        new Object() {
                            private final GameScene outer = GameScene.this;
                            public int tick = 0;
                            public CompositeSprite bigRect;
                            public CompositeSprite littleRect;
                            public CompositeSprite girlRect;
                            public CompositeSprite developLabel;
                            public int scrollOffset;
                            public int selectedRow;
                            public Image explainImage;
                            public Image rectImage;
                            public Image arrowImage;
                            public Sprite textSprite;
                            public Sprite costDigits;
                            public Sprite percentDigits;
                            public Image percentImage;
                            public GameScene owner;
                            public boolean done;
                            
                            {
                                // Built like the training screen, but with design costs, level
                                // requirements and images, a 20000 ms minigame, and progress added
                                // per ring.
                                this.scrollOffset = 0;
                                this.owner = GameScene.this;
                                (this.bigRect = CompositeSprite.load("bigrect")).setOffset(GameUtils.centerX(this.bigRect.width), GameUtils.centerY(this.bigRect.height));
                                (this.littleRect = CompositeSprite.load("littlerect")).setOffset(GameUtils.centerX(this.littleRect.width), GameUtils.centerY(this.littleRect.height));
                                this.littleRect.setFrame(0);
                                (this.girlRect = CompositeSprite.load("girlrect")).setOffset(GameUtils.centerX(this.girlRect.width), GameUtils.centerY(this.girlRect.height));
                                (this.developLabel = CompositeSprite.load("isdevelop")).setOffset(GameUtils.centerX(this.developLabel.width), GameUtils.centerY(this.developLabel.height) + 50);
                                this.explainImage = GameUtils.loadImage("/images/text/explain_develop" + GameUtils.randomInt(3) + ".png");
                                // The clothing name strip uses the same three-frames-per-row
                                // layout; the clothes screen reads it with frame 3 * variant, so
                                // design row n is clothing variant n.
                                this.textSprite = GameUtils.loadSprite("/images/text/clothename.png", 3, 10);
                                this.rectImage = GameUtils.loadImage("/images/rect.png");
                                this.costDigits = GameUtils.loadSprite("/images/cost_number.png", 10, 1);
                                this.percentDigits = GameUtils.loadSprite("/images/percent_number.png", 10, 1);
                                this.percentImage = GameUtils.loadImage("/images/percent.png");
                                this.arrowImage = GameUtils.loadImage("/images/arrow.png");
                                // load the result images ahead of time
                                GameUtils.loadImage("/images/text/train_ok.png");
                                GameUtils.loadImage("/images/text/train_fail.png");
                            }
                            
                            public final void run() {
                                while (!this.done) {
                                    this.handleInput();
                                    this.drawFrame();
                                    this.outer.canvas.flushGraphics();
                                    GameUtils.sleep(30);
                                }
                            }
                            
                            private void drawFrame() {
                                this.owner.drawHud();
                                this.bigRect.draw(this.outer.graphics);
                                if (this.explainImage != null) {
                                    this.girlRect.draw(this.outer.graphics);
                                    this.outer.graphics.drawImage(this.explainImage, this.girlRect.offsetX + 82, this.girlRect.offsetY + 58, 0);
                                }
                                else {
                                    this.littleRect.draw(this.outer.graphics);
                                    for (int i = 0; i < 5; ++i) {
                                        final int visibleIndex = i + this.scrollOffset;
                                        if (visibleIndex == this.selectedRow) {
                                            this.textSprite.setFrame(visibleIndex * 3 + 1);
                                            this.outer.graphics.drawImage(this.arrowImage, this.littleRect.offsetX - 10, this.littleRect.offsetY + 23 + i * 17, 0);
                                        }
                                        else if (this.outer.data.level >= Dice.developLevel(visibleIndex)) {
                                            this.textSprite.setFrame(visibleIndex * 3);
                                        }
                                        else {
                                            this.textSprite.setFrame(visibleIndex * 3 + 2);
                                        }
                                        this.textSprite.setPosition(this.littleRect.offsetX + 8, this.littleRect.offsetY + 23 + i * 17);
                                        this.textSprite.paint(this.outer.graphics);
                                        this.outer.graphics.drawImage(this.rectImage, this.littleRect.offsetX + 93, this.littleRect.offsetY + 21 + i * 17, 0);
                                        this.outer.graphics.setColor(16691728);
                                        this.outer.graphics.fillRect(this.littleRect.offsetX + 94, this.littleRect.offsetY + 22 + i * 17, (this.rectImage.getWidth() - 1) * this.outer.data.designProgress[visibleIndex] / 100, this.rectImage.getHeight() - 1);
                                        ScreenEffects.drawNumber(this.outer.graphics, this.percentDigits, this.outer.data.designProgress[visibleIndex], this.littleRect.offsetX + 111, this.littleRect.offsetY + 24 + i * 17);
                                        this.outer.graphics.drawImage(this.percentImage, this.littleRect.offsetX + 116, this.littleRect.offsetY + 24 + i * 17, 0);
                                        ScreenEffects.drawNumber(this.outer.graphics, this.costDigits, Dice.developCost(visibleIndex), this.littleRect.offsetX + 81, this.littleRect.offsetY + 23 + i * 17);
                                    }
                                }
                                this.owner.menu.draw(this.outer.graphics);
                            }
                            
                            private void handleInput() {
                                // Same odd-tick throttle as the training screen.
                                if (this.tick++ % 2 == 0) {
                                    return;
                                }
                                final int key = this.outer.canvas.getKeyStates();
                                if (key == -6) {
                                    this.outer.updateMusic();
                                }
                                else if (key == -7) {
                                    this.done = true;
                                }
                                else if (key == -5) {
                                    if (this.explainImage != null) {
                                        this.explainImage = null;
                                    }
                                    else {
                                        // A finished design row ignores the key with no message
                                        // and no cost.
                                        if (this.outer.data.designProgress[this.selectedRow] >= 100) {
                                            return;
                                        }
                                        if (this.outer.data.level < Dice.developLevel(this.selectedRow)) {
                                            new MessageScreen(this.outer, GameUtils.loadImage("/images/text/develop_nolevel.png"), null).run();
                                        }
                                        else if (this.outer.data.coins < Dice.developCost(this.selectedRow)) {
                                            new MessageScreen(this.outer, GameUtils.loadImage("/images/text/train_nomoney.png"), null).run();
                                        }
                                        else if (this.outer.confirmDialog(this.developLabel)) {
                                            // As in training, coins are deducted before the
                                            // minigame runs.
                                            this.outer.data.addCoins(-Dice.developCost(this.selectedRow));
                                            this.outer.music.release();
                                            (this.outer.music = new MusicPlayer("/music/design.mid")).play(-1);
                                            this.outer.music.start();
                                            // Rings needed are again the missing tenths, with this
                                            // row's design band width and 20000 ms of play.
                                            final int rings = new LittleGameScreen(this.outer, this.owner, CompositeSprite.load("littlegame_develop"), this.bigRect, this.girlRect, (100 - this.outer.data.designProgress[this.selectedRow]) / 10, Dice.developZonePercent(this.selectedRow), 20000).play();
                                            this.outer.music.release();
                                            (this.outer.music = new MusicPlayer("/music/game.mid")).play(-1);
                                            this.outer.music.start();
                                            // Each ring adds 10 percent. For example, a row at 30
                                            // with 7 rings reaches 100 and succeeds, while 4 rings
                                            // leaves it at 70 and shows the failure message.
                                            this.outer.data.designProgress[this.selectedRow] += rings * 10;
                                            if (this.outer.data.designProgress[this.selectedRow] >= 100) {
                                                final MusicPlayer okSound = new MusicPlayer("/music/s_01.wav");
                                                okSound.play(1);
                                                okSound.start();
                                                this.textSprite.setFrame(this.selectedRow * 3);
                                                // The success message shows the clothing name at 82,
                                                // 70, twelve pixels higher than the training text.
                                                this.textSprite.setPosition(82, 70);
                                                new MessageScreen(this.outer, GameUtils.loadImage("/images/text/develop_ok.png"), this.textSprite).run();
                                            }
                                            else {
                                                final MusicPlayer failSound = new MusicPlayer("/music/s_02.wav");
                                                failSound.play(1);
                                                failSound.start();
                                                new MessageScreen(this.outer, GameUtils.loadImage("/images/text/develop_fail.png"), null, this.bigRect, this.girlRect).run();
                                            }
                                            this.done = true;
                                        }
                                    }
                                }
                                else if (key == -1) {
                                    --this.selectedRow;
                                    if (this.selectedRow < 0) {
                                        this.selectedRow = 0;
                                    }
                                    if (this.selectedRow < this.scrollOffset) {
                                        this.scrollOffset = this.selectedRow;
                                    }
                                }
                                else if (key == -2) {
                                    ++this.selectedRow;
                                    if (this.selectedRow >= 10) {
                                        this.selectedRow = 9;
                                    }
                                    if (this.selectedRow > this.scrollOffset + 4) {
                                        this.scrollOffset = this.selectedRow - 4;
                                    }
                                }
                            }
                        }.run();
                        break;
                    }
                    case 3: {
                        // The clothes screen needs at least one companion, because its initializer
                        // reads unit 0; with none, only a message is shown.
                        if (this.data.units.size() > 0) {
                            new Object() {
                                private final GameScene outer = GameScene.this;
                                public int tick = 0;
                                public CompositeSprite bigRect;
                                public CompositeSprite girlRect;
                                public CompositeSprite clothRect;
                                public Sprite nameSprite;
                                public Sprite clothSprite;
                                // Index into data.units; the movement keys keep it from 0 to size
                                // - 1.
                                public int selected;
                                public CompositeSprite bodySprite;
                                public CompositeSprite headSprite;
                                public Image explainImage;
                                public GameScene owner;
                                public boolean done;
                                
                                {
                                    this.owner = GameScene.this;
                                    (this.bigRect = CompositeSprite.load("bigrect")).setOffset(GameUtils.centerX(this.bigRect.width), GameUtils.centerY(this.bigRect.height));
                                    (this.girlRect = CompositeSprite.load("girlrect")).setOffset(GameUtils.centerX(this.girlRect.width), GameUtils.centerY(this.girlRect.height));
                                    (this.clothRect = CompositeSprite.load("changeclothe")).setOffset(GameUtils.centerX(this.clothRect.width), GameUtils.centerY(this.clothRect.height));
                                    this.nameSprite = GameUtils.loadSprite("/images/girl/girlname.png", 2, 15);
                                    this.clothSprite = GameUtils.loadSprite("/images/text/clothename.png", 3, 10);
                                    this.explainImage = GameUtils.loadImage("/images/text/explain_clothe" + GameUtils.randomInt(2) + ".png");
                                    // The head comes from the companion's type and the body from
                                    // her variant. The body's linked field and the head's
                                    // attachPart tie them together, and both refresh methods
                                    // repeat this after reloading.
                                    final Companion unit = this.selectedUnit();
                                    this.headSprite = CompositeSprite.load("bighead" + unit.type);
                                    (this.bodySprite = CompositeSprite.load("bigbody" + unit.variant)).linked = this.headSprite;
                                    this.headSprite.attachPart = 1;
                                    this.bodySprite.setOffset(this.clothRect.offsetX + 100, this.clothRect.offsetY + 28);
                                }
                                
                                // Reloads the body for the selected companion's current variant,
                                // relinks the existing head, and asks the companion to rebuild her
                                // own body so that the stage figure matches the preview.
                                private void refreshBody() {
                                    this.bodySprite = CompositeSprite.load("bigbody" + this.selectedUnit().variant);
                                    this.bodySprite.linked = this.headSprite;
                                    this.headSprite.attachPart = 1;
                                    this.bodySprite.setOffset(this.clothRect.offsetX + 100, this.clothRect.offsetY + 28);
                                    this.selectedUnit().rebuildBody();
                                }
                                
                                // Reloads the head for the newly selected companion's type, then
                                // calls refreshBody, because the body variant belongs to that
                                // companion too.
                                private void refreshHead() {
                                    this.headSprite = CompositeSprite.load("bighead" + this.selectedUnit().type);
                                    this.bodySprite.linked = this.headSprite;
                                    this.headSprite.attachPart = 1;
                                    this.bodySprite.setOffset(this.clothRect.offsetX + 100, this.clothRect.offsetY + 28);
                                    this.refreshBody();
                                }
                                
                                private Companion selectedUnit() {
                                    return (Companion)this.outer.data.units.elementAt(this.selected);
                                }
                                
                                // Loop of input, draw and flush with a flat 30 ms sleep, ending
                                // when key -7 sets done.
                                public final void runLoop() {
                                    while (!this.done) {
                                        this.handleInput();
                                        this.drawFrame();
                                        this.outer.canvas.flushGraphics();
                                        GameUtils.sleep(30);
                                    }
                                }
                                
                                private void drawFrame() {
                                    this.owner.drawHud();
                                    this.bigRect.draw(this.outer.graphics);
                                    if (this.explainImage != null) {
                                        this.girlRect.draw(this.outer.graphics);
                                        this.outer.graphics.drawImage(this.explainImage, this.girlRect.offsetX + 82, this.girlRect.offsetY + 58, 0);
                                    }
                                    else {
                                        this.bodySprite.draw(this.outer.graphics);
                                        this.clothRect.draw(this.outer.graphics);
                                        // Lists every companion in rows 21 px apart. The selected
                                        // one uses name frame 2 * type and also shows her clothing
                                        // name at frame 3 * variant; the others use frame 2 * type
                                        // + 1.
                                        for (int i = 0; i < this.outer.data.units.size(); ++i) {
                                            final Companion u = (Companion)this.outer.data.units.elementAt(i);
                                            if (i == this.selected) {
                                                this.nameSprite.setFrame(2 * u.type);
                                                this.clothSprite.setPosition(this.clothRect.offsetX + 108, this.clothRect.offsetY + 18);
                                                this.clothSprite.setFrame(3 * u.variant);
                                                this.clothSprite.paint(this.outer.graphics);
                                            }
                                            else {
                                                this.nameSprite.setFrame(2 * u.type + 1);
                                            }
                                            this.nameSprite.setPosition(this.clothRect.offsetX + 35, this.clothRect.offsetY + 48 + 21 * i);
                                            this.nameSprite.paint(this.outer.graphics);
                                        }
                                    }
                                    this.owner.menu.draw(this.outer.graphics);
                                }
                                
                                private void handleInput() {
                                    // Reads keys only on every tenth tick, a slower rate than the
                                    // other nested screens, so each variant step needs a separate
                                    // deliberate press.
                                    if (this.tick++ % 10 != 0) {
                                        return;
                                    }
                                    final int key = this.outer.canvas.getKeyStates();
                                    if (key == -6) {
                                        this.outer.updateMusic();
                                    }
                                    else if (key == -7) {
                                        this.done = true;
                                    }
                                    else if (key == -5) {
                                        // Key -5 only dismisses the explanation, since choices
                                        // here apply immediately.
                                        if (this.explainImage != null) {
                                            this.explainImage = null;
                                        }
                                    }
                                    else if (key == -1) {
                                        // Comparing with the previous index skips reloading
                                        // sprites when the key is pressed at either end of the
                                        // list.
                                        final int oldSelected = this.selected;
                                        --this.selected;
                                        if (this.selected < 0) {
                                            this.selected = 0;
                                        }
                                        if (oldSelected != this.selected) {
                                            this.refreshHead();
                                        }
                                    }
                                    else if (key == -2) {
                                        final int oldSelected = this.selected;
                                        ++this.selected;
                                        if (this.selected >= this.outer.data.units.size()) {
                                            this.selected = this.outer.data.units.size() - 1;
                                        }
                                        if (oldSelected != this.selected) {
                                            this.refreshHead();
                                        }
                                    }
                                    else if (key == -3) {
                                        // Key -3 searches backward for the nearest variant whose
                                        // design row is complete; if none is, the variant stays.
                                        // The current variant need not be complete itself.
                                        final Companion u = this.selectedUnit();
                                        final byte newVariant = u.variant;
                                        for (int k = 1; k < 10; ++k) {
                                            // Adding 10 keeps the operand of % non-negative. From
                                            // variant 2, the candidates are 1, 0, 9, 8 and so on
                                            // down to 3, covering the other nine variants.
                                            final int target = (u.variant - k + 10) % 10;
                                            if (this.outer.data.designProgress[target] >= 100) {
                                                u.variant = (byte)target;
                                                break;
                                            }
                                        }
                                        // The variant read before the search is compared with the
                                        // result, so the body is reloaded only when a different
                                        // variant was chosen.
                                        if (newVariant != u.variant) {
                                            this.refreshBody();
                                        }
                                    }
                                    else if (key == -4) {
                                        final Companion u = this.selectedUnit();
                                        final byte newVariant = u.variant;
                                        for (int k = 1; k < 10; ++k) {
                                            // Key -4 is the forward search: from variant 8, the
                                            // candidates run 9, 0, 1 up to 7.
                                            final int target = (u.variant + k + 10) % 10;
                                            if (this.outer.data.designProgress[target] >= 100) {
                                                u.variant = (byte)target;
                                                break;
                                            }
                                        }
                                        if (newVariant != u.variant) {
                                            this.refreshBody();
                                        }
                                    }
                                }
                            }.runLoop();
                        }
                        else {
                            new MessageScreen(this, GameUtils.loadImage("/images/text/nogirl.png"), null).run();
                        }
                        break;
                    }
                    case 4: {
                        // Goals screen: 14 goal rows, 6 visible, with check marks read from
                        // data.flags; key -5 only dismisses the explanation.
                        new Object() {
                            private final GameScene outer = GameScene.this;
                            public int tick = 0;
                            public CompositeSprite bigRect;
                            public CompositeSprite girlRect;
                            public CompositeSprite missionRect;
                            public Sprite goalSprite;
                            public Sprite checkSprite;
                            public int scrollOffset;
                            public int selectedRow;
                            public Image explainImage;
                            public GameScene owner;
                            public boolean done;
                            
                            {
                                this.owner = GameScene.this;
                                (this.bigRect = CompositeSprite.load("bigrect")).setOffset(GameUtils.centerX(this.bigRect.width), GameUtils.centerY(this.bigRect.height));
                                (this.girlRect = CompositeSprite.load("girlrect")).setOffset(GameUtils.centerX(this.girlRect.width), GameUtils.centerY(this.girlRect.height));
                                (this.missionRect = CompositeSprite.load("missionrect")).setOffset(GameUtils.centerX(this.missionRect.width), GameUtils.centerY(this.missionRect.height));
                                this.goalSprite = GameUtils.loadSprite("/images/text/text_goal2.png", 1, 14);
                                this.checkSprite = GameUtils.loadSprite("/images/check.png", 2, 1);
                                this.explainImage = GameUtils.loadImage("/images/text/explain_goal.png");
                            }
                            
                            public final void run() {
                                while (!this.done) {
                                    this.handleInput();
                                    this.drawFrame();
                                    this.outer.canvas.flushGraphics();
                                    GameUtils.sleep(30);
                                }
                            }
                            
                            private void drawFrame() {
                                this.owner.drawHud();
                                this.bigRect.draw(this.outer.graphics);
                                if (this.explainImage != null) {
                                    this.girlRect.draw(this.outer.graphics);
                                    this.outer.graphics.drawImage(this.explainImage, this.girlRect.offsetX + 82, this.girlRect.offsetY + 58, 0);
                                }
                                else {
                                    this.missionRect.draw(this.outer.graphics);
                                    // Six slots 15 px apart; rows with an even data index get a
                                    // shaded band, so the shading follows the rows as they scroll.
                                    for (int i = 0; i < 6; ++i) {
                                        final int visibleIndex = i + this.scrollOffset;
                                        if (visibleIndex % 2 == 0) {
                                            this.outer.graphics.setColor(15262154);
                                            this.outer.graphics.fillRect(this.missionRect.offsetX + 22, this.missionRect.offsetY + 18 + i * 15, 110, 15);
                                        }
                                        // Check frame 1 marks a goal stored as complete and frame
                                        // 0 an open one; nothing here changes the flags.
                                        if (this.outer.data.flags[visibleIndex]) {
                                            this.checkSprite.setFrame(1);
                                        }
                                        else {
                                            this.checkSprite.setFrame(0);
                                        }
                                        this.checkSprite.setPosition(this.missionRect.offsetX + 32, this.missionRect.offsetY + 20 + i * 15);
                                        this.checkSprite.paint(this.outer.graphics);
                                        this.goalSprite.setFrame(visibleIndex);
                                        this.goalSprite.setPosition(this.missionRect.offsetX + 42, this.missionRect.offsetY + 20 + i * 15);
                                        this.goalSprite.paint(this.outer.graphics);
                                    }
                                    this.outer.graphics.setColor(10718850);
                                    this.outer.graphics.fillRect(this.missionRect.offsetX + 135, this.missionRect.offsetY + 20, 3, 80);
                                    this.outer.graphics.setColor(6180420);
                                    // Thumb position: the track is 80 px and the thumb 34 px, at
                                    // 20 + 80 * scrollOffset / 14. The largest offset, 8, gives
                                    // 45, so the thumb ends at 79.
                                    this.outer.graphics.fillRect(this.missionRect.offsetX + 135, this.missionRect.offsetY + 20 + 80 * this.scrollOffset / 14, 3, 34);
                                }
                                this.owner.menu.draw(this.outer.graphics);
                            }
                            
                            private void handleInput() {
                                if (this.tick++ % 2 == 0) {
                                    return;
                                }
                                final int key = this.outer.canvas.getKeyStates();
                                if (key == -6) {
                                    this.outer.updateMusic();
                                }
                                else if (key == -7) {
                                    this.done = true;
                                }
                                else if (key == -5) {
                                    if (this.explainImage != null) {
                                        this.explainImage = null;
                                    }
                                }
                                else if (key == -1) {
                                    --this.selectedRow;
                                    if (this.selectedRow < 0) {
                                        this.selectedRow = 0;
                                    }
                                    if (this.selectedRow < this.scrollOffset) {
                                        this.scrollOffset = this.selectedRow;
                                    }
                                }
                                else if (key == -2) {
                                    ++this.selectedRow;
                                    if (this.selectedRow >= 14) {
                                        this.selectedRow = 13;
                                    }
                                    // Keeps the row within six visible slots, so scrollOffset
                                    // stays within 0 to 8 and the last slot shows goal 13.
                                    if (this.selectedRow > this.scrollOffset + 5) {
                                        this.scrollOffset = this.selectedRow - 5;
                                    }
                                }
                            }
                        }.run();
                        break;
                    }
                }
                // Every submenu returns to menu mode and then writes the whole state, even when
                // nothing was bought or changed.
                this.bottomBar.setFrame(0);
                // Stores the byte form of the state under the record name "save", the same shape
                // of bytes that the saved-game constructor accepts.
                GameUtils.saveRecord("save", this.data.toBytes(), 1);
            }
            else {
                // Opening menu mode first plays the popup; until update clears it, the menu itself
                // is not drawn and key -5 restarts this branch.
                this.popup = CompositeSprite.load("beforemenu");
                this.popup.setOffset(GameUtils.centerX(this.popup.width), GameUtils.centerY(this.popup.height));
                this.bottomBar.setFrame(0);
                this.menuIndex = 0;
                this.menu.setFrame(this.menuIndex + 1);
                // Clears the canvas key state so that the next read in menu mode starts from a
                // clean value.
                this.canvas.clearKeys();
            }
        }
        else if (key == -3) {
            if (this.bottomBar.currentFrame == 0) {
                // Wraps to the left: adding 5 before the modulo keeps the result positive, so
                // index 0 becomes 4.
                this.menuIndex = (this.menuIndex - 1 + 5) % 5;
                this.menu.setFrame(this.menuIndex + 1);
            }
        }
        else if (key == -4 && this.bottomBar.currentFrame == 0) {
            // Wraps to the right: index 4 becomes 0.
            this.menuIndex = (this.menuIndex + 1) % 5;
            this.menu.setFrame(this.menuIndex + 1);
        }
        // Scrolling reads a separate mapped key value and works only in stage view; in menu mode
        // both branches leave scrollTarget unchanged.
        final int mapped = this.canvas.getMappedKey();
        if (mapped == GameCanvas.LEFT_PRESSED) {
            if (this.bottomBar.currentFrame != 1) {
                return;
            }
            // Each left press moves the target 16 px. For example, from the starting 350 it goes
            // to 334, and it never drops below 0.
            this.scrollTarget -= 16;
            if (this.scrollTarget < 0) {
                this.scrollTarget = 0;
            }
        }
        else if (mapped == GameCanvas.RIGHT_PRESSED && this.bottomBar.currentFrame == 1) {
            this.scrollTarget += 16;
            // The right limit is 16 px short of the stage width, measured in the same stage
            // coordinates as the left limit of 0.
            if (this.scrollTarget > this.data.getStageWidth() - 16) {
                this.scrollTarget = this.data.getStageWidth() - 16;
            }
        }
    }

    /**
     * Draws a full frame into the graphics context in a fixed order: black fill, stage at the
     * current scroll, HUD, then the popup or the menu on top. It takes the scroll step last, so a
     * change shows on the next frame.
     */
    public final void update() {
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        this.data.render(this.graphics, this.scrollX, this.topOffset);
        this.drawHud();
        if (this.popup != null) {
            this.popup.draw(this.graphics);
            this.popup.nextFrame();
            // The popup is drawn first and then advanced; once the advance reaches the last frame
            // index it is dropped, and the menu appears from the next call.
            if (this.popup.currentFrame == this.popup.getFrameCount() - 1) {
                this.popup = null;
            }
        }
        else if (this.bottomBar.currentFrame == 0) {
            // The menu is drawn only in menu mode and only once no popup is playing.
            this.menu.draw(this.graphics);
        }
        this.animateScroll();
    }

    /**
     * Draws the top bar with coins, score and level, then the bottom bar and the volume meter.
     * Nested screens call it every frame so that the HUD stays visible behind their panels.
     */
    public final void drawHud() {
        this.topBar.draw(this.graphics);
        // Coins are placed relative to seven digit widths from the left, and the level relative to
        // eight digit widths from the right edge; score goes one digit width plus one pixel from
        // the right.
        ScreenEffects.drawNumber(this.graphics, GameScene.moneyNumbers, this.data.coins, 7 * GameScene.moneyNumbers.getWidth(), 4);
        ScreenEffects.drawNumber(this.graphics, GameScene.reputationNumbers, this.data.score, MainCanvas.screenWidth - (GameScene.reputationNumbers.getWidth() + 1), 4);
        ScreenEffects.drawNumber(this.graphics, GameScene.moneyNumbers, this.data.level, MainCanvas.screenWidth - 8 * GameScene.moneyNumbers.getWidth(), 4);
        this.bottomBar.draw(this.graphics);
        this.graphics.setColor(16771413);
        // One bar per 20 volume points, so volume 60 draws three bars and 0 draws none.
        for (int i = 0; i < MusicPlayer.volume / 20; ++i) {
            // Bar i starts at y = screenHeight - 10 - i with height 5 + i, so every bar ends at
            // screenHeight - 5 and each is one pixel taller than the one before.
            this.graphics.fillRect(i * 7 + 15, MainCanvas.screenHeight - 15 + 5 - i, 5, 5 + i);
        }
    }

    /**
     * Cycles the volume through 0, 20, 40, 60, 80 and 100, then back to 0, because (100 + 20) %
     * 120 is 0.
     */
    public final void updateMusic() {
        this.music.setVolume((MusicPlayer.volume + 20) % 120);
    }

    /**
     * Blocks until key -5, drawing the dialog each time round and letting keys -3 and -4 choose
     * frame 0 or 1. It starts on frame 1, so confirming without moving returns false.
     */
    public final boolean confirmDialog(CompositeSprite dialog) {
        this.canvas.clearKeys();
        dialog.setFrame(1);
        // The loop has no sleep; it redraws and polls as fast as the canvas allows until key -5
        // arrives.
        while (true) {
            dialog.draw(this.graphics);
            this.canvas.flushGraphics();
            final int keys = this.canvas.getKeyStates();
            if (keys == -3) {
                dialog.setFrame(0);
            }
            else if (keys == -4) {
                dialog.setFrame(1);
            }
            else {
                if (keys == -5) {
                    break;
                }
                // Any other key value, including none, just polls again without changing the
                // choice.
                continue;
            }
        }
        // Clears keys on exit as well as on entry, so the confirming press is not read again by
        // the caller.
        this.canvas.clearKeys();
        // True only when frame 0 is showing at the moment key -5 arrives.
        return dialog.currentFrame == 0;
    }

    private void animateScroll() {
        // Eases toward the clamped target by a tenth of the gap per call. For example, from 0
        // toward -230 the first step is -23. Integer division stops movement once the gap is under
        // 10 px.
        final int target = this.clampScroll(this.scrollTarget);
        this.scrollX += (target - this.scrollX) / 10;
    }

    /**
     * Jumps straight to the clamped position with no easing; only initialize uses it.
     */
    private void setScroll(int x) {
        this.scrollX = this.clampScroll(x);
    }

    // keeps the stage from scrolling past either edge of the screen
    private int clampScroll(int target) {
        // The target becomes the offset that centres it, capped at 0 and floored at screenWidth -
        // stageWidth. For example, with a 240 px screen and an 800 px stage, target 350 gives
        // max(min(120 - 350, 0), -560) = -230, and target 100 gives 0.
        final int left = Math.min(MainCanvas.screenWidth / 2 - target, 0);
        return Math.max(left, MainCanvas.screenWidth - this.data.getStageWidth());
    }
}
