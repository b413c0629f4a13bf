package com.syteria.reader.domain.downloadcenter;

/**
 * The reader's downloads. Store books reach the shelf through BookshelfManager.addBookFromStore;
 * the host app downloads the files it opens itself, so no download is queued here.
 */
public class DownloadCenter {

	private static final DownloadCenter instance = new DownloadCenter();

	public static DownloadCenter getInstance() {
		return instance;
	}
}
