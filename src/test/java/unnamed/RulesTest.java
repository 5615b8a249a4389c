/*
 * Checks the game's rules directly on GameState, Tray, Customer, Companion, the sprites, the PNG
 * patcher and the store helpers, without keys or a running scene. Each object is built fresh, and
 * the main loop's steps are called by hand: update, spawnSequence, setValue and draw.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The rules the jobs rest on, on the game's own objects.
 */
@RunWith(Phone.class)
public class RulesTest {

	static Customer customer(int food) {
		Customer customer = new Customer();
		customer.foodType = (byte) food;
		return customer;
	}

	/**
	 * Customers get foods 3, 4 and so on, so a two-seat lane pays Dice.coins(3) + Dice.coins(4),
	 * which is 80 + 90 = 170; reindexItems assigns the seats' positions.
	 */
	static Tray lane(int index, int customers) {
		Tray lane = new Tray();
		lane.laneIndex = (byte) index;
		for (int i = 0; i < customers; i++) {
			lane.items.addElement(customer(i + 3));
		}
		lane.reindexItems();
		return lane;
	}

	@Test
	public void aSaveReadsBackWithLanesQueueGirlsCountersAndFlags() throws Exception {
		GameState state = new GameState();
		state.score = 321;
		state.coins = 4567;
		state.level = 3;
		state.lanes[2] = lane(2, 2);
		state.lanes[2].ticks = 55;
		state.lanes[2].state = 1;
		state.lanes[2].collecting = true;
		state.customersNormal.addElement(customer(7));
		Companion girl = new Companion((byte) 4);
		girl.variant = 2;
		girl.target = state.lanes[2];
		girl.moveTo(123, 133);
		state.units.addElement(girl);
		state.trainProgress[5] = 100;
		state.designProgress[7] = 60;
		state.flags[3] = true;
		state.tick = 42;

		// The round trip through toBytes must rebuild references as well as numbers: the girl's
		// target is the loaded lane object itself, not a copy.
		GameState loaded = new GameState(state.toBytes());
		assertEquals(321, loaded.score);
		assertEquals(4567, loaded.coins);
		assertEquals(3, loaded.level);
		assertEquals(state.pool.size(), loaded.pool.size());
		// The five passers-by are not saved; a loaded GameState creates them again.
		assertEquals("passers-by walk a loaded street too", 5, loaded.customers.size());
		assertEquals(2, loaded.lanes[2].laneIndex);
		assertEquals(55, loaded.lanes[2].ticks);
		assertEquals(1, loaded.lanes[2].state);
		assertTrue(loaded.lanes[2].collecting);
		assertEquals(2, loaded.lanes[2].items.size());
		assertEquals(1, ((Customer) loaded.lanes[2].items.elementAt(1)).facing);
		assertEquals(4, ((Customer) loaded.lanes[2].items.elementAt(1)).foodType);
		assertEquals(-1, loaded.lanes[0].laneIndex);
		assertEquals(7, ((Customer) loaded.customersNormal.elementAt(0)).foodType);
		Companion back = (Companion) loaded.units.elementAt(0);
		assertEquals(4, back.type);
		assertEquals(2, back.variant);
		assertSame(loaded.lanes[2], back.target);
		assertEquals(123, back.body.offsetX);
		assertEquals(100, loaded.trainProgress[5]);
		assertEquals(60, loaded.designProgress[7]);
		// Design row 0 is unlocked without being saved, so a fresh state already holds 100 there.
		assertEquals(100, loaded.designProgress[0]);
		assertTrue(loaded.flags[3]);
		assertEquals(42, loaded.tick);

		// A two-byte save stops reading early; the state must still update and leave every lane
		// free, with laneIndex -1.
		GameState cut = new GameState(new byte[] { 0, 0 });
		cut.update();
		assertEquals("a cut save leaves free lanes", -1, cut.lanes[0].laneIndex);
	}

