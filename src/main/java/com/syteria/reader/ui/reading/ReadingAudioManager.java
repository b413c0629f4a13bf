/*
 * Keeps one AudioPlayer for the reading page and routes play requests to it. A request for the
 * clip already prepared toggles pause; another clip releases the current player and starts a new
 * one. The player's stop callback clears the reference and flag 64; back presses and page size
 * changes end playback through release.
 */
package com.syteria.reader.ui.reading;

import android.widget.FrameLayout;

import com.syteria.core.app.ComponentHost;
import com.syteria.core.app.PageNode;
import com.syteria.kernel.QzAudioInfo;
import com.syteria.reader.domain.book.BookRange;
import com.syteria.reader.ui.reading.multicallout.QzMultiCalloutViewBrowser;

public class ReadingAudioManager
        extends PageNode
        implements ReadingEventListener {

    private ReadingFeature pageHost;
    private ReadingView readingView;
    private AudioPlayer player;

    // ========================== Interfaces ======================================================
    public interface  AudioControlListener{
        void onPlayStarted();
        void onPlayPaused();
        void onPlayStopped();
    }


    // ========================== Lifecycle =======================================================

    public ReadingAudioManager(ComponentHost host, ReadingFeature pageHost, ReadingView view) {
        super(host);
        this.pageHost = pageHost;
        this.readingView = view;
        this.pageHost.addEventListener(this);
    }

    @Override
    public void onPageSizeChanged(ReadingFeature host, int width, int height) {
        // feature flag 64 is set while a player is active
        if (!pageHost.hasFlag(64)){
            // Release runs the stop callback, which nulls player.
            if(player != null) player.release();
        }
    }

    public void play(QzAudioInfo info, int mode, final AudioControlListener listener) {
        if(player != null && player.getAudioInfo() != null){
            // The same clip, matched by path, toggles pause; a different clip releases the old
            // player first.
            if (info.mAudioPath.equals(player.getAudioInfo().mAudioPath)) {
                player.togglePlayPause();
                return;
            } else {
                player.release();
            }
        }
        createPlayer(info, mode , listener);
        if(player != null && player.getAnchorView() != null){
            readingView.addView(player.getAnchorView(), new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
    }


    /**
     * Wraps the caller's listener; the stop callback also drops the player reference and clears
     * flag 64, so the next play builds a new player.
     */
    private void createPlayer(QzAudioInfo info, int mode, final AudioControlListener listener) {
        player = new AudioPlayer(getActivity(),  info , pageHost, mode, new AudioPlayer.AudioPlaybackListener() {
            @Override
            public void onPlayStarted() {
                listener.onPlayStarted();
            }

            @Override
            public void onPlayPaused() {
                listener.onPlayPaused();
            }

            @Override
            public void onPlayStopped() {
                listener.onPlayStopped();

                player = null;
                pageHost.updateFlags(0, 64);
            }
        }, readingView);
    }

    /**
     * Requires a player; it releases only when the paths match and the clip has prepared.
     */
    public void stopIfPlaying(QzAudioInfo mAudioInfo){
        player.releaseIfSameAudio(mAudioInfo);
    }

    /**
     * Requires a player; listeners are registered on the current player only, so a new player
     * starts with none.
     */
    public void addCalloutListener(QzMultiCalloutViewBrowser.AudioListener listener){
        player.addCalloutListener(listener);
    }
    public void removeCalloutListener(QzMultiCalloutViewBrowser.AudioListener listener){
        player.removeCalloutListener(listener);
    }


    /**
     * Stops any playback, but closePlayback returns false, so the back press is still reported as
     * unhandled.
     */
    @Override
    protected boolean handleFallbackBack() {
        return getActiveChild();
    }

    public boolean getActiveChild() {
        if (player!=null) {
            return player.closePlayback();
        }
        return false;
    }

    @Override
    public void onTimeChanged(ReadingFeature ctx, long time) {
    }

    @Override
    public void onBrightnessChanged(ReadingFeature ctx, float brightness) {
    }

    @Override
    public void onRangeChanged(ReadingFeature ctx, BookRange oldRange, BookRange newRange) {
    }
}
