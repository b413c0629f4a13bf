/*
 * Deletes a set of shelf books on a background thread and reports completion to a ProgressListener
 * on the UI thread. The constructor keeps only the Book entries of the given list, and
 * doInBackground decides per book whether its shelf record and cache go and whether its book file
 * goes, then removes history and outline files for every book. Books whose record is dropped go to
 * BookshelfManager.deleteBooks in one batch; the rest are refreshed in one batch. The public
 * static helpers each remove one kind of file for a book or path.
 */
package com.syteria.reader.ui.bookshelf;

import android.os.AsyncTask;

import com.syteria.reader.common.StorageUtil;
import com.syteria.reader.domain.bookshelf.Book;
import com.syteria.reader.domain.bookshelf.BookReadProgress;
import com.syteria.reader.domain.bookshelf.BookshelfManager;
import com.syteria.reader.domain.bookshelf.ProgressListener;
import com.syteria.model.HistoryRecord;
import com.syteria.model.OutlineLabels;
import com.syteria.storage.PathManager;
import com.syteria.util.CommonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DeleteBooksTask extends AsyncTask<Void, Void, Void> {

    private ProgressListener callback;

    private List<Book> books;

    private List<Boolean> selectedFlags;

    private boolean deleteRemote;

    private boolean deleteLocal;

    public DeleteBooksTask(List<BookReadProgress> books, Boolean deleteOnDevice,
            Boolean deleteFromAllDevices, ProgressListener bookshelfAdapter) {
        this.callback = bookshelfAdapter;

        this.books = new ArrayList<Book>();
        // Entries that are not Book instances are dropped, so every index below refers to this
        // filtered list, not the caller's.
        for (BookReadProgress bookProgress : books) {
            if (bookProgress instanceof Book) {
                this.books.add((Book) bookProgress);
            }
        }

        // One flag per kept book, all set so the chosen options apply.
        selectedFlags = new ArrayList<Boolean>(this.books.size());
        for (Book book : this.books) {
            selectedFlags.add(true);
        }
        // The first flag (deleteOnDevice) lands in deleteRemote and decides whether the book file
        // is removed; the second (deleteFromAllDevices) lands in deleteLocal and decides whether
        // the shelf record and cache go.
        deleteRemote = deleteOnDevice;
        deleteLocal = deleteFromAllDevices;
    }

    @Override
    protected Void doInBackground(Void... params) {
        List<String> bookPaths = new ArrayList<String>();
        List<Boolean> deleteLocalFiles = new ArrayList<Boolean>();
        List<Boolean> deleteMetaFiles = new ArrayList<Boolean>();

        // A book with sync state -1 always loses its record and loses its file only if
        // deleteRemote is set; a selected book follows both flags; an unselected one loses both.
        // Example: with deleteOnDevice false and deleteFromAllDevices true, a selected book with
        // any other sync state loses its record and cache but keeps its file.
        for (int i = 0; i < books.size(); i++) {
            Book book = books.get(i);
            bookPaths.add(book.getPath());
            if (book.getSyncState() == -1) {
                deleteMetaFiles.add(true);
                deleteLocalFiles.add(deleteRemote);
            } else if (selectedFlags.get(i)) {
                deleteMetaFiles.add(deleteLocal);
                deleteLocalFiles.add(deleteRemote);
            } else {
                deleteMetaFiles.add(true);
                deleteLocalFiles.add(true);
            }
        }

        List<Book> deleteMetaBooks = new ArrayList<Book>();
        List<Book> refreshBooks = new ArrayList<Book>();

        for (int i = 0; i < books.size(); i++) {
            Book book = books.get(i);
            if (deleteMetaFiles.get(i)) {
                deleteBookFiles(book);
                deleteMetaBooks.add(book);
            } else {
                refreshBooks.add(book);
            }
            String path = bookPaths.get(i);
            if (deleteLocalFiles.get(i)) {
                CommonUtils.deleteFile(path);
            }
            // History and outline files are removed for every book, whatever the flags say.
            deleteFile(path);
            deleteBookMeta(path);
        }

        // An empty batch skips its manager call.
        if (!deleteMetaBooks.isEmpty()) {
            BookshelfManager.getInstance().deleteBooks(deleteMetaBooks);
        }
        if (!refreshBooks.isEmpty()) {
            BookshelfManager.getInstance().refreshBooks(refreshBooks);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs on the UI thread after doInBackground and passes false as the new state once
        // deletion has ended.
        if (callback != null) {
            callback.onStateChanged(false);
        }
    }

    public static void deleteBookFiles(Book book) {
        // Remove the book's cached files
        String cachePath = StorageUtil.getCachePath();
        // The cache folder is the cache path joined with the book id, and it is deleted only when
        // it exists.
        final String bookCachePath = cachePath + File.separator + book.getBookId();
        if (CommonUtils.fileExists(bookCachePath)) {
            CommonUtils.deleteFile(bookCachePath);
        }
    }

    /**
     * Removes the history XML at the path HistoryRecord derives from the book path.
     */
    public static void deleteFile(String path) {
        // delete the history
        CommonUtils.deleteFile(new HistoryRecord(path).getXmlPath());

    }

    public static void deleteBookMeta(String path) {
        // The outline entry is named after the book's file name plus .xml and sits in the outline
        // folder under PathManager's cache path, not the StorageUtil cache path used by
        // deleteBookFiles.
        String fileName = CommonUtils.getFileName(path) + ".xml";
        String localOutlinePath = PathManager.getInstance().getCachePath() + File.separator +
                OutlineLabels.getInstance().getOutlineName();
        CommonUtils.deleteFile(localOutlinePath + File.separator + fileName);
    }
}
