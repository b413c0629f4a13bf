/*
 * Creates the shelf database schema once, gated on the stored version number. migrate compares the
 * database's version with VERSION. When the version is lower, it creates four tables and seeds one
 * category row inside a single transaction, then stamps the version so later calls return early.
 */
package com.syteria.reader.domain.database;

import android.content.Context;

import com.syteria.reader.common.db.SqlDatabase;

/**
 * The schema of the shelf database (Bookshelf.db): books, their groups, tags and read progress.
 */
public final class DatabaseSchema {

	private static final int VERSION = 1;

	private DatabaseSchema() {
	}

	/** Creates the tables of an empty database, with the default group -9 that holds the books. */
	public static void migrate(Context context, SqlDatabase db) {
		// A database already at version 1 or higher is left untouched, so calling migrate on every
		// open creates nothing twice.
		if (db.getVersion() >= VERSION)
			return;
		db.beginTransaction();
		try {
			db.execSql("CREATE TABLE books (_id INTEGER PRIMARY KEY, book_uuid TEXT, book_name TEXT, author TEXT,"
					+ " book_uri TEXT, store_uri TEXT, file_name TEXT, file_size LONG, added_date LONG,"
					+ " file_format TEXT, book_type TEXT, license_type TEXT, ad_info TEXT, buy_tag TEXT, price REAL,"
					+ " cover_uri TEXT, certificate TEXT, cert_type INTEGER, revision TEXT, engine_revision TEXT,"
					+ " task_priority INTEGER, last_reading_date LONG, last_reading_position TEXT,"
					+ " first_open_date LONG, reading_time LONG, reading_time_record TEXT, total_pages INTEGER,"
					+ " read_pages TEXT, source_info TEXT, source_files TEXT, annotations TEXT, is_online INTEGER)");
			db.execSql("CREATE TABLE book_categories (_id INTEGER PRIMARY KEY, name TEXT, items TEXT)");
			// This table has no key or unique constraint, so the schema itself does not stop
			// duplicate book/tag pairs.
			db.execSql("CREATE TABLE book_tag_map (book_id INTEGER, tag_id INTEGER)");
			db.execSql("CREATE TABLE booksreadprogress (_id INTEGER PRIMARY KEY, book_uuid TEXT, progress REAL,"
					+ " reading_time LONG, last_reading_date LONG)");
			// Every value, the id included, is bound as a string to the placeholders. The name and
			// items columns start empty.
			db.execSql("INSERT INTO book_categories (_id, name, items) VALUES (?, ?, ?)",
					new String[] { "-9", "", "" });
			// The version and the success mark come after every statement, so a throw skips both
			// and the finally block still ends the transaction.
			db.setVersion(VERSION);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
}