	@Test
	public void aLanePaysWhenCollectedAndTimesOutWhenLeftWaiting() throws Exception {
		GameState state = new GameState();
		Tray lane = lane(0, 2);
		lane.collecting = true;
		// At collectLimit the first update leaves the lane at state 0, and the second pays and
		// sets state 4: 20000 + 170 coins and 8 + 9 = 17 score.
		lane.ticks = Dice.collectLimit;
		lane.update(state);
		assertEquals(0, lane.state);
		lane.update(state);
		assertEquals(4, lane.state);
		assertEquals(20000 + Dice.coins(3) + Dice.coins(4), state.coins);
		assertEquals(Dice.score(3) + Dice.score(4), state.score);

		state.score = 50;
		lane = lane(1, 2);
		// With ticks at 810, 90 short of waitLimit, the first update leaves the customer's kind
		// unchanged and the second sets kind 4.
		lane.ticks = Dice.waitLimit - Dice.waitLimit / 10;
		lane.update(state);
		assertNotEquals(4, ((Customer) lane.items.elementAt(0)).kind);
		lane.update(state);
		assertEquals("impatient in the last tenth", 4, ((Customer) lane.items.elementAt(0)).kind);
		lane.ticks = Dice.waitLimit + 1;
		lane.setState((byte) 1);
		lane.update(state);
		assertEquals("a lane being served does not time out", 1, lane.state);
		lane.state = 0;
		lane.update(state);
		assertEquals(2, lane.state);
		// A timeout costs 10 score, 50 down to 40, and only happens when the lane is not being
		// served, state 0.
		assertEquals(40, state.score);

		state.lanes[1] = lane;
		int pool = state.pool.size();
		state.update();
		// GameState.update clears a timed-out lane and returns its two customers to the pool.
		assertEquals("a timed-out lane frees its seats", -1, lane.laneIndex);
		assertEquals(pool + 2, state.pool.size());
	}

	@Test
	public void aGirlServesAFreeLaneAndIsPaidOnce() throws Exception {
		// Payment shows floating numbers built from these static sprites, so they must be loaded
		// before a girl can be paid.
		GameScene.moneyNumbers = GameUtils.loadSprite("/images/money_number.png", 12, 1);
		GameScene.reputationNumbers = GameUtils.loadSprite("/images/rep_number.png", 12, 1);
		GameState state = new GameState();
		Tray lane = lane(3, 2);
		state.lanes[3] = lane;
		Companion girl = new Companion((byte) 0);
		girl.side = 1;
		girl.moveTo(Companion.lanePositions[3][0], Companion.lanePositions[3][1]);
		state.units.addElement(girl);
		// The first update picks the lane at her position, the second starts serving it; 101
		// further updates finish the service and pay the 170 for foods 3 and 4.
		girl.update(state);
		assertSame(lane, girl.target);
		girl.update(state);
		assertTrue(girl.serving);
		assertEquals("served", 1, lane.state);
		for (int i = 0; i < 101; i++) {
			girl.update(state);
		}
		int paid = 0;
		for (int i = 0; i < 2; i++) {
			paid += Dice.coins(((Customer) lane.items.elementAt(i)).foodType);
		}
		assertEquals("paid for the food served", 20000 + paid, state.coins);
		assertEquals(paid, lane.value);
		assertTrue(lane.collecting);
		assertNull(girl.target);
		// After 300 more updates the coins are unchanged: the collecting lane and the girl's
		// cleared target keep the pay from being counted twice.
		for (int i = 0; i < 300; i++) {
			girl.update(state);
		}
		assertEquals("paid once", 20000 + paid, state.coins);
	}

	@Test
	public void aSpawnQueuesACustomerAndSendsAGroupToAFreeLane() throws Exception {
		GameState state = new GameState();
		int pool = state.pool.size();
		// A spawn moves one customer from the pool into customersOut and sets phase 1; a second
		// spawn while that group walks in queues its customer in customersNormal instead.
		state.spawnSequence();
		assertEquals(pool - 1, state.pool.size());
		assertEquals(1, state.customersOut.size());
		assertEquals(0, state.customersNormal.size());
		assertEquals(1, state.phase);
		state.spawnSequence();
		assertEquals("no second group while one walks in", 1, state.customersNormal.size());

		Customer walking = (Customer) state.customersOut.elementAt(0);
		state.phase = 2;
		state.lanes[4].laneIndex = 4;
		state.update();
		// While the group still walks, update keeps counting lane 4's ticks and leaves
		// customersOut alone.
		assertEquals("lanes go on while the group walks in", 1, state.lanes[4].ticks);
		assertEquals(1, state.customersOut.size());
		state.lanes[4].clear();
		// Kind 1 makes the walking group arrive: the update seats it at exactly one free lane and
		// moves on to phase 3.
		walking.kind = 1;
		state.update();
		Tray claimed = null;
		for (int i = 0; i < state.lanes.length; i++) {
			if (state.lanes[i].laneIndex >= 0) {
				assertNull("one lane is claimed", claimed);
				claimed = state.lanes[i];
				assertEquals(i, claimed.laneIndex);
			}
		}
		assertSame(walking, claimed.items.elementAt(0));
		assertEquals(0, state.customersOut.size());
		assertEquals(3, state.phase);

		for (int i = 0; i < state.lanes.length; i++) {
			state.lanes[i].laneIndex = (byte) i;
		}
		state.spawnSequence();
		assertEquals("no group while every lane is busy", 0, state.customersOut.size());
	}

