/*
 * Loads one frame of a CompositeSprite from a stream and draws it part by part. The sprite's
 * linked sprite is slotted in once, beside the first drawn part whose index reaches
 * linked.attachPart.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Frame {

	public boolean solid;

	public short rects[][];
	public short cells[][];

	public Frame(DataInputStream dis) {
 
		readFrom(dis);
	}

	private void readFrom(DataInputStream dis) {

		try {

			// Skips a short, an int and two bytes around the solid flag, then reads two counted
			// lists.
			dis.readShort();
			solid = dis.readBoolean();
			dis.readInt();
			dis.readByte();
			dis.readByte();

			rects = new short[dis.readShort()][4];

			for (int i = 0; i < rects.length; i++) {

				for (int j = 0; j < 4; j++) {
					rects[i][j] = dis.readShort();
				}

			}

			cells = new short[dis.readShort()][3];

			for (int i = 0; i < cells.length; i++) {

				cells[i][0] = dis.readShort();
				cells[i][1] = dis.readShort();
				cells[i][2] = dis.readShort();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public final void render(Graphics g, CompositeSprite sprite, int x, int y, int transform,
			int ox, int oy) {
		
		if (sprite.linked != null) {
			sprite.linked.visible = true;			
		} 

		// Cells draw last to first, with cells[i][0] indexing sprite.parts. E.g. with attachPart 3
		// and parts 5, 3, 1 in cells, part 1 draws first, then part 3 with the linked sprite, then
		// part 5.
		for (int i = cells.length - 1; i >= 0; i--) {
			
			Tile t = sprite.parts[cells[i][0]];
			
			/* 在第一個輪到的部件之前先畫出連結圖的底層 */
			if (sprite.currentFrame == 0) {
				// On frame 0 the linked sprite's base layer is drawn before the first part whose
				// index reaches linked.attachPart.
				if (sprite.linked != null && sprite.linked.visible && sprite.linked.attachPart <= cells[i][0]) {
					sprite.linked.setFrame(1);
					sprite.linked.drawAt(g, ox, oy);
				}				
			}
			
			t.draw(g, sprite, x, y, cells[i][1], cells[i][2], transform);

			/* 連結圖只在此處畫一次 */
			if (sprite.linked != null && sprite.linked.visible && sprite.linked.attachPart <= cells[i][0]) {

				if (sprite.currentFrame == 0) {
					sprite.linked.setFrame(0);	
				} else if (sprite.currentFrame == 1) {
					sprite.linked.setFrame(8);
				}

				sprite.linked.drawAt(g, ox, oy);
				// Clearing visible stops the linked sprite from being drawn again for later parts.
				sprite.linked.visible = false;

			}
		}
		
		// On frame 1, the linked base layer is drawn last, on top of every part.
		if (sprite.currentFrame == 1) {
			
			if (sprite.linked != null) {
								
				sprite.linked.visible = true;					
				sprite.linked.setFrame(1);
								
				sprite.linked.drawAt(g, ox, oy);										
			}							
		}								
	}
}
