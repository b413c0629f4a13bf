/*
 * A service that plays one audio source at a time from the "url" string extra of each start
 * request. Each start stops and releases any current player before creating a new one, so a new
 * start replaces playback rather than overlapping it. onDestroy releases the player, and binding
 * is not offered.
 */
package com.velrevio;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

public class MAudioService extends Service {
    MediaPlayer mediaPlayer;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent means a restart without a new request, so playback is left unchanged.
        if (intent==null){
            return super.onStartCommand(intent, flags, startId);
        }
        Uri uri=Uri.parse(intent.getStringExtra("url"));
        if (mediaPlayer!=null){
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        mediaPlayer=MediaPlayer.create(this,uri);
        // MediaPlayer.create returns null when the source cannot be played
        if (mediaPlayer!=null){
            mediaPlayer.start();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaPlayer!=null){
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer=null;
        }
        Log.e("TAG", "destoryed");
    }
}
