/*
 * Keeps the reader's bookshelf: book and category records in a SQLite book database, plus cached
 * pagination and table-of-contents data in a separate cache database. The constructor migrates
 * both schemas, then loads every book and category into the id-keyed maps. Queries run SQL only to
 * pick ids and resolve them through those maps. Imports, store downloads, moves and deletes change
 * the maps and the tables inside transactions, and then call notifyRefresh, which posts a single
 * coalesced onItemsChanged round to the main thread. EPUB books are opened as PagedBook documents,
 * and their page offsets are cached per layout in the typesetting table.
 */
package com.syteria.reader.domain.bookshelf;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.syteria.core.async.ThreadUtils;
import com.syteria.model.FormatResolver;
import com.syteria.reader.EventTracker;
import com.syteria.reader.FileUtils;
import com.syteria.reader.ReaderEnvironment;
import com.syteria.reader.common.StringUtils;
import com.syteria.reader.common.db.SqlDatabase;
import com.syteria.reader.common.network.NetworkMonitor;
import com.syteria.reader.common.webservice.HttpFetcher;
import com.syteria.reader.common.webservice.book.BaseBookLoader;
import com.syteria.reader.common.webservice.book.BookFetcher;
import com.syteria.reader.common.webservice.book.Payload;
import com.syteria.reader.domain.book.BookListener;
import com.syteria.reader.domain.book.Document;
import com.syteria.reader.domain.book.SearchResult;
import com.syteria.reader.domain.book.TilePage;
import com.syteria.reader.domain.epub.BookLoader;
import com.syteria.reader.domain.epub.BookSource;
import com.syteria.reader.domain.epub.ChapterInfo;
import com.syteria.reader.domain.epub.EntryList;
import com.syteria.reader.domain.epub.EpubLibHolder;
import com.syteria.reader.domain.epub.FileBookSource;
import com.syteria.reader.domain.epub.PagedBook;
import com.syteria.reader.domain.epub.PositionCallback;
import com.syteria.reader.domain.epub.StuffingsBook;
import com.syteria.reader.domain.database.DatabaseSchema;
import com.syteria.reader.domain.downloadcenter.DownloadCenter;
import com.syteria.reader.domain.online.BookDownloader;
import com.syteria.reader.domain.online.EpubResult;
import com.syteria.reader.domain.source.BookInfo;
import com.syteria.reader.ui.bookshelf.BookSortType;
import com.syteria.reader.ui.bookshelf.ShelfViewStyle;
import com.syteria.reader.ui.general.TransferModes;
import com.syteria.reader.ui.general.TransferModes.TransferMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 书架存储层实现
 * 
 */
public class BookshelfManager implements NetworkMonitor.Listener, ReaderEnvironment.DownloadStoragePathListener {

    private static final String TAG = BookshelfManager.class.getName();

    /**
     * Application context passed to DatabaseSchema.migrate during construction.
     */
    private final Context context;

    private final ReaderEnvironment config;

    private final SqlDatabase bookDb;

    private final SqlDatabase cacheDb;

    /**
     * Directory scanned by deleteBookFiles and handed to BookContent users through
     * StorageProvider.getFile; the constructor sets it to the same directory as epubDir.
     */
    private File bookStorageDir;

    /**
     * Directory that receives downloaded store EPUBs, named "<uuid>.<revision>.epub" by
     * createOnlineBook.
     */
    private File epubDir;

    /**
     * Single BookContent shared by every Book and BookCategory this class creates, so they reach
     * back into this manager and its databases.
     */
    private final BookContent storage = new StorageProvider();

    /**
     * In-memory copy of every book row, keyed by _id; executeBookQuery and queryBookList turn
     * query results into Book objects through this map alone.
     */
    private final HashMap<Long, Book> booksById = new HashMap<Long, Book>();

    /**
     * Categories keyed by their negative ids; the default category is expected under -9.
     */
    private final HashMap<Long, BookCategory> categoriesById = new HashMap<Long, BookCategory>();

    private final LinkedList<ItemChangeListener> itemChangeListeners = new LinkedList<ItemChangeListener>();

    private final LinkedList<ItemsChangeListener> itemsChangeListeners = new LinkedList<ItemsChangeListener>();

    /**
     * Bound to the main looper so notifyRunnable always runs on the UI thread, whichever thread
     * called notifyRefresh.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Posted by notifyRefresh; it walks the live listener list on the main thread.
     */
    private final Runnable notifyRunnable = new Runnable() {
        @Override
        public void run() {
            for (ItemsChangeListener pListener : itemsChangeListeners) {
                pListener.onItemsChanged();
            }
        }
    };

    /**
     * Documents currently open, by book id; openBook returns an entry found here instead of
     * building a second model, and closeBook removes it.
     */
    private final HashMap<Long, Document> loadedBooks = new HashMap<Long, Document>();

    private static BookshelfManager instance;

    /**
     * Non-null while a chain of RefreshTask runs is under way; onPostExecute either replaces it
     * with the next task or clears it.
     */
    private RefreshTask refreshTask = null;

    /**
     * Highest book id seen so far; nextBookId pre-increments it, so with loaded ids 3 and 7 the
     * next new book gets 8, and with an empty table the first gets 2.
     */
    private long maxBookId = 1;

    /**
     * Lowest category id seen so far; nextCategoryId pre-decrements it, so new categories get -11,
     * -12 and so on, or go below any lower loaded id.
     */
    private long minCategoryId = -10L;

    /**
     * Books whose task_priority is above zero, highest first, consumed by RefreshTask.
     */
    private final LinkedList<Book> pendingTasks;

    private List<RefreshListener> refreshListeners = new LinkedList<RefreshListener>();

    private PlaceholderFuture pendingFuture;

    private boolean ready = true;

    private final ArrayList<Object> pendingItems = new ArrayList<Object>();

    private final Set<Long> pendingIds = new HashSet<Long>();

    protected BookshelfManager(Context context, ReaderEnvironment config, DownloadCenter downloadCenter) {
        this.context = context;
        this.config = config;

        File bookshelf = new File(config.getDatabaseDir(), "Bookshelf.db");
        File shelf = new File(config.getBackupDirectory(), "Bookshelf.db");
        File file = new File(config.getDatabaseDir(), "Bookshelf.cache.db");

        // The book database gets a second path under the backup directory; the cache database gets
        // none.
        bookDb = new SqlDatabase(bookshelf.getAbsolutePath(), shelf.getAbsolutePath());
        cacheDb = new SqlDatabase(file.getAbsolutePath(), null);
        bookStorageDir = this.config.getBooksDir();
        epubDir = this.config.getBooksDir();

        // The schemas are brought up to date before anything reads them, and books load before the
        // task query below because queryBookList resolves ids through booksById.
        upgradeCacheSchema();
        loadBooks();
        loadCategories();

        // Produces the SQL "... WHERE task_priority IS NOT NULL AND task_priority > 0 ORDER BY
        // task_priority DESC".
        pendingTasks = queryBookList(String.format("WHERE %1$s IS NOT NULL AND %1$s > 0 ORDER BY %1$s DESC",
                "task_priority"));
    }

    // 刷新书籍销售状态
    public void refreshBookBuyTag(String uuid, final CompletionListener listener) {
        // Asks the store for the EPUB record of uuid; the book is changed only when the returned
        // buy tag is exactly "0".
        BookDownloader downloader = BookDownloader.getInstance();
        downloader.getService().fetchEpub(uuid, new BookDownloader.DownloadListener() {
            @Override
            public void onSuccess(EpubResult result) {
                if ("0".equals(result.getBookBuyTag())) {
                    // The book is looked up by the uuid in the store result, not by the uuid
                    // argument, and is persisted through update before the listener runs.
                    Book book = findBookByUuid(result.getBook().getBookUuid());
                    book.setBuyTag("0");
                    book.update();
                    if (listener != null) {
                        listener.onDone();
                    }
                }
            }

            // Failures are ignored, so the listener is not called at all on error.
            @Override
            public void onError(String errMsg) {
            }
        });
    }

