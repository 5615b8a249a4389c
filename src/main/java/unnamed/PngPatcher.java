/*
 * Loads a PNG resource, overwrites a run of its bytes, then finds the palette chunk and rewrites
 * that chunk's CRC so the edited file decodes. Call patchResource before toImage; toImage clears
 * the buffer.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class PngPatcher {

	private byte[] data;
	private int paletteStart, paletteEnd, paletteEntries;

	private static final byte[] PNG_EOF = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
	
	private void setData(byte[] bytes) {
			data = bytes;
			parseChunks();
		
	} 

	
	public final void patchResource(String resource, int offset, byte[] substitute) {
		InputStream is = null;
		try {	 
			if((is = resource.getClass().getResourceAsStream(resource))==null) {
				System.out.println(resource + "no find");					
			}
			
			ByteArrayOutputStream output = new ByteArrayOutputStream();

			int b;
			while( (b=is.read())!=-1 ){
				output.write(b);
			}				
			byte[] pngData = output.toByteArray();				
			// The offset counts from the start of the file and must leave room for every
			// substitute byte.
			for(int i=0; i < substitute.length; i++) {
				pngData[offset + i] = substitute[i];
			}		
			
			this.setData(pngData);
			
			output.close();
			is.close();
			
		} catch (IOException e) {
			e.printStackTrace();
		}			
		
	}

	
	
	public final Image toImage() {
		fixChecksum();

		Image img = Image.createImage(data, 0, data.length);
		data = null;

		return img;
	}
	
	// Find the PLTE chunk and remember where its data and CRC lie.
	private void parseChunks() {
		// Chunks follow the 8-byte signature, each made of a 4-byte length, a 4-byte type, the
		// data and a 4-byte CRC, so a 13-byte IHDR moves off from 8 to 33.
		int off = 0x08;

		while (true) {			
			if (data[off+4] == 0x50 && data[off+5] == 0x4C && data[off+6] == 0x54 && data[off+7] == 0x45) {
				break;
			} else {
				off += 0x08 + readInt(off) + 0x04;
			}							
		}	
		int chunkLen = readInt(off);

		
		paletteEntries = chunkLen / 3;
		paletteStart = off + 0x08;
		paletteEnd = off + 0x08 + chunkLen;			 
	}

	private int readInt(int offset) {
		// Reads big-endian; masking with 0xFF stops sign extension, so bytes 0, 0, 0, 13 read as
		// 13.
		int number = (data[offset] & 0xFF) << 24
				| (data[offset + 1] & 0xFF) << 16
				| (data[offset + 2] & 0xFF) << 8
				| (data[offset + 3] & 0xFF);
		
		return number;
	}
	
	// Recompute the CRC of the PLTE chunk after patching.
	private void fixChecksum() {
		// The CRC covers the 4-byte type and the palette data, and is stored right after the data,
		// at paletteEnd.
		int crc = Crc32.checksum(data, paletteStart-0x04, 0x04 + paletteEntries * 0x03);
		data[paletteEnd] = (byte)((crc >> 24) & 0xFF);
		data[paletteEnd+1] = (byte)((crc >> 16) & 0xFF);
		data[paletteEnd+2] = (byte)((crc >> 8) & 0xFF);
		data[paletteEnd+3] = (byte)(crc & 0xFF);		
	}

}
