/*
 * Gives access to a book's content: read progress by position, an untyped payload, its file, a
 * DownloadCenter task, and cover and thumbnail accessors typed as SqlDatabase.
 */
package com.syteria.reader.domain.bookshelf;

import com.syteria.reader.common.db.SqlDatabase;
import com.syteria.reader.domain.downloadcenter.DownloadCenter;

import java.io.File;

public interface BookContent {
	BookReadProgress getPage(long cPos);
	Object getPayload();
	File getFile();
	DownloadCenter getTask();
	SqlDatabase getCover();
	SqlDatabase getThumbnail();
}
