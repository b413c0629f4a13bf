/*
 * Keeps one shelf book's metadata and reading state in memory and maps it to and from the columns
 * of its database rows: fillRecordValues and readRecordRow handle the main row, while
 * fillProgressValues and readProgressRow handle the progress row. Values with inner structure
 * (reading position, read pages, source info, source files, advert info, annotations) are stored
 * as JSON text in single columns. Annotations stay as raw JSON until first asked for. After that,
 * each change to the parsed list saves the row through update and passes the new array to the
 * registered listeners. Reading time grows through setReadingTime, which also adds the difference
 * to a session count that setLastReadDate resets.
 */
package com.syteria.reader.domain.bookshelf;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.syteria.reader.domain.epub.BookSource;
import com.syteria.reader.ui.general.TransferModes.TransferMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A book on the shelf: one row of the "books" table, its reading position, reading time and
 * annotations (kept as JSON in the same row).
 */
public class Book extends BookReadProgress {

	/** Hears that the annotations of a book changed. */
	public interface AnnotationListener {
		void onAnnotationsChanged(Annotation[] annotations);
	}

	/** The reading progress in percent (0..100). */
	public static class Progress {
		public float percent;

		Progress(float percent) {
			this.percent = percent;
		}
	}

	/** Update counts of a serial book. */
	public static class SerialInfo {
		/**
		 * Only resetSerialProgress changes this here; it sets the count back to 0.
		 */
		public int updateCount;
		public int latestChapterCount;
	}

	/**
	 * Saved as is_online 1 or 0. It decides getLocalPath and isLicensed.
	 */
	private boolean online;
	private String uuid = "";
	private String title = "";
	private String author = "";
	private String uri = "";
	private String bookUri = "";
	private String fileName = "";
	private long fileSize;
	private long addedTime;
	/**
	 * Starts as UNKOWN, so isValid stays false until a format is set or read from the row.
	 */
	private FileFormat fileFormat = FileFormat.UNKOWN;
	private BookType bookType = BookType.NORMAL;
	private LicenseType licenseType = LicenseType.NORMAL;
	private BookAdInfo adInfo = new BookAdInfo("", "", "", "", "");
	private String buyTag = "";
	private float price;
	private String coverUri = "";
	private String certificate = "";
	private int certType;
	private String revision = "";
	private String engineRevision = "";
	private int sortOrder;
	private long lastReadDate;
	private long firstOpenTime;
	private long readingTime;
	private long sessionTime;
	private int totalPages;
	/**
	 * Null until read from a row or set. getReadingPosition, hasReadingPosition and
	 * getReadingProgress each cope with null.
	 */
	private ReadingPosition readingPosition;
	private ReadingTimeRecord readingTimeRecord = new ReadingTimeRecord(0);
	/**
	 * Chapter index mapped to the read page numbers of that chapter. Each TreeSet keeps the
	 * numbers sorted and drops duplicates.
	 */
	private final TreeMap<Integer, TreeSet<Integer>> readPages = new TreeMap<Integer, TreeSet<Integer>>();
	private SourceInfo sourceInfo = new SourceInfo();
	private final ArrayList<String> sourceFiles = new ArrayList<String>();
	/**
	 * Raw annotations JSON from the row. While annotations is null, this text is written back
	 * unchanged, so a book whose annotations were never opened saves exactly what it loaded.
	 */
	private String annotationsJson = "[]";
	/**
	 * Null until getAnnotations parses annotationsJson, and set back to null by readRecordRow so
	 * the next read parses the fresh text.
	 */
	private ArrayList<Annotation> annotations;
	private final SerialInfo serialInfo = new SerialInfo();
	/**
	 * annotationsChanged iterates over a copy, so a listener may add or remove listeners inside
	 * its callback.
	 */
	private final LinkedList<AnnotationListener> annotationListeners = new LinkedList<AnnotationListener>();

	public Book(BookContent store, long id, boolean isOnline, boolean stored) {
		super(store, id, stored);
		this.online = isOnline;
	}

	/**
	 * Starts with online false; loadById then replaces the fields from the stored row, including
	 * is_online.
	 */
	public static Book load(BookContent store, long id) {
		Book book = new Book(store, id, false, true);
		book.loadById();
		return book;
	}

