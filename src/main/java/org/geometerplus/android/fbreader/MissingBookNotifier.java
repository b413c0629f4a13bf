/*
 * Posts a notification for a book the sync server reports but the device lacks, throttling repeats
 * of the same book for five minutes. The throttle check runs synchronized on the calling thread.
 * Building the notification, which may fetch a thumbnail, runs on a new thread. Tapping the
 * notification opens MissingBookActivity with the download URL and book details.
 */
package org.geometerplus.android.fbreader;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import java.io.InputStream;
import java.util.ArrayList;

import org.geometerplus.android.fbreader.sync.MissingBookActivity;
import org.geometerplus.fbreader.SystemInfoFactory;
import org.geometerplus.fbreader.network.NetworkImage;
import org.geometerplus.fbreader.network.download.types.BookKind;
import org.geometerplus.fbreader.network.sync.SyncData;
import org.geometerplus.fbreader.reader.ReaderApp;
import org.geometerplus.zlibrary.ui.android.R;
import org.geometerplus.zlibrary.ui.android.network.NetworkSetup;

class MissingBookNotifier implements ReaderApp.SyncNotifier {
    private final Activity activity;
    /**
     * Hashes of the most recently notified book; each call first drops any hash not in the
     * incoming book's hashes.
     */
    private final ArrayList<String> notifiedBookHashes = new ArrayList<>();
    /**
     * Time of the last posted notification in milliseconds, shared by all books rather than kept
     * per book.
     */
    private volatile long lastNotifyTime;

    MissingBookNotifier(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void showMissingBookNotification(final SyncData.ServerBookInfo info) {
        synchronized (this) {
            // Example: book A with hashes [a1] is notified at minute 0. A second call for A at
            // minute 2 keeps [a1] and returns. A call at minute 6 posts again. A call for book B
            // empties the list and posts at once.
            notifiedBookHashes.retainAll(info.hashes);
            if (!notifiedBookHashes.isEmpty() &&
                    lastNotifyTime > System.currentTimeMillis() - 5 * 60 * 1000) { // 5 minutes
                return;
            }

            notifiedBookHashes.addAll(info.hashes);
            lastNotifyTime = System.currentTimeMillis();
        }

        // Posting runs on its own thread because showNotification may synchronize a network image
        // first.
        new Thread() {
            @Override
            public void run() {
                showNotification(info);
            }
        }.start();
    }

    private void showNotification(SyncData.ServerBookInfo info) {
        String title = MissingBookActivity.notificationTitle();
        NotificationManager notificationManager =
            (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(activity)
            .setSmallIcon(R.drawable.fbreader)
            .setTicker(title)
            .setContentTitle(title)
            .setContentText(info.title);
        if (info.thumbnailUrl != null) {
            NetworkSetup.init(activity);
            NetworkImage image =
                new NetworkImage(info.thumbnailUrl, SystemInfoFactory.create(activity));
            image.synchronize();
            // Any failure while reading or decoding the thumbnail is swallowed, and the
            // notification goes out without a large icon.
            try (InputStream stream = image.getRealImage().inputStream()) {
                builder.setLargeIcon(BitmapFactory.decodeStream(stream));
            } catch (Throwable e) {
            }
        }
        final int notificationId;
        // The id comes from the first hash, so a repeat for the same book replaces its
        // notification. With no hashes it falls back to Integer.MAX_VALUE >> 3, which is
        // 268435455.
        if (info.hashes.size() > 0) {
            notificationId = info.hashes.get(0).hashCode();
        } else {
            notificationId = Integer.MAX_VALUE >> 3;
        }
        Uri url = null;
        // If parsing throws, url stays null; the notification then cancels itself on tap and opens
        // an empty intent.
        try {
            url = Uri.parse(info.downloadUrl);
        } catch (Exception e) {
        }
        builder.setAutoCancel(url == null);
        if (url != null) {
            Intent intent = new Intent(activity, MissingBookActivity.class);
            intent.setData(url)
                .putExtra(
                    "fbreader.downloader.from.sync", true)
                .putExtra(
                    "fbreader.downloader.book.mime", info.mimeType)
                .putExtra(
                    "fbreader.downloader.book.kind", BookKind.Book)
                .putExtra(
                    "fbreader.downloader.book.title", info.title)
                .putExtra(
                    "fbreader.downloader.notification.id", notificationId);

            builder.setContentIntent(
                PendingIntent.getActivity(activity, 0, intent, 0));
        } else {
            builder.setContentIntent(
                PendingIntent.getActivity(activity, 0, new Intent(), 0));
        }
        notificationManager.notify(notificationId, builder.build());
    }
}