	@Test
	public void scoreAndCoinsStayInTheirRanges() {
		GameState state = new GameState();
		// Score is held between 0 and 99999 and coins between 0 and 9999999; 20000 minus 30000
		// stops at 0.
		state.addScore(-5);
		assertEquals(0, state.score);
		state.addScore(200000);
		assertEquals(99999, state.score);
		state.addCoins(-30000);
		assertEquals(0, state.coins);
		state.addCoins(20000000);
		assertEquals(9999999, state.coins);
	}

	@Test
	public void floatingNumbersFillTheirDigitSlotsFromTheRight() throws Exception {
		Sprite digits = GameUtils.loadSprite("/images/money_number.png", 12, 1);
		Customer customer = new Customer();
		// 305 fills four digit slots from the right as 0, 3, 0, 5, so the first shown digit is
		// slot 1, which starts 1.5 digit heights up.
		customer.setValue(305, digits);
		assertArrayEquals(new byte[] { 0, 3, 0, 5 }, customer.digits);
		assertEquals(1, customer.firstDigit);
		assertEquals(-3 * digits.getHeight() / 2, customer.digitY[1]);
		customer.setValue(-42, digits);
		assertEquals(4, customer.digits[2]);
		assertFalse(customer.positive);
		// Zero still shows one digit, in the last slot.
		customer.setValue(0, digits);
		assertEquals(3, customer.firstDigit);

		Tray lane = new Tray();
		lane.setValue(42, digits);
		assertEquals(4, lane.digits[2]);
		assertEquals(2, lane.digits[3]);
		// A Tray keeps the slots the same way: 42 fills slots 2 and 3, and the last slot starts
		// half a digit height up; a negative value stores no digits.
		assertEquals(2, lane.leadingDigit);
		assertEquals(-digits.getHeight() / 2, lane.digitOffsets[3]);
		assertTrue(lane.positive);
		lane.setValue(-7, digits);
		assertEquals("a negative value stores no digits", 0, lane.digitCount);
		assertFalse(lane.positive);
	}

	@Test
	public void spritesStepThroughTheirSequenceAndRecolourARenderedFrame() throws Exception {
		CompositeSprite girl = CompositeSprite.load("welcomegirl");
		girl.setSequence(new int[] { 0, 1, 2, 3, 4, 3, 2, 1 });
		// The sequence index steps and wraps while currentFrame follows the table: back from index
		// 0 goes to index 7, which shows frame 1, and forward from 7 returns to index 0.
		girl.nextFrame();
		assertEquals(1, girl.currentFrame);
		girl.previousFrame();
		girl.previousFrame();
		assertEquals("wraps to the last entry", 1, girl.currentFrame);
		assertEquals(7, girl.sequenceIndex);
		girl.nextFrame();
		assertEquals(0, girl.currentFrame);

		CompositeSprite menu = CompositeSprite.load("menu");
		menu.forceRender = true;
		Image image = Image.createImage(240, 320);
		Graphics g = image.getGraphics();
		g.setColor(0x0000ff);
		g.fillRect(0, 0, 240, 320);
		// forceRender makes draw rebuild the pixel buffer: black pixels become 0, transparent, and
		// the rest take the blend colour, -1 before any blend is set.
		menu.draw(g);
		assertEquals("black becomes transparent", 0, menu.pixels[5 * 240 + 5]);
		assertEquals("the rest takes the blend colour", -1, menu.pixels[260 * 240 + 10]);

		menu.blendEnabled = true;
		menu.blendMode = 1;
		menu.blendColor = 0xff00ff00;
		// Blend mode 1 with a green colour keeps only the green channel of the image's pixel,
		// fully opaque.
		menu.draw(g);
		assertEquals(0xff000000 | Phone.colourOf("/images/newsprite/menu.png", 0, 0) & 0x00ff00, menu.pixels[260 * 240 + 10]);

		int[] drawn = { -1 };
		// This Graphics records only the transform that drawRegion receives, so the tile's
		// combined transform can be read back.
		Graphics recorder = new Graphics() {
			public int getClipX() {
				return 0;
			}

			public int getClipY() {
				return 0;
			}

			public int getClipWidth() {
				return 240;
			}

			public int getClipHeight() {
				return 320;
			}

			public void drawRegion(Image image, int x, int y, int w, int h, int transform, int toX, int toY, int anchor) {
				drawn[0] = transform;
			}
		};
		// The fourth byte is the tile's own transform; a rotation of 90 drawn inside a mirrored
		// element combines to mirror plus rotation 270.
		Tile turned = new Tile(new DataInputStream(new ByteArrayInputStream(new byte[] { 0, 0, 0, Sprite.TRANS_ROT90 })));
		turned.draw(recorder, menu, 0, 0, 0, 0, Sprite.TRANS_MIRROR);
		assertEquals("a flipped element flips its turned tile", Sprite.TRANS_MIRROR_ROT270, drawn[0]);
	}