	// ---- persistence

	@Override
	protected String getTableName() {
		return "books";
	}

	@Override
	protected void fillRecordValues(ContentValues values) throws Exception {
		values.put("book_uuid", uuid);
		values.put("book_name", title);
		values.put("author", author);
		values.put("book_uri", uri);
		values.put("store_uri", bookUri);
		values.put("file_name", fileName);
		values.put("file_size", fileSize);
		values.put("added_date", addedTime);
		values.put("file_format", fileFormat.name());
		values.put("book_type", bookType.name());
		values.put("license_type", licenseType.name());
		values.put("ad_info", adInfo.toString());
		values.put("buy_tag", buyTag);
		values.put("price", price);
		values.put("cover_uri", coverUri);
		values.put("certificate", certificate);
		values.put("cert_type", certType);
		values.put("revision", revision);
		values.put("engine_revision", engineRevision);
		values.put("task_priority", sortOrder);
		values.put("last_reading_date", lastReadDate);
		// An empty string here is read back by ReadingPosition.parse as the start of the book.
		values.put("last_reading_position", readingPosition == null ? "" : readingPosition.toString());
		values.put("first_open_date", firstOpenTime);
		values.put("reading_time", readingTime);
		values.put("reading_time_record", readingTimeRecord.toString());
		values.put("total_pages", totalPages);
		values.put("read_pages", readPagesJson());
		values.put("source_info", sourceInfo.toString());
		values.put("source_files", new JSONArray(sourceFiles).toString());
		// If the list was never parsed, the JSON loaded earlier is kept; otherwise the current
		// list is serialised.
		values.put("annotations", annotations == null ? annotationsJson : annotationsToJson());
		values.put("is_online", online ? 1 : 0);
	}

	@Override
	protected void readRecordRow(Cursor row) throws Exception {
		// Every text column goes through text(), so a SQL NULL becomes "" rather than null.
		uuid = text(row, "book_uuid");
		title = text(row, "book_name");
		author = text(row, "author");
		uri = text(row, "book_uri");
		bookUri = text(row, "store_uri");
		fileName = text(row, "file_name");
		fileSize = row.getLong(row.getColumnIndexOrThrow("file_size"));
		addedTime = row.getLong(row.getColumnIndexOrThrow("added_date"));
		// Enum.valueOf throws IllegalArgumentException for an unknown or empty name; the exception
		// leaves this method, and refresh prints it.
		fileFormat = FileFormat.valueOf(text(row, "file_format"));
		bookType = BookType.valueOf(text(row, "book_type"));
		licenseType = LicenseType.valueOf(text(row, "license_type"));
		adInfo = BookAdInfo.fromString(text(row, "ad_info"));
		buyTag = text(row, "buy_tag");
		price = row.getFloat(row.getColumnIndexOrThrow("price"));
		coverUri = text(row, "cover_uri");
		certificate = text(row, "certificate");
		certType = row.getInt(row.getColumnIndexOrThrow("cert_type"));
		revision = text(row, "revision");
		engineRevision = text(row, "engine_revision");
		sortOrder = row.getInt(row.getColumnIndexOrThrow("task_priority"));
		lastReadDate = row.getLong(row.getColumnIndexOrThrow("last_reading_date"));
		readingPosition = ReadingPosition.parse(fileFormat, text(row, "last_reading_position"));
		firstOpenTime = row.getLong(row.getColumnIndexOrThrow("first_open_date"));
		readingTime = row.getLong(row.getColumnIndexOrThrow("reading_time"));
		String record = text(row, "reading_time_record");
		// An empty column gives a record of 0; otherwise only total_reading_time is taken from the
		// JSON, with optLong giving 0 if it is absent.
		readingTimeRecord = new ReadingTimeRecord(
				TextUtils.isEmpty(record) ? 0 : new JSONObject(record).optLong("total_reading_time"));
		totalPages = row.getInt(row.getColumnIndexOrThrow("total_pages"));
		readReadPages(text(row, "read_pages"));
		sourceInfo = new SourceInfo(text(row, "source_info"));
		// Cleared before filling, so reading the row again does not append the same files twice.
		sourceFiles.clear();
		String files = text(row, "source_files");
		if (!TextUtils.isEmpty(files)) {
			JSONArray array = new JSONArray(files);
			for (int i = 0; i < array.length(); i++)
				sourceFiles.add(array.getString(i));
		}
		online = row.getInt(row.getColumnIndexOrThrow("is_online")) == 1;
		// An empty column is stored as "[]" so that later parsing always gets a valid JSON array.
		annotationsJson = TextUtils.isEmpty(text(row, "annotations")) ? "[]" : text(row, "annotations");
		annotations = null;
	}

