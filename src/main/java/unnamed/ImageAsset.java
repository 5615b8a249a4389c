/*
 * Describes one image resource from a binary record: its file name, a list of Rect frames and an
 * optional byte patch. loadImage opens the record by prefix and number. getImage loads the PNG on
 * its first call and caches it, sending patched images through PngPatcher.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ImageAsset {
  
	public Rect[] frames;
	public int patchOffset;
	public byte[] patchBytes;
	public Image image;
	
	public String name;
	public static Class classRef;
	
	private ImageAsset(DataInputStream dis) { 
	 
	        readData(dis);
	    }
	 	
	private void readData(DataInputStream dis) {
			 	
			 	try {
					name = dis.readUTF();
				
					frames = new Rect[dis.readShort()];
										
					for (int fi = 0; fi < frames.length; fi++) {
						frames[fi] = new Rect(dis);
					}
					
					/* 若需要針對特殊圖片更改內容新增以下參數 */
					boolean isPatch = dis.readBoolean();
					
					// After the flag come an int file offset, an int length, and then that many
					// bytes to overwrite in the PNG.
					if (isPatch) {
						patchOffset = dis.readInt();
						
						int patchLength = dis.readInt();
						patchBytes = new byte[patchLength];
						
						for (int bi = 0; bi < patchBytes.length; bi++) {
							patchBytes[bi] = dis.readByte();
						}
					}
					
					
			 	} catch (IOException e) {
					e.printStackTrace();
				}
					 
			 }
 
	public final Image getImage() {

		try {						
			
			/* 如果圖片未被載入則進行載入 */
			if (image == null) {
								
				/* 如果不用針對圖片裡的某些像素進行修改 */
				if (patchBytes == null) {
					
					image = Image.createImage("/images/newsprite/" + name);
					 
				/* 如果需要針對圖片裡的像素進行更改 */			
				} else {				
					PngPatcher pp = new PngPatcher();	
					
					pp.patchResource("/images/newsprite/" + name, patchOffset, patchBytes);
				
					image = pp.toImage();
				}
				
			}

			/* 如果圖片資料載入出錯 */
		} catch (IOException e) {
			System.out.println(name + " 圖片找不到");
		}

		// After a load error the field stays null, so this returns null and the next call tries
		// again.
		return image;
	}

	
	/* 依前綴與編號讀取圖片描述資料 */
	public static ImageAsset loadImage(int assetNo, String assetPrefix) {

		Class clazz = classRef != null ? classRef : (classRef = classForName("unnamed.ImageAsset"));
		// The resource name is the prefix with the number appended, e.g. "/a" and 3 give "/a3"; a
		// missing resource returns null.
		InputStream is = clazz.getResourceAsStream(assetPrefix + assetNo);
		
		ImageAsset ia;
		
		if (is != null) {
			
			DataInputStream dis = new DataInputStream(is);
			ia = new ImageAsset(dis);

			try {
				dis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return ia;

		}  else {
			System.out.println("imagecontent error " + assetNo);
			return null;
		}
						
	}

	private static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	
	 
}
