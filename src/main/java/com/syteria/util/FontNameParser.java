package com.syteria.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;

/**
 * Reads the display name of a TrueType/OpenType font file from its "name" table: the full name
 * (id 4), else the family name (id 1); the file name without extension when there is none.
 */
public class FontNameParser {

	public String parse(String path) {
		try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
			long offset = 0;
			if (file.readInt() == 0x74746366) { // "ttcf": a collection, its first font is read
				file.seek(12);
				offset = file.readInt() & 0xffffffffL;
			}
			file.seek(offset + 4);
			int tables = file.readUnsignedShort();
			for (int i = 0; i < tables; i++) {
				file.seek(offset + 12 + 16L * i);
				byte[] tag = new byte[4];
				file.readFully(tag);
				file.readInt();
				long tableOffset = file.readInt() & 0xffffffffL;
				if ("name".equals(new String(tag, "US-ASCII"))) {
					String name = readName(file, tableOffset, 4);
					if (name == null)
						name = readName(file, tableOffset, 1);
					if (name != null)
						return name;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	private static String readName(RandomAccessFile file, long table, int nameId) throws IOException {
		file.seek(table + 2);
		int count = file.readUnsignedShort();
		long strings = table + file.readUnsignedShort();
		String fallback = null;
		for (int i = 0; i < count; i++) {
			file.seek(table + 6 + 12L * i);
			int platform = file.readUnsignedShort();
			file.readUnsignedShort();
			file.readUnsignedShort();
			int id = file.readUnsignedShort();
			int length = file.readUnsignedShort();
			int start = file.readUnsignedShort();
			if (id != nameId)
				continue;
			byte[] bytes = new byte[length];
			file.seek(strings + start);
			file.readFully(bytes);
			// Windows and Unicode platforms store UTF-16BE; Macintosh stores single bytes.
			String value = new String(bytes, Charset.forName(platform == 1 ? "ISO-8859-1" : "UTF-16BE"));
			if (platform != 1)
				return value;
			fallback = value;
		}
		return fallback;
	}
}
