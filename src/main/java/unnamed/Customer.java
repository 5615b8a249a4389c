/*
 * Holds one customer. Its state is the five bytes that save writes and the stream constructor
 * reads back, plus random look and walk state. reset loads the shared static sprites on first use
 * and re-rolls appearance and walking. drawWalking moves the customer along the stage, drawIdle
 * and drawSeated place it at fixed spots, and drawAt places it around a tray lane. setValue arms a
 * rising number, which drawIdle then shows above the head through drawCounter.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class Customer {
	
	/**
	 * Chooses the drawAt branch and the head icon. Only 1 to 4 are handled; other values draw with
	 * whatever frames were last set and show no icon.
	 */
	public byte kind;
		
	/**
	 * spriteSet picks a block of four head frames (frame = spriteSet * 4 + pose). faceIndex picks
	 * the body from npcFrames, and modulo 3 from walkFrames.
	 */
	public byte spriteSet, faceIndex;
	
	
	/**
	 * Indexes a row of headOffsets, bodyOffsets and foodOffsets, so it must be 0 to 3.
	 */
	public byte facing;
	
	public byte foodType;

	/**
	 * drawAt positions the composite npc with this row and the head sprite with the matching
	 * bodyOffsets row, each added to the lane's Tray.digitPositions entry.
	 */
	public static int[][] headOffsets = {
				{-21,-29}, {66,-29}, {-21,-5}, {66,-5}
	};
	
	public static int[][] bodyOffsets = {
			{-20,-14}, {74,-14}, {-20,10}, {74,10}
	}; 
	
	public static int[][] foodOffsets = {
		{4,3}, {52,3}, {4,25}, {52,25}
	};

	public static int counterX = 284;
	public static int counterY = 10;
	
	public static int seatX = 0;
	public static int seatY = 15;
	
	public static int tableX = 364;
	public static int tableY = 46;
	
	public static int iconOffsetX = 2;
	public static int iconOffsetY = 1;

	public static int headOffsetX = 4;
	public static int headOffsetY = -16;

	
	/* 【客人】 */


	public static Sprite customerSprite, iconSprite, foodSprite;  // 客人圖檔
	
	public static CompositeSprite[] npcFrames; // 客人的座位形象
	public static CompositeSprite[] walkFrames;	// 客人的移動形象
	
	public short walkX;       // 移動過程中， 橫向的移動距離
	public byte direction;    // 移動過程中， 面向哪個方向
	public short walkSpeed;	
	/**
	 * animStep advances every third drawWalking call and picks the walk frame. bob alternates 1
	 * and -1 on the same beat to shift the figure by a pixel. emote -1 means no emote.
	 */
	public byte animStep, emote=-1, tickCount, bob = 1;

	public Customer() {
		this.reset();
	}
	
	/**
	 * Reads fields in the order save writes them. reset then re-rolls spriteSet and faceIndex, so
	 * only kind, facing and foodType keep their stored values; a read failure is printed and
	 * leaves the rest at zero.
	 */
	public Customer(DataInputStream dis) {
		
		try {
			
			this.kind = dis.readByte();
			this.spriteSet = dis.readByte();
			this.faceIndex = dis.readByte();
			this.facing  = dis.readByte();
			this.foodType  = dis.readByte();
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		this.reset();
		
	}
	
	public final void reset() {

		// The sprites are static and shared by every customer, and the null check on
		// customerSprite guards loading the whole group once.
		if (customerSprite == null) {
			customerSprite = GameUtils.loadSprite("/images/customer_head.png", 4, 6);

			npcFrames = new CompositeSprite[6];

			for (int i = 0; i < npcFrames.length; i++) {
				npcFrames[i] = CompositeSprite.load("npc" + i);
			}			
			
			walkFrames = new CompositeSprite[3];

			for (int i = 0; i < walkFrames.length; i++) {
				walkFrames[i] = CompositeSprite.load("npcwalk" + i);
			}		
			
			
			foodSprite = GameUtils.loadSprite("/images/food.png", 5, 4);
			iconSprite = GameUtils.loadSprite("/images/icon_customer.png", 6, 1);
			
		}
		

		spriteSet = (byte) GameUtils.randomInt(6);
		faceIndex = (byte)GameUtils.randomInt(6);
		
		// Direction 1 walks left with a negative speed, and direction 2 walks right with a
		// positive one.
		direction = (byte)(GameUtils.randomInt(2) + 1);
		
		if (direction == 1){
			walkSpeed = (short) -(GameUtils.randomInt(2) + 1);
		} else if (direction == 2) {
			walkSpeed = (short) (GameUtils.randomInt(2) + 1);
		}
		
		walkX = (short) GameUtils.randomInt(500);
		
		emote = -1;
		
	}
	
	/**
	 * Writes the five bytes the stream constructor reads, in the same order; walk and counter
	 * state are not saved.
	 */
	public final void save(DataOutputStream dos) {
		
		try {
			dos.writeByte(this.kind);
			dos.writeByte(this.spriteSet);
			dos.writeByte(this.faceIndex);
			dos.writeByte(this.facing);
			dos.writeByte(this.foodType);
			
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	public final void drawWalking(Graphics g, GameState state, int x, int y) {
		
		CompositeSprite npc = this.walkNpc();

		// tickCount and animStep are bytes and wrap; Math.abs below keeps the frame index
		// non-negative once animStep passes 127.
		if (tickCount++ % 3 == 0) {
            bob = (bob == 1 ? (byte) -1 : 1);
            animStep++;
        }

        // Left walkers use frames 0 to 2 and right walkers 3 to 5; e.g. animStep 4 facing right
        // gives frame 3 + 4 % 3 = 4.
        if (this.direction == 1) {
        	npc.setFrame(Math.abs(animStep) % 3);
        } else if (this.direction == 2) {
        	npc.setFrame(3 + Math.abs(animStep) % 3);
        }

        npc.setOffset(x + this.walkX, y + Customer.counterY + 8 + bob);

        // The head is pinned to the body's offset and mirrored only for right walkers.
        customerSprite.setFrame(spriteSet * 4 + 3);
        if (this.direction == 1) {
            customerSprite.setTransform(Sprite.TRANS_NONE);
            customerSprite.setPosition(npc.offsetX + headOffsetX, npc.offsetY + headOffsetY);
        } else if (this.direction == 2) {
            customerSprite.setTransform(Sprite.TRANS_MIRROR);
            customerSprite.setPosition(npc.offsetX + headOffsetX, npc.offsetY + headOffsetY);
        }

		npc.draw(g);
		customerSprite.paint(g);
		
		// Movement is applied after painting, so each step shows on the next call.
		walkX += walkSpeed;

        // Turn around at either edge of the stage.
        if (walkX < -npc.width) {
            direction = 2;
            walkSpeed = (short) (GameUtils.randomInt(2) + 1);
        }
        if (walkX > state.getStageWidth()) {
            direction = 1;
            walkSpeed = (short) -(GameUtils.randomInt(2) + 1);
        }	
	}

	public final void drawIdle(Graphics g, int startX, int startY) {
		
		// Draws body frame 0 and head pose 0 at the table, then the floating counter slightly up
		// and left of the head.
		CompositeSprite npc = this.currentNpc();

        npc.setFrame(0);

        customerSprite.setFrame(spriteSet * 4 + 0);        
        
        npc.setOffset(startX + tableX, startY + tableY);
        customerSprite.setPosition(
                npc.offsetX + Customer.iconOffsetX, 
                npc.offsetY + Customer.iconOffsetY);

        npc.draw(g);
        customerSprite.paint(g);

        this.drawCounter(g, customerSprite.getX() - 5, customerSprite.getY() - 10);
        
		
	}		
	
	public final void drawSeated(Graphics g, int distX, int startX, int startY) {
		
		CompositeSprite npc = this.currentNpc();

        npc.setFrame(2);

        customerSprite.setFrame(spriteSet * 4 + 3);
        customerSprite.setTransform(Sprite.TRANS_MIRROR);

        // Customers queue leftwards from the counter by whole body widths; distX 2 with a 40-pixel
        // body lands at startX + 284 - 80 = startX + 204.
        npc.setOffset(startX + counterX - distX * npc.width, startY + counterY);
        customerSprite.setPosition(
                npc.offsetX + Customer.seatX,
                npc.offsetY + Customer.seatY);

        npc.draw(g);
        customerSprite.paint(g);
		
	}
	
	/* 遊戲中客人的繪圖模式 */
	public final void drawAt(Graphics g, Tray tray, int startX, int startY) {
		
		// For kinds 2 and 3, the head pose follows the tray layer. Layers other than 0 and 1 keep
		// whatever head frame was last set.
		int layer = tray.getLayer();
		
		CompositeSprite npc = this.currentNpc();
		
		// Seats 0 and 2 use the mirrored frames.
		if (this.kind == 1 || this.kind == 4 ) {	
			
			if (this.facing == 0 || this.facing == 2) {
				npc.setFrame(2);
			} else {
				npc.setFrame(1);
			}
			customerSprite.setFrame(spriteSet * 4 + 3);		
			
		} else if (this.kind == 2) {

			
		    if (this.facing == 0 || this.facing == 2) {
		        npc.setFrame(2);
		    } else {
		        npc.setFrame(1);
		    }
		    	
		 if (layer == 0) {
		        	
		    customerSprite.setFrame(spriteSet * 4 + 2);
		        	
		        	
		 } else if (layer == 1) {
		        	
		    customerSprite.setFrame(spriteSet * 4 + 1);
		        	
		        }

		} else if (this.kind == 3) {  // 此類客人同時繪製食物


		    if (this.facing == 0 || this.facing == 2) {
		        npc.setFrame(2);
		    } else {
		        npc.setFrame(1);
		    }

		    if (emote == -1) {  
		        customerSprite.setFrame(spriteSet * 4 + 3);
		        foodSprite.setFrame(foodType);
		    } else if (layer == 0) {
		        customerSprite.setFrame(spriteSet * 4 + 2);
		    } else if (layer == 1) {
		    	customerSprite.setFrame(spriteSet * 4 + 1);    
		    }

		}

		if (this.facing == 0 || this.facing == 2) {
		    customerSprite.setTransform(Sprite.TRANS_MIRROR);
		} else {
			customerSprite.setTransform(Sprite.TRANS_NONE);
		}
		// Positions are relative to the lane; startX and startY are added afterwards through
		// drawAt and move.
		npc.setOffset(
		        Customer.headOffsets[this.facing][0] + Tray.digitPositions[tray.laneIndex][0],
		        Customer.headOffsets[this.facing][1] + Tray.digitPositions[tray.laneIndex][1]);
		customerSprite.setPosition(
		        Customer.bodyOffsets[this.facing][0] + Tray.digitPositions[tray.laneIndex][0],
		        Customer.bodyOffsets[this.facing][1] + Tray.digitPositions[tray.laneIndex][1]);
		// Only kind 3 draws food, using foodType as the frame and the facing's foodOffsets row.
		if (kind == 3) {			
		    foodSprite.setFrame(foodType);
		    foodSprite.setPosition(
		            Customer.foodOffsets[this.facing][0] + Tray.digitPositions[tray.laneIndex][0],
		            Customer.foodOffsets[this.facing][1] + Tray.digitPositions[tray.laneIndex][1]);
		}
		
		npc.drawAt(g,startX,startY);
		customerSprite.move(startX, startY);		
		customerSprite.paint(g);		
		if (this.kind == 3) {
		    foodSprite.move(startX, startY);
		    foodSprite.paint(g);
		}
		
		/* 頭上所顯示的icon */
		if (this.kind == 1) {
		    iconSprite.setFrame(2);
		} else if (this.kind == 2) {
		    iconSprite.setFrame(1);
		} else if (this.kind == 3 && this.emote >= 0) {
		    iconSprite.setFrame(3 + this.emote);
		} else if (this.kind == 4) {
		    iconSprite.setFrame(0);
		} else {
		    // Kind 3 without an emote, and any unknown kind, get no icon.
		    return;
		}

		// The icon's bottom edge sits on the head sprite's top edge.
		iconSprite.setPosition(
		        customerSprite.getX(),
		        customerSprite.getY() - iconSprite.getHeight());
		iconSprite.paint(g);
	}

	public final void randomizeFood() {
		this.foodType = (byte) Dice.randomFood();
	}
	
	private CompositeSprite currentNpc() {
		return npcFrames[this.faceIndex];
	}

	private CompositeSprite walkNpc() {
		// faceIndex values three apart share a walk figure, e.g. 1 and 4.
		return walkFrames[this.faceIndex % 3];
	}
	
    public static Sprite digitSprite;  // digit spritesheet
    /**
     * Digits are stored right-aligned, with slot 3 holding the ones digit. digitY holds each
     * slot's vertical offset from the counter's base line.
     */
    public byte[] digits = new byte[4];
    public int[] digitY = new int[4];
    public int value;
    public boolean positive;
    /**
     * firstDigit is the leftmost slot still rising, and firstShown is the leftmost slot still
     * sinking back; 4 means every digit is done.
     */
    public int firstDigit;
    public int firstShown;
    public int digitTotal;   
    
    // Set displayed number; the sign picks frame 10 or 11.
    public final void setValue(int value, Sprite sprite) {
        // The sheet is kept in a static field, so every customer's counter draws with the sheet
        // most recently passed in.
        digitSprite = sprite;
        positive = value >= 0;
        
        this.value = (value < 0 ? -value : value);
        digitTotal = 0;
        value = this.value;
        
        // Zero still fills one slot. The value must have at most four digits, since a fifth would
        // index slot -1 and throw.
        if (value == 0) {
            digitTotal++;
            digits[4 - digitTotal] = 0;
            digitY[4 - digitTotal] = -digitTotal * digitSprite.getHeight() / 2;
        }        
        // Example: 305 with a 10-pixel sheet fills digits[1..3] = 3, 0, 5 and digitY[1..3] = -15,
        // -10, -5, leaving digitTotal 3 and firstDigit 1.
        while (value > 0) {
            digitTotal++;
            digits[4 - digitTotal] = (byte)(value % 10);
            digitY[4 - digitTotal] = -digitTotal * digitSprite.getHeight() / 2;
            value /= 10;
        }

        firstDigit = 4 - digitTotal;
        firstShown = 4 - digitTotal;
    }

    // Floating number drawn above the customer.
    private void drawCounter(Graphics g, int tx, int ty) {    	
        
    	// Reset counter after cycle
    	if (firstShown == 4 && GameScene.frameCounter % 50 == 0) {
            // Once every digit has sunk back, value clears on a frame where GameScene.frameCounter
            // is a multiple of 50, which stops all drawing.
            value = 0;
        }

        // Draw digits
        if (value > 0) {

            // Nothing draws while value is 0, so setValue(0) never shows.
            for (int i = 3; i >= 4 - digitTotal; i--) {
                int x = tx + i * digitSprite.getWidth();

                // The sign is painted once, at tx + (3 - digitTotal) * width, one slot left of the
                // leading digit.
                if (i == 3) {
                    if (positive) {
                        digitSprite.setFrame(10);
                    } else {
                        digitSprite.setFrame(11);
                    }
                    digitSprite.setPosition(x - digitSprite.getWidth() * digitTotal, ty + digitY[i]);
                    digitSprite.paint(g);
                }

                ScreenEffects.drawNumber(g, digitSprite, digits[i], x, ty + digitY[i]);
            }

            // Update digit positions
            for (int i = firstDigit; i < digitY.length; i++) {
                // Each digit rises 2 pixels per frame until it is three digit heights above the
                // base, and then firstDigit moves past it.
                if (digitY[i] <= -digitSprite.getHeight() * 3) {
                    firstDigit = i + 1;
                } else {
                    digitY[i] -= 2;
                }
            }

            // Track visible range
            for (int i = firstShown; i < digitY.length; i++) {
                // Digits that finished rising sink 2 pixels per frame; when one reaches 0,
                // firstShown moves past it.
                if (i < firstDigit) {
                    if (digitY[i] >= 0) {
                        firstShown = i + 1;
                    } else {
                        digitY[i] += 2;
                    }
                }
            }
        }
    }
	
}
