/*
 * Full-screen fades, right-aligned sprite digits and a scrolling credits roll. A fade fills a
 * one-row ARGB buffer with one colour and blends it over every line of the clip, then flushes and
 * sleeps 30 ms per step; fadeIn repaints the given layer under the overlay at each step. All loops
 * flush through MainCanvas.instance.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class ScreenEffects {

	private static void paintFrame(Graphics g, int[] data, int rgb) {
		fillArray(data, rgb);
		// Repeats the single row for every clip line; the final true blends it by its alpha.
		for (int i = 0; i < g.getClipHeight(); i++) {
			g.drawRGB(data, 0, data.length, 0, i, g.getClipWidth(), 1, true);
		}
	}

	private static void fillArray(int[] array, int rgb) {
		// Skips the refill when the first element already matches, relying on the array holding
		// one colour throughout.
		if (array[0] != rgb) {
			for (int i = array.length - 1; i >= 0; i--) {
				array[i] = rgb;
			}
		}
	}

	public static void drawNumber(Graphics g, Sprite sp, int number, int x,
			int y) {
		drawDigits(g, sp, number, x, y, sp.getWidth());
	}

	private static void drawDigits(Graphics g, Sprite sp, int number, int x,
			int y, int spacing) {
		// The lowest digit goes at x and each higher digit one spacing further left. For example,
		// 305 puts 5 at x, 0 at x - w and 3 at x - 2w; zero draws a single 0, and a negative
		// number draws nothing.
		sp.setPosition(x, y);
		if (number == 0) {
			sp.setFrame(0);
			sp.paint(g);
		}
		int i = 1;
		while (number > 0) {
			int digit = number % 10;
			sp.setFrame(digit);
			sp.paint(g);
			sp.setPosition(x - spacing * i, y);
			number = (number - digit) / 10;
			i++;
		}
	}

	public static void scrollCredits(Graphics g, Vector lines, CompositeSprite logo) {
		int lineHeight = GameUtils.fontHeight(g);
		int offset = 0;
		MainCanvas.instance.clearKeys();
		// Scrolls up one pixel per frame at about 30 ms each; only the -7 or -5 key ends the loop.
		while (true) {
			long time = System.currentTimeMillis();
			logo.draw(g);
			g.setColor(0);
			for (int i = 0; i < lines.size(); i++) {
				String s = (String) lines.elementAt(i);
				int y = offset + 4 + lineHeight * i;
				// Lines outside the screen are skipped.
				if (y > -20 && y <= MainCanvas.screenHeight) {
					g.drawString(s, (MainCanvas.screenWidth - GameUtils
							.stringWidth(g, s)) / 2, y, 0);
				}
			}

			switch (MainCanvas.instance.getKeyStates()) {
			case -7:
				return;

			case -5:
				return;
			}

			offset--;
			MainCanvas.instance.flushGraphics();
			time = System.currentTimeMillis() - time;
			if (time < 30L) {
				GameUtils.sleep((int) (30L - time));
			}

		}
	}

	public static void fadeOut(Graphics g, int[] imgRGB, int progress) {
		int rgb = 0;// fill this ARGB color
		for (int i = 0; i < progress; i++) {
			paintFrame(g, imgRGB, rgb);
			MainCanvas.instance.flushGraphics();
			GameUtils.sleep(30);
			// raise the overlay's alpha
			int alpha = rgb >> 24;
			// With progress 10, alpha climbs 0, 25, 50 and so on up to 225 over the ten frames,
			// over black because the colour bits stay zero.
			alpha += 255 / progress;
			rgb = alpha << 24;
		}

	}

	public static void fadeIn(Graphics g, Updatable layer, int[] imgRGB,
			int progress) {
		int rgb = 0xFF000000;
		for (int i = 0; i < progress; i++) {
			// The layer repaints first, so each overlay is blended over a fresh frame.
			layer.update();
			paintFrame(g, imgRGB, rgb);
			MainCanvas.instance.flushGraphics();
			GameUtils.sleep(30);
			// lower the overlay's alpha
			int alpha = rgb >> 24;
			alpha -= 255 / progress;
			rgb = alpha << 24;
		}
	}

}