	@Test
	public void aPalettePatchWithItsChecksumGivesAPictureTheHostDecodes() throws Exception {
		byte[] digits = "123456789".getBytes();
		// 0xcbf43926 is the standard CRC-32 check value of "123456789"; a slice from offset 3 must
		// match java.util.zip.CRC32 on the same bytes.
		assertEquals(0xcbf43926, Crc32.checksum(digits, 0, 9));
		CRC32 reference = new CRC32();
		reference.update(digits, 3, 4);
		assertEquals((int) reference.getValue(), Crc32.checksum(digits, 3, 4));

		byte[] red = { (byte) 0xff, 0, 0 };
		PngPatcher patcher = new PngPatcher();
		// In a PNG, the 8-byte signature and the 25-byte IHDR chunk come before PLTE, whose data
		// starts after its own 8-byte length and type at byte 41; 41 + 3 is therefore palette
		// entry 1, and the patcher must rewrite its checksum for the host to decode the image.
		patcher.patchResource("/images/newsprite/map.png", 41 + 3, red);
		int[] rgb = new int[1];
		patcher.toImage().getRGB(rgb, 0, 1, 0, 0, 1, 1);
		assertEquals("palette entry 1 is the floor, now red", 0xff0000, rgb[0] & 0xffffff);
	}

	@Test
	public void aClothingVariantIsItsSheetPatchedOverThePalette() throws Exception {
		ImageAsset plain = CompositeSprite.load("body0").images[0];
		ImageAsset variant = CompositeSprite.load("body3").images[0];
		assertEquals(plain.name, variant.name);
		assertNull(plain.patchBytes);
		int[] rgb = new int[1];
		variant.getImage().getRGB(rgb, 0, 1, 0, 0, 1, 1);
		// Bytes 3 to 5 of the patch, read as RGB, are the colour the variant's first pixel must
		// show; the unpatched sheet shows another colour.
		int patched = (variant.patchBytes[3] & 0xff) << 16 | (variant.patchBytes[4] & 0xff) << 8 | variant.patchBytes[5] & 0xff;
		assertEquals(patched, rgb[0] & 0xffffff);
		plain.getImage().getRGB(rgb, 0, 1, 0, 0, 1, 1);
		assertNotEquals(patched, rgb[0] & 0xffffff);
	}

	@Test
	public void textResourcesSplitIntoLinesAndRecordsAreSetOrAdded() throws Exception {
		Vector<?> lines = GameUtils.readLines("/images/text/maker.txt");
		InputStream in = getClass().getResourceAsStream("/images/text/maker.txt");
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != -1;) {
			text.write(b);
		}
		// readLines returns one line per newline, so a piece after the last newline is not
		// counted; a resource that does not exist gives null.
		assertEquals(new String(text.toByteArray(), "UTF-8").split("\n", -1).length - 1, lines.size());
		assertNull(GameUtils.readLines("/images/text/none.txt"));

		assertNull(GameUtils.openStore("rules"));
		GameUtils.saveRecord("rules", new byte[] { 1 }, 1);
		GameUtils.saveRecord("rules", new byte[] { 2 }, 1);
		// Record number 1 overwrites the first record; 5 is past the count of 1, so the data
		// becomes record 2.
		GameUtils.saveRecord("rules", new byte[] { 3 }, 5);
		RecordStore store = GameUtils.openStore("rules");
		assertEquals(2, store.getNumRecords());
		assertArrayEquals(new byte[] { 2 }, store.getRecord(1));
		assertArrayEquals("a number past the count adds the next record", new byte[] { 3 }, store.getRecord(2));
		store.closeRecordStore();
	}

	@Test
	public void theLevelRisesWithTheScoreUpToFive() {
		assertEquals(1, Dice.levelForScore(0));
		// 999 is still level 1 and 1000 is level 2; the loop stops at the end of levelScores, so
		// any score from 10000 up is level 5.
		assertEquals(1, Dice.levelForScore(Dice.levelScores[1] - 1));
		assertEquals(2, Dice.levelForScore(Dice.levelScores[1]));
		assertEquals(5, Dice.levelForScore(99999));
	}
}
