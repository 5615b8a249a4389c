/*
 * Reads one rectangle from a stream as four shorts, in the order x, y, w, h; a read error is
 * printed and leaves the rest at zero.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Rect {

	public short x;
	public short y;
	public short w;
	public short h;

	 
	public Rect(DataInputStream dis) {
		readFrom(dis);
	}

	private void readFrom(DataInputStream dis) {

		try {

			x = dis.readShort();
			y = dis.readShort();
			w = dis.readShort();
			h = dis.readShort();

		} catch (IOException e) {
			e.printStackTrace();
		}

	}	 
}
