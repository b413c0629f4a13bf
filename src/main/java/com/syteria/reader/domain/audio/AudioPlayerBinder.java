/*
 * Plays a sequence of timed segments from audio files streamed through LocalAudioServer, and
 * reports progress to registered listeners. playSegment either seeks within the source already
 * loaded or resets the MediaPlayer and prepares the new source asynchronously; the prepared
 * callback then seeks to the segment start and plays. While PREPARING or PLAYING, setState keeps a
 * ProgressHandler message loop alive. That loop maps the player position back to a segment in
 * segmentsByPage, announces segment changes, and moves to the next segment once the position falls
 * outside every known segment. stop tears down the player, the segment map, the listeners and the
 * server in one step.
 */
package com.syteria.reader.domain.audio;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.Message;

import com.syteria.reader.domain.book.PageInfo;
import com.syteria.reader.domain.book.Segment;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * A Binder, so AudioPlayerService can return it from onBind; callers share the lazily created
 * instance.
 */
public class AudioPlayerBinder extends Binder {
    private static AudioPlayerBinder instance = null;

    /**
     * Creates the shared instance on the first call and returns that same object afterwards.
     */
    public static AudioPlayerBinder getInstance() {
        if (instance == null) {
            instance = new AudioPlayerBinder();
        }
        return instance;
    }

    public enum PlaybackState {
        IDLE, PREPARING, PLAYING, PAUSE
    }

    public interface PlaybackListener {
        /**
         * Called with currentPage when playNext finds no further segment on that page.
         */
        void onPageChanged(int i);

        /**
         * Called from setState, once for each real state transition.
         */
        void onStateChanged(PlaybackState state);

        /**
         * Called from the progress loop when the position enters a different segment.
         */
        void onItemChanged(Segment segment);
    }

    /**
     * Prefix for stream URLs. buildUrl appends the segment title, so it must match the loopback
     * host and port that LocalAudioServer binds.
     */
    private final String baseUrl;

    /**
     * Segment most recently requested by playSegment. matchesPosition uses it so the requested
     * segment wins over others whose ranges overlap it.
     */
    private PageInfo pendingSegment;
    /**
     * Segment the progress loop last matched to the player position; playNext searches forward
     * from it.
     */
    private PageInfo currentSegment;
    /**
     * Key into segmentsByPage for findNextSegment; -1 means no page, which makes next-segment
     * lookup return null.
     */
    private int currentPage;
    private MediaPlayer mediaPlayer;
    private PlaybackState state;
    private long lastPosition;
    /**
     * Title of the source loaded into mediaPlayer, empty when none is loaded. A match lets
     * playSegment seek instead of reloading.
     */
    private String currentSourceId;
    private ProgressHandler progressHandler;

    /**
     * Segments grouped by page. findSegmentAt scans every page; findNextSegment looks only at
     * currentPage.
     */
    private Map<Integer, PageInfo[]> segmentsByPage;

    private LinkedList<PlaybackListener> listeners;

    public AudioPlayerBinder() {
        currentPage = -1;
        progressHandler = new ProgressHandler();
        state = PlaybackState.IDLE;
        lastPosition = -1;
        currentSourceId = "";
        segmentsByPage = new HashMap<Integer, PageInfo[]>();
        listeners = new LinkedList<>();
        baseUrl = "http://127.0.0.1:9090/";
    }

    /**
     * PAUSE and IDLE count as inactive, and the progress loop runs only while this returns true.
     */
    public boolean isActive() {
        return state == PlaybackState.PREPARING || state == PlaybackState.PLAYING;
    }

    /**
     * Only PLAYING has started the MediaPlayer. During PREPARING, setting PAUSE is enough, because
     * onPrepared then only seeks and does not start.
     */
    public void pause() {
        if (isActive()) {
            boolean wasPlaying = state == PlaybackState.PLAYING;
            setState(PlaybackState.PAUSE);
            if (wasPlaying) {
                mediaPlayer.pause();
            }
        }
    }

