package com.vallenor.utils;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.HashMap;

/** Lists the fonts installed on the device: font file path to the font's full name (TrueType/OpenType 'name' table). */
public class FontManager {
	private static final String[] FONT_DIRS = { "/system/fonts", "/system/font", "/data/fonts" };

	public static HashMap<String, String> enumerateFonts() {
		HashMap<String, String> fonts = new HashMap<String, String>();
		for (String dir : FONT_DIRS) {
			File[] files = new File(dir).listFiles();
			if (files == null)
				continue;
			for (File f : files) {
				String name = getFontName(f.getAbsolutePath());
				if (name != null)
					fonts.put(f.getAbsolutePath(), name);
			}
		}
		return fonts;
	}

	/** The full name (name id 4) of a TrueType/OpenType font file, or null when it is not one. */
	public static String getFontName(String path) {
		RandomAccessFile in = null;
		try {
			in = new RandomAccessFile(path, "r");
			int version = in.readInt();
			if (version != 0x00010000 && version != 0x4F54544F) // TrueType or 'OTTO'
				return null;
			int tables = in.readUnsignedShort();
			in.skipBytes(6);
			for (int i = 0; i < tables; i++) {
				int tag = in.readInt();
				in.skipBytes(4);
				long offset = in.readInt() & 0xffffffffL;
				in.skipBytes(4);
				if (tag == 0x6E616D65) // 'name'
					return readName(in, offset);
			}
		} catch (Exception e) {
			// not a font
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
			}
		}
		return null;
	}

	private static String readName(RandomAccessFile in, long table) throws Exception {
		in.seek(table + 2);
		int count = in.readUnsignedShort();
		int strings = in.readUnsignedShort();
		for (int i = 0; i < count; i++) {
			in.seek(table + 6 + i * 12);
			int platform = in.readUnsignedShort();
			in.skipBytes(4);
			int nameId = in.readUnsignedShort();
			int length = in.readUnsignedShort();
			int offset = in.readUnsignedShort();
			if (nameId != 4 || (platform != 1 && platform != 3))
				continue;
			byte[] buf = new byte[length];
			in.seek(table + strings + offset);
			in.readFully(buf);
			return new String(buf, platform == 3 ? "UTF-16BE" : "ISO-8859-1");
		}
		return null;
	}
}
