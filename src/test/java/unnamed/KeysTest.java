/*
 * Checks how MainCanvas turns the key codes and taps it receives into the game's key values:
 * remaps that depend on deviceType, number keys that move, the key getMappedKey reports, and tap
 * zones in the bottom corners.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import javax.microedition.lcdui.game.GameCanvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The canvas's own mapping of the keys and taps that the phone gives.
 */
@RunWith(Phone.class)
public class KeysTest {
	MainCanvas canvas;

	@Before
	public void park() throws Exception {
		parkIntro();
		canvas = MainCanvas.instance;
	}

	/**
	 * deviceType and the static screenHeight belong to the running game and outlive a test, so
	 * both go back to the default device and the 320-pixel screen the other tests expect.
	 */
	@After
	public void defaultDevice() {
		canvas.deviceType = 0;
		MainCanvas.screenHeight = 320;
	}

	/**
	 * press also releases the key before this read, so the canvas still reports the code after the
	 * release.
	 */
	int key(int code) throws Exception {
		press(code);
		return canvas.getKeyStates();
	}

	int mapped(int code) throws Exception {
		press(code);
		return canvas.getMappedKey();
	}

	@Test
	public void otherDevicesRemapTheirSoftKeysAndNumberKeysMove() throws Exception {
		// On the default device the codes 50, 52, 53, 54 and 56 (the number keys 2, 4, 5, 6 and 8)
		// give up, left, fire, right and down.
		assertEquals(-1, key(50));
		assertEquals(-3, key(52));
		assertEquals(-5, key(53));
		assertEquals(-4, key(54));
		assertEquals(-2, key(56));
		assertEquals(-7, mapped(-7));

		canvas.deviceType = 1;
		assertEquals(-7, key(-22));
		assertEquals(-6, key(-21));
		assertEquals(-5, key(-20));
		assertEquals(-2, key(-6));
		assertEquals(-4, key(-5));
		assertEquals(-3, key(-2));
		assertEquals(-6, mapped(-21));

		canvas.deviceType = 2;
		assertEquals(-7, key(-7));

		canvas.deviceType = 3;
		assertEquals("swapped only on a 204-high screen", -7, key(-7));
		MainCanvas.screenHeight = 204;
		assertEquals(-6, key(-7));
		assertEquals(-7, mapped(-6));

		// Device 4 turns -20 into fire only while screenHeight is 204; at 320 the code passes
		// through unchanged.
		canvas.deviceType = 4;
		assertEquals(-5, key(-20));
		MainCanvas.screenHeight = 320;
		assertEquals(-20, key(-20));
		assertEquals(-7, key(-22));
		assertEquals(-6, mapped(-21));
	}

	@Test
	public void theMappedKeyIsANumberKeyOrTheHeldGameKeys() throws Exception {
		assertEquals(57, mapped(57));
		hold(LEFT);
		assertEquals(GameCanvas.LEFT_PRESSED, canvas.getMappedKey());
		release(LEFT);
		// The first read after the release is left unchecked; only the second must be 0.
		canvas.getMappedKey();
		assertEquals(0, canvas.getMappedKey());
	}

	@Test
	public void tapsInTheBottomCornersActAsSoftKeys() throws Exception {
		// The left zone covers x 0 to 33 and includes y 300; the right zone starts at x 216 and y
		// 309, one pixel lower.
		tap(0, 300);
		assertEquals(-6, canvas.getKeyStates());
		tap(33, 319);
		assertEquals(-6, canvas.getKeyStates());
		tap(34, 319);
		assertEquals(0, canvas.getKeyStates());
		tap(216, 309);
		assertEquals(-7, canvas.getKeyStates());
		tap(239, 319);
		assertEquals(-7, canvas.getKeyStates());
		tap(216, 308);
		assertEquals(0, canvas.getKeyStates());
		tap(5, 5);
		assertEquals("the top corners are no keys", 0, canvas.getKeyStates());
	}
}
