/*
 * Wraps one SQLiteDatabase and counts, per thread, how deeply beginTransaction calls are nested,
 * so the backup copy is made only when the outermost transaction ends after being marked
 * successful at depth one. Queries and writes pass straight to the database, and every copy goes
 * through a ".tmp" file that is renamed into place.
 */
package com.syteria.reader.common.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A SQLite database file at an absolute path. With a backup path, a missing database is restored
 * from the backup when it is opened, and the backup is refreshed after each committed outermost
 * transaction.
 */
public class SqlDatabase {

	private final String path;
	private final String backupPath;
	private final SQLiteDatabase db;
	/**
	 * Slot 0 is the calling thread's nesting depth; slot 1 becomes 1 when setTransactionSuccessful
	 * is called at depth one. Each thread gets its own pair.
	 */
	private final ThreadLocal<int[]> depth = new ThreadLocal<int[]>() {
		@Override
		protected int[] initialValue() {
			return new int[2];
		}
	};

	public SqlDatabase(String path, String backupPath) {
		this.path = path;
		this.backupPath = backupPath;
		File file = new File(path);
		file.getParentFile().mkdirs();
		// The restore runs before opening, so the database opens on the restored file instead of
		// creating an empty one.
		if (!file.exists() && backupPath != null && new File(backupPath).isFile())
			copy(new File(backupPath), file);
		db = SQLiteDatabase.openOrCreateDatabase(file, null);
	}

	public int getVersion() {
		return db.getVersion();
	}

	public void setVersion(int version) {
		db.setVersion(version);
	}

	public void beginTransaction() {
		db.beginTransaction();
		depth.get()[0]++;
	}

	public void setTransactionSuccessful() {
		db.setTransactionSuccessful();
		// Only the outermost success counts: a success marked on a nested transaction never
		// triggers a backup.
		if (depth.get()[0] == 1)
			depth.get()[1] = 1;
	}

	public void endTransaction() {
		db.endTransaction();
		int[] d = depth.get();
		if (--d[0] == 0) {
			// Example: begin, begin, success, end, success, end gives depths 1, 2, 2, 1, 1, 0. The
			// success at depth 2 is ignored and the one at depth 1 sets the flag, so the final end
			// backs up if the database reports no open transaction.
			boolean committed = d[1] == 1 && !db.inTransaction();
			// The flag is cleared whether or not a backup runs, so the next outermost transaction
			// starts unmarked.
			d[1] = 0;
			if (committed)
				backup();
		}
	}

	public void execSql(String sql) {
		db.execSQL(sql);
	}

	public void execSql(String sql, String[] args) {
		db.execSQL(sql, args);
	}

	public Cursor query(String sql, String[] args) {
		return db.rawQuery(sql, args);
	}

	public long insert(String table, String nullColumnHack, ContentValues values) {
		return db.insert(table, nullColumnHack, values);
	}

	public int update(String table, ContentValues values, String where, String[] args) {
		return db.update(table, values, where, args);
	}

	private void backup() {
		if (backupPath == null)
			return;
		File target = new File(backupPath);
		target.getParentFile().mkdirs();
		copy(new File(path), target);
	}

	private static void copy(File from, File to) {
		// The target is replaced only after a full copy; a failed read or write deletes the temp
		// file and leaves the target as it was.
		File temp = new File(to.getPath() + ".tmp");
		try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(temp)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
		} catch (IOException e) {
			e.printStackTrace();
			temp.delete();
			return;
		}
		// When the rename fails, the temp file is removed and the target stays unchanged.
		if (!temp.renameTo(to))
			temp.delete();
	}
}
