package com.syteria.reader.domain.bookshelf;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * A group on the shelf: one row of "book_categories" holding its name and the ids of its items
 * (books, and for the default category -9 also the other categories) in shelf order.
 */
public class BookCategory extends BookReadProgress {

	private static final long DEFAULT_CATEGORY_ID = -9L;

	private String name = "";
	private final ArrayList<Long> itemIds = new ArrayList<Long>();

	public BookCategory(BookContent store, long id, boolean stored) {
		super(store, id, stored);
		loadById();
	}

	@Override
	protected String getTableName() {
		return "book_categories";
	}

	@Override
	protected void fillRecordValues(ContentValues values) throws Exception {
		values.put("name", name);
		values.put("items", TextUtils.join(",", itemIds));
	}

	@Override
	protected void readRecordRow(Cursor row) throws Exception {
		String value = row.getString(row.getColumnIndexOrThrow("name"));
		name = value == null ? "" : value;
		itemIds.clear();
		String items = row.getString(row.getColumnIndexOrThrow("items"));
		if (!TextUtils.isEmpty(items))
			for (String id : items.split(","))
				itemIds.add(Long.parseLong(id));
	}

	@Override
	protected void fillProgressValues(ContentValues values) throws Exception {
		values.put("book_uuid", "");
	}

	@Override
	protected void readProgressRow(Cursor row) throws Exception {
	}

	@Override
	protected void setUuid(String uuid) {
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

	/** Writes the category's row now. */
	public void update() {
		createUpdateTask().run();
	}

	@Override
	public boolean isFinished() {
		for (BookReadProgress item : getItems())
			if (item.isNotFinished())
				return false;
		return true;
	}

	@Override
	public boolean isValid() {
		return true;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** The default category holds the books in no group; it is never deleted. */
	public boolean isUngrouped() {
		return getBookId() == DEFAULT_CATEGORY_ID;
	}

	public boolean isPersistent() {
		return isUngrouped();
	}

	/** Groups are shown with their books folded in. */
	public boolean isExpanded() {
		return false;
	}

	public synchronized BookReadProgress[] getItems() {
		ArrayList<BookReadProgress> items = new ArrayList<BookReadProgress>();
		for (Long id : itemIds) {
			BookReadProgress item = getRecord(id);
			if (item != null)
				items.add(item);
		}
		return items.toArray(new BookReadProgress[0]);
	}

	public BookReadProgress[] getCollapsedBooks() {
		return getItems();
	}

	/** The books of this category and of the categories in it. */
	public BookReadProgress[] getExpandedBooks() {
		return getBooks();
	}

	public Book[] getBooks() {
		ArrayList<Book> books = new ArrayList<Book>();
		for (BookReadProgress item : getItems()) {
			if (item instanceof Book)
				books.add((Book) item);
			else if (item instanceof BookCategory)
				for (Book book : ((BookCategory) item).getBooks())
					books.add(book);
		}
		return books.toArray(new Book[0]);
	}

	public int getBookCount() {
		return getBooks().length;
	}

	/** Books that are not on this device (store books not downloaded). */
	public int getNonLocalBookCount() {
		int count = 0;
		for (Book book : getBooks())
			if (!book.isDownloaded())
				count++;
		return count;
	}

	public synchronized int size() {
		return itemIds.size();
	}

	public synchronized boolean isEmpty() {
		return itemIds.isEmpty();
	}

	public synchronized boolean containsItem(BookReadProgress item) {
		return itemIds.contains(item.getBookId());
	}

	public synchronized void addItem(int index, BookReadProgress item) {
		itemIds.remove(item.getBookId());
		itemIds.add(Math.max(0, Math.min(index, itemIds.size())), item.getBookId());
	}

	public synchronized void removeItem(BookReadProgress item) {
		itemIds.remove(item.getBookId());
	}

	public synchronized void moveItem(BookReadProgress item, int index) {
		addItem(index, item);
	}
}
