// Stand-in for the org.geometerplus reader engine (not available): the reader's local data server
// (NanoHTTPD on a free loopback port). It gives out the media files the open book names at the
// addresses DataUtil.buildUrl makes: /<mime type>/<path>.
package org.geometerplus.android.fbreader.httpd;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.geometerplus.fbreader.bookmodel.BookModel;
import org.geometerplus.fbreader.reader.ReaderApp;

public class DataServer extends NanoHTTPD {
	private final ReaderApp app;

	public DataServer(ReaderApp app) throws IOException {
		super("127.0.0.1", 0);
		this.app = app;
		start(SOCKET_READ_TIMEOUT, true);
	}

	@Override
	public Response serve(IHTTPSession session) {
		final String[] parts = session.getUri().split("/", 4);
		final BookModel model = app.bookModel;
		try {
			final byte[] bytes = parts.length == 4 && model != null ? model.mediaFile(parts[3]) : null;
			if (bytes != null) {
				return newFixedLengthResponse(Response.Status.OK, parts[1] + "/" + parts[2],
						new ByteArrayInputStream(bytes), bytes.length);
			}
		} catch (IOException e) {
			return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, e.getMessage());
		}
		return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "no media " + session.getUri());
	}
}
