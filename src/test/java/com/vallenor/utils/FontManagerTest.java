package com.vallenor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FontManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The font's full name (name id 4) is read from the 'name' table; other files are no fonts. */
	@Test
	public void readsFullNameFromNameTable() throws Exception {
		byte[] name = "Demo Sans".getBytes("UTF-16BE");
		ByteBuffer b = ByteBuffer.allocate(12 + 16 + 6 + 2 * 12 + name.length);
		b.putInt(0x00010000).putShort((short) 1).put(new byte[6]);
		b.putInt(0x6E616D65).putInt(0).putInt(28).putInt(6 + 24 + name.length); // 'name' table at 28
		b.putShort((short) 0).putShort((short) 2).putShort((short) 30); // format, count, string offset
		b.putShort((short) 3).putShort((short) 1).putShort((short) 0x409).putShort((short) 1).putShort((short) 4).putShort((short) 0);
		b.putShort((short) 3).putShort((short) 1).putShort((short) 0x409).putShort((short) 4)
				.putShort((short) name.length).putShort((short) 0);
		b.put(name);
		File font = tmp.newFile("demo.ttf");
		Files.write(font.toPath(), b.array());
		assertEquals("Demo Sans", FontManager.getFontName(font.getPath()));

		File text = tmp.newFile("readme.ttf");
		Files.write(text.toPath(), "not a font".getBytes());
		assertNull(FontManager.getFontName(text.getPath()));
	}
}
