/*
 * Holds one game's money, score, five lanes, customer pool and queues, and companion workers, and
 * advances them each frame through update and render. update adds to a tick counter and, once it
 * passes Dice.tickLimit, calls spawnSequence, which moves a pooled customer into the waiting queue
 * and may send a group in. render steps the map animation through stage and phase and marks
 * walked-in customers with kind 1; update then seats that group in a free lane. Lanes that finish
 * in state 2 or 4 return their customers to the pool. toBytes and the byte-array constructor use
 * one field order, and both must change together.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameState {
	/**
	 * Starting money for a new game; a loaded game overwrites it.
	 */
	public int coins = 20000;

	public int score = 0;

	public int level = 1;

	/**
	 * Idle Customer objects for reuse: spawnSequence pops them into the queue and update pushes
	 * reset ones back. Only the count is saved, so loading builds fresh ones.
	 */
	public Stack pool = new Stack();

	/**
	 * Frames 0, 1 and 2 are drawn as fixed layers in render; frames 3 to 5 are picked by stage for
	 * the entry animation.
	 */
	public CompositeSprite mapLayer;

	/**
	 * A lane is free while its laneIndex is -1; claimLane sets it to the lane's own array
	 * position.
	 */
	public Tray[] lanes;

	/**
	 * Drawn by render only; never saved or seated.
	 */
	public Vector customers = new Vector();

	/**
	 * The group currently entering; filled by spawnSequence and emptied when update seats it in a
	 * lane.
	 */
	public Vector customersOut = new Vector();

	/**
	 * Waiting queue; spawnSequence always takes from element 0.
	 */
	public Vector customersNormal = new Vector();
	public boolean[] flags;
	public int[] trainProgress;
	public int[] designProgress;
	public Vector units = new Vector();

	/**
	 * Grows by Dice.tickStep(score) per update and goes back to 0 each time it passes
	 * Dice.tickLimit.
	 */
	public int tick;

	/**
	 * Walk-in counter that render raises during phase 2; it also shifts the queue drawing sideways
	 * and up or down by one pixel.
	 */
	public int progress;

	public CompositeSprite welcomeLayer;

	public static int side0Y = 65;

	public static int side1Y = 133;

	/**
	 * New game: thirty customers pooled for reuse; loadAssets makes the five empty lanes.
	 */
	public GameState() {
		loadAssets();

		for (int i = 0; i < 30; i++) {
			this.pool.push(new Customer());
		}
	}

	/**
	 * Reads fields in exactly the order toBytes writes them. If reading fails partway, the
	 * exception is printed and any field not yet read keeps its loadAssets or default value.
	 */
	public GameState(byte[] data) {
		// Must run first because it creates the trainProgress, designProgress, flags and lanes
		// arrays the reads below fill.
		loadAssets();

		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);
		try {
			this.score = dis.readInt();
			this.coins = dis.readInt();
			this.level = dis.readInt();
			// Only the pool size was stored, so that many new Customers are made.
			int size = dis.readShort();
			for (int i = 0; i < size; i++) {
				this.pool.push(new Customer());
			}
			// Replaces the empty trays that loadAssets created.
			for (int i = 0; i < this.lanes.length; i++)
				this.lanes[i] =new Tray(dis);
			size = dis.readShort();
			for (int j = 0; j < size; j++) {
				this.customersNormal.addElement(new Customer(dis));
			}
			// The worker count is stored in a single byte, matching writeByte in toBytes.
			byte numWorkers = dis.readByte();
			for (int k = 0; k < numWorkers; k++)
				this.units.addElement(new Companion(dis, this));
			this.progress = dis.readInt();
			this.tick = dis.readInt();
			for (int i = 0; i < this.trainProgress.length; i++)
				this.trainProgress[i] = dis.readInt();
			for (int i = 0; i < this.designProgress.length; i++)
				this.designProgress[i] = dis.readInt();
			for (int i = 0; i < this.flags.length; i++)
				this.flags[i] = dis.readBoolean();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Also sizes trainProgress and designProgress to 10 and flags to 14 and makes five free lanes;
	 * the save format depends on these lengths. The five walking customers are not saved, so a
	 * loaded game gets them here too.
	 */
	private void loadAssets() {
		for (int i = 0; i < 5; i++) {
			this.customers.addElement(new Customer());
		}


		this.mapLayer = CompositeSprite.load("map");
		this.welcomeLayer = CompositeSprite.load("welcomegirl");
		this.welcomeLayer.setOffset(310, 43);
		// Plays frames 0 to 4 and back down; render steps it every 5 frames and stops when
		// currentFrame is back at 0.
		this.welcomeLayer.setSequence(new int[] { 0, 1, 2, 3, 4, 3, 2, 1 });
		this.welcomeLayer2 = CompositeSprite.load("welcomegirl2");
		this.welcomeLayer2.setOffset(439, 54);
		this.trainProgress = new int[10];
		this.designProgress = new int[10];
		// Only this row starts at 100 on a new game; the rest start at 0.
		this.designProgress[0] = 100;
		this.flags = new boolean[14];
		this.lanes = new Tray[5];
		for (int i = 0; i < this.lanes.length; i++) {
			this.lanes[i] = new Tray();
		}
	}

	/**
	 * Writes the state for the byte-array constructor in the same order; returns null if any write
	 * throws.
	 */
	public final byte[] toBytes() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeInt(this.score);
			dos.writeInt(this.coins);
			dos.writeInt(this.level);
			// Only the count is written; pooled customers carry no state worth keeping.
			dos.writeShort(this.pool.size());
			for (int i = 0; i < this.lanes.length; i++) {
				this.lanes[i].write(dos);
			}
			dos.writeShort(this.customersNormal.size());
			for (int i = 0; i < this.customersNormal.size(); i++) {
				Customer customer = (Customer) this.customersNormal.elementAt(i);
				customer.save(dos);
			}
			dos.writeByte(this.units.size());
			for (int i = 0; i < this.units.size(); i++) {
				Companion worker = (Companion) this.units.elementAt(i);
				worker.save(dos);
			}
			dos.writeInt(this.progress);
			dos.writeInt(this.tick);
			for (int i = 0; i < this.trainProgress.length; i++)
				dos.writeInt(this.trainProgress[i]);
			for (int i = 0; i < this.designProgress.length; i++)
				dos.writeInt(this.designProgress[i]);
			for (int i = 0; i < this.flags.length; i++)
				dos.writeBoolean(this.flags[i]);
			return baos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Places the worker at a random lane position from Companion.lanePositions. Lanes 0 and 1 give
	 * side 0 and lanes 2 to 4 give side 1, the same split Tray.getLayer uses.
	 */
	public final void addUnit(Companion worker) {
		int laneId = GameUtils.randomInt(5);
		short[] coords = Companion.lanePositions[laneId];
		if (laneId < 2) {
			worker.side = 0;
		} else {
			worker.side = 1;
		}
		worker.moveTo(coords[0], coords[1]);
		this.units.addElement(worker);
	}

	/**
	 * Each call moves at most one pooled customer into the queue. A new group is sent only when a
	 * lane is free and no group is still entering.
	 */
	public final void spawnSequence() {
		if (this.pool.size() > 0)
			this.customersNormal.addElement(this.pool.pop());
		int freeLaneCount = countFreeLanes();
		if (freeLaneCount > 0 && this.customersOut.size() == 0) {
			// With 2 customers waiting, the bound is min(2, 4) = 2, so the group has randomInt(2)
			// + 1 members; with 6 waiting the bound stays 4.
			int groupSize = GameUtils.randomInt(Math.min(this.customersNormal.size(), 4)) + 1;
			// Guards against a group larger than the queue before members are removed from its
			// head.
			if (this.customersNormal.size() >= groupSize) {
				// Stage 4 with phase 1 starts the entry animation that render counts up; both
				// welcome sprites start playing too.
				this.stage = 4;
				this.phase = 1;
				this.welcomeActive = true;
				this.welcomeSecondActive = true;
				// Returns 2, 5 or 9 when a training row at 100 or more is chosen, otherwise -1, in
				// which case the group gets no value and no coins.
				int bonus = playRandomSound();
				// Coins are added per member, so bonus 5 with a group of 3 adds 3 × 150 = 450.
				for (int i = 0; i < groupSize; i++) {
					Customer customer = (Customer) this.customersNormal.firstElement();
					// Kind 0 means still walking in; render switches it to 1 when the walk ends.
					customer.kind = 0;
					switch (bonus) {
						case 2:
							customer.setValue(1, GameScene.moneyNumbers);
							this.coins += 50;
							break;
						case 5:
							customer.setValue(2, GameScene.moneyNumbers);
							this.coins += 150;
							break;
						case 9:
							customer.setValue(3, GameScene.moneyNumbers);
							this.coins += 200;
							break;
					}
					this.customersNormal.removeElementAt(0);
					this.customersOut.addElement(customer);
				}
			}
		}
	}

	/**
	 * Starts at a random training row and wraps around, so the first ready row after that point
	 * wins. Example with ten rows and a start of 7: probes 7, 8, 9, 0 and so on.
	 */
	private int playRandomSound() {
		// Only rows 2, 5 and 9 can be chosen, and each plays its own sound once.
		int soundIndex = GameUtils.randomInt(this.trainProgress.length);
		int selectedSound = -1;
		for (int i = 0; i < this.trainProgress.length; i++) {
			int probe = (soundIndex + i) % this.trainProgress.length;
			if (this.trainProgress[probe] >= 100 && (probe == 2 || probe == 5 || probe == 9)) {
				selectedSound = probe;
				MusicPlayer music = null;
				switch (selectedSound) {
					case 2:
						music = new MusicPlayer("/music/s_06.wav");
						break;
					case 5:
						music = new MusicPlayer("/music/s_07.wav");
						break;
					case 9:
						music = new MusicPlayer("/music/s_05.wav");
						break;
				}
				// music is set here because probe can only be 2, 5 or 9 at this point.
				music.play(1);
				music.start();
				break;
			}
		}
		return selectedSound;
	}

	public CompositeSprite welcomeLayer2;

	public boolean welcomeActive;

	public boolean welcomeSecondActive;

	/**
	 * Counts render calls; animations advance when it is a multiple of 5, 20 or 100.
	 */
	public int frame;

	/**
	 * Map frame for the entry animation, held between 3 and 5. In phase 1 render raises it to 5
	 * and then moves to phase 2; in phase 3 it lowers it to 3 and then moves to phase 0.
	 */
	public byte stage = 3;

	public byte phase;

	/**
	 * Runs the spawn timer, seats a fully arrived group, retires finished lanes, then updates
	 * workers, in that order each frame.
	 */
	public final void update() {
		this.tick += Dice.tickStep(this.score);
		if (this.tick > Dice.tickLimit) {
			spawnSequence();
			this.tick = 0;
		}
		// The label lets the arrival check leave the whole seating step at once.
		seat: if (this.customersOut.size() > 0 && this.phase == 2) {
			for (int i = 0; i < this.customersOut.size(); i++) {
				Customer customer = (Customer) this.customersOut.elementAt(i);
				// Waits until every customer in the group has walked in, marked by kind 1 in
				// render; lanes and workers go on meanwhile.
				if (customer.kind != 1)
					break seat;
			}
			// spawnSequence sent this group only when a lane was free, so a lane is expected to be
			// available here.
			Tray tray = claimLane();
			for (int i = 0; i < this.customersOut.size(); i++)
				tray.items.addElement(this.customersOut.elementAt(i));
			tray.reindexItems();
			this.customersOut.removeAllElements();
			// Stage 5 with phase 3 makes render count the entry animation back down.
			this.stage = 5;
			this.phase = 3;
			// Each worker's nearby tray is dropped and that tray's customers get emote -1.
			for (int i = 0; i < this.units.size(); i++) {
				Companion worker = (Companion) this.units.elementAt(i);
				if (worker.nearby != null) {
					for (int j = 0; j < worker.nearby.items.size(); j++) {
						Customer customer = (Customer) worker.nearby.items.elementAt(j);
						customer.emote = -1;
					}
					worker.nearby = null;
				}
			}
		}
		// A lane in state 2 (timed out) or 4 (paid) gives each customer back to the pool after
		// reset, then clear frees the lane.
		for (int i = this.lanes.length - 1; i >= 0; i--) {
			if (this.lanes[i].laneIndex >= 0) {
				this.lanes[i].update(this);
				if (this.lanes[i].state == 2 || this.lanes[i].state == 4) {
					for (int j = 0; j < this.lanes[i].items.size(); j++) {
						Customer customer = (Customer) this.lanes[i].items.elementAt(j);
						customer.reset();
						this.pool.push(customer);
					}
					this.lanes[i].clear();
				}
			}
		}
		for (int i = 0; i < this.units.size(); i++) {
			Companion worker = (Companion) this.units.elementAt(i);
			worker.update(this);
		}
	}

	/**
	 * Draws back to front: map frame 0, walking customers, queue, map frame 1, animation frame,
	 * entering group, welcome sprites, layer-0 lanes, workers on side 0 then side 1, map frame 2,
	 * layer-1 lanes. It also advances the animation state, so it must run once per frame. Any
	 * exception is printed and the rest of that frame is skipped.
	 */
	public final void render(Graphics g, int offX, int offY) {
		try {
			mapLayer.setFrame(0);
			mapLayer.drawAt(g, offX, offY);
			for (int i = 0; i < this.customers.size(); i++) {
				Customer customer = (Customer) this.customers.elementAt(i);
				customer.drawWalking(g, this, offX, offY);
			}
			for (int i = 0; i < this.customersNormal.size(); i++) {
				Customer customer = (Customer) this.customersNormal.elementAt(i);
				// Queue members are drawn after the group members still entering: with 2 members
				// at kind 0, queue member 0 takes slot 2.
				int customerCount = 0;
				if (this.customersOut.size() > 0)
					for (int j = 0; j < this.customersOut.size(); j++) {
						Customer c2 = (Customer) this.customersOut.elementAt(j);
						if (c2.kind == 0) {
							customerCount++;
						}
					}
				customer.drawSeated(g, i + customerCount, offX + this.progress, offY + this.progress % 3 - 1);
			}
			mapLayer.setFrame(1);
			mapLayer.drawAt(g, offX, offY);
			if (this.phase == 1) {
				mapLayer.setFrame(this.stage);
				// Once every 20 frames stage goes 4 to 5; reaching 6 snaps it back to 5 and starts
				// phase 2.
				if (this.frame % 20 == 0) {
					this.stage++;
					if (this.stage >= 6) {
						this.stage = 5;
						this.phase = 2;
					}
				}
			} else if (this.phase == 3) {
				mapLayer.setFrame(this.stage);
				if (this.frame % 20 == 0) {
					this.stage--;
					if (this.stage == 3) {
						this.phase = 0;
					}
				}
			} else {
				mapLayer.setFrame(this.stage);
			}
			mapLayer.drawAt(g, offX, offY);
			if (this.phase == 2) {
				// With a frame width of 20 and a group of 3, the limit is 60. progress climbs to
				// 61 while the group is drawn, then stops drawing until frame is a multiple of
				// 100. At that point every kind-0 member becomes kind 1 and progress goes back to
				// 0.
				if (this.progress >= Customer.npcFrames[0].width * this.customersOut.size() && this.frame % 100 == 0) {
					for (int i = 0; i < this.customersOut.size(); i++) {
						Customer customer = (Customer) this.customersOut.elementAt(i);
						if (customer.kind == 0) {
							customer.kind = 1;
							this.progress = 0;
						}
					}
				} else if (this.progress <= Customer.npcFrames[0].width * this.customersOut.size()) {
					this.progress++;
					for (int i = 0; i < this.customersOut.size(); i++) {
						Customer customer = (Customer) this.customersOut.elementAt(i);
						if (customer.kind == 0) {
							// Members are spaced 10 pixels apart around the centre; with 3 members
							// the x shifts are -10, 0 and +10.
							customer.drawIdle(g, offX + (i - this.customersOut.size() / 2) * 10, offY);
						}
					}
				}
			}
			if (this.welcomeActive && this.frame % 5 == 0) {
				this.welcomeLayer.nextFrame();
				if (this.welcomeLayer.currentFrame == 0)
					this.welcomeActive = false;
			}
			if (this.welcomeSecondActive && this.frame % 5 == 0) {
				this.welcomeLayer2.nextFrame();
				if (this.welcomeLayer2.currentFrame == 0)
					this.welcomeSecondActive = false;
			}
			this.frame++;
			this.welcomeLayer.drawAt(g, offX, offY);
			this.welcomeLayer2.drawAt(g, offX, offY);
			// Lanes are drawn in two passes by getLayer, so lanes 2 to 4 appear above map frame 2
			// and lanes 0 and 1 below the workers.
			for (int i = 0; i < this.lanes.length; i++) {
				if (this.lanes[i].laneIndex >= 0 &&
						this.lanes[i].getLayer() == 0)
					this.lanes[i].render(g, offX, offY);
			}
			for (int i = 0; i < this.units.size(); i++) {
				Companion worker = (Companion) this.units.elementAt(i);
				if (worker.side == 0) {
					worker.paint(g, offX, offY);
				}
			}
			for (int i = 0; i < this.units.size(); i++) {
				Companion worker = (Companion) this.units.elementAt(i);
				if (worker.side == 1) {
					worker.paint(g, offX, offY);
				}
			}
			mapLayer.setFrame(2);
			mapLayer.drawAt(g, offX, offY);
			for (int i = 0; i < this.lanes.length; i++) {
				if (this.lanes[i].laneIndex >= 0 &&
						this.lanes[i].getLayer() == 1)
					this.lanes[i].render(g, offX, offY);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps score within 0 to 99999; for example, 5 plus -10 gives 0.
	 */
	public final void addScore(int value) {
		this.score += value;
		if (this.score < 0) {
			this.score = 0;
		} else if (this.score >= 99999) {
			this.score = 99999;
		}
	}

	/**
	 * Keeps coins within 0 to 9999999.
	 */
	public final void addCoins(int value) {
		this.coins += value;
		if (this.coins < 0) {
			this.coins = 0;
		} else if (this.coins >= 9999999) {
			this.coins = 9999999;
		}
	}

	/**
	 * Probes lanes from a random start and wraps around, taking the first free one. It marks the
	 * lane taken by setting its laneIndex, which also picks its number position and draw layer.
	 * Returns null when all five are taken.
	 */
	private Tray claimLane() {
		int laneId = GameUtils.randomInt(5);
		for (int i = 0; i < this.lanes.length; i++) {
			int index = (i + laneId) % this.lanes.length;
			if (this.lanes[index].laneIndex == -1) {
				this.lanes[index].laneIndex = (byte) index;
				return this.lanes[index];
			}
		}
		return null;
	}

	private int countFreeLanes() {
		int count = 0;
		for (int i = 0; i < this.lanes.length; i++) {
			if (this.lanes[i].laneIndex == -1)
				count++;
		}
		return count;
	}

	public final boolean hasUnitOfType(int type) {
		for (int i = 0; i < this.units.size(); i++) {
			Companion worker = (Companion) this.units.elementAt(i);
			if (worker.type == type)
				return true;
		}
		return false;
	}

	/**
	 * Compares references, so only the same Tray instance matches.
	 */
	public final boolean hasUnitInLane(Tray tray) {
		for (int i = 0; i < this.units.size(); i++) {
			Companion worker = (Companion) this.units.elementAt(i);
			if (worker.target == tray)
				return true;
		}
		return false;
	}

	public final int getStageWidth() {
		return this.mapLayer.width;
	}
}
