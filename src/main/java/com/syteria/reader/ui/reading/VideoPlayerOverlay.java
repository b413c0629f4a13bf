/*
 * Hosts a single video player over the reading view. playVideo creates a VideoPlayerView, adds it
 * full-size to the reading view and starts it, while a repeat request for the same video toggles
 * playback. The ZoomGestureHandler panel is enabled only while a player exists, and the taps and
 * zooms it reports go to the player. The playback listener shows a play icon while paused,
 * disables the page view while the player's controls are visible, and on dismissal removes the
 * views, clears the player and re-enables the pages. Back presses and page-size changes route to
 * the player's back handling.
 */
package com.syteria.reader.ui.reading;

import android.content.res.Configuration;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.qanzone.readercore.R;
import com.syteria.core.app.ComponentHost;
import com.syteria.kernel.QzVideoInfo;
import com.syteria.reader.domain.book.BookRange;
import com.syteria.reader.ui.general.ReaderBaseFrame;
import com.syteria.reader.ui.reading.gesture.ZoomGestureHandler;

public class VideoPlayerOverlay extends ReaderBaseFrame implements ZoomGestureHandler.ZoomListener {

    /**
     * videoPlayer is non-null from createVideoPlayer until the player's onDismiss clears it;
     * playIcon and playDrawable are built once and reused for every pause.
     */
    private final ReadingFeature readingContext;
    private final ReadingView readingView;
    
    private AbstractMediaController videoPlayer;
    
    private ZoomGestureHandler controlsPanel;
    
    private ImageView playIcon;
    private Drawable playDrawable;
    
    public VideoPlayerOverlay(ComponentHost host, ReadingFeature control, ReadingView readingView) {
        super(host);

        this.readingContext = control;
        this.readingView = readingView;

        controlsPanel = new ZoomGestureHandler(this);
        controlsPanel.setEnabled(false);
        
        readingContext.addEventListener(new ReadingEventListener() {

            @Override
            public void onRangeChanged(ReadingFeature control, BookRange from, BookRange to) {
            }

            // A page-size change stops the video unless flag 4 or 8 is set; onDismiss later passes
            // 12, those two bits together, to updateFlags.
            @Override
            public void onPageSizeChanged(ReadingFeature control, int width, int height) {
                if(!readingContext.hasFlag(4) && !readingContext.hasFlag(8))
                    stopVideo();
            }

            @Override
            public void onBrightnessChanged(ReadingFeature control, float brightness) {
            }

            @Override
            public void onTimeChanged(ReadingFeature control, long time) {                
            }
        });
        
        playIcon = new ImageView(getContext2());
        playDrawable = getResources().getDrawable(R.drawable.para_audio_play);
        playIcon.setImageDrawable(playDrawable);
        playIcon.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    }
    
