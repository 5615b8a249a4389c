/*
 * Describes one tile of a composite sprite: the image sheet, a region on it, and a transform of
 * its own, read from a stream as a byte, a short and a byte. draw combines that transform with the
 * whole sprite's transform, mirrors the x position when the sprite is flipped, and skips drawing
 * when the region lies fully outside the clip.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class Tile {
	public byte transform;
	public byte sheetIndex;
	public short regionIndex;

	public Tile(DataInputStream dis) {
		read(dis);
	}

	private void read(DataInputStream dis) {
		try {
			this.sheetIndex = dis.readByte();
			this.regionIndex = dis.readShort();
			this.transform = dis.readByte();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Transform codes are MIDP Sprite codes: 2 mirrors horizontally, and 4 to 7 swap width and
	 * height, so a mirrored tile's width becomes f.h. For example, sprite width 100, tileX 10 and
	 * f.w 20 give localX 70.
	 */
	public final void draw(Graphics g, CompositeSprite sprite, int originX, int originY, int tileX, int tileY, int transform) {
		int localX = 0;
		int finalTransform = 0;
		ImageAsset asset = sprite.images[this.sheetIndex];
		Rect f = asset.frames[this.regionIndex];
		if (transform == 2) {
			if (this.transform != 4 && this.transform != 7 && this.transform != 6 && this.transform != 5) {
				localX = sprite.width - tileX - f.w;
			} else {
				localX = sprite.width - tileX - f.h;
			}
		} else {
			localX = tileX;
		}
		if (transform == 0) {
			finalTransform = this.transform;
		} else if (this.transform != 4 && this.transform != 7 && this.transform != 6 && this.transform != 5) {
			// XOR combines the flips: tile code 0 with sprite code 2 gives 2, and code 2 with 2
			// gives 0, so two mirrors cancel.
			finalTransform = transform ^ this.transform;
		} else {
			// After the swap of codes 4 to 7, the element's horizontal flip flips the tile's y.
			finalTransform = this.transform ^ 1;
		}
		int screenX = localX + originX;
		int screenY = tileY + originY;
		if (isVisible(g, screenX, screenY, f.w, f.h))
			g.drawRegion(asset.getImage(), f.x, f.y, f.w, f.h, finalTransform, screenX, screenY, 0);
	}

	private static boolean isVisible(Graphics g, int x, int y, int w, int h) {
		if (x < g.getClipX() - w || x >= g.getClipX() + g.getClipWidth() || y < g.getClipY() - h || y >= g.getClipY() + g.getClipHeight())
			return false;
		return true;
	}
}
