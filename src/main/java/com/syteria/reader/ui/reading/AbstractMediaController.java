/*
 * Wraps an Android MediaPlayer for in-book video or audio playback, while subclasses supply the
 * view and the progress display. The constructor creates the player and registers a screen-off
 * receiver, and it prepares an audio-focus listener; both of these end in release(). play() either
 * asks MediaCache to fetch the media, which answers through onCacheReady() or onLoadFailed(), or
 * hands a URL straight to the player. Both paths prepare asynchronously, and onPrepared() unlocks
 * togglePlayback(). release() tears down every resource the controller holds and notifies
 * playbackListener, leaving the player field null.
 */
package com.syteria.reader.ui.reading;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.qanzone.readercore.R;
import com.syteria.kernel.QzVideoInfo;
import com.syteria.reader.ReaderApp;
import com.syteria.reader.common.media.MediaStateListener;
import com.syteria.reader.ui.reading.gesture.ZoomGestureHandler;
import com.syteria.reader.ui.reading.multicallout.MediaCache;

import java.io.FileInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * This is an abstract media controller(video & audio), which controls the
 * native mediaplayer
 */
public abstract class AbstractMediaController implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener, MediaStateListener, ZoomGestureHandler.ZoomListener,
        MediaCache.MediaCacheListener {
    /**
     * Set by onPrepared() and cleared by play() and release(). togglePlayback() does nothing
     * while it is false.
     */
    private boolean prepared = false;
    /**
     * Cleared by release(); here it is only set through setControllerListener().
     */
    protected VideoPlayerOverlay.VideoDismissListener controllerListener;

    /**
     * Self-repeating one-second timer: each message with code 1 calls updateProgress() and queues
     * the next one 1000 ms later, so ticks continue until release() removes pending code-1
     * messages. Only release() touches this queue in this class; the first message comes from
     * elsewhere.
     */
    protected Handler progressHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                updateProgress();
                progressHandler.sendEmptyMessageDelayed(1, 1000L);
            }
        };
    };

    /**
     * Runs on progressHandler's thread once per tick while the timer is running.
     */
    protected abstract void updateProgress();

    protected VisibilityCallback callback;
    /**
     * Set in the constructor; play() requests focus with the listener below and release() abandons
     * it.
     */
    private AudioManager audioManager = null;
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = null;

    /**
     * Registers a receiver on the activity, so every instance must eventually reach release() to
     * unregister it.
     */
    public AbstractMediaController(Activity activity, ReadingFeature settings, QzVideoInfo videoInfo, Rect bounds,
            PlaybackListener playbackListener) {
        this.activity = activity;
        this.settings = settings;
        this.videoInfo = videoInfo;
        this.bounds = bounds;
        mediaPlayer = createMediaPlayer(this.activity);
        this.playbackListener = playbackListener;
        // Turning the screen off fully releases the controller instead of pausing it.
        screenOffReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                release();
            }

        };
        this.activity.registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));

        audioManager = (AudioManager) this.activity.getSystemService(Context.AUDIO_SERVICE);
        audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                // Only a permanent loss releases; transient loss and ducking changes fall through
                // and playback continues.
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    release();
                }
            }
        };
    }

    /**
     * Base default; subclasses that support seeking override it.
     */
    public boolean isSeekable() {

        return false;
    }

    public boolean isPausable() {

        return false;
    }

    public QzVideoInfo getVideoInfo() {
        return videoInfo;
    }

    private BroadcastReceiver screenOffReceiver;
    protected Activity activity;

    /**
     * On API 19 and above, builds a hidden SubtitleController through reflection, stores a new
     * Handler in its mHandler field and attaches it with setSubtitleAnchor and a null anchor.
     * Every failure here is swallowed, and the plain player is returned either way.
     */
    static MediaPlayer createMediaPlayer(final Context context) {
        MediaPlayer mp = new MediaPlayer();

        if (Build.VERSION.SDK_INT >= 19) {
            try {
                Class<?> cMediaTimeProvider = Class.forName("android.media.MediaTimeProvider");
                Class<?> cSubtitleController = Class.forName("android.media.SubtitleController");
                Class<?> iSubtitleControllerAnchor = Class.forName("android.media.SubtitleController$Anchor");
                Class<?> iSubtitleControllerListener = Class.forName("android.media.SubtitleController$Listener");

                Constructor<?> constructor = cSubtitleController.getConstructor(new Class[] { Context.class,
                        cMediaTimeProvider, iSubtitleControllerListener });

                Object subtitleInstance = constructor.newInstance(context, null, null);

                Field f = cSubtitleController.getDeclaredField("mHandler");

                f.setAccessible(true);
                try {
                    f.set(subtitleInstance, new Handler());
                } catch (IllegalAccessException e) {
                    // If the field cannot be written, the player is returned without a subtitle
                    // anchor.
                    return mp;
                } finally {
                    // Runs on both paths and restores the field's accessibility.
                    f.setAccessible(false);
                }

                Method setsubtitleanchor = mp.getClass().getMethod("setSubtitleAnchor",
                        new Class[] { cSubtitleController, iSubtitleControllerAnchor });

                setsubtitleanchor.invoke(mp, subtitleInstance, null);
            } catch (Exception e) {
            }
        }

        return mp;
    }

    protected final ReadingFeature settings;
    private MediaPlayer mediaPlayer;
    private Rect bounds;

    public Rect getBounds() {
        return bounds;
    }

    /**
     * Back is always consumed: playback is torn down and true is returned.
     */
    public boolean handleBackPress() {
        release();
        return true;
    }

    public void release() {
        controllerListener = null;
        videoInfo = null;
        prepared = false;
        progressHandler.removeMessages(1);
        // Only a player that is currently playing is stopped and reset first; a paused or
        // still-preparing player goes straight to release().
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.reset();
        }
        mediaPlayer.release();
        mediaPlayer = null;
        ReaderApp.getReaderComponent(activity).unregisterMediaController(this);
        MediaCache.getInstance().cancelDownload();
        playbackListener.onDismiss();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; that exception is printed here rather than propagated.
        try {
            activity.unregisterReceiver(screenOffReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (audioManager != null && audioFocusListener != null) {
            audioManager.abandonAudioFocus(audioFocusListener);
        }
    }

    /**
     * Once the player is prepared, this flips between pause and start and mirrors each change to
     * playbackListener.
     */
    public void togglePlayback() {
        // Before onPrepared() the call is ignored, so taps during loading do nothing.
        if (prepared) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                playbackListener.onPause();
            } else {
                mediaPlayer.start();
                playbackListener.onResume();
            }
        }
    }

    public abstract View getView();

    /**
     * Returned by isReady(); this class only reads it, and subclasses are expected to set it.
     */
    protected boolean ready = false;

    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLoadFailed() {
        // Shows a long toast and then releases everything, so the controller is finished after a
        // load failure.
        Toast.makeText(activity, R.string.reading__media_loading_failed, Toast.LENGTH_LONG).show();
        release();
    }

    @Override
    public void onCacheReady() {
        try {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            FileInputStream fis = new FileInputStream(MediaCache.getInstance().getCachePath());
            try {
                mediaPlayer.setDataSource(fis.getFD());
            } finally {
                // Closing right after setDataSource is fine because MediaPlayer keeps its own
                // reference to the descriptor.
                fis.close();
            }
            // Unlike the offline path, this path registers no info listener.
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnErrorListener(AbstractMediaController.this);
            mediaPlayer.setOnPreparedListener(AbstractMediaController.this);
            mediaPlayer.setOnCompletionListener(AbstractMediaController.this);
        } catch (Exception e) {
            // Any failure here, such as a missing cache file or a player in the wrong state, ends
            // in onLoadFailed().
            e.printStackTrace();
            onLoadFailed();
        }
    }

    /**
     * isLocalCache false routes through MediaCache keyed by the book id, while true sets url
     * directly on the player. The listener hears onResume() before any media is loaded.
     */
    protected void play(boolean isLocalCache, String url) {
        playbackListener.onResume();
        if (!isLocalCache) {
            // play video online
            MediaCache.getInstance().requestMedia(settings.getBook().getBookId(), videoInfo, activity,
                    AbstractMediaController.this);
            // A cached file that failed to load in onCacheReady has released this controller.
            if (mediaPlayer == null) {
                return;
            }
        } else {// play video offline
            try {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                Log.e("xmf", "play url: " + url);
                mediaPlayer.setDataSource(url);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnErrorListener(AbstractMediaController.this);
                mediaPlayer.setOnPreparedListener(AbstractMediaController.this);
                mediaPlayer.setOnCompletionListener(AbstractMediaController.this);
                mediaPlayer.setOnInfoListener(AbstractMediaController.this);
            } catch (Exception e) {
                e.printStackTrace();
                onLoadFailed();
                return;
            }
        }
        // Cleared on both paths right after the request is made; onPrepared() sets it once the
        // player reports it is prepared.
        prepared = false;
        // Passes flag values 4 and 0 to the reading settings after each started request.
        settings.updateFlags(4, 0);
        // Focus is requested for the music stream with AUDIOFOCUS_GAIN, matching the stream type
        // set on the player.
        if (audioManager != null && audioFocusListener != null) {
            audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
    }

    /**
     * Returns null once release() has run.
     */
    protected MediaPlayer getPlayer() {
        return mediaPlayer;
    }

    /**
     * In this class onDismiss() comes from release(), and onPause()/onResume() come from
     * togglePlayback() and play().
     */
    public interface PlaybackListener {
        void onDismiss();

        void onToggle(boolean isPause);

        void onPause();

        void onResume();
    }

    protected VideoPlayerOverlay controller;
    protected QzVideoInfo videoInfo;
    protected PlaybackListener playbackListener;

    public void setController(VideoPlayerOverlay controller) {
        this.controller = controller;
    }

    public void setControllerListener(VideoPlayerOverlay.VideoDismissListener cListener) {
        controllerListener = cListener;
    }

    public boolean isReady() {
        return ready;
    }

    public void setCallback(VisibilityCallback callback) {
        this.callback = callback;
    }

    public interface VisibilityCallback {

        void onFullscreenChanged(boolean isFullscreen);
    }

    /**
     * Base default; subclasses with a fullscreen mode override it and report changes through
     * VisibilityCallback.
     */
    public boolean isFullscreen() {
        return false;
    }
}