    /**
     * The same video object, compared by reference, toggles play and pause; any other video first
     * goes through stopVideo. The new player's view fills the reading view and playback starts at
     * once.
     */
    public void playVideo(QzVideoInfo video, Rect bounds, VideoLifecycleListener lifecycle) {
        
        if (videoPlayer != null) {
            if (video == videoPlayer.getVideoInfo()) {
                videoPlayer.togglePlayback();
                return;
            }
            
            stopVideo();
        }
        
        controlsPanel.setEnabled(true);
        
        createVideoPlayer(video, bounds, lifecycle);
       
        if(videoPlayer != null) 
            readingView.addView(videoPlayer.getView(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        
        ((VideoPlayerView) videoPlayer).startPlayback();      
    }
    
    /**
     * Returns the player's back-press handling result, or false without a player; stopVideo and
     * onBackRequested both call it, so each call passes a back press to the player.
     */
    public boolean isVideoPlaying() {
        if(videoPlayer != null)
            return videoPlayer.handleBackPress();
        
        return false;
    }
    
    public ZoomGestureHandler getControlsPanel() {
        return controlsPanel;
    }
    
    public void stopVideo() {
        isVideoPlaying();
    }

    @Override
    protected boolean onBackRequested() {
        return isVideoPlaying();
    }

    protected boolean isPausable() {
        if(videoPlayer != null)
            return videoPlayer.isPausable();
        
        return false;
    }

    /**
     * Without a player this reports true, unlike the other queries, which report false.
     */
    protected boolean isFullscreen() {
        if(videoPlayer != null)
            return videoPlayer.isFullscreen();
        
        return true;
    }

    protected boolean isSeekable() {
        if(videoPlayer != null)
            return videoPlayer.isSeekable();
        
        return false;
    }

    protected void release() {
        if(videoPlayer != null)
            videoPlayer.release();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        if(videoPlayer != null) {
            videoPlayer.onConfigurationChanged(newConfig);
        }
        
    }

    @Override
    public boolean onTap(View target, PointF coord) {
        if(videoPlayer != null)
            return videoPlayer.onTap(target, coord);
        
        return false;
    }

    @Override
    public void onZoom(View target, PointF center, float scale) {
        if(videoPlayer != null)
            videoPlayer.onZoom(target, center, scale);
        
    }

    private void createVideoPlayer(final QzVideoInfo video, final Rect bounds, final VideoLifecycleListener lifecycle) {

        videoPlayer =  new VideoPlayerView(getActivity(), readingContext, video, bounds, new AbstractMediaController.PlaybackListener() {
            
            @Override
            public void onResume() {
                lifecycle.onPlay();
                // Objects of type 12 get no play icon; for others the icon is removed when
                // playback resumes.
                if (videoPlayer.getView() != null && video.mObjType != 12) {
                    readingView.removeView(playIcon);
                }
            }
            
            @Override
            public void onPause() {
                lifecycle.onPause();
                if (videoPlayer.getView() != null && video.mObjType != 12) {
                    // When the player is ready the icon is centred in the reading view; otherwise
                    // it is centred on the video's bounds, e.g. left 100, width 400 and an
                    // 80-pixel icon give x = 100 + (400 − 80) / 2 = 260.
                    if(videoPlayer.isReady()) {
                        playIcon.setX((readingView.getWidth() - playDrawable.getIntrinsicWidth())/2);
                        playIcon.setY((readingView.getHeight() - playDrawable.getIntrinsicHeight())/2);
                    }
                    else {
                        playIcon.setX(bounds.left + (bounds.width() - playDrawable.getIntrinsicWidth())/2);
                        playIcon.setY(bounds.top + (bounds.height() - playDrawable.getIntrinsicHeight())/2);
                    }
                    readingView.addView(playIcon);
                }
            }
            
            // Undoes playVideo: removes the icon if attached and the player view, clears the
            // player so the next playVideo builds a new one, disables the gesture panel, tells the
            // lifecycle listener, re-enables the page view and calls updateFlags(0, 12).
            @Override
            public void onDismiss() {

                if (playIcon.getParent() != null) {
                    readingView.removeView(playIcon);
                }
                readingView.removeView(videoPlayer.getView());

                videoPlayer = null;
                controlsPanel.setEnabled(false);
                
                lifecycle.onClose();
                
                readingView.getShowingPagesView().setEnabled(true);
                
                readingContext.updateFlags(0, 12);
            }

            // The page view is disabled while the player's controls are visible and enabled again
            // when they hide.
            @Override
            public void onToggle(boolean visible) {
                readingView.getShowingPagesView().setEnabled(!visible);
            }
            
        });
        videoPlayer.setController(this);
        videoPlayer.setCallback(new AbstractMediaController.VisibilityCallback() {

            // Only moves an icon that is already shown, detaching it and re-adding it at the new
            // position; with no icon attached nothing changes.
            @Override
            public void onFullscreenChanged(boolean fullscreen) {
                if(playIcon.getParent() != null) {
                    readingView.removeView(playIcon);

                    if(fullscreen) {
                        playIcon.setY((readingView.getWidth() - playDrawable.getIntrinsicWidth())/2);
                        playIcon.setX((readingView.getHeight() - playDrawable.getIntrinsicHeight())/2);
                    }
                    else {
                        playIcon.setX(bounds.left + (bounds.width() - playDrawable.getIntrinsicWidth())/2);
                        playIcon.setY(bounds.top + (bounds.height() - playDrawable.getIntrinsicHeight())/2);
                    }
                    readingView.addView(playIcon);
                }
                
            }
            
        });
    }

    public static interface VideoDismissListener {
        public void onDismiss();
    }
    
    public static interface VideoLifecycleListener {

        public void onClose();

        public void onPause();

        public void onPlay();
    }
    
    /**
     * Ignored for a null listener or with no player; the listener is set on the current player
     * only, so a player built by a later playVideo doesn't receive it.
     */
    public void setVideoDismissListener(VideoDismissListener listener) {
        if(listener == null)
            return;
        if(videoPlayer == null)
            return;
        
        videoPlayer.setControllerListener(listener);
    }

}
