/*
 * A seating lane holding customers, with its state, tick counter and reward, plus a signed number
 * that floats above it. laneIndex -1 marks it free; a claimed lane's index picks its
 * digitPositions entry and draw layer. GameState calls update once per frame and clears the lane
 * when its state becomes 2 or 4. write and the stream constructor share one field order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class Tray {
	public byte state;

	public byte laneIndex = -1;

	public int ticks;

	public boolean collecting;

	public Vector items = new Vector();

	public byte reward;

	/**
	 * Digits are right-aligned: the last digit sits at index 3 and the leading one at 4 -
	 * digitCount.
	 */
	public byte[] digits = new byte[4];

	public int firstVisibleDigit;

	public int leadingDigit;

	public int digitCount;

	public boolean positive;

	public int[] digitOffsets = new int[4];

	public static Sprite digitSprite;

	/**
	 * Indexed by laneIndex, so a lane must hold 0 to 4 when it is drawn.
	 */
	public static int[][] digitPositions = new int[][] { { 183, 65 }, { 40, 65 }, { 40, 179 }, { 183, 179 }, { 328, 179 } };

	/**
	 * Frees the lane and empties it; the floating number fields are left untouched.
	 */
	public final void clear() {
		this.ticks = 0;
		this.reward = 0;
		this.state = 0;
		this.laneIndex = -1;
		this.collecting = false;
		this.items.removeAllElements();
	}

	/**
	 * Reads in the same order write uses; the item count is a single byte.
	 */
	public Tray(DataInputStream dis) {
		try {
			this.ticks = dis.readInt();
			this.reward = dis.readByte();
			this.state = dis.readByte();
			this.laneIndex = dis.readByte();
			this.collecting = dis.readBoolean();
			byte size = dis.readByte();
			for (int j = 0; j < size; j++)
				this.items.addElement(new Customer(dis));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Tray() {
	}

	public int value;

	public final void write(DataOutputStream dos) {
		try {
			dos.writeInt(this.ticks);
			dos.writeByte(this.reward);
			dos.writeByte(this.state);
			dos.writeByte(this.laneIndex);
			dos.writeBoolean(this.collecting);
			dos.writeByte(this.items.size());
			for (int j = 0; j < this.items.size(); j++) {
				Customer customer = (Customer) this.items.elementAt(j);
				customer.save(dos);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void reindexItems() {
		for (int i = 0; i < this.items.size(); i++) {
			Customer customer = (Customer) this.items.elementAt(i);
			customer.facing = (byte) i;
		}
	}

	public final void render(Graphics g, int offX, int offY) {
		for (int i = 0; i < this.items.size(); i++) {
			Customer customer = (Customer) this.items.elementAt(i);
			customer.drawAt(g, this, offX, offY);
		}
		drawDigits(g, offX + getBaseX() + 20, offY + getBaseY() - 10);
	}

	/**
	 * Multiplier 3 with 4 customers gives a reward of 12. ticks restarts so collectLimit is
	 * counted from this call.
	 */
	public final void startCollect(int multiplier) {
		this.reward = (byte) (multiplier * this.items.size());
		this.collecting = true;
		this.ticks = 0;
		for (int i = 0; i < this.items.size(); i++) {
			Customer customer = (Customer) this.items.elementAt(i);
			customer.randomizeFood();
			customer.kind = 3;
		}
	}

	/**
	 * Collecting lanes pay per customer after collectLimit ticks and turn to state 4. Otherwise
	 * customers turn impatient (kind 4) in the last tenth of waitLimit, and the lane times out to
	 * state 2 with a 10-point penalty; state 1 halts both.
	 */
	public final void update(GameState game) {
		if (this.collecting) {
			if (this.ticks > Dice.collectLimit) {
				this.state = 4;
				for (int i = 0; i < this.items.size(); i++) {
					Customer customer = (Customer) this.items.elementAt(i);
					game.addCoins(Dice.coins(customer.foodType));
					game.addScore(Dice.score(customer.foodType));
				}
				return;
			}
		} else {
			// With a waitLimit of 1000, customers turn impatient once ticks passes 900.
			if (this.ticks + Dice.waitLimit / 10 > Dice.waitLimit && this.state != 1)
				for (int i = 0; i < this.items.size(); i++) {
					Customer customer = (Customer) this.items.elementAt(i);
					customer.kind = 4;
				}
			if (this.ticks > Dice.waitLimit && this.state != 1) {
				this.state = 2;
				game.addScore(-10);
				return;
			}
		}
		this.ticks++;
	}

	public final int getLayer() {
		if (this.laneIndex < 2)
			return 0;
		return 1;
	}

	/**
	 * States 0, 1 and 3 set every customer to kind 1, 2 or 3; any other state leaves kinds
	 * unchanged.
	 */
	public final void setState(byte state) {
		this.state = state;
		if (state == 0) {
			for (int i = 0; i < this.items.size(); i++) {
				Customer customer = (Customer) this.items.elementAt(i);
				customer.kind = 1;
			}
		} else if (state == 1) {
			for (int i = 0; i < this.items.size(); i++) {
				Customer customer = (Customer) this.items.elementAt(i);
				customer.kind = 2;
			}
		} else if (state == 3) {
			for (int i = 0; i < this.items.size(); i++) {
				Customer customer = (Customer) this.items.elementAt(i);
				customer.kind = 3;
			}
		}
	}

	/**
	 * Splits the value into digits from the right, each starting half a digit height lower than
	 * the one before. For 150 this gives digits[3]=0, [2]=5, [1]=1 and offsets -h/2, -h, -3h/2,
	 * with both scroll indexes at 1.
	 */
	public final void setValue(int value, Sprite sprite) {
		digitSprite = sprite;
		this.positive = (value < 0) ? false : true;
		this.value = value;
		this.digitCount = 0;
		if (value == 0) {
			this.digitCount++;
			this.digits[4 - this.digitCount] = 0;
			this.digitOffsets[4 - this.digitCount] = -this.digitCount * digitSprite.getHeight() / 2;
		}
		while (value > 0) {
			this.digitCount++;
			int digit = value % 10;
			this.digits[4 - this.digitCount] = (byte) digit;
			this.digitOffsets[4 - this.digitCount] = -this.digitCount * digitSprite.getHeight() / 2;
			value -= digit;
			value /= 10;
		}
		this.firstVisibleDigit = 4 - this.digitCount;
		this.leadingDigit = 4 - this.digitCount;
	}

	/**
	 * Draws only while value is above 0, with the sign to the left of the leading digit. Each call
	 * lifts rising digits by 2 until they reach -3 digit heights, then lowers them by 2 back to 0.
	 * Once all have settled, leadingDigit reaches 4.
	 */
	private void drawDigits(Graphics g, int x, int y) {
		if (this.leadingDigit == 4 && GameScene.frameCounter % 50 == 0)
			this.value = 0;
		if (this.value > 0) {
			for (int i = 3; i >= 4 - this.digitCount; i--) {
				int pos = x + i * digitSprite.getWidth();
				if (i == 3) {
					// frame 10 is the plus sign, frame 11 the minus sign
					int sign = this.positive ? 10 : 11;
					digitSprite.setFrame(sign);
					digitSprite.setPosition(pos - digitSprite.getWidth() * this.digitCount, y + this.digitOffsets[i]);
					digitSprite.paint(g);
				}
				ScreenEffects.drawNumber(g, digitSprite, this.digits[i], pos, y + this.digitOffsets[i]);
			}
		} else {
			return;
		}
		for (int i = this.firstVisibleDigit; i < this.digitOffsets.length; i++) {
			if (this.digitOffsets[i] <= -digitSprite.getHeight() * 3) {
				this.firstVisibleDigit = i + 1;
			} else {
				this.digitOffsets[i] = this.digitOffsets[i] - 2;
			}
		}
		for (int i = this.leadingDigit; i < this.digitOffsets.length; i++) {
			if (i < this.firstVisibleDigit)
				if (this.digitOffsets[i] >= 0) {
					this.leadingDigit = i + 1;
				} else {
					this.digitOffsets[i] = this.digitOffsets[i] + 2;
				}
		}
	}

	private int getBaseX() {
		return digitPositions[this.laneIndex][0];
	}

	private int getBaseY() {
		return digitPositions[this.laneIndex][1];
	}
}
