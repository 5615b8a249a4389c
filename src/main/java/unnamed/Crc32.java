/*
 * Computes a CRC-32 style checksum over a byte range. The 256-entry lookup table is built on the
 * first call, the register starts at all ones, and checksum inverts the final register value.
 */
package unnamed;

public final class Crc32 {
	private static int[] crcTable;

	private static void buildTable() {
		crcTable = new int[256];
		for (int i = 0; i < 256; i++) {
			int current = i;
			for (int bit = 0; bit < 8; bit++) {
				current = (current & 1) == 1 ? 0xedb88320 ^ current >>> 1 : current >>> 1;
			}
			crcTable[i] = current;
		}
	}

	private static int update(byte[] data, int start, int length) {
		int crc = -1;
		if (crcTable == null) {
			buildTable();
		}
		for (int i = start; i < length + start; i++) {
			crc = crcTable[(crc ^ data[i]) & 0xff] ^ crc >>> 8;
		}
		return crc;
	}

	public static int checksum(byte[] data, int start, int length) {
		return ~update(data, start, length);
	}
}
