package com.syteria.reader.domain.book;

import java.io.ByteArrayInputStream;

/**
 * The bytes of an audio clip of a book, read as a stream. Each clone is an independent stream
 * over the same bytes, so several requests can read one clip at once.
 */
public class AudioResource extends ByteArrayInputStream {

	private final byte[] data;

	public AudioResource(byte[] data) {
		super(data);
		this.data = data;
	}

	public long getLength() {
		return data.length;
	}

	@Override
	public AudioResource clone() {
		return new AudioResource(data);
	}
}
