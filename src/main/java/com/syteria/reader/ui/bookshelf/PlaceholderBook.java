/*
 * A BookReadProgress with no backing table: every row read and write is a no-op, the table name
 * and update task are null, it reports itself neither finished nor valid, and setUuid ignores its
 * argument.
 */
package com.syteria.reader.ui.bookshelf;

import android.content.ContentValues;
import android.database.Cursor;

import com.syteria.reader.domain.bookshelf.BookReadProgress;

public class PlaceholderBook extends BookReadProgress {

    public PlaceholderBook() {
        super(null, 1L, false);
    }

    @Override
    protected void fillProgressValues(ContentValues values) throws Exception {
    }

    @Override
    protected void readProgressRow(Cursor cursor) throws Exception {
    }

    @Override
    protected String getTableName() {
        return null;
    }

    @Override
    protected Runnable createUpdateTask() {
        return null;
    }

    @Override
    public boolean isFinished() {
        return false;
    }

    @Override
    public boolean isValid() {
        return false;
    }

    @Override
    protected void fillRecordValues(ContentValues values) throws Exception {
    }

    @Override
    protected void readRecordRow(Cursor cursor) throws Exception {
    }

    @Override
    public void setUuid(String uuid) {
    }

}
