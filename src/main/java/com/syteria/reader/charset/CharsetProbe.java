package com.syteria.reader.charset;

/**
 * Guesses the charset of text without a byte order mark: bytes that form valid UTF-8 sequences
 * are UTF-8, anything else is taken as GBK (the Chinese legacy encoding).
 */
public class CharsetProbe {

	public static final int UTF8 = 1;
	public static final int GBK = 2;

	public int detect(byte[] data) {
		int i = 0;
		while (i < data.length) {
			int b = data[i] & 0xff;
			int follow = b < 0x80 ? 0 : (b & 0xe0) == 0xc0 ? 1 : (b & 0xf0) == 0xe0 ? 2 : (b & 0xf8) == 0xf0 ? 3 : -1;
			if (follow < 0)
				return GBK;
			for (int k = 1; k <= follow; k++) {
				// A sequence cut off by the end of the sample still counts as UTF-8.
				if (i + k >= data.length)
					return UTF8;
				if ((data[i + k] & 0xc0) != 0x80)
					return GBK;
			}
			i += follow + 1;
		}
		return UTF8;
	}

	public String toCharsetName(int code) {
		return code == UTF8 ? "UTF-8" : "GBK";
	}
}
