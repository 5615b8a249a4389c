/*
 * Runs the title screen and main menu on 176- or 240-pixel-wide screens. run shows a looping title
 * animation until a key is held, fades to the menu, then polls keys until finished is set. Up and
 * down step the logo sprite's frame, and that frame is the menu choice the action key acts on: new
 * game, load the first record of the "save" store, help, credits or website. Menu music is
 * released before a game runs and recreated after it returns, and the left soft key cycles the
 * shared volume, which is shown as bars at the bottom.
 */
package unnamed;

import core.GameMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class MenuScreen implements Updatable {

	public int selection;
	public MainCanvas canvas;
	public Graphics graphics;
	public boolean finished;
	public CompositeSprite logo;
	public CompositeSprite bar;
	public MusicPlayer music;

	public int tick = 0;

	public MenuScreen(MainCanvas canvas, Graphics graphics) {
		selection = 0;
		this.canvas = canvas;
		this.graphics = graphics;
		// Only widths 176 and 240 load sprites, and the calls below need one of them.
		if (MainCanvas.screenWidth == 176) {
			logo = CompositeSprite.load("gametitle176");
			bar = CompositeSprite.load("176bardown");
		} else if (MainCanvas.screenWidth == 240) {
			logo = CompositeSprite.load("gametitle240");
			bar = CompositeSprite.load("240bardown");
		}
		logo.setOffset(GameUtils.centerX(logo.width),
				GameUtils.centerY(logo.height));
		// Frame 1 is the menu's bar; the help screen switches to frame 0 and restores 1 when it
		// closes.
		bar.setFrame(1);
		bar.setOffset(0, MainCanvas.screenHeight - bar.height);

	}

	public final int run() {
		showTitle();

		// One screen-width row buffer that the fade draws once for every screen line.
		int[] imgRGB = new int[MainCanvas.screenWidth];
		ScreenEffects.fadeOut(graphics, imgRGB, 10);
		// The menu is the fade-in layer, so it is redrawn under each frame.
		ScreenEffects.fadeIn(graphics, this, imgRGB, 10);

		// Each pass reads keys, redraws and flushes, then sleeps 30 ms.
		while (!finished) {
			handleInput();
			update();
			canvas.flushGraphics();
			GameUtils.sleep(30);
		}
		return selection;
	}

	private void showTitle() {
		// 播放音樂
		music = new MusicPlayer("/music/title.mid");
		music.play(-1);
		music.start();

		// 顯示title圖片
		CompositeSprite titleAnimation = null;
		if (MainCanvas.screenWidth == 176) {
			titleAnimation = CompositeSprite.load("title176");
		} else if (MainCanvas.screenWidth == 240) {
			titleAnimation = CompositeSprite.load("title240");
		}
		titleAnimation.setOffset(GameUtils.centerX(titleAnimation.width),
				GameUtils.centerY(titleAnimation.height));
		// Advances and redraws every 300 ms until any key is held; clearKeys then discards that
		// press so it does not act on the menu.
		do {
			titleAnimation.nextFrame();
			titleAnimation.draw(graphics);
			canvas.flushGraphics();
			GameUtils.sleep(300);
		} while (canvas.getKeyStates() == 0);
		canvas.clearKeys();
		// 音樂切換
		music.release();
		music = new MusicPlayer("/music/menu.mid");
		music.play(-1);
		music.start();
	}

	public final void seekMusic() {
		// Steps the volume by 20 and wraps after 100: for example, 100 + 20 = 120, and 120 % 120
		// gives 0.
		music.setVolume((MusicPlayer.volume + 20) % 120);
	}

	public final void drawProgressBar() {
		graphics.setColor(0xFFE955);
		// Draws volume / 20 bars, each 7 px right of the last, 5 px wide and one px taller, all
		// ending at screenHeight - 5. For example, volume 60 gives three bars of heights 5, 6 and
		// 7.
		for (int i = 0; i < MusicPlayer.volume / 20; i++) {
			graphics.fillRect((i * 7) + 15, MainCanvas.screenHeight - 15 + 5
					- i, 5, 5 + i);
		}
	}

	public final void update() {
		// Draw order is logo, bar, then volume bars; run also hands this method to fadeIn as the
		// layer under the overlay.
		logo.draw(graphics);
		bar.draw(graphics);
		drawProgressBar();
	}

	private void handleInput() {
		// 減少幅率
		if (tick++ % 3 != 0) {
			return;
		}

		int keyStates = canvas.getKeyStates();
		if (keyStates == -6) {
			// 接收左鍵事件
			// ======音量控制一格一格調整
			seekMusic();
		} else if (keyStates == -7) {
			GameMIDlet.instance.exit();
		} else if (keyStates == -5) {
			// 當按下action鍵進入遊戲選單，判斷選單游標位置
			try {
				// The logo frame doubles as the cursor: 0 is new game, 1 load, 2 help, 3 credits
				// and 4 website.
				switch (logo.currentFrame) {
				case 0: {
					int[] imgRGB = new int[MainCanvas.screenWidth];
					ScreenEffects.fadeOut(graphics, imgRGB, 10);

					music.release();

					// run blocks until the game ends, after which the menu music is recreated.
					new GameScene(canvas, graphics).run();
					// 開啟背景音樂
					music = new MusicPlayer("/music/menu.mid");
					music.play(-1);
					music.start();
					break;
				}
				case 1: {
					// load
					if (GameUtils.storeExists("save")) {
						int[] imgRGB = new int[MainCanvas.screenWidth];
						ScreenEffects.fadeOut(graphics, imgRGB, 10);
						RecordStore store = GameUtils.openStore("save");
						// Only record 1 is loaded; an empty store is just closed and the menu
						// stays.
						if (store.getNumRecords() > 0) {
							// 音樂切換
							music.release();
							byte[] record = store.getRecord(1);
							store.closeRecordStore();
							GameScene scene = new GameScene(canvas, graphics,
									record);
							scene.run();
							// 開啟背景音樂
							music = new MusicPlayer("/music/menu.mid");
							music.play(-1);
							music.start();
						} else {
							store.closeRecordStore();
						}
					}
					break;
				}
				case 2: {
					int[] imgRGB = new int[MainCanvas.screenWidth];
					ScreenEffects.fadeOut(graphics, imgRGB, 10);

					// 遊戲說明畫面
					new Object() {
						public boolean done;
						public CompositeSprite explain;
						public int counter;

						{
							counter = 0;
							if (MainCanvas.screenWidth == 176) {
								explain = CompositeSprite.load("explain176");
							} else if (MainCanvas.screenWidth == 240) {
								explain = CompositeSprite.load("explain240");
							}
							explain.setOffset(GameUtils.centerX(explain.width),
									GameUtils.centerY(explain.height));
							bar.setFrame(0);
						}

						public final void run() {
							// Clearing keys here stops the press that opened help from closing it
							// at once; the call after the loop stops the closing press from
							// reaching the menu.
							canvas.clearKeys();
							while (!done) {
								handleKeys();
								draw();
								canvas.flushGraphics();
							}
							canvas.clearKeys();
							bar.setFrame(1);
						}

						private void draw() {
							explain.draw(graphics);
							bar.draw(graphics);
							drawProgressBar();
						}

						private void handleKeys() {
							if (counter++ % 10 != 0) {
								return;
							}
							int keyStates = canvas.getKeyStates();
							if (keyStates == -6) {
								seekMusic();
							}
							if (keyStates == -7 || keyStates == -5) {
								done = true;
							}
						}
					}.run();
					break;
				}
				case 3: {
					// credits
					int[] imgRGB = new int[MainCanvas.screenWidth];
					ScreenEffects.fadeOut(graphics, imgRGB, 10);
					showCredits();
					break;
				}
				case 4: {
					GameUtils.openWebsiteAndExit();
					break;
				}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (keyStates == -1) {
			logo.previousFrame();
		} else if (keyStates == -2) {
			logo.nextFrame();
		}
	}

	private void showCredits() {
		Vector lines = GameUtils.readLines("/images/text/maker.txt");
		// Each insert at index 0 goes to the front, so the final order is three blanks, then
		// vendor, name, version, site, phone, a blank, and then the file's lines.
		lines.insertElementAt("", 0);
		lines.insertElementAt("000-0-5555-0100", 0);
		lines.insertElementAt("www.publisher.example", 0);
		lines.insertElementAt("版本:"
				+ GameMIDlet.instance.getAppProperty("MIDlet-Version"), 0);
		lines.insertElementAt("名稱:"
				+ GameMIDlet.instance.getAppProperty("MIDlet-Name"), 0);
		lines.insertElementAt("廠商:"
				+ GameMIDlet.instance.getAppProperty("MIDlet-Vendor"), 0);
		lines.insertElementAt("", 0);
		lines.insertElementAt("", 0);
		lines.insertElementAt("", 0);
		// The 176 sprite is loaded first and replaced on 240-wide screens; the credits use frame
		// 1.
		CompositeSprite credits = CompositeSprite.load("explain176");
		if (MainCanvas.screenWidth == 240) {
			credits = CompositeSprite.load("explain240");
		}
		credits.setOffset(GameUtils.centerX(credits.width),
				GameUtils.centerY(credits.height));
		credits.setFrame(1);
		ScreenEffects.scrollCredits(graphics, lines, credits);
	}
}
