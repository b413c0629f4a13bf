package com.syteria.reader.ui.bookshelf;

import android.content.Context;
import android.os.AsyncTask;

import com.syteria.reader.domain.bookshelf.BookshelfManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Looks through a folder (and, when recursive, its subfolders) for book files (EPUB and TXT) off
 * the main thread, and imports them to the shelf. Each folder holding books is reported as it is
 * found, then the whole scan.
 */
public class BookScanTask extends AsyncTask<Void, FolderEntry, BookScanTask.ScanResult> {

    public interface ScanListener {
        void onFolderFound(FolderEntry folder);

        void onScanFinished(List<FolderEntry> folders, ScanResult result);
    }

    /** How many book files the scan found. */
    public static class ScanResult {
        public final int bookCount;

        ScanResult(int bookCount) {
            this.bookCount = bookCount;
        }
    }

    private static final String[] BOOK_EXTENSIONS = { ".epub", ".txt" };

    private ScanListener listener;
    private String rootPath;
    private boolean recursive;
    private final List<FolderEntry> folders = new ArrayList<FolderEntry>();

    public void prepare(Context context, ScanListener listener, String rootPath, boolean recursive) {
        this.listener = listener;
        this.rootPath = rootPath;
        this.recursive = recursive;
    }

    @Override
    protected ScanResult doInBackground(Void... params) {
        List<String> bookPaths = new ArrayList<String>();
        scanFolder(new File(rootPath), bookPaths);
        if (!bookPaths.isEmpty()) {
            BookshelfManager.getInstance().importBooks(bookPaths);
        }
        return new ScanResult(bookPaths.size());
    }

    private void scanFolder(File folder, List<String> bookPaths) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        FolderEntry entry = new FolderEntry(folder.getName(), folder.getAbsolutePath(), 0);
        for (File file : files) {
            if (file.isDirectory()) {
                if (recursive) {
                    scanFolder(file, bookPaths);
                }
            } else if (isBookFile(file)) {
                entry.addChild(new FileEntry(file.getName(), file.getAbsolutePath(), file.length()));
                bookPaths.add(file.getAbsolutePath());
            }
        }
        if (entry.getChildCount() > 0) {
            folders.add(entry);
            publishProgress(entry);
        }
    }

    private static boolean isBookFile(File file) {
        String name = file.getName().toLowerCase(Locale.US);
        for (String extension : BOOK_EXTENSIONS) {
            if (name.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onProgressUpdate(FolderEntry... found) {
        if (listener != null) {
            for (FolderEntry folder : found) {
                listener.onFolderFound(folder);
            }
        }
    }

    @Override
    protected void onPostExecute(ScanResult result) {
        if (listener != null) {
            listener.onScanFinished(folders, result);
        }
    }
}