    /**
     * Shows a cancelable spinner, fetches the first page of at most 10 store books, and requests
     * each one's EPUB record so it can be added to the shelf.
     */
    public void fetchOnlineBooks(final Context context) {
        final ProgressDialog pb = new ProgressDialog(context);
        pb.setCanceledOnTouchOutside(false);
        pb.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pb.setMessage("正在读取书籍...");
        pb.setCancelable(true);
        pb.show();

        new BaseBookLoader() {

            private JSONArray books;

            @Override
            protected void fetch() throws Exception {
                // The request is made inside fetch, and the parsed list is kept in the books field
                // for onSuccess.
                HttpFetcher fetcher = new HttpFetcher(this);
                HttpResponse responce = fetcher
                        .execute(new HttpGet(
                                BookFetcher.STORE_URL + "/shelfapp/spring/api/book/findByPage?devicenum=&platform=android&page=1&rows=10"));
                // The response body is decoded as GBK before being parsed as JSON.
                String ret = fetcher.readString(responce, "GBK");
                JSONObject obj = new JSONObject(ret);
                // The "status" field is compared as the string "true"; any other value leaves
                // books null, so onSuccess adds nothing.
                if ("true".equals(obj.getString("status"))) {
                    books = obj.getJSONArray("list");
                }
            }

            @Override
            protected void onSuccess() {
                if (books != null) {
                    for (int i = 0; i < books.length(); i++) {
                        try {
                            // An entry without an "id" string raises JSONException, which is
                            // printed; the loop then goes on with the next entry.
                            String id = books.getJSONObject(i).getString("id");
                            BookDownloader downloader = BookDownloader.getInstance();
                            downloader.getService().fetchEpub(id, new BookDownloader.DownloadListener() {
                                @Override
                                public void onSuccess(EpubResult result) {
                                    // Only the book id and the EPUB URI come from the store; the
                                    // other BookInfo fields are empty strings and null.
                                    BookInfo bookInfo = new BookInfo("", id, result.getEpubUri(), "", "", null);
                                    // No callback is passed, so addBookFromStore's result is not
                                    // reported to anyone.
                                    BookshelfManager.getInstance().addBookFromStore(result,
                                            bookInfo,
                                            TransferModes.TransferMode.Default,
                                            null);
                                }

                                @Override
                                public void onError(String s) {
                                }
                            });

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The dialog closes after every request has been issued; it does not wait for
                // their listeners.
                pb.dismiss();
            }

            @Override
            protected void onError() {
                // The spinner is also closed on failure.
                pb.dismiss();
            }
        }.load();

    }

    /**
     * 更新缓存版本
     */
    private void upgradeCacheSchema() {
        // The book database schema is migrated by DatabaseSchema first, and only then is the cache
        // database checked.
        DatabaseSchema.migrate(context, bookDb);

        int version = cacheDb.getVersion();
        // A fresh cache (version 0) gets both tables already in their final shape, with file_size,
        // modified_date and book_digest, and jumps straight to version 4.
        if (version < 1) {
            try {
                cacheDb.beginTransaction();
                cacheDb.execSql(String.format("CREATE TABLE %1$s (%2$s INTEGER PRIMARY KEY,  %3$s INTEGER,  %4$s TEXT,  %5$s TEXT,  %6$s BLOB,  %7$s LONG,  %8$s LONG,  %9$s BLOB)",
                        "typesetting",
                        "typesetting_id",
                        "book_id",
                        "kernel_version",
                        "layout_params",
                        "pagination_result",
                        "file_size",
                        "modified_date",
                        "book_digest"));
                cacheDb.execSql(String.format("CREATE TABLE %1$s (%2$s INTEGER PRIMARY KEY,  %3$s INTEGER,  %4$s TEXT,  %5$s BLOB,  %6$s LONG,  %7$s LONG)",
                        "toc",
                        "toc_id",
                        "book_id",
                        "kernel_version",
                        "toc_data",
                        "file_size",
                        "modified_date"));
                // Setting version 4 here means the stepwise branch below never runs on a freshly
                // created cache.
                cacheDb.setVersion(4);
                cacheDb.setTransactionSuccessful();
            } catch (Exception e) {
                // On any failure the transaction is ended without being marked successful, and the
                // version is left as it was.
                e.printStackTrace();
            } finally {
                cacheDb.endTransaction();
            }
        } else if (version < 4) {
            try {
                cacheDb.beginTransaction();
                if (version < 2) {
                    cacheDb.execSql(String.format("ALTER TABLE %s ADD COLUMN %s LONG DEFAULT 0", "typesetting", "file_size"));
                    cacheDb.execSql(String.format("ALTER TABLE %s ADD COLUMN %s LONG DEFAULT 0",
                            "typesetting",
                            "modified_date"));
                    cacheDb.setVersion(2);
                }
                if (version < 3) {
                    cacheDb.execSql(String.format("CREATE TABLE %1$s (%2$s INTEGER PRIMARY KEY,  %3$s INTEGER,  %4$s TEXT,  %5$s BLOB,  %6$s LONG,  %7$s LONG)",
                            "toc",
                            "toc_id",
                            "book_id",
                            "kernel_version",
                            "toc_data",
                            "file_size",
                            "modified_date"));
                    cacheDb.setVersion(3);
                }
                if (version < 4) {
                    cacheDb.execSql(String.format("ALTER TABLE %1$s ADD COLUMN %2$s BLOB", "typesetting", "book_digest"));
                    cacheDb.setVersion(4);
                }
                cacheDb.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cacheDb.endTransaction();
            }
        }
    }

    /**
     * 从数据库载入书籍
     */
    private void loadBooks() {
        // Every row is turned into a Book through Book.load, and maxBookId is raised to the
        // largest id found.
        Cursor q = bookDb.query(String.format("SELECT _id FROM %1$s", "books"), null);

        if (q != null) {
            while (q.moveToNext()) {
                long id = q.getLong(0);

                Book b = Book.load(storage, id);

                booksById.put(b.getBookId(), b);
                maxBookId = Math.max(maxBookId, id);
            }
            q.close();
        }
    }

    /**
     * 从数据库中载入标签
     */
    private void loadCategories() {
        // Categories are built with the persistent flag set to true, and minCategoryId is lowered
        // to the smallest id found.
        Cursor q = bookDb.query(String.format("SELECT _id FROM %1$s", "book_categories"), null);

        if (q != null) {
            while (q.moveToNext()) {
                long id = q.getLong(0);

                BookCategory c = new BookCategory(storage, id, true);
                categoriesById.put(c.getBookId(), c);

                minCategoryId = Math.min(minCategoryId, id);
            }
            q.close();
        }
    }

    public static void initialize(Context context, ReaderEnvironment config) {
        // The asserts only act when assertions are enabled; initialize must run before any
        // getInstance call, and a repeated call replaces the instance.
        assert instance == null;
        instance = new BookshelfManager(context, config, DownloadCenter.getInstance());
    }

    public static BookshelfManager getInstance() {
        assert instance != null;
        return instance;
    }

    public void addOnItemChangeListener(ItemChangeListener listener) {
        // The lists accept duplicates, so a listener added twice is notified twice.
        assert listener != null;
        itemChangeListeners.add(listener);
    }

    public void removeOnItemChangeListener(ItemChangeListener listener) {
        assert listener != null;
        itemChangeListeners.remove(listener);
    }

    public void addOnItemsChangeListener(ItemsChangeListener listener) {
        assert listener != null;
        itemsChangeListeners.add(listener);
    }

    public void removeOnItemsChangeListener(ItemsChangeListener listener) {
        assert listener != null;
        itemsChangeListeners.remove(listener);
    }

    /**
     * An empty or null keyword gives an empty list and runs no query.
     */
    public synchronized List<Book> searchBooks(String keyword) {
        if (TextUtils.isEmpty(keyword)) {
            return new ArrayList<Book>();
        }

        // Wraps the keyword for a substring LIKE match on book_uuid or author; "tom" becomes
        // "%tom%".
        String format = "%" + keyword + "%";
        try {
            // The string is encoded with the platform default charset and decoded again as UTF-8;
            // if UTF-8 is not supported, the original pattern is kept.
            format = new String(format.getBytes(), "UTF-8");
        } catch (UnsupportedEncodingException e) {}
        return queryBooks("book_uuid like ? or author like ?", new String[] {
                format, format
        });
    }

    /**
     * Returns at most max books that have been read, latest first; a tag with an id of 0 or more
     * also limits the list to books mapped to that tag in book_tag_map.
     */
    public synchronized List<Book> getRecentBooks(int max, BookTag tag) {
        String sql = null;
        if (tag != null && tag.getId() >= 0L) {
            // The tag id and max are concatenated into the SQL text; a null or negative tag falls
            // through to the untagged query.
            sql = "SELECT * FROM books WHERE last_reading_date > 0 AND _id IN (SELECT book_id FROM book_tag_map WHERE tag_id = " + tag.getId() + ") ORDER BY last_reading_date DESC LIMIT 0, " + max;
        } else {
            sql = "SELECT * FROM books WHERE last_reading_date > 0 ORDER BY last_reading_date desc limit 0, " + max;
        }
        return queryBooksBySql(sql);
    }

    public synchronized Book findBookById(long id) {
        // The id is formatted as a quoted string literal, and the resulting _id is resolved
        // through booksById.
        ArrayList<Book> bookList = queryBooksBySql(String.format("SELECT _id FROM books WHERE _id == \"%s\"",
                id));

        // At most one row is expected, because _id is the key.
        assert bookList.size() <= 1;

        if (bookList.size() > 0) {
            return bookList.get(0);
        }
        return null;
    }

    public synchronized Book findBookByUuid(String uuid) {
        // The uuid is bound as a parameter; if no row matches, the method returns null.
        ArrayList<Book> bookList = executeBookQuery("SELECT _id FROM books WHERE book_uuid == ?", new String[] {
            uuid
        });

        assert bookList.size() <= 1;

        if (bookList.size() > 0) {
            return bookList.get(0);
        }
        return null;
    }

    public synchronized Book findBookByUri(String uri) {
        return queryBook("book_uri = ?", new String[] {
            uri
        });
    }

    public synchronized Book findBookByPath(String path) {
        return findBookByFile(path);
    }

    public synchronized Book findBookByFile(String path) {
        return queryBook("book_uri = ?", new String[] {
            Uri.fromFile(new File(path)).toString()
        });
    }

    /**
     * Returns only the first matching book, or null; with an empty where clause that is the first
     * book row.
     */
    private Book queryBook(String where, String[] selectionArgs) {
        String sql = "SELECT * FROM " + "books";
        if (!TextUtils.isEmpty(where)) {
            sql += " WHERE " + where;
        }

        ArrayList<Book> list = executeBookQuery(sql, selectionArgs);
        if (list.size() >= 1) {
            return list.get(0);
        }
        return null;
    }

    public synchronized Book[] getAllBooks() {
        String sql = "SELECT _id FROM books";
        ArrayList<Book> set = queryBooksBySql(sql);
        return set.toArray(new Book[0]);
    }

    public synchronized ArrayList<Book> queryBooksWhere(String where) {
        return queryBooks(where, null);
    }

    /**
     * The where clause is added verbatim, so callers must write valid SQL and bind their values
     * through selectionArgs.
     */
    public synchronized ArrayList<Book> queryBooks(String where, String[] selectionArgs) {
        String sql = "SELECT * FROM " + "books" + " ";

        if (!TextUtils.isEmpty(where)) {
            sql += " WHERE " + where;
        }

        return executeBookQuery(sql, selectionArgs);
    }

    public synchronized ArrayList<Book> queryBooksBySql(String sql) {
        return executeBookQuery(sql, null);
    }

    /**
     * Reads column 0 of each row as the book id and takes the Book from booksById, so any query
     * passed here must have _id as its first column. Ids missing from the map add null entries,
     * and any exception yields the rows gathered so far.
     */
    public synchronized ArrayList<Book> executeBookQuery(String sql, String[] selectionArgs) {
        ArrayList<Book> set = new ArrayList<Book>();

        Cursor q = null;
        try {
            q = bookDb.query(sql, selectionArgs);
            if (q.moveToFirst()) {
                do {
                    long id = q.getLong(0);

                    Book b = booksById.get(id);
                    set.add(b);
                } while (q.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (q != null) {
                q.close();
            }
        }

        return set;
    }

    /**
     * Grid view shows the default category's items, which can be books and nested categories; list
     * views sort books by author or by name with localized collation, or show the categories.
     */
    public synchronized BookReadProgress[] getShelfItems(ShelfViewStyle style, BookSortType type) {
        if (style == ShelfViewStyle.Grid) {
            BookCategory cat = getDefaultCategory();
            return cat.getItems();
        }

        if (type == BookSortType.LIST_SORT_BY_AUTHOR) {
            String sql = "SELECT _id FROM books ORDER BY author COLLATE LOCALIZED ASC";

            return queryBooksBySql(sql).toArray(new Book[0]);
        }
        if (type == BookSortType.LIST_SORT_BY_NAME) {
            String sql = "SELECT _id FROM books ORDER BY book_name COLLATE LOCALIZED ASC";
            
            return queryBooksBySql(sql).toArray(new Book[0]);
        }
        if (type == BookSortType.LIST_SORT_BY_GROUP) {
            
            // Group sorting returns categories, not books; the caller gets BookReadProgress either
            // way.
            return getCategoriesSorted();
        }
        
        // Any other sort type gives an empty array.
        return new BookReadProgress[0];
    }

    /**
     * Adds a store book, or reuses one with the same uuid, then refreshes its metadata from the
     * store result. The callback is delivered on the main thread.
     */
    public synchronized void addBookFromStore(
            final EpubResult result,
            final BookInfo info,
            final TransferMode transferMode,
            final ShelfCallback callback) {
        assert result != null;
        assert info != null;

        final MainThreadCallback mainCallback = new MainThreadCallback(callback);
        createOnlineBook(result, info, new ShelfCallback() {
            @Override
            public void onSuccess(Book book) {
                // If saving the refreshed metadata fails, updateBookFromStore returns null, and
                // the book as created or found is still reported as a success.
                Book b = updateBookFromStore(result, info, transferMode, book);
                if (b != null) {
                    mainCallback.onSuccess(b);
                } else {
                    mainCallback.onSuccess(book);
                }
            }

            @Override
            public void onError(String s) {
                mainCallback.onError(s);
            }
        });
    }

    /**
     * Returns the existing book when the path's file URI is already on the shelf; otherwise builds
     * a new book, records an import event for its format and inserts it.
     */
    public synchronized Book importBook(String bookPath) {
        if (TextUtils.isEmpty(bookPath)) {
            return null;
        }

        Book b = findBookByFile(bookPath);
        if (b != null) {
            return b;
        }

        b = createBookFromFile(bookPath);

        // A new book whose source type differs from -1 is returned without being inserted, added
        // to a category or announced.
        if (b.getSourceType() != -1) {
            return b;
        }
        FileFormat format = b.getFileFormat();

        if (format == FileFormat.EPUB) {
            EventTracker.getInstance().logEventWithValue("V2_SHELF_IMPORT_BOOK", "LocalePub");
        } else if (format == FileFormat.PDF) {
            EventTracker.getInstance().logEventWithValue("V2_SHELF_IMPORT_BOOK", "LocalePDF");
        } else if (format == FileFormat.TXT) {
            EventTracker.getInstance().logEventWithValue("V2_SHELF_IMPORT_BOOK", "LocalTXT");
        }

        // The update, the insert preparation, the map entry and the default-category placement run
        // in one transaction.
        bookDb.beginTransaction();
        try {
            b.update();
            b.prepareForInsert();
            long id = b.getBookId();
            booksById.put(id, b);
            addBookToDefaultCategory(b);
            bookDb.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            bookDb.endTransaction();
        }

        // Listeners are notified even if the transaction failed.
        notifyRefresh();

        return b;
    }

    /**
     * Imports many paths in one transaction; paths already on the shelf and books with a source
     * type other than -1 are skipped. Returns false if the list is null or any step throws.
     */
    public synchronized boolean importBooks(List<String> bookPaths) {
        boolean rst = true;
        if (bookPaths == null) {
            return false;
        }

        for (int i = 0; i < bookPaths.size(); ++i) {}

        final List<Book> newBooks = new ArrayList<Book>();
        try {
            bookDb.beginTransaction();

            for (String path : bookPaths) {
                if (findBookByFile(path) != null) {
                    continue;
                }

                Book b = createBookFromFile(path);
                if (b.getSourceType() != -1) {
                    continue;
                }

                FileFormat format = b.getFileFormat();

                if (format == FileFormat.EPUB) {
                    EventTracker.getInstance().logEventWithValue("V2_SHELF_IMPORT_BOOK", "LocalePub");
                } else if (format == FileFormat.PDF) {
                    EventTracker.getInstance().logEventWithValue("V2_SHELF_IMPORT_BOOK", "LocalePDF");
                } else if (format == FileFormat.TXT) {
                    EventTracker.getInstance().logEventWithValue("V2_SHELF_IMPORT_BOOK", "LocalTXT");
                }

                b.update();
                b.prepareForInsert();
                long id = b.getBookId();
                // Only books that got a positive id are registered and placed in the default
                // category.
                if (id > 0) {
                    booksById.put(id, b);
                    newBooks.add(b);
                }
            }
            // All new books are placed at once, with a single category update.
            addBooksToDefaultCategory(newBooks);
            bookDb.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            // One failure stops the loop and leaves the whole batch uncommitted.
            rst = false;
        } finally {
            bookDb.endTransaction();
        }

        notifyRefresh();

        return rst;
    }

    /**
     * Builds an unsaved Book for a local file: MD5 hash, file URI, time of adding, title from the
     * file name, size and detected format, with reading progress set to 0.
     */
    private Book createBookFromFile(String bookPath) {
        File bookFile = new File(bookPath);
        String digest = computeFileHash(bookPath);

        String fileName = bookFile.getName();
        // newBook already puts the new id into booksById.
        Book b = newBook(false);
        // 初始化导入书籍信息
        b.setFileHash(digest);
        b.setUri(Uri.fromFile(bookFile).toString());
        b.setAddedTime(System.currentTimeMillis());
        // Takes the text before the first dot, so "my.novel.epub" gives the title and file name
        // "my".
        String name = fileName.split("\\.")[0];

        if (name != null && !name.isEmpty()) {
            b.setTitle(name);
        } else {
            b.setTitle(name);
        }
        b.setFileName(name);
        b.setLicenseType(LicenseType.NORMAL);
        b.setBookType(BookType.NORMAL);

        b.setFileSize(bookFile.length());
        b.setAdInfo(new BookAdInfo("", "", "", "", ""));

        // Removes any file in the book storage directory with this file name (when the book has no
        // local path) and any typesetting rows for the new id.
        deleteBookFiles(b);

        FormatResolver.Format format = FormatResolver.detectFormat(bookPath);
        // PDF also switches the book type to PDF; an unrecognised format leaves the file format at
        // whatever Book sets by default.
        if (format == FormatResolver.Format.TXT) {
            b.setFileFormat(FileFormat.TXT);
        } else if (format == FormatResolver.Format.PDF) {
            b.setFileFormat(FileFormat.PDF);
            b.setBookType(BookType.PDF);
        } else if (format == FormatResolver.Format.EPUB) {
            b.setFileFormat(FileFormat.EPUB);
        }

        // The position is built from the detected format, so it must come after the format is set.
        ReadingPosition pos = new ReadingPosition(b.getFileFormat(), null);
        pos.progress = 0;

        b.setReadingPosition(pos);
        return b;
    }

    private Book newBook(boolean isOnline) {
        Book b = new Book(storage, nextBookId(), isOnline, false);
        booksById.put(b.getBookId(), b);
        return b;
    }

    private long nextBookId() {
        return ++maxBookId;
    }

    private String computeFileHash(String bookPath) {
        return FileUtils.md5(bookPath);
    }

    /**
     * Inserts the book at the top of the named category, creating the category at the end of the
     * default category if it does not exist; an empty name uses the default category. Returns
     * false if saving throws.
     */
    private synchronized boolean addBookToCategory(String categoryName, Book b) {
        boolean newCategory = false;

        BookCategory targetCategory;
        if (TextUtils.isEmpty(categoryName)) {
            targetCategory = getDefaultCategory();
        } else {
            targetCategory = findCategoryByName(categoryName);
            if (targetCategory == null) {
                targetCategory = addCategoryAtEnd(categoryName);
                newCategory = true;
            }
        }
        targetCategory.addItem(0, b);
        booksById.put(b.getBookId(), b);

        bookDb.beginTransaction();
        try {
            b.save();
            targetCategory.save();
            // A newly created category was inserted into the default category, so the default
            // category must be saved as well to persist that change.
            if (newCategory) {
                getDefaultCategory().save();
            }
            bookDb.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            bookDb.endTransaction();
        }

        return true;
    }

    private void addBookToDefaultCategory(Book b) {
        if (b == null) {
            return;
        } else {
            List<Book> list = new ArrayList<Book>();
            list.add(b);
            addBooksToDefaultCategory(list);
        }
    }

    /**
     * Each book goes to index 0, so the last book in the list ends up first: [A, B] is shown as B,
     * A, followed by the older items.
     */
    private void addBooksToDefaultCategory(List<Book> list) {
        if (list == null) {
            return;
        }
        BookCategory cur = getDefaultCategory();
        for (Book b : list) {
            cur.addItem(0, b);
        }
        cur.update();
    }

    /**
     * Overwrites size, buy tag, book URI, title, price, ad info and cover with the store result
     * and saves them. Returns null if the save throws, and notifies listeners only on success.
     */
    private synchronized Book updateBookFromStore(EpubResult result, BookInfo info, TransferMode transferMode, Book b) {
        b.setFileSize(result.getEpubSize());
        b.setBuyTag(result.getBookBuyTag());
        b.setBookUri(info.getBookUri());
        b.setTitle(result.getBook().getTitle());
        b.setPrice(result.getBook().getPrice());
        b.setAdInfo(new BookAdInfo("", "", "", result.getSummary(), result.getHasAds(), result.getAdDuration(), result.getWebUrl()));

        b.setCoverUri(result.getBook().getCoverUri());

        bookDb.beginTransaction();
        try {
            b.save();
            bookDb.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            bookDb.endTransaction();
        }

        notifyRefresh();
        return b;
    }

    /**
     * Links the book to its remote source (URI, revision, MD5) and its local target URI and id,
     * then attaches the link with the given transfer mode.
     */
    public void setBookInfo(BookInfo info, TransferMode transferMode, Book c) {
        SourceInfo source = new SourceInfo();

        source.sourceUri = info.getBookUri();
        source.sourceRevision = info.getBookRevision();
        source.sourceMd5 = info.getBookMd5();

        source.targetUri = c.getUri();

        source.bookItemId = c.getBookId();

        c.attachSource(source, transferMode);
    }

    /**
     * Reports an existing book with the same uuid at once; otherwise builds a new online book that
     * points to "<uuid>.<revision>.epub" under epubDir and saves it into the default category.
     */
    private synchronized void createOnlineBook(EpubResult result, BookInfo info, ShelfCallback callback) {
        Book existBook = findBookByUuid(result.getBook().getBookUuid());
        if (existBook != null) {
            callback.onSuccess(existBook);
            return;
        }

        File sourceFile = new File(epubDir, result.getBook().getBookUuid() + "." + info.getBookRevision() + ".epub");
        // The name is made from store data, so its canonical path must stay under epubDir; a name
        // with ".." segments that leave the directory is rejected with an empty error message.
        if (!isInsideDirectory(epubDir, sourceFile)) {
            callback.onError("");
            return;
        }
        // Any earlier file at the target path is removed before the book is created.
        FileUtils.deleteRecursively(sourceFile);
        String bookUri = Uri.fromFile(sourceFile).toString();

        Book book = new Book(storage, nextBookId(), true, false);

        book.setFileHash(result.getBook().getBookUuid());
        book.setUri(bookUri);
        book.setFileSize(result.getEpubSize());
        book.setBuyTag(result.getBookBuyTag());
        // New online books start at revision "1"; onLoaded in createBookModel replaces this with
        // the revision reported by the loaded EPUB.
        book.setRevision("1");
        book.setBookUri(info.getBookUri());
        book.setAddedTime(System.currentTimeMillis());
        book.setTitle(result.getBook().getTitle());
        book.setFileFormat(FileFormat.EPUB);
        book.setBookType(BookType.NORMAL);
        book.setLicenseType(LicenseType.NORMAL);
        book.setPrice(result.getBook().getPrice());
        book.setFileName(result.getBook().getNameLine());
        book.setAdInfo(new BookAdInfo("", "", "", result.getSummary(), result.getHasAds(), result.getAdDuration(), result.getWebUrl()));
        book.setCoverUri(result.getBook().getCoverUri());

        deleteBookFiles(book);

        Payload bc = info.getBookCertification();
        // A certification is used only when both its data and digest are non-empty. The stored
        // certificate is the data in hex, a newline, then the digest in hex, and the cover falls
        // back to the default cover URI.
        if (bc != null && bc.data.length > 0 && bc.digest.length > 0) {
            book.setCoverUri(config.getDefaultCoverUri());

            String certificate = FileUtils.toHex(bc.data) + '\n' + FileUtils.toHex(bc.digest);

            book.setCertificate(certificate);
            book.setCertType(bc.type);
        }

        saveNewBook(book, callback);
    }

    /**
     * Checks once more for a duplicate before inserting: books whose source type is 3 are matched
     * by URI, all others by uuid. A duplicate is reported as a success instead of the new book.
     */
    private void saveNewBook(Book b, ShelfCallback callback) {
        BookCategory targetCategory = getDefaultCategory();
        String category = targetCategory.getName();

        boolean bookExists = false;
        Book book = null;
        if (b.getSourceType() != 3) {
            book = findBookByUuid(b.getBookUuid());
        } else {
            book = findBookByUri(b.getUri());
        }

        bookExists = book != null;
        if (bookExists) {
            callback.onSuccess(book);
        } else {
            if (!addBookToCategory(category, b)) {
                // The error message is empty; callers cannot tell a failed save from other errors
                // by the text.
                callback.onError("");
            } else {
                notifyRefresh();
                callback.onSuccess(b);
            }
        }
    }

    /**
     * Order matters: books leave their categories and rows first, then categories left empty are
     * removed, then listeners are notified.
     */
    public synchronized void deleteBooks(List<Book> list) {
        deleteBookFilesAndRecords(list);
        pruneEmptyCategories();
        notifyRefresh();
    }

    /**
     * Each book is removed from whichever category currently holds it, all in one transaction; no
     * files are deleted here.
     */
    private void deleteBookFilesAndRecords(List<Book> list) {
        bookDb.beginTransaction();
        try {
            for (Book book : list) {
                BookCategory c = findCategoryOf(book);
                removeBookFromCategory(book, c);
            }
            bookDb.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            bookDb.endTransaction();
        }
    }

    /**
     * Does nothing for books not in booksById. Otherwise it deletes the source copy when there is
     * one, removes the book from the category, saves the category, deletes the row and drops the
     * map entry.
     */
    private void removeBookFromCategory(Book book, BookCategory category) {
        if (!booksById.containsKey(book.getBookId())) {
            return;
        }

        bookDb.beginTransaction();
        try {
            if (book.isSourceCopy()) {
                book.deleteSourceCopy();
            }

            category.removeItem(book);
            category.save();

            String sql = String.format("DELETE FROM %1$s WHERE _id = %2$s", "books", book.getBookId());

            bookDb.execSql(sql);

            booksById.remove(book.getBookId());
            bookDb.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            bookDb.endTransaction();
        }
    }

    /**
     * Moves each book to the top of targetCategory and resets its time of adding. A source
     * category is saved when the loop reaches one of its books right after a book from another
     * category, and the last source category is saved again after the loop. Empty categories are
     * removed at the end.
     */
    public synchronized void moveBooksToCategory(Book[] books, BookCategory targetCategory) {
        BookCategory lastCategory = null;

        bookDb.beginTransaction();
        try {
            for (Book book : books) {
                BookCategory curCategory = findCategoryOf(book);

                curCategory.removeItem(book);

                targetCategory.addItem(0, book);

                if (lastCategory != curCategory) {
                    curCategory.save();
                    lastCategory = curCategory;
                }
                book.setAddedTime(System.currentTimeMillis());
                book.save();
            }

            lastCategory.save();
            targetCategory.save();

            bookDb.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            bookDb.endTransaction();
        }

        // This runs after the transaction has ended and may notify listeners through
        // deleteCategory.
        cleanUpEmptyCategories();
    }

    public synchronized BookCategory getCategoryById(long id) {
        return categoriesById.get(id);
    }

    /**
     * Linear search over every category; returns null if no category holds the item.
     */
    public synchronized BookCategory findCategoryOf(BookReadProgress c) {
        for (BookCategory category : categoriesById.values()) {
            if (category.containsItem(c)) {
                return category;
            }
        }
        return null;
    }

    public synchronized BookCategory getDefaultCategory() {
        return getCategoryById(-9L);
    }

    /**
     * All categories, with the default category moved to the front, or left out entirely when it
     * holds no items.
     */
    public synchronized BookCategory[] getCategoriesSorted() {
        LinkedList<BookCategory> categories = new LinkedList<BookCategory>(categoriesById.values());

        BookCategory defaultCategory = getDefaultCategory();
        categories.remove(defaultCategory);
        if (defaultCategory.getItems().length != 0) {

            categories.add(0, defaultCategory);
        }

        return categories.toArray(new BookCategory[0]);
    }

    public synchronized BookCategory findCategoryByName(String categoryName) {
        for (BookCategory category : categoriesById.values()) {
            if (category.getName().equals(categoryName)) {
                return category;
            }
        }
        return null;
    }

    private synchronized BookCategory[] getAllCategories() {
        return categoriesById.values().toArray(new BookCategory[0]);
    }

    /**
     * Appends by using the default category's current size as the index; an existing category of
     * that name is returned unchanged.
     */
    public synchronized BookCategory addCategoryAtEnd(String categoryName) {
        BookCategory defaultCategory = getDefaultCategory();
        int index = defaultCategory.size();

        BookCategory c = getOrCreateCategory(index, categoryName);

        return c;
    }

    /**
     * New categories are nested inside the default category at the given index, clamped to the
     * valid range: with 3 items, index 7 becomes 3 and index -2 becomes 0. Nothing is saved here;
     * callers such as addBookToCategory save.
     */
    public synchronized BookCategory getOrCreateCategory(int index, String categoryName) {
        BookCategory c = findCategoryByName(categoryName);
        if (c != null) {
            return c;
        }

        c = new BookCategory(storage, nextCategoryId(), false);

        c.setName(categoryName);

        BookCategory defaultCategory = getDefaultCategory();
        defaultCategory.addItem(Math.max(0, Math.min(index, defaultCategory.size())), c);

        categoriesById.put(c.getBookId(), c);

        return c;
    }

    private long nextCategoryId() {
        return --minCategoryId;
    }

    public synchronized boolean renameCategory(BookCategory category, String newName) {
        // The comparison is null-safe; an unchanged name counts as success and writes nothing.
        if (!StringUtils.equalsSafe(category.getName(), newName)) {
            BookCategory tmp = findCategoryByName(newName);
            if (tmp != null) {
                // there is already a category with the name
                return false;
            }

            // the category name are changed.
            category.setName(newName);
            category.update();
            category.getItems();
            return true;
        } else {
            return true;
        }
    }

    /**
     * Removes the category, its books and its nested categories, then schedules a refresh.
     */
    public synchronized void deleteCategory(BookCategory category) {
        removeCategory(category);

        notifyRefresh();
    }

    /**
     * Uses deleteCategory, so each removed category also schedules a refresh; notifyRefresh
     * coalesces them into one listener round.
     */
    public synchronized void cleanUpEmptyCategories() {
        bookDb.beginTransaction();
        try {
            BookCategory[] categories = getAllCategories();
            for (BookCategory c : categories) {
                if (c.isEmpty()) {
                    deleteCategory(c);
                }
            }
            bookDb.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            bookDb.endTransaction();
        }
    }

    /**
     * Recurses into nested categories and deletes the books it holds before detaching the category
     * from the default category. Categories reporting isPersistent keep their row and map entry.
     */
    private void removeCategory(BookCategory category) {
        bookDb.beginTransaction();

        try {
            BookReadProgress[] children = category.getItems();
            for (BookReadProgress book : children) {
                if (book instanceof BookCategory) {
                    removeCategory((BookCategory) book);
                } else if (book instanceof Book) {
                    removeBookFromCategory((Book) book, category);
                }
            }

            getDefaultCategory().removeItem(category);
            getDefaultCategory().save();

            if (!category.isPersistent()) {
                String sql = String.format("DELETE FROM %1$s WHERE _id = %2$s",
                        "book_categories",
                        category.getBookId());
                bookDb.execSql(sql);

                categoriesById.remove(category.getBookId());
            }
            bookDb.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            bookDb.endTransaction();
        }
    }

    /**
     * Same walk as cleanUpEmptyCategories, but calls removeCategory directly and schedules no
     * refresh; deleteBooks notifies afterwards instead.
     */
    private void pruneEmptyCategories() {
        bookDb.beginTransaction();
        try {
            for (BookCategory category : getAllCategories()) {
                if (category.isEmpty()) {
                    removeCategory(category);
                }
            }
            bookDb.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            bookDb.endTransaction();
        }
    }

    public synchronized void addBookshelfRefreshListener(RefreshListener rl) {
        if (rl == null) {
            return;
        }

        // When a future is pending, a new listener is told at once instead of waiting for the next
        // refresh.
        if (null != pendingFuture) {
            rl.onRefresh();
        }

        refreshListeners.add(rl);
    }

    public synchronized void removeBookshelfRefreshListener(RefreshListener rl) {
        refreshListeners.remove(rl);
    }

    @Override
    public synchronized void onNetworkChanged(NetworkMonitor networkMonitor) {}

    /**
     * Returns the open document for this book if there is one. Otherwise only EPUB books get a new
     * PagedBook, which is registered in loadedBooks; other formats return null and are not cached.
     */
    public synchronized Document openBook(Book book, BookListener listener) {
        assert book != null;
        assert listener != null;

        Document document = loadedBooks.get(book.getBookId());

        if (document != null) {
            return document;
        }

        Document model = null;
        if (book.getFileFormat() == FileFormat.EPUB) {
            // The listener is cast to PositionCallback, so EPUB callers must pass an object that
            // implements it.
            model = createBookModel(book, (PositionCallback) listener);

            // Opening an EPUB stamps the last-read date, which drives getRecentBooks.
            book.setLastReadDate(Calendar.getInstance().getTime().getTime());
            book.update();

            model.getToc().setName(book.getTitle());

            loadedBooks.put(book.getBookId(), model);
        }

        return model;
    }

    /**
     * A last-read date of -1 removes the book from getRecentBooks, which requires
     * last_reading_date > 0.
     */
    public synchronized void resetLastReadDate(Book book) {
        book.setLastReadDate(-1L);
        book.update();
    }

    /**
     * Does nothing for books that are not open. The book is unloaded and forgotten before
     * document.close runs; both synchronized blocks use the same monitor, which the thread already
     * holds.
     */
    public void closeBook(Book book) {
        synchronized (this) {
            assert book != null;
            Document document = null;
            synchronized (this) {
                document = loadedBooks.get(book.getBookId());
                if (null == document) {
                    return;
                }

                book.unload();
                loadedBooks.remove(book.getBookId());
            }

            document.close();
        }
    }

    /**
     * Adds whole minutes since getLastReadTime to the total reading time, but only while the book
     * is open, and saves the book either way. For example, 150000 ms gives 150000 / 60000 = 2
     * minutes; the leftover 30 s is dropped.
     */
    public synchronized void updateReadingTime(Book book) {
        assert book != null;
        Document document = loadedBooks.get(book.getBookId());
        SqlDatabase db = bookDb;
        if (db != null) {
            try {
                db.beginTransaction();
                if (document != null) {
                    long now = Calendar.getInstance().getTime().getTime();
                    long delta = (now - book.getLastReadTime()) / 60000;
                    book.getReadingTimeRecord().totalReadingTime += delta;
                }
                book.update();
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Returns the location of the stored reading position; an unknown id trips the assert and
     * yields null.
     */
    public synchronized TilePage getReadingTarget(long bookId) {
        if (booksById.containsKey(bookId)) {
            return booksById.get(bookId).getReadingPosition().location;
        }
        assert false;
        return null;
    }

    /**
     * Updates the in-memory position when the book is known, and always writes loc.toString() to
     * last_reading_position for that id.
     */
    public synchronized void saveReadingPosition(long bookId, ReadingPosition loc) {
        if (booksById.containsKey(bookId)) {
            booksById.get(bookId).setReadingPosition(loc);
        }

        SqlDatabase db = bookDb;
        if (db != null) {
            try {
                db.beginTransaction();
                db.execSql("UPDATE books SET last_reading_position = ? WHERE _id = ?", new String[] {
                        loc.toString(), Long.toString(bookId)
                });
                db.setTransactionSuccessful();
                // Item listeners are called on the caller's thread, before the transaction ends.
                notifyItemChanged();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        } else {
            Log.w(TAG, "Can't connect db!");
        }
    }

    /**
     * All books are refreshed in one transaction, then one refresh is scheduled.
     */
    public synchronized void refreshBooks(List<Book> list) {
        bookDb.beginTransaction();
        try {
            for (Book b : list) {
                b.refresh();
            }
            bookDb.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            bookDb.endTransaction();
        }
        notifyRefresh();
    }

    /**
     * Only books without a local path have a file in the storage directory removed, and only if
     * the resolved file stays inside that directory. Cached typesetting is always cleared.
     */
    private void deleteBookFiles(Book book) {
        try {
            if (TextUtils.isEmpty(book.getLocalPath())) {
                File file = new File(bookStorageDir, book.getFileName());
                if (isInsideDirectory(bookStorageDir, file) && file.exists()) {
                    file.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        deleteTypesetting(book);
    }

    /**
     * Compares canonical paths against the directory path plus a trailing separator, so
     * "/books2/x" does not count as inside "/books". A null dir means the current directory; an
     * IOException gives false.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String base = (dir != null ? dir : new File("")).getCanonicalPath();
            String path = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Drops every cached pagination row for the book, with the id written as a quoted literal.
     */
    private void deleteTypesetting(Book book) {
        cacheDb.beginTransaction();
        try {
            cacheDb.execSql(String.format("DELETE FROM %s WHERE %s = \"%s\"",
                    "typesetting",
                    "book_id",
                    "" + book.getBookId()));
            cacheDb.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cacheDb.endTransaction();
        }
    }

    /**
     * Builds the EPUB model with the primary font, a BookLoader that reads and writes the
     * pagination cache, and a listener that syncs revisions and forwards events. Loading starts
     * only after both are attached.
     */
    private PagedBook createBookModel(final Book book, final PositionCallback callback) {
        File primaryFont = ReaderEnvironment.getInstance().getPrimaryFontFile();
        Uri fontUri = Uri.fromFile(primaryFont);
        PagedBook model = new PagedBook(book.getUri(), fontUri.toString(), new BookLoader() {
            @Override
            public void setSource(EntryList chapters) {
                // Each new chapter list is first checked against the files on disk; see
                // updateBookResources.
                updateBookResources(book, chapters);
            }

            @Override
            public long[][] getPageOffsets(PagedBook pagedBook, BookSource source, StuffingsBook stuffings) {
                synchronized (BookshelfManager.this) {
                    Cursor cursor = null;
                    byte[] digest = null;

                    try {
                        if (source instanceof FileBookSource) {
                            FileBookSource src = (FileBookSource) source;
                            // Builds a presence mask with one byte per chapter: chapters [a, b, c]
                            // with only a and c present on disk give {1, 0, 1}. Sources other than
                            // FileBookSource leave the mask null.
                            ChapterInfo[] entries = src.settings.toArray();
                            digest = new byte[entries.length];
                            for (int i = 0; i < entries.length; ++i) {
                                digest[i] = (byte) (book.hasChapterFile(entries[i].getName()) ? 1 : 0);
                            }
                        }
                        String sql = String.format("SELECT * FROM %s WHERE %s = \"%s\"",
                                "typesetting",
                                "book_id",
                                "" + book.getBookId());
                        cursor = cacheDb.query(sql, null);
                        boolean needDelete = false;
                        // Starting past the last row and stepping back visits the rows in reverse
                        // cursor order.
                        cursor.moveToPosition(cursor.getCount());
                        while (cursor.moveToPrevious()) {
                            File file = pagedBook.getFile();
                            long fileSize = cursor.getLong(cursor.getColumnIndex("file_size"));
                            long modified = cursor.getLong(cursor.getColumnIndex("modified_date"));
                            String version = cursor.getString(cursor.getColumnIndex("kernel_version"));
                            byte[] storedDigest = null;
                            if (!cursor.isNull(cursor.getColumnIndex("book_digest"))) {
                                storedDigest = cursor.getBlob(cursor.getColumnIndex("book_digest"));
                            }

                            // A row is stale if the file (when not a directory) changed size or
                            // modification time, if the engine name differs, or if the presence
                            // mask differs in nullness, length or any byte.
                            if (!file.isDirectory() && (fileSize != file.length() || modified != file.lastModified())) {
                                needDelete = true;
                            } else if (!version.equals(EpubLibHolder.getInstance().getName())) {
                                needDelete = true;
                            } else if (storedDigest != digest) {
                                if (storedDigest == null || digest == null) {
                                    needDelete = true;
                                } else if (storedDigest.length != digest.length) {
                                    needDelete = true;
                                } else {
                                    for (int i = 0; i < storedDigest.length; ++i) {
                                        if (storedDigest[i] != digest[i]) {
                                            needDelete = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            if (!needDelete) {
                                StuffingsBook stuffings1 = StuffingsBook.fromJson(cursor.getString(cursor.getColumnIndex("layout_params")));
                                // A valid row for a different layout is skipped, because one row
                                // is stored per layout.
                                if (stuffings1 == null || !stuffings.equals(stuffings1)) {
                                    continue;
                                }
                                byte[] bytes = cursor.getBlob(cursor.getColumnIndex("pagination_result"));
                                ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                                ObjectInputStream ois = new ObjectInputStream(bais);
                                try {
                                    // The first valid row with matching layout parameters supplies
                                    // the offsets; if deserializing fails, the result is null and
                                    // the row is kept.
                                    return (long[][]) ois.readObject();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return null;
                                }
                            } else {
                                // One stale row ends the scan, and every cached row for this book
                                // is deleted below.
                                break;
                            }
                        }
                        if (needDelete) {
                            cacheDb.beginTransaction();
                            try {
                                String sql2 = String.format("DELETE FROM %s WHERE %s = \"%s\"",
                                        "typesetting",
                                        "book_id",
                                        "" + book.getBookId());
                                cacheDb.execSql(sql2);
                                cacheDb.setTransactionSuccessful();
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                cacheDb.endTransaction();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    // Null whenever no usable cached result was found.
                    return null;
                }
            }

            @Override
            public void loadPages(PagedBook pagedBook, BookSource source, StuffingsBook stuffings, long[][] offsets) {
                assert offsets != null;
                synchronized (BookshelfManager.this) {
                    cacheDb.beginTransaction();
                    try {
                        ContentValues values = new ContentValues();
                        values.put("book_id", book.getBookId());
                        values.put("kernel_version", EpubLibHolder.getInstance().getName());
                        values.put("layout_params", stuffings.toString());
                        values.put("file_size", pagedBook.getFile().length());
                        values.put("modified_date", pagedBook.getFile().lastModified());
                        if (source instanceof FileBookSource) {
                            FileBookSource src = (FileBookSource) source;
                            ChapterInfo[] entries = src.settings.toArray();
                            byte[] digest = new byte[entries.length];
                            for (int i = 0; i < entries.length; ++i) {
                                digest[i] = (byte) (book.hasChapterFile(entries[i].getName()) ? 1 : 0);
                            }
                            values.put("book_digest", digest);
                        }
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        ObjectOutputStream oos = new ObjectOutputStream(baos);
                        // The long[][] is stored with Java serialization; getPageOffsets reads it
                        // back with readObject.
                        oos.writeObject(offsets);
                        values.put("pagination_result", baos.toByteArray());

                        cacheDb.insert("typesetting", null, values);
                        cacheDb.setTransactionSuccessful();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        cacheDb.endTransaction();
                    }
                }
            }
        });

        model.addBookListener(new PositionCallback() {

            @Override
            public void seekToPosition(PagedBook model, long pos_from, long pos_to) {
                if (callback != null) {
                    callback.seekToPosition(model, pos_from, pos_to);
                }
            }

            @Override
            public void onLoaded(Document model) {
                PagedBook pagedBook = (PagedBook) model;
                // If the loaded EPUB reports a non-empty revision that differs from the stored
                // one, it becomes the stored revision; the engine revision is then aligned with
                // the stored revision.
                String oldRevision = book.getStoredRevision();
                String newRevision = pagedBook.getRevision();
                if (!TextUtils.isEmpty(newRevision) && !newRevision.equals(oldRevision)) {
                    book.setRevision(newRevision);
                }
                String storedRevision = book.getStoredRevision();
                String engineRevision = book.getEngineRevision();
                if (!TextUtils.isEmpty(storedRevision) && !storedRevision.equals(engineRevision)) {
                    book.setEngineRevision(book.getStoredRevision());
                }
                if (callback != null) {
                    callback.onLoaded(model);
                }
            }

            @Override
            public void onLoadFailed(Document model) {
                if (callback != null) {
                    callback.onLoadFailed(model);
                }
            }

            @Override
            public void onProgress(Document model, float progress) {
                if (callback != null) {
                    callback.onProgress(model, progress);
                }
            }

            @Override
            public void onPagesChanged(Document model, long pages) {
                if (callback != null) {
                    callback.onPagesChanged(model, pages);
                }
            }

            @Override
            public void onClosed(Document model) {
                if (callback != null) {
                    callback.onClosed(model);
                }
            }

            @Override
            public void seekToChapter(PagedBook model, long index) {
                if (callback != null) {
                    callback.seekToChapter(model, index);
                }
            }

            @Override
            public void onSearchResult(Document model, SearchResult result) {
                if (callback != null) {
                    callback.onSearchResult(model, result);
                }
            }
        });

        // The listener is already attached at this point, so events raised once loading begins
        // reach it.
        model.startLoading((BookSource) book.getSource());

        return model;
    }

    // Marks each chapter as "empty" (its old file was removed), "blank" (no file on disk) or keeps its name.
    private final void updateBookResources(Book book, EntryList chapters) {
        // Old source files are deleted and cleared first, and the directory is listed afterwards,
        // so their names are matched against obsoleteFiles instead of against the listing.
        File rootDir = new File(book.getDirPath());

        String[] oldFiles = book.getSourceFiles();
        LinkedList<String> obsoleteFiles = new LinkedList<String>();

        if (oldFiles.length > 0) {
            obsoleteFiles.addAll(Arrays.asList(oldFiles));

            for (int i = 0; i < oldFiles.length; ++i) {
                File file = new File(rootDir, oldFiles[i]);

                if (file.exists()) {
                    file.delete();
                }
            }
            book.clearSourceFiles();
            book.update();
        }

        String[] names = rootDir.list();
        // A missing or unreadable directory gives a one-item list holding "", so every chapter
        // with a non-empty name becomes "blank".
        if (names == null) {
            names = new String[] {
                ""
            };
        }

        ChapterInfo[] entries = chapters.toArray();

        for (int i = 0; i < entries.length; ++i) {
            // For example, with old files ["c2"], disk ["c1"] and chapters [c1, c2, c3], the
            // chapters become c1, "empty" and "blank".
            if (!obsoleteFiles.contains(entries[i].getName())) {

                boolean exists = false;

                for (int j = 0; j < names.length; ++j) {
                    if (names[j].equals(entries[i].getName())) {
                        exists = true;
                        break;
                    }
                }

                if (!exists) {
                    entries[i].setName("blank");
                } else {
                    entries[i].setName(entries[i].getName());
                }
            } else {
                entries[i].setName("empty");
            }
        }
    }

    /**
     * The condition text follows the table name verbatim; ids are resolved through booksById, and
     * any failure yields an empty list.
     */
    private LinkedList<Book> queryBookList(String condition) {
        LinkedList<Book> list = new LinkedList<Book>();

        Cursor q = null;
        try {
            q = bookDb.query(String.format("SELECT _id FROM %1$s %2$s", "books", condition), null);

            while (q.moveToNext()) {
                long id = q.getLong(0);

                Book b = booksById.get(id);
                list.add(b);
            }
        } catch (Exception e) {
            e.printStackTrace();

            list = new LinkedList<Book>();
        } finally {
            if (q != null) {
                q.close();
            }
        }

        return list;
    }

    /**
     * Moves ShelfCallback results onto the main thread and drops them when no callback was given.
     */
    private class MainThreadCallback implements ShelfCallback {
        private ShelfCallback callback;

        public MainThreadCallback(ShelfCallback cb) {
            this.callback = cb;
        }

        @Override
        public void onSuccess(final Book book) {
            if (callback == null) {
                return;
            }
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(book);
                }
            });
        }

        @Override
        public void onError(final String message) {
            if (callback == null) {
                return;
            }
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.onError(message);
                }
            });
        }

    }

    private void notifyItemChanged() {
        // Iterates over a copy, so a listener may remove itself while being notified.
        for (ItemChangeListener listener : new ArrayList<ItemChangeListener>(itemChangeListeners)) {
            listener.onItemChanged();
        }
    }

    /**
     * Removing the pending post before posting again merges several refresh requests made before
     * the main loop runs, such as those from a batch import, into one onItemsChanged round.
     */
    private void notifyRefresh() {
        mainHandler.removeCallbacks(notifyRunnable);
        mainHandler.post(notifyRunnable);
    }

    /**
     * The BookContent given to every Book and BookCategory, exposing this manager, the storage
     * directory and both databases.
     */
    private class StorageProvider implements BookContent {
        @Override
        public Object getPayload() {
            return BookshelfManager.this;
        }

        @Override
        public File getFile() {
            return bookStorageDir;
        }

        /**
         * Negative ids are categories and positive ids are books; 0 is asserted never to occur.
         */
        @Override
        public BookReadProgress getPage(long id) {
            assert id != 0L;
            if (id < 0L) {
                return getCategoryById(id);
            }
            return findBookById(id);
        }

        /**
         * This method name hands out the book database; getThumbnail hands out the cache database.
         */
        @Override
        public SqlDatabase getCover() {
            return bookDb;
        }

        @Override
        public SqlDatabase getThumbnail() {
            return cacheDb;
        }

        @Override
        public DownloadCenter getTask() {
            return null;
        }
    }

    /**
     * Tracks only cancellation; cancel always succeeds, and isDone and both get methods throw
     * UnsupportedOperationException.
     */
    private class PlaceholderFuture implements Future<Void> {
        private boolean cancelled;

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            cancelled = true;
            return true;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public boolean isDone() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Void get() throws ExecutionException, InterruptedException {
            throw new UnsupportedOperationException();
        }

        @Override
        public Void get(long timeout, TimeUnit unit) throws ExecutionException,
                InterruptedException, TimeoutException {
            throw new UnsupportedOperationException();
        }
    }

    public interface ItemChangeListener {
        void onItemChanged();
    }

    public interface ShelfCallback {
        void onSuccess(Book book);

        void onError(String errorMessage);
    }

    public interface CompletionListener {
        void onDone();
    }

    public interface ItemsChangeListener {
        void onItemsChanged();
    }

    private class RefreshTask extends AsyncTask<Void, Void, Void> {
        private Runnable pendingAction = null;

        /**
         * Runs on the main thread. Books without a pending action have their sort order reset to
         * 0, are saved and leave the queue. The walk stops at the first book with an action, and
         * that book stays at the head of the queue.
         */
        @Override
        protected void onPreExecute() {
            Iterator<Book> it = pendingTasks.iterator();
            while (it.hasNext()) {
                Book book = it.next();
                pendingAction = book.getPendingAction();
                if (pendingAction != null) {
                    break;
                }
                book.setSortOrder(0);
                book.update();
                it.remove();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The action found in onPreExecute runs off the main thread, followed by a 100 ms
            // pause before the next step.
            if (pendingAction != null) {
                pendingAction.run();
            }
            try {
                Thread.sleep(100L);
            } catch (Exception ignored) {}
            return null;
        }

        @Override
        protected void onPostExecute(Void rst) {
            // While books remain queued, a new task continues the chain; an empty queue ends it
            // and clears refreshTask.
            if (pendingTasks.size() > 0) {
                refreshTask = new RefreshTask();
                refreshTask.execute();
            } else {
                refreshTask = null;
            }
        }
    }

    public interface RefreshListener {
        void onRefresh();
    }
}