    /**
     * Returns every field to its constructor value and releases the MediaPlayer, so the next
     * playSegment creates a fresh one. Listeners are cleared after setState(IDLE), so they still
     * receive that final state change.
     */
    public void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        lastPosition = -1;
        currentSegment = null;
        currentSourceId = "";
        segmentsByPage.clear();
        currentPage = -1;
        pendingSegment = null;
        setState(PlaybackState.IDLE);
        listeners.clear();
        // Also stops the shared local server; playSegment starts it again on demand.
        LocalAudioServer.getInstance().stop();
    }

    /**
     * Takes one of three paths. With the same source while PLAYING it seeks directly; with the
     * same source while PAUSE it resumes and seeks; anything else (a new source, or IDLE or
     * PREPARING) resets and prepares asynchronously. Segment times are seconds, so a start of 2.5
     * becomes seekTo(2500).
     */
    private void playSegment(final PageInfo segment) {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        // Set before any path is taken, so matchesPosition already prefers this segment on the
        // next poll.
        pendingSegment = segment;
        // The server has to be listening before the player requests the URL; start does nothing if
        // it is already running.
        LocalAudioServer.getInstance().start();
        if (currentSourceId.equals(segment.getTitle())) {
            if (state == PlaybackState.PLAYING) {
                mediaPlayer.seekTo(Math.round(segment.getStart() * 1000));
                return;
            }
            if (state == PlaybackState.PAUSE) {
                setState(PlaybackState.PLAYING);
                mediaPlayer.start();
                mediaPlayer.seekTo(Math.round(segment.getStart() * 1000));
                return;
            }
        }
        // The player may hold an earlier source, and it must be reset before setDataSource can be
        // called again.
        mediaPlayer.reset();
        setState(PlaybackState.PREPARING);
        currentSourceId = segment.getTitle();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Each completed seek sends an immediate poll, so the segment match is refreshed at the
        // new position instead of after the pending delay.
        mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mediaPlayer) {
                progressHandler.sendEmptyMessage(0);
            }
        });
        // When the source ends, playback continues with the next segment on the current page.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                playNext();
            }
        });
        try {
            mediaPlayer.setDataSource(buildUrl(segment.getTitle()));
            mediaPlayer.prepareAsync();
            // If pause ran during preparation, the state is PAUSE: the player is only positioned
            // at the segment start, and a later playSegment from PAUSE resumes from there.
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    if (state == PlaybackState.PAUSE) {
                        mediaPlayer.seekTo(Math.round((segment.getStart() * 1000)));
                        return;
                    }
                    setState(PlaybackState.PLAYING);
                    mediaPlayer.seekTo(Math.round((segment.getStart() * 1000)));
                    mediaPlayer.start();
                }
            });
        } catch (Exception e) {
            // A failure to set or prepare the source leaves the binder IDLE, which also stops the
            // progress loop.
            setState(PlaybackState.IDLE);
        }
    }

    // Audio is streamed through the local server started in playSegment
    private String buildUrl(String filename) {
        return baseUrl + filename;
    }

    /**
     * Repeated states are ignored, so listeners see only real transitions. Entering PREPARING or
     * PLAYING sends one immediate poll; entering PAUSE or IDLE removes the queued polls, which
     * ends the loop.
     */
    private void setState(PlaybackState state) {
        if (state == this.state) {
            return;
        }
        this.state = state;
        notifyStateChanged(this.state);
        if (isActive()) {
            progressHandler.sendEmptyMessage(0);
        } else {
            progressHandler.removeMessages(0);
        }
    }

    /**
     * Looks up the next segment before setting IDLE. IDLE stops the progress loop and also forces
     * playSegment down its reload path, even for the same source. With no next segment, listeners
     * get onPageChanged for the current page.
     */
    private void playNext() {
        PageInfo nextSegment = findNextSegment(currentSegment);
        setState(PlaybackState.IDLE);
        if (nextSegment != null) {
            playSegment(nextSegment);
        } else {
            notifyPageChanged(currentPage);
        }
    }

    /**
     * The three notify methods iterate the listeners while holding the binder's own lock.
     */
    private void notifyPageChanged(int page) {
        synchronized (this) {
            for (PlaybackListener i : listeners) {
                i.onPageChanged(page);
            }
        }
    }

    private void notifyStateChanged(PlaybackState state) {
        synchronized (this) {
            for (PlaybackListener i : listeners) {
                i.onStateChanged(state);
            }
        }
    }

    private void notifyItemChanged(Segment segment) {
        synchronized (this) {
            for (PlaybackListener i : listeners) {
                i.onItemChanged(segment);
            }
        }
    }

    /**
     * Returns the first segment that matchesPosition accepts, in the map's iteration order across
     * all pages. Null means the position has left every segment, and the progress loop acts on
     * that.
     */
    private PageInfo findSegmentAt(int position) {
        Collection<PageInfo[]> values = this.segmentsByPage.values();
        PageInfo segment;
        for (PageInfo[] i : values) {
            PageInfo[] pi = i;
            int l = pi.length;
            for (int j = 0; j < l; j++) {
                segment = pi[j];
                if (matchesPosition(segment, position, currentSourceId)) {
                    return segment;
                }
            }
        }
        return null;
    }

    /**
     * The position is in milliseconds and segment bounds are in seconds, so 2500 ms becomes 2.5
     * and matches a segment from 2.0 to 3.0, both ends inclusive. The segment must belong to the
     * loaded source, and a segment that overlaps the pending one is rejected unless it is the
     * pending one itself.
     */
    private boolean matchesPosition(PageInfo segment, int position, String currentSourceId) {
        float pos = position / 1000.0f;
        return (pendingSegment == null || segment.equals(pendingSegment) || !segment.getSegment().overlaps(pendingSegment.getSegment())) && segment.getTitle().equals(currentSourceId) && (pos >= segment.getStart() && pos <= segment.getEnd());
    }

    /**
     * Returns the first segment on the current page, in array order, whose minimum is at or after
     * the given segment's maximum. Returns null when there is no segment, no page or nothing
     * later.
     */
    private PageInfo findNextSegment(PageInfo segment) {
        if (segment != null && currentPage >= 0) {
            PageInfo[] pi = segmentsByPage.get(currentPage);
            if (pi != null) {
                int l = pi.length;
                for (int i = 0; i < l; i++) {
                    PageInfo s = pi[i];
                    if (s.getSegment().getMin().isAfterOrEqual(segment.getSegment().getMax())) {
                        return s;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Messages run on the Looper of the thread that constructed the binder. Each message checks
     * the player position and, while active, schedules the next one.
     */
    private class ProgressHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            long delay = 1000;
            if (isActive() && mediaPlayer != null) {
                int currentPosition = mediaPlayer.getCurrentPosition();
                // A position of zero or less means playback has not advanced yet, so it retries
                // one second later.
                if (currentPosition <= 0) {
                    progressHandler.sendEmptyMessageDelayed(0, 1000);
                    return;
                }
                PageInfo segment = findSegmentAt(currentPosition);
                // The position is outside every segment: pause, then playNext either plays the
                // following segment or reports the end of the page.
                if (segment == null) {
                    pause();
                    playNext();
                    return;
                } else {
                    // Compared by identity. A newly entered segment is announced once, and the
                    // next check comes one second later.
                    if (currentSegment != segment) {
                        notifyItemChanged(segment.getSegment());
                        currentSegment = segment;
                    } else if (currentSegment != null) {
                        // Same segment as before, so wait until its end but at least one second.
                        // With an end of 12.0 s at position 9500 ms the wait is 12000 - 9500 =
                        // 2500 ms; at 11500 ms the 500 ms result is raised to 1000.
                        delay = Math.max(1000, Math.round(currentSegment.getEnd() * 1000) - mediaPlayer.getCurrentPosition());
                    }
                }
                progressHandler.sendEmptyMessageDelayed(0, delay);
            }
        }
    }
}
