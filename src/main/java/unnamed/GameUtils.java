/*
 * Holds static helpers shared by the game screens: font metrics and centring against MainCanvas
 * screen size, image and sprite loading from resources, record store lookup and writing, sleeping,
 * random numbers, and reading a UTF-8 resource as lines. Resource and platform calls go through
 * GameMIDlet.instance, so that instance must be set before those helpers run. Failures are
 * printed, and the helper then returns null or does nothing instead of throwing.
 */
package unnamed;

import core.GameMIDlet;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameUtils {
	public static Random random = new Random();

	public static int stringWidth(Graphics graphics, String text) {
		return graphics.getFont().stringWidth(text);
	}

	public static int fontHeight(Graphics graphics) {
		Font font = graphics.getFont();
		return font.getHeight();
	}

	/**
	 * Integer division rounds down, e.g. screen width 240 and item width 101 gives 69.
	 */
	public static int centerX(int itemWidth) {
		return (MainCanvas.screenWidth - itemWidth) / 2;
	}

	public static int centerY(int itemHeight) {
		return (MainCanvas.screenHeight - itemHeight) / 2;
	}

	public static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (IOException ex) {
			System.out.println(new StringBuffer().append("圖片").append(path).append("error").toString());
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * The frame size is the image size divided by the grid, e.g. a 100x20 image with 10 columns
	 * and 1 row gives 10x20 frames.
	 */
	public static Sprite loadSprite(String path, int cols, int rows) {
		Image image = loadImage(path);
		return new Sprite(image, image.getWidth() / cols, image.getHeight() / rows);
	}

	/**
	 * Returns null when no store of that name is listed, so callers must check before reading.
	 */
	public static RecordStore openStore(String name) {
		RecordStore store = null;
		try {
			if (storeExists(name)) {
				store = RecordStore.openRecordStore(name, false);
			}
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
		}
		return store;
	}

	public static boolean storeExists(String name) {
		String[] stores;
		if ((stores = RecordStore.listRecordStores()) != null) {
			for (int i = 0; i < stores.length; i++) {
				if (stores[i].equals(name)) {
					return true;
				}
			}
		}
		return false;
	}

	private static RecordStore openOrCreateStore(String name) {
		try {
			// Creates the store if absent, not writable by other suites.
			return RecordStore.openRecordStore(name, true, RecordStore.AUTHMODE_ANY, false);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * If recordNumber is greater than the current record count, the data is appended as a new
	 * record; otherwise the existing record with that ID is overwritten. The store is closed after
	 * either path.
	 */
	public static void saveRecord(String name, byte[] data, int recordNumber) {
		RecordStore store = null;
		try {
			if (recordNumber > (store = openOrCreateStore(name)).getNumRecords()) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(recordNumber, data, 0, data.length);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			store.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void sleep(int durationMs) {
		try {
			Thread.sleep(durationMs);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Takes the remainder of the absolute value of a random int, so the range depends on bound
	 * being positive.
	 */
	public static int randomInt(int bound) {
		return Math.abs(random.nextInt()) % bound;
	}

	public static void openWebsiteAndExit() {
		try {
			GameMIDlet.instance.platformRequest("http://portal.example/");
			GameMIDlet.instance.exit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Splits on '\n' and drops every '\r', so CRLF files give the same lines. Text after the last
	 * '\n' is not added. Returns null if the resource cannot be read.
	 */
	public static Vector readLines(String path) {
		try {
			int byteRead;
			InputStreamReader reader = new InputStreamReader(
					GameMIDlet.instance.getClass().getResourceAsStream(path), "UTF-8");
			StringBuffer buffer = new StringBuffer();
			Vector lines = new Vector();
			while ((byteRead = reader.read()) != -1) {
				char character;
				if ((character = (char) byteRead) == '\n') {
					lines.addElement(buffer.toString());
					buffer.delete(0, buffer.length());
				} else if (character != '\r') {
					buffer.append(character);
				}
			}
			reader.close();
			return lines;
		} catch (Exception ex) {
			return null;
		}
	}
}
