// Stand-in for the org.geometerplus reader engine (not available): an image at a URL, fetched once
// into the network cache.
package org.geometerplus.fbreader.network;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.geometerplus.fbreader.SystemInfo;

public class NetworkImage {
	public final class RealImage {
		public InputStream inputStream() throws IOException {
			return new FileInputStream(file);
		}
	}

	private final String url;
	private final File file;

	public NetworkImage(String url, SystemInfo info) {
		this.url = url;
		this.file = new File(info.networkCacheDirectory(), Integer.toHexString(url.hashCode()));
	}

	/** Downloads the image unless the cache has it; a failure leaves no file. */
	public void synchronize() {
		if (file.exists()) {
			return;
		}
		file.getParentFile().mkdirs();
		try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(file)) {
			final byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
		} catch (IOException e) {
			file.delete();
		}
	}

	public RealImage getRealImage() {
		return file.exists() ? new RealImage() : null;
	}
}
