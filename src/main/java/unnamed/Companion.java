/*
 * A helper character that lives on one of two rows, walks between five lane positions and serves
 * or visits trays. update runs a three-way state machine. With a target tray it walks over, serves
 * for about 100 updates and then pays out coins and score. With a nearby tray that is already
 * collecting it stands by, sets customer emotes and now and then adds reputation. With neither it
 * looks for a tray or wanders to a random lane. update only chooses the action and speed, while
 * paint advances the walk animation and moves the body by speedX; save and the stream constructor
 * must handle the same fields in the same order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class Companion {

	/**
	 * Five lane anchor points indexed by lane index; only the x value is read in this class. Lanes
	 * 0 and 1 share one y and lanes 2 to 4 another, and update picks direction 0 for lanes 0 and 1
	 * and direction 1 for the rest.
	 */
	public static short[][] lanePositions = { { 197, 65 }, { 52, 65 },
			{ 52, 134 }, { 197, 134 }, { 342, 134 } };
	/**
	 * Added to a walk's base frame as frameIndex cycles 0..7, so walking right shows frames
	 * 5,5,6,6,7,7,6,6 and walking left shows 2,2,3,3,4,4,3,3.
	 */
	public static final byte[] bobOffsets = { 0, 0, 1, 1, 2, 2, 1, 1 };

	/**
	 * Shared by all companions and loaded once; pickFrame sets its frame and paintIcon draws it
	 * above a companion that is standing or dining.
	 */
	public static Sprite girlIcon;

	public byte type;
	public byte variant;
	public int age;
	public CompositeSprite body;
	/**
	 * The row the companion is on, 0 or 1; handleApproach flips it after the body walks off the
	 * left edge.
	 */
	public byte side = 0;
	public byte action;
	public int frameIndex;
	/**
	 * Pixels added to the x offset on each animation step in paint; it is set only through
	 * setAction.
	 */
	public int speedX;
	public int tick;
	// ----------行為相關變數---------
	public int serveTicks;
	/**
	 * Free tray being walked to or served; it is saved as its lane index and restored by matching
	 * laneIndex.
	 */
	public Tray target;
	/**
	 * Tray that is already collecting, which the companion stands by; save does not write it, so
	 * it is null after loading.
	 */
	public Tray nearby;
	/**
	 * Lane index and row used for idle wandering; both are rerolled on arrival or every 1000 idle
	 * updates.
	 */
	public byte nextMove;
	public byte direction;
	public int decisionCounter;

	/**
	 * True while standing at target; serveTicks counts up only in this state.
	 */
	public boolean serving;

	public Companion(byte type) {
		this.type = type;
		initSprites();
	}

	/**
	 * Reads fields in exactly the order save writes them. If no lane matches the saved index,
	 * target stays null. Sprites are built before the offset is read because setOffset needs body;
	 * any exception is printed and leaves the object partly filled.
	 */
	public Companion(DataInputStream in, GameState state) {
		try {
			type = in.readByte();
			variant = in.readByte();
			age = in.readInt();
			side = in.readByte();
			action = in.readByte();
			frameIndex = in.readInt();
			speedX = in.readInt();
			tick = in.readInt();
			serveTicks = in.readInt();
			if (in.readBoolean()) {
				byte lane = in.readByte();
				Tray[] lanes = state.lanes;
				for (int i = 0; i < lanes.length; i++) {
					if (lanes[i].laneIndex == lane) {
						target = lanes[i];
					}
				}
			}
			nextMove = in.readByte();
			direction = in.readByte();
			decisionCounter = in.readInt();
			serving = in.readBoolean();
			initSprites();
			int offX = in.readShort();
			int offY = in.readShort();
			this.body.setOffset(offX, offY);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initSprites() {
		if (girlIcon == null) {
			girlIcon = GameUtils.loadSprite("/images/icon_girl.png", 2, 5);
		}
		// The body must exist before the head sprite can be linked to it.
		rebuildBody();

		this.body.linked = CompositeSprite.load("head" + type);
		this.body.linked.attachPart = 11;
	}

	/**
	 * Reloads the body for the current variant while keeping frame, offset, attachPart and the
	 * linked head sprite.
	 */
	public final void rebuildBody() {
		if (this.body != null) {
			int frame = this.body.currentFrame;
			int x = this.body.offsetX;
			int y = this.body.offsetY;
			short index = this.body.attachPart;
			CompositeSprite linked = this.body.linked;
			this.body = CompositeSprite.load("body" + variant);
			this.body.attachPart = index;
			this.body.linked = linked;
			this.body.setFrame(frame);
			this.body.setOffset(x, y);
		} else {
			// This is the first call, from initSprites, so there is nothing to carry over.
			this.body = CompositeSprite.load("body" + variant);
		}
	}

	/**
	 * The field order must stay in step with the stream constructor. nearby and the sprites are
	 * not stored; only the body offset is, as two shorts, so it must fit the short range.
	 */
	public final void save(DataOutputStream out) {
		try {
			out.writeByte(type);
			out.writeByte(variant);
			out.writeInt(age);
			out.writeByte(side);
			out.writeByte(action);
			out.writeInt(frameIndex);
			out.writeInt(speedX);
			out.writeInt(tick);
			out.writeInt(serveTicks);
			if (target != null) {
				out.writeBoolean(true);
				out.writeByte(target.laneIndex);
			} else {
				out.writeBoolean(false);
			}
			out.writeByte(nextMove);
			out.writeByte(direction);
			out.writeInt(decisionCounter);
			out.writeBoolean(serving);

			out.writeShort(this.body.offsetX);
			out.writeShort(this.body.offsetY);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void reset() {
		// Ends a service; nearby, side and action are left unchanged.
		serving = false;
		target = null;
		serveTicks = 0;
	}

	public final void moveTo(int x, int y) {
		this.body.setOffset(x, y);
	}

	private void setAction(byte a) {
		action = a;
		// Both walking actions move 4 px per animation step, with left being negative.
		switch (a) {
		case Companion.STAND:
			speedX = 0;
			break;
		case Companion.DINE_IN:
			speedX = 0;
			break;
		case Companion.WALK_TO_LEFT:
			speedX = -4;
			break;
		case Companion.WALK_TO_RIGHT:
			speedX = 4;
			break;
		}
	}

	public final void paint(Graphics g, int worldX, int worldY) {
		// Animation and movement advance here, once every Dice.tickPeriod paints, so travel
		// depends on paint calls rather than update calls.
		tick++;
		if (tick % Dice.tickPeriod == 0) {
			frameIndex++;
			frameIndex %= Companion.bobOffsets.length;
			body.setOffset(body.offsetX + speedX, body.offsetY);
		}
		switch (action) {
		case Companion.STAND:
			paintIcon(g, worldX, worldY);
			body.setFrame(1);
			break;
		case Companion.DINE_IN:
			paintIcon(g, worldX, worldY);
			body.setFrame(0);
			break;
		case Companion.WALK_TO_RIGHT:
			body.setFrame(5 + bobOffsets[frameIndex]);
			break;
		case Companion.WALK_TO_LEFT:
			body.setFrame(2 + bobOffsets[frameIndex]);
			break;
		default:
			break;
		}
		body.drawAt(g, worldX, worldY);
	}

	private void paintIcon(Graphics g, int worldX, int worldY) {
		// Centres the icon horizontally over the body and puts its bottom edge at the body's top.
		int x = body.offsetX
				+ ((body.width - girlIcon.getWidth()) / 2 + worldX);
		int y = body.offsetY - girlIcon.getHeight() + worldY;
		girlIcon.setPosition(x, y);
		girlIcon.paint(g);
	}

	/**
	 * Scans from a random start and shows the first training row of at least 100, skipping indexes
	 * 2, 5 and 9; if none qualify the icon frame is unchanged.
	 */
	private static void pickFrame(int[] progress) {
		int start = GameUtils.randomInt(progress.length);
		for (int i = 0; i < progress.length; i++) {
			int index = (start + i) % progress.length;
			if (progress[index] >= 100 && index != 2 && index != 5
					&& index != 9) {
				girlIcon.setFrame(index);
				return;
			}
		}
	}

	private static final byte STAND = 0;
	private static final byte DINE_IN = 1;
	private static final byte WALK_TO_LEFT = 2;
	private static final byte WALK_TO_RIGHT = 3;

	public final void update(GameState state) {
		// This also fires at age 0, so a new companion adds its type value on its first update and
		// then every 1000 updates.
		if (age % 1000 == 0) {
			state.addScore(getTypeValue());
		}
		age++;
		if (target != null) {

			// A tray whose laneIndex has gone negative is dropped, and this update ends.
			if (target.laneIndex < 0) {
				target = null;
				return;
			}

			if (serving) {
				serveTicks++;
				// After more than 100 updates of serving, the tray is collected and its
				// customers' coins and score are paid once, then the state is reset.
				if (serveTicks > 100) {
					target.startCollect(pickScore());
					target.setState((byte) 3);
					// For example, two customers whose food types give 3 and 5 coins yield 8,
					// which goes both to the tray's setValue and to addCoins.
					int coins = 0;
					int score = 0;
					for (int i = 0; i < target.items.size(); i++) {
						Customer customer = (Customer) target.items
								.elementAt(i);
						coins += Dice.coins(customer.foodType);
						score += Dice.score(customer.foodType);
					}
					target.setValue(coins, GameScene.moneyNumbers);
					state.addCoins(coins);
					state.addScore(score);

					reset();
				}
				return;
			}
			// Walks toward the target; this is true only once the body is on the target's row and
			// inside its x window.
			boolean colliding = handleApproach(target.laneIndex,
					target.getLayer());
			if (colliding) {
				serving = true;
				target.setState((byte) 1);
				// While serving, the companion stands on row 0 and dines on row 1.
				switch (side) {
				case 0:
					setAction(STAND);
					break;
				case 1:
					setAction(DINE_IN);
					break;
				}
			}
		} else if (nearby != null) {

			if (nearby.laneIndex < 0) {
				nearby = null;
				return;
			}

			boolean colliding = handleApproach(nearby.laneIndex,
					nearby.getLayer());
			if (colliding) {
				for (int i = 0; i < nearby.items.size(); i++) {
					Customer customer = (Customer) nearby.items.elementAt(i);
					// Customers that already have an emote keep it; only -1 is replaced.
					if (customer.emote == -1) {
						customer.emote = (byte) GameUtils.randomInt(3);
					}
				}

				switch (side) {
				case 0:
					setAction(STAND);
					break;
				case 1:
					setAction(DINE_IN);
					break;
				}

				// Reputation is paid only on frames where the global counter is a multiple of 100.
				// For example, rank 3 gives 10 * 3 = 30 score, and the same value is passed to the
				// tray.
				if (GameScene.frameCounter % 100 == 0) {
					int rep = 10 * Dice.typeRank(type);
					state.addScore(rep);
					nearby.setValue(rep, GameScene.reputationNumbers);
				}
			}
		} else {
			// Free trays take priority over collecting ones. Once either is found, the icon frame
			// is picked and walking starts on the next update.
			target = findFreeTarget(state);
			if (target != null) {
				pickFrame(state.trainProgress);
				return;
			}
			nearby = findBusyTarget(state);
			if (nearby != null) {
				pickFrame(state.trainProgress);
				return;
			}
			// The post-increment makes the first idle update (counter 0) choose a lane. After that
			// a new lane is chosen on arrival or every 1000 idle updates.
			if (decisionCounter++ % 1000 == 0) {
				nextMove = (byte) GameUtils.randomInt(5);
				direction = (byte) (nextMove < 2 ? 0 : 1);
			} else if (handleApproach(nextMove, direction)) {
				nextMove = (byte) GameUtils.randomInt(5);
				direction = (byte) (nextMove < 2 ? 0 : 1);
			}
		}
	}

	/**
	 * Returns true only when the body is already on the row given by direction and its x offset
	 * lies strictly between lane x - 10 and x + 20; otherwise it sets a walking action and returns
	 * false. For example, for lane 1 (x 52), x 100 walks left, x 30 walks right and x 50 arrives.
	 * On the other row the body walks left off screen, then switches row and walks right.
	 */
	private boolean handleApproach(int laneIndex, int direction) {
		if (laneIndex < 0) {
			System.out.println(target + " " + nearby);
			return false;
		}
		if (side == direction) {
			if (body.offsetX > lanePositions[laneIndex][0] - 10
					&& body.offsetX < lanePositions[laneIndex][0] + 20) {
				return true;
			} else if (body.offsetX > lanePositions[laneIndex][0] + 20) {
				setAction(Companion.WALK_TO_LEFT);
			} else if (body.offsetX < lanePositions[laneIndex][0] - 10) {
				setAction(Companion.WALK_TO_RIGHT);
			}
		} else {
			if (action == Companion.STAND || action == Companion.DINE_IN) {
				setAction(Companion.WALK_TO_LEFT);
			}
			if (side == 0) {
				if (body.offsetX < -body.width) {
					setAction(Companion.WALK_TO_RIGHT);
					side = 1;
					// The new y is taken from side1Y when moving to side 1 and from side0Y when
					// moving to side 0.
					body.setOffset(body.offsetX, GameState.side1Y);
					return false;
				}
				// This keeps the body heading left while it is right of lane 0's window; on row 1
				// the limit is lane 4's x + 40.
				if (body.offsetX > lanePositions[0][0] + 20) {
					setAction(Companion.WALK_TO_LEFT);
				}
			} else if (side == 1) {
				if (body.offsetX < -body.width) {
					setAction(Companion.WALK_TO_RIGHT);
					side = 0;
					body.setOffset(body.offsetX, GameState.side0Y);
					return false;
				}
				if (body.offsetX > lanePositions[4][0] + 40) {
					setAction(Companion.WALK_TO_LEFT);
				}
			}
		}
		return false;
	}

	/**
	 * Maps the x offset and row to a lane index for the tray search. Row 0 gives 1 left of x 144
	 * and 0 up to 288, row 1 gives 2 and 3 for those ranges, and an x outside -50..287 gives 4.
	 */
	private int zone() {

		if (body.offsetX >= -50 && body.offsetX < 144) {
			switch (side) {
			case 0:
				return 1;
			case 1:
				return 2;
			}
		} else if (body.offsetX >= 144 && body.offsetX < 288) {
			switch (side) {
			case 0:
				return 0;
			case 1:
				return 3;
			}
		} else {
			return 4;
		}
		return 0;
	}

	/**
	 * Among usable, non-collecting trays with no unit in their lane, picks the one whose laneIndex
	 * is closest to zone(); ties keep the earlier tray. For example, zone 3 with lanes 1 and 2
	 * free picks lane 2, at distance 1 against 2.
	 */
	private Tray findFreeTarget(GameState state) {
		Tray best = null;
		for (int i = 0; i < state.lanes.length; i++) {
			if (state.lanes[i].laneIndex < 0) {
				continue;
			}
			if (!state.lanes[i].collecting
					&& !state.hasUnitInLane(state.lanes[i])) {
				if (best != null) {
					int bestZone = Math.abs(best.laneIndex - zone());
					int candidateZone = Math.abs(state.lanes[i].laneIndex
							- zone());
					if (candidateZone < bestZone) {
						best = state.lanes[i];
					}
				} else {
					best = state.lanes[i];
				}
			}
		}
		return best;
	}

	/**
	 * Makes the same choice as findFreeTarget, but among trays that are collecting.
	 */
	private Tray findBusyTarget(GameState state) {
		Tray best = null;
		for (int i = 0; i < state.lanes.length; i++) {
			if (state.lanes[i].laneIndex < 0) {
				continue;
			}
			if (state.lanes[i].collecting
					&& !state.hasUnitInLane(state.lanes[i])) {
				if (best != null) {
					int bestZone = Math.abs(best.laneIndex - zone());
					int candidateZone = Math.abs(state.lanes[i].laneIndex
							- zone());
					if (candidateZone < bestZone) {
						best = state.lanes[i];
					}
				} else {
					best = state.lanes[i];
				}
			}
		}
		return best;
	}

	private int getTypeRank() {
		return Dice.typeRank(type);
	}

	private int getTypeValue() {
		return Dice.typeValue(type);
	}

	/**
	 * Ranks 1 to 5 add a random amount to bases of 1, 1, 2, 2 and 3; any other rank gives 0.
	 */
	private int pickScore() {
		switch (getTypeRank()) {
		case 1: {
			return 1 + GameUtils.randomInt(2);
		}
		case 2: {
			return 1 + GameUtils.randomInt(3);
		}
		case 3: {
			return 2 + GameUtils.randomInt(2);
		}
		case 4: {
			return 2 + GameUtils.randomInt(3);
		}
		case 5: {
			return 3 + GameUtils.randomInt(2);
		}
		}
		return 0;
	}

}
