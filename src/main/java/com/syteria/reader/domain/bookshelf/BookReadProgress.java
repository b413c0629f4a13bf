/*
 * Keeps one book's reading state in two tables keyed by the book id: a record table named by the
 * subclass and the "booksreadprogress" table. Subclasses supply the column values and turn rows
 * back into fields. save and saveToProgressTable each insert on the first call and update after
 * that, inside a transaction and under a lock taken from the store. Each lazy load runs at most
 * once, and a failed load clears dbOK instead of throwing. Flag bits gather through addFlag until
 * the next save clears them.
 */
package com.syteria.reader.domain.bookshelf;

import android.content.ContentValues;
import android.database.Cursor;

import com.syteria.reader.common.db.SqlDatabase;

import java.io.File;

public abstract class BookReadProgress {
	private final BookContent store;
	private final long bookId;
	private long elapsedTime;
	private boolean recordSaved = false;
	private boolean idLoaded = false;
	private boolean uuidLoaded = false;
	private boolean dbOK = true;
	private boolean progressSaved = false;

	private long flags = 0;

	protected BookReadProgress(BookContent store, long bookId, boolean recordSaved) {
		super();
		this.store = store;
		this.bookId = bookId;
		this.recordSaved = recordSaved;
		// An object built as already stored is taken to have a row in both tables, so both the
		// record and the progress row will be updated rather than inserted.
		this.progressSaved = recordSaved;

		if (!this.recordSaved) {
			// Nothing is stored yet, so both loads are marked done and loadById and loadByBookUuid
			// return at once.
			this.idLoaded = true;
		}

		if (!this.progressSaved) {
			this.uuidLoaded = true;
		}

		// a record that is not stored yet has every flag set until its first save
		if (!this.recordSaved) {
			// -1 sets all 64 bits, so hasFlag is true for any nonzero argument.
			this.flags = -1;
		} else {
			this.flags = 0;
		}
	}

	public final long getBookId() {
		synchronized (getLock()) {
			return bookId;
		}
	}

	protected void resetElapsedTime() {
		setElapsedTime(0);
	}

	protected final void setElapsedTime(long timeMS) {
		this.elapsedTime = timeMS;
	}

	public final boolean isProgressSaved() {
		synchronized (getLock()) {
			return progressSaved;
		}
	}

	public abstract boolean isFinished();

	public final boolean isNotFinished() {
		return !isFinished();
	}

	public abstract boolean isValid();

	/**
	 * Any exception from save is printed and swallowed, so the caller cannot tell whether the row
	 * was written.
	 */
	public final void trySave() {
		synchronized (getLock()) {
			try {
				this.save();
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}
	}

	public final void saveToProgressTable() throws Exception {
		synchronized (getLock()) {
			getDatabase().beginTransaction();
			try {
				ContentValues values = new ContentValues();
				fillProgressValues(values);

				// The first call inserts the row with an explicit _id equal to bookId and marks it
				// saved. Later calls update the row matched by that id.
				if (!progressSaved) {
					values.put("_id", bookId);
					getDatabase().insert("booksreadprogress", null, values);
					progressSaved = true;
				} else {
					getDatabase().update("booksreadprogress", values, "_id = ?", new String[] { Long.toString(bookId) });
				}

				getDatabase().setTransactionSuccessful();
			} finally {
				getDatabase().endTransaction();
			}
		}
	}

	public final void save() throws Exception {
		synchronized (getLock()) {
			getDatabase().beginTransaction();
			try {
				ContentValues values = new ContentValues();
				fillRecordValues(values);

				if (!recordSaved) {
					values.put("_id", bookId);
					getDatabase().insert(getTableName(), null, values);
					recordSaved = true;
				} else {
					getDatabase().update(getTableName(), values, "_id = ?", new String[] { Long.toString(bookId) });
				}

				getDatabase().setTransactionSuccessful();

			} finally {
				getDatabase().endTransaction();

				// Runs in finally, so the flags reset even when fillRecordValues or the insert
				// throws.
				this.flags = 0;
			}
		}
	}

	protected abstract Runnable createUpdateTask();

	protected abstract void fillProgressValues(ContentValues values) throws Exception;
	protected abstract void readProgressRow(Cursor row) throws Exception;
	protected abstract void fillRecordValues(ContentValues values) throws Exception;
	protected abstract void readRecordRow(Cursor row) throws Exception;
	protected abstract String getTableName();
	protected abstract void setUuid(String uuid);

	protected final void loadById() {
		if (this.idLoaded) {
			return;
		}

		// idLoaded is set in finally, so a failed load is not retried. A missing row surfaces as
		// an exception from readRecordRow, which is caught here and clears dbOK.
		String stmt = String.format("SELECT * FROM %1$s WHERE _id IS '%2$s'", getTableName(), bookId);
		Cursor row = getDatabase().query(stmt, null);
		try {
			assert (null != row && false == row.isAfterLast());
			row.moveToFirst();
			readRecordRow(row);

		} catch (Exception exception) {
			this.dbOK = false;
			exception.printStackTrace();
		} finally {
			if (row != null) {
				row.close();
			}

			this.idLoaded = true;
		}
	}

	protected final void loadByBookUuid(String uuid) {

		if (this.uuidLoaded) {
			return;
		}

		// Looks up the progress table by book_uuid rather than _id, with the uuid passed as a
		// bound argument. String.valueOf turns a null uuid into the text "null".
		String stmt = String.format("SELECT * FROM %1$s WHERE book_uuid IS ? ", "booksreadprogress");
		Cursor row = getDatabase().query(stmt, new String[] { String.valueOf(uuid) });
		try {
			assert (null != row && false == row.isAfterLast());
			row.moveToFirst();
			this.readProgressRow(row);

		} catch (Exception exception) {
			this.dbOK = false;
			exception.printStackTrace();

		} finally {
			if (row != null) {
				row.close();
			}

			this.uuidLoaded = true;
		}
	}

	/**
	 * Every synchronized block in this class locks this object, so progress objects whose store
	 * returns the same object run their saves one at a time.
	 */
	protected Object getLock() {
		return store.getPayload();
	}

	protected File getStorageDir() {
		return store.getFile();
	}

	protected SqlDatabase getDatabase() {
		return store.getCover();
	}

	protected SqlDatabase getSecondaryDatabase() {
		return store.getThumbnail();
	}

	protected BookReadProgress getRecord(long id) {
		return store.getPage(id);
	}

	protected BookContent getStore() {
		return this.store;
	}

	protected void addFlag(int flag) {
		this.flags = this.flags | flag;
	}

	/**
	 * True if any bit of flag is set. For example, with flags 0b101, hasFlag(0b110) is true and
	 * hasFlag(0b010) is false.
	 */
	protected boolean hasFlag(int flag) {
		return (this.flags & flag) != 0;
	}
}
