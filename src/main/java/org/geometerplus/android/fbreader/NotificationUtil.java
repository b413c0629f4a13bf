/*
 * Cancels system notifications keyed by a string, in particular the one for a book's physical
 * file. Ids are derived from the key's hash, so the same path always maps to the same id.
 */
package org.geometerplus.android.fbreader;

import android.app.NotificationManager;
import android.content.Context;

import org.geometerplus.fbreader.book.Book;
import org.geometerplus.fbreader.book.BookUtil;
import org.geometerplus.zlibrary.core.filesystem.ZLPhysicalFile;

public abstract class NotificationUtil {
        public static int notificationId(String key) {
                final int start = 0x10000000;
                // Maps any hash into 0x10000000 to 0x1FFFFFFF by adding the remainder modulo
                // 0x10000000. Math.abs of Integer.MIN_VALUE stays negative, but its remainder is
                // 0, so the id is 0x10000000.
                return start + Math.abs(key.hashCode()) % start; // 256M
        }

        public static void cancelNotification(Context context, int id) {
        		        final NotificationManager manager =
                                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        manager.cancel(id);
        }

        public static void cancelNoteNotification(Context context, Book note) {
                if (note == null) {
                        return;
                }
                // Returns quietly for a null book or one without a physical file; otherwise the
                // file path is the notification key.
                final ZLPhysicalFile book = BookUtil.fileByBook(note).getPhysicalFile();
                if (book == null) {
                        return;
                }
                cancelNotification(context, notificationId(book.getPath()));
        }
}