	/**
	 * Looks the column up by name; getColumnIndexOrThrow throws IllegalArgumentException if the
	 * column does not exist.
	 */
	private static String text(Cursor row, String column) {
		String value = row.getString(row.getColumnIndexOrThrow(column));
		return value == null ? "" : value;
	}

	@Override
	protected void fillProgressValues(ContentValues values) throws Exception {
		values.put("book_uuid", uuid);
		// This comes from the reading position: 0 when none is set, and never below 0.
		values.put("progress", getReadingProgress().percent);
		values.put("reading_time", readingTime);
		values.put("last_reading_date", lastReadDate);
	}

	@Override
	protected void readProgressRow(Cursor row) throws Exception {
		// Keeps the larger of the two times, so a smaller stored value never lowers the time held
		// in memory. For example, 500 held and 420 stored leaves 500.
		readingTime = Math.max(readingTime, row.getLong(row.getColumnIndexOrThrow("reading_time")));
	}

	@Override
	protected void setUuid(String uuid) {
		this.uuid = uuid;
	}

	@Override
	protected Runnable createUpdateTask() {
		return new Runnable() {
			@Override
			public void run() {
				trySave();
			}
		};
	}

	/** Writes the book's row now. */
	public void update() {
		createUpdateTask().run();
	}

	/** Gives a new book (one not stored yet) its row in "booksreadprogress" as well. */
	public void prepareForInsert() {
		try {
			saveToProgressTable();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Reads the row again from the database. */
	public void refresh() {
		// Holds the inherited lock, so the re-read cannot interleave with other work guarded by
		// the same object.
		synchronized (getLock()) {
			Cursor row = getDatabase().query("SELECT * FROM books WHERE _id = ?",
					new String[] { Long.toString(getBookId()) });
			try {
				// If no row has this id, the fields keep their current values. The cursor is
				// closed in every case by the finally block.
				if (row.moveToFirst())
					readRecordRow(row);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				row.close();
			}
		}
	}

	/** The book was closed (its page then saves the last span and reports the session). */
	public void unload() {
	}

	@Override
	public boolean isFinished() {
		// Progress is a percentage, so 100 or more counts as finished. With no reading position it
		// is 0, which is not finished.
		return getReadingProgress().percent >= 100f;
	}

	@Override
	public boolean isValid() {
		// A book needs both a uri and a known format to be valid.
		return !TextUtils.isEmpty(uri) && fileFormat != FileFormat.UNKOWN;
	}

	// ---- identity and file

	public String getBookUuid() {
		return uuid;
	}

	public void setFileHash(String hash) {
		setUuid(hash);
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAuthor() {
		return author;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public void setBookUri(String bookUri) {
		this.bookUri = bookUri;
	}

	/** The book file's path on this device. */
	public String getPath() {
		// Uri.getPath takes the path part of the uri, so a file: uri gives a plain file-system
		// path.
		return Uri.parse(uri).getPath();
	}

	/** The path of a book imported from a file the user chose; empty for a book from the store. */
	public String getLocalPath() {
		return online ? "" : getPath();
	}

	public String getDirPath() {
		// File.getParent returns null when the path has no parent part.
		return new File(getPath()).getParent();
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public String getFileId() {
		// Joins the uuid and the revision with a dot; for example, uuid "u" and revision "3" give
		// "u.3".
		return uuid + "." + revision;
	}

	public void setAddedTime(long addedTime) {
		this.addedTime = addedTime;
	}

	public FileFormat getFileFormat() {
		return fileFormat;
	}

	public void setFileFormat(FileFormat format) {
		this.fileFormat = format;
	}

	public BookType getBookType() {
		return bookType;
	}

	public void setBookType(BookType type) {
		this.bookType = type;
	}

	public LicenseType getLicenseType() {
		return licenseType;
	}

	public void setLicenseType(LicenseType type) {
		this.licenseType = type;
	}

	/** A book from the store carries a certificate; an imported file has none to check. */
	public boolean isLicensed() {
		// Any one of the three conditions is enough. For example, an online book with an empty
		// certificate but buyTag "0" is still licensed.
		return !online || !TextUtils.isEmpty(certificate) || "0".equals(buyTag);
	}

	public void setAdInfo(BookAdInfo adInfo) {
		this.adInfo = adInfo;
	}

	public void setBuyTag(String buyTag) {
		this.buyTag = buyTag;
	}

	public void setPrice(float price) {
		this.price = price;
	}

	public void setCoverUri(String coverUri) {
		this.coverUri = coverUri;
	}

	public void setCertificate(String certificate) {
		this.certificate = certificate;
	}

	public void setCertType(int certType) {
		this.certType = certType;
	}

	public void setRevision(String revision) {
		this.revision = revision;
	}

	public String getStoredRevision() {
		return revision;
	}

	public String getEngineRevision() {
		return engineRevision;
	}

	public void setEngineRevision(String engineRevision) {
		this.engineRevision = engineRevision;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	/** Work still waiting for this book in the shelf's task queue; none is kept between runs. */
	public Runnable getPendingAction() {
		return null;
	}

	public boolean isOnlineBook() {
		return online;
	}

	public String getOnlineId() {
		return sourceInfo.sourceUri;
	}

	public String getOnlineTitle() {
		return title;
	}

	/** "0" for a book with no store source. */
	public String getSourceId() {
		// Falls back to "0" when the source uri is empty.
		return TextUtils.isEmpty(sourceInfo.sourceUri) ? "0" : sourceInfo.sourceUri;
	}

	/** -1 for a book read from a local file, 3 for one matched by its uri. */
	public int getSourceType() {
		// The source type depends only on whether sourceUri is empty.
		return TextUtils.isEmpty(sourceInfo.sourceUri) ? -1 : 3;
	}

	/** -1 when the book lives on this device only. */
	public int getSyncState() {
		return -1;
	}

	/** "0" while the book's file is not on this device. */
	public String getStorageState() {
		// Checks the file system on each call, so the answer follows the file appearing or being
		// deleted.
		return new File(getPath()).exists() ? "1" : "0";
	}

	public BookStatus getBookStatus() {
		return new File(getPath()).exists() ? BookStatus.NORMAL : BookStatus.CLOUDONLY;
	}

	public boolean isDownloaded() {
		return new File(getPath()).exists();
	}

	public boolean isDownloading() {
		return false;
	}

	public boolean isDownloadPaused() {
		return false;
	}

	public boolean isDownloadFailed() {
		return false;
	}

	public int getDownloadPercent() {
		// Nothing in between is reported: the value is 100 when the file exists and 0 when it does
		// not, so getDownloadProgress gives 1.0 or 0.0.
		return isDownloaded() ? 100 : 0;
	}

	public float getDownloadProgress() {
		return getDownloadPercent() / 100f;
	}

	public SerialInfo getSerialInfo() {
		// The three serial getters return the same shared object, so a change made through one is
		// seen by all.
		return serialInfo;
	}

	public SerialInfo getSerialDetail() {
		return serialInfo;
	}

	public SerialInfo getSerialUpdate() {
		return serialInfo;
	}

	public void resetSerialProgress() {
		serialInfo.updateCount = 0;
	}

	/** A plain file opens from its path; no chapter-file source is built for it. */
	public BookSource getSource() {
		return null;
	}

	public String[] getSourceFiles() {
		// Returns a new array, so changing it does not touch sourceFiles.
		return sourceFiles.toArray(new String[0]);
	}

	public boolean hasChapterFile(String name) {
		return sourceFiles.contains(name);
	}

	public void clearSourceFiles() {
		sourceFiles.clear();
	}

	/** Whether the book's file is a copy the shelf made of a file elsewhere. */
	public boolean isSourceCopy() {
		// For example, a target "a", a source "b" and bookItemId equal to this book's id count as
		// a copy; if target equals source, or the item id belongs to another book, it is not.
		return !TextUtils.isEmpty(sourceInfo.targetUri) && !sourceInfo.targetUri.equals(sourceInfo.sourceUri)
				&& sourceInfo.bookItemId == getBookId();
	}

	public void deleteSourceCopy() {
		// Only the file at targetUri is deleted; sourceInfo itself stays as it is.
		new File(Uri.parse(sourceInfo.targetUri).getPath()).delete();
	}

	public void attachSource(SourceInfo source, TransferMode mode) {
		// Saves the row at once, so the new source is stored before this method returns.
		this.sourceInfo = source;
		update();
	}

	// ---- reading time and position

	/** Set when the book is opened: a reading session begins. */
	public void setLastReadDate(long date) {
		this.lastReadDate = date;
		// Starts a new session count; setReadingTime adds to it from here on.
		sessionTime = 0;
	}

	public long getLastReadTime() {
		return lastReadDate;
	}

	public long getFirstOpenTime() {
		return firstOpenTime;
	}

	public void setFirstOpenTime(long time) {
		this.firstOpenTime = time;
	}

	/** Seconds spent reading this book. */
	public long getReadingTime() {
		return readingTime;
	}

	public void setReadingTime(long seconds) {
		// Only growth counts toward the session. With readingTime 120, setting 150 adds 30.
		// Setting 100 adds 0 but still lowers readingTime to 100.
		sessionTime += Math.max(0, seconds - readingTime);
		this.readingTime = seconds;
	}

	/** Seconds read since the book was opened. */
	public long getSessionTime() {
		return sessionTime;
	}

	public ReadingTimeRecord getReadingTimeRecord() {
		return readingTimeRecord;
	}

	public ReadingPosition getReadingPosition() {
		// Created lazily as the start of the book in the current format, so callers never get
		// null.
		if (readingPosition == null)
			readingPosition = new ReadingPosition(fileFormat, null);
		return readingPosition;
	}

	public void setReadingPosition(ReadingPosition position) {
		this.readingPosition = position;
	}

	public boolean hasReadingPosition() {
		// A position made for the start of the book has no location, so this is false until a real
		// place is set or loaded.
		return readingPosition != null && readingPosition.location != null;
	}

	public Progress getReadingProgress() {
		// Negative progress is clamped: -1 becomes 0.
		return new Progress(readingPosition == null ? 0f : Math.max(0f, readingPosition.progress));
	}

	public void setTotalPages(int totalPages) {
		this.totalPages = totalPages;
	}

	/** Records pages of a chapter as read. */
	public void addReadPages(int chapter, Integer[] pages) {
		// Creates the chapter's set on first use. For example, adding pages {2, 1, 2} to chapter 3
		// stores the set [1, 2].
		TreeSet<Integer> set = readPages.get(chapter);
		if (set == null)
			readPages.put(chapter, set = new TreeSet<Integer>());
		set.addAll(Arrays.asList(pages));
	}

	private String readPagesJson() {
		// Writes one key per chapter with its sorted page array, for example {"3":[1,2]}. A
		// JSONException is printed and the pages written so far are kept.
		JSONObject json = new JSONObject();
		try {
			for (Integer chapter : readPages.keySet())
				json.put(chapter.toString(), new JSONArray(readPages.get(chapter)));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	private void readReadPages(String text) throws JSONException {
		// Cleared first, so pages left over from an earlier read do not remain. Each key is parsed
		// back with Integer.parseInt, and the pages go through addReadPages again.
		readPages.clear();
		if (TextUtils.isEmpty(text))
			return;
		JSONObject json = new JSONObject(text);
		for (java.util.Iterator<String> it = json.keys(); it.hasNext();) {
			String chapter = it.next();
			JSONArray pages = json.getJSONArray(chapter);
			Integer[] list = new Integer[pages.length()];
			for (int i = 0; i < list.length; i++)
				list[i] = pages.getInt(i);
			addReadPages(Integer.parseInt(chapter), list);
		}
	}

	// ---- annotations

	public synchronized Annotation[] getAnnotations() {
		// Parses the JSON on first use. The caller gets a copy as an array, so changing that array
		// does not change the stored list.
		if (annotations == null)
			annotations = annotationsFromJson(annotationsJson);
		return annotations.toArray(new Annotation[0]);
	}

	public void addAnnotation(Annotation annotation) {
		synchronized (this) {
			// Makes sure the list has been parsed before it is changed; otherwise annotations
			// could still be null.
			getAnnotations();
			annotations.add(annotation);
		}
		// Saving and notifying happen outside the lock, so listener callbacks do not run while the
		// lock is held.
		annotationsChanged();
	}

	public void removeAnnotation(Annotation annotation) {
		synchronized (this) {
			getAnnotations();
			annotations.remove(annotation);
		}
		annotationsChanged();
	}

	/** Removes the given annotations; notify tells the listeners. */
	public void removeAnnotations(List<Annotation> list, boolean notify) {
		synchronized (this) {
			getAnnotations();
			annotations.removeAll(list);
		}
		// Without notify the row is still saved; only the listeners are skipped.
		if (notify)
			annotationsChanged();
		else
			update();
	}

	public void updateAnnotation(Annotation annotation) {
		// The list itself is not changed. The saved JSON picks up the edit only when this object
		// is one of the objects held in the list.
		annotation.setModifiedTime(System.currentTimeMillis());
		annotationsChanged();
	}

	/** Drops the given annotations (they were merged into another); notify tells the listeners. */
	public void updateAnnotations(List<Annotation> list, boolean notify) {
		removeAnnotations(list, notify);
	}

	public void addAnnotationListener(AnnotationListener listener) {
		annotationListeners.add(listener);
	}

	public void removeAnnotationListener(AnnotationListener listener) {
		annotationListeners.remove(listener);
	}

	private void annotationsChanged() {
		// The row is saved first, and then each listener receives a fresh copy of the annotations.
		update();
		Annotation[] current = getAnnotations();
		for (AnnotationListener listener : new ArrayList<AnnotationListener>(annotationListeners))
			listener.onAnnotationsChanged(current);
	}

	private String annotationsToJson() {
		JSONArray array = new JSONArray();
		try {
			// Every annotation writes the common fields. Highlight comments also write note and
			// color, which annotationsFromJson reads back under the same keys.
			for (Annotation a : annotations) {
				JSONObject o = new JSONObject();
				o.put("type", a.getType().name());
				o.put("uuid", a.getUuid());
				o.put("locations", a.toJson());
				o.put("content", a.getContent());
				o.put("chapter_index", a.getChapterIndex());
				o.put("offset", a.getOffset());
				o.put("created", a.getCreatedTime());
				o.put("modified", a.getModifiedTime());
				if (a instanceof HighlightComment) {
					HighlightComment c = (HighlightComment) a;
					o.put("note", c.getNoteText());
					o.put("color", c.getColor());
									}
				array.put(o);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return array.toString();
	}

	/**
	 * Missing keys fall back to the optX defaults (empty text, 0). A JSONException stops reading,
	 * and the annotations read before it are returned.
	 */
	private ArrayList<Annotation> annotationsFromJson(String text) {
		ArrayList<Annotation> list = new ArrayList<Annotation>();
		try {
			JSONArray array = new JSONArray(text);
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				Annotation a = Annotation.create(AnnotationType.valueOf(o.getString("type")), o.optString("uuid"));
				a.loadLocations(fileFormat, o.optString("locations"));
				a.setContent(o.optString("content"));
				a.setChapterIndex(o.optLong("chapter_index"));
				a.setOffset(o.optLong("offset"));
				a.setCreatedTime(o.optLong("created"));
				a.setModifiedTime(o.optLong("modified"));
				if (a instanceof HighlightComment) {
					HighlightComment c = (HighlightComment) a;
					c.setNoteText(o.optString("note"));
					c.setHighlightColor(o.optInt("color"));
									}
				list.add(a);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}
}
