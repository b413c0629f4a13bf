package com.syteria.reader.common.download;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started when the reader goes to the background to finish queued downloads. Nothing is queued
 * in this program (see DownloadCenter), so it stops at once.
 */
public class DownloadService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
