/*
 * Plays one audio source at a time, from a URI or a local file, and reports preparation, errors
 * and completion to a single PlayerCallback. The shared instance is itself the MediaPlayer's
 * completion, error and prepared listener. play resets the player and prepares asynchronously,
 * onPrepared starts playback, and onCompletion resets to IDLE before notifying the callback.
 * pause, resume and onPrepared also update the reading UI's flags with 64.
 */
package com.syteria.reader.domain.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;

import com.syteria.core.app.ComponentHost;
import com.syteria.core.app.ManagedContextWrapper;
import com.syteria.reader.ui.reading.ReadingFeature;

import java.io.FileDescriptor;
import java.io.FileInputStream;

public class SimpleAudioPlayer extends Binder implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
    private static SimpleAudioPlayer instance;
    private PlayerState state;
    /**
     * Callback from the latest play call; each call replaces it, so only the last caller receives
     * events.
     */
    private PlayerCallback listener;
    private MediaPlayer mediaPlayer;
    private String sourcePath;
    private ReadingFeature readingUi;

    public enum PlayerState {
        IDLE, PREPARING, PLAYING, PAUSE
    }

    private SimpleAudioPlayer(Context context) {
        this.state = PlayerState.IDLE;
        this.sourcePath = "";
        this.mediaPlayer = new MediaPlayer();
        ComponentHost hostContext = ManagedContextWrapper
                .findHostContext(context);
        readingUi = hostContext.getComponent(ReadingFeature.class);
    }

    /**
     * The context is used only on the first call, to find the ReadingFeature; later calls ignore
     * it.
     */
    public static SimpleAudioPlayer getInstance(Context context) {
        if (instance == null) {
            instance = new SimpleAudioPlayer(context);
        }
        return instance;
    }

    /**
     * isOnline chooses between handing uri to MediaPlayer directly and opening it as a file path
     * to pass its descriptor. path is only stored in sourcePath. A failure during setup is
     * reported through onError2, and the state stays PREPARING.
     */
    public void play(String path, String uri, PlayerCallback callback,
                     boolean isOnline) {
        listener = callback;
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        mediaPlayer.reset();
        setState(PlayerState.PREPARING);
        sourcePath = path;
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnPreparedListener(this);
        try {
            if (isOnline) {
                mediaPlayer.setDataSource(uri);
            } else {
                FileInputStream fs = new FileInputStream(uri);
                try {
                    FileDescriptor fd = fs.getFD();
                    mediaPlayer.setDataSource(fd);
                } finally {
                    fs.close();
                }
            }
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onError2();
            }
        }

    }

    /**
     * Used on completion; it keeps the player for the next play call.
     */
    protected void reset() {
        mediaPlayer.reset();
        setState(PlayerState.IDLE);
    }

    /**
     * Only records the state; unlike the other players, no listeners are notified here.
     */
    private void setState(PlayerState state) {
        if (state == this.state) {
            return;
        }
        this.state = state;
    }

    /**
     * After this, play creates a new MediaPlayer, and pause and resume do nothing while the player
     * is null.
     */
    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        sourcePath = "";
        setState(PlayerState.IDLE);
    }

    /**
     * Acts only from PLAYING, so a call during preparation is ignored.
     */
    public void pause() {
        if (mediaPlayer != null && this.state == PlayerState.PLAYING) {
            setState(PlayerState.PAUSE);
            mediaPlayer.pause();
            readingUi.updateFlags(0, 64);
        }
    }

    public void resume() {
        if (this.state == PlayerState.PAUSE) {
            if (mediaPlayer != null) {
                mediaPlayer.start();
                setState(PlayerState.PLAYING);
                readingUi.updateFlags(64, 0);
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        reset();
        if (listener != null) {
            listener.onCompleted();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (listener != null) {
            listener.onError2();
        }
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mediaPlayer.start();
        setState(PlayerState.PLAYING);
        readingUi.updateFlags(64, 0);
        if (listener != null) {
            listener.onPrepared2();
        }
    }

    public interface PlayerCallback {
        void onPrepared2();

        void onError2();

        void onCompleted();
    }

}
