/*
 * A shelf item with no book data. isValid() returns false, so the controller's filtering drops it;
 * its database hooks read and write nothing, its table name is null and it has no update task.
 */
package com.syteria.reader.ui.bookshelf;

import android.content.ContentValues;
import android.database.Cursor;

import com.syteria.reader.domain.bookshelf.BookReadProgress;

public class EmptyBookItem extends BookReadProgress {
			
	@Override
	public boolean isValid() {
		// False means removeHiddenItems in BookshelfController leaves this item out whenever
		// local-books filtering is on.
		return false;
	}


	@Override
	public boolean isFinished() {
		return false;
	}

	@Override
	protected String getTableName() {
		return null;
	}

	@Override
	protected void readProgressRow(Cursor cursor) throws Exception {
	}

	@Override
	protected void fillProgressValues(ContentValues values) throws Exception {
	}

	@Override
	protected void readRecordRow(Cursor cursor) throws Exception {
	}

	@Override
	protected void fillRecordValues(ContentValues values) throws Exception {
	}
	
	@Override
	public void setUuid(String uuid) {
	}
	
	@Override
	protected Runnable createUpdateTask() {
		return null;
	}

	public int getPosition() {
		return position;
	}

	private int position;

	public EmptyBookItem() {
		super(null, 1L, false);
	}
}
