/*
 * Bound service whose onBind returns the shared AudioPlayerBinder, so every client binds to the
 * same player.
 */
package com.syteria.reader.domain.audio;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AudioPlayerService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return AudioPlayerBinder.getInstance();
	}
}
