/*
 * Plays one audio clip with MediaPlayer after MediaCache has fetched it into a local cache file.
 * The constructor opens the clip's stream, sets flag 64 on the page host and requests the media.
 * onCacheReady sets the data source and prepares; onPrepared then starts playback and records
 * currentAudio. In mode 14 it also shows a popup controller whose seek bar and times refresh once
 * a second. Completion, errors, load failures and closePlayback all end in release, which notifies
 * callout listeners, removes the popup, releases the MediaPlayer, cancels the download and reports
 * onPlayStopped, so each clip needs a new AudioPlayer.
 */
package com.syteria.reader.ui.reading;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.qanzone.readercore.R;
import com.syteria.kernel.QzAudioInfo;
import com.syteria.reader.ui.reading.multicallout.MediaCache;
import com.syteria.reader.ui.reading.multicallout.QzMultiCalloutViewBrowser;

import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class AudioPlayer
        implements
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener,
        MediaCache.MediaCacheListener {

    /**
     * Callbacks to the owner; onPlayStopped is sent from release, so it follows completion,
     * errors, load failures and explicit closes alike.
     */
    public interface AudioPlaybackListener {
        void onPlayStarted();
        void onPlayPaused();
        void onPlayStopped();
    }

    /**
     * Ticks once a second while message 1 is queued: each handled message refreshes the progress
     * views and reposts itself, so the loop runs until release removes message 1.
     */
    private Handler progressHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                updateProgress();
                progressHandler.sendEmptyMessageDelayed(1, 1000);
            }
        }
    };

    private MediaPlayer mediaPlayer;

    private Activity activity;
    private AudioPlaybackListener listener;

    // Notified with the current audio when playback is released
    private List<QzMultiCalloutViewBrowser.AudioListener> calloutListeners;

    /**
     * Copied from audioInfo only once the clip is prepared, and cleared by release; getAudioInfo
     * and the release notices read this one, so they see null while the clip is still loading.
     */
    private QzAudioInfo currentAudio;
    private QzAudioInfo audioInfo;

    /**
     * True between onPrepared and release; gates play/pause toggling, progress updates and the
     * resume button.
     */
    private boolean prepared;

    private PopupWindow popupWindow;

    /**
     * Empty view placed over the audio's box inside readingView, used only as the anchor whose
     * screen position places the popup.
     */
    private View popupRoot;

    private View popupContent;

    private SeekBar seekBar;
    private TextView playTimeView;
    private TextView durationView;

    private TextView stateText;

    private ImageView playButton;

    /**
     * Formats millisecond positions; the UTC zone set in the constructor keeps the local offset
     * out, so 75000 ms prints as 01:15.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss");

    /**
     * 14 selects the popup controller; release sets it to -1 so later mode checks skip all popup
     * work.
     */
    private int mode;

    private ReadingView readingView;


    public AudioPlayer(Activity activity, QzAudioInfo audioInfo , ReadingFeature pageHost , int mode , AudioPlaybackListener listener, ReadingView readingView) {
        this.readingView = readingView;
        this.mode = mode;
        this.activity = activity;
        this.audioInfo = audioInfo;
        this.listener = listener;
        this.calloutListeners = new ArrayList<>();
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnCompletionListener(this);

        mediaPlayer.reset();

        // The stream is opened from the page by the audio path only when the caller didn't already
        // supply one.
        if (audioInfo.mAudioStream == null) {
            audioInfo.mAudioStream = pageHost.getPageDrawable().openStream(audioInfo.mAudioPath);
        }
        // Sets flag 64 on the page host; the manager's stop callback clears it again with
        // updateFlags(0, 64).
        pageHost.updateFlags(64, 0);
        // Playback continues asynchronously: MediaCache calls back onCacheReady, onProgress or
        // onLoadFailed on this object.
        MediaCache.getInstance().requestMedia(pageHost.getBook().getBookId(), audioInfo, activity, this);
    }

    /**
     * Builds the anchor and popup on the first call and reuses them after; each call places the
     * popup centred under box, at x = anchorX + (box width - content width) / 2 and y = anchorY +
     * box height, so a 300 px box with a 200 px controller puts it 50 px in from the box's left
     * edge.
     */
    private void showPopup(Rect box , Activity context){
        if(popupWindow == null){

            popupRoot = new View(activity);
            popupRoot.setX(box.left);
            popupRoot.setY(box.top);
            popupRoot.setLayoutParams(new FrameLayout.LayoutParams(
                    box.width(),
                    box.height()));
            readingView.addView(popupRoot);

            popupContent = View.inflate(context, R.layout.music_controller_bg , null);
            // Measuring with unspecified specs makes getMeasuredWidth the controller's natural
            // width for the centring math in showAtLocation.
            popupContent.measure(0, 0);

            seekBar = (SeekBar) popupContent.findViewById(R.id.music_seekbar);

            playTimeView = (TextView) popupContent.findViewById(R.id.musicplayer_view__playtime);
            durationView = (TextView) popupContent.findViewById(R.id.musicplayer_view__righttime);
            stateText = (TextView) popupContent.findViewById(R.id.music_text_state);
            playButton = (ImageView) popupContent.findViewById(R.id.btn_play_state);

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Seeks only when the finger lifts; progress units are milliseconds because
                    // onPrepared sets the max to the clip duration.
                    mediaPlayer.seekTo(seekBar.getProgress());
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }
            });

            // -2 is WRAP_CONTENT for both sides; the background drawable is what lets outside
            // touches dismiss the window.
            popupWindow = new PopupWindow(popupContent, -2, -2);
            popupWindow.setAnimationStyle(R.style.AnimationPreview);
            popupWindow.setFocusable(true); 
            popupWindow.setOutsideTouchable(true);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
        }

        int[] location = new int[2];
        popupRoot.getLocationOnScreen(location);

        popupWindow.showAtLocation(popupRoot, Gravity.NO_GRAVITY,
                location[0] + (box.width() - popupContent.getMeasuredWidth()) / 2,
                location[1] + box.height());
    }

    public View getAnchorView(){
        return null;
    }

    @Override
    public void onLoadFailed() {
        // A failed download still ends through release, so the listener gets onPlayStopped.
        Toast.makeText(activity, R.string.reading__media_loading_failed, Toast.LENGTH_LONG).show();
        release();
    }

    @Override
    public void onProgress(int progress) {
    }

    /**
     * prepare() is synchronous, so onPrepared fires from inside this call. On an exception it is
     * logged and the player is released, which reports the stop.
     */
    @Override
    public void onCacheReady() {
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(MediaCache.getInstance().getCachePath());
            mediaPlayer.setDataSource(fin.getFD());
            mediaPlayer.prepare();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            release();
        } catch (IOException e) {
            e.printStackTrace();
            release();
        } finally {
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        release();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        release();
        // Returning true marks the error handled, so MediaPlayer does not go on to call
        // onCompletion; release has already run.
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mediaPlayer.start();

        currentAudio = audioInfo;

        // mode 14 shows the popup controller over the audio's box
        if (mode == 14) {
            showPopup(this.currentAudio.mRectBox.toRect() , activity);

            // First progress tick comes after one second; setting the max to the duration makes
            // seek bar positions milliseconds.
            progressHandler.sendEmptyMessageDelayed(1, 1000);

            seekBar.setMax(mediaPlayer.getDuration());
        }

        listener.onPlayStarted();
        prepared = true;
        // popupWindow exists only in mode 14, so the button is refreshed only there.
        if (popupWindow != null){
            updatePlayButton();
        }
    }


    /**
     * Shared teardown for completion, error, load failure, closePlayback and releaseIfSameAudio.
     * Listeners receive currentAudio before it is nulled; the MediaPlayer is then released, so
     * this object cannot play again.
     */
    public void release() {

        for (QzMultiCalloutViewBrowser.AudioListener listener : calloutListeners){
            listener.onAudioInfo(currentAudio);
        }

        if (mode == 14) {
            if (popupWindow != null && popupWindow.isShowing()){
                popupWindow.dismiss();
            }
            if(popupRoot != null && popupRoot.getParent() != null){
                readingView.removeView(popupRoot);
            }
        }

        // Stops the one-second progress loop before the popup is dropped.
        progressHandler.removeMessages(1);

        popupWindow = null;
        mode = -1;
        currentAudio = null;
        audioInfo = null;
        prepared = false;
        mediaPlayer.release();

        MediaCache.getInstance().cancelDownload();

        listener.onPlayStopped();
    }

    /**
     * Null until onPrepared and again after release.
     */
    public QzAudioInfo getAudioInfo() {
        return currentAudio;
    }

    /**
     * Does nothing until prepared. Resuming re-shows the popup in mode 14; pausing dismisses it
     * and then refreshes the button.
     */
    public void togglePlayPause() {
        if (prepared) {
            if (!mediaPlayer.isPlaying()) {
                mediaPlayer.start();
                listener.onPlayStarted();
                if (mode == 14) {
                    showPopup(currentAudio.mRectBox.toRect(), activity);
                    updatePlayButton();
                }
            } else {
                mediaPlayer.pause();
                listener.onPlayPaused();
                if (mode == 14) {
                    if(popupWindow.isShowing()){
                        popupWindow.dismiss();
                        updatePlayButton();
                    }
                }
            }
        }
    }

    /**
     * Matches by mAudioPath and releases only a prepared player, so a clip still loading is left
     * alone.
     */
    public void releaseIfSameAudio(QzAudioInfo info) {
        if (currentAudio == null) {
            return;
        }
        if (info.mAudioPath.equals(currentAudio.mAudioPath)) {
            if (prepared) {
                release();
            }
        }
    }

    /**
     * A listener already in the list is ignored, so each one is notified once per release; the
     * asserts run only when assertions are enabled.
     */
    public void addCalloutListener(QzMultiCalloutViewBrowser.AudioListener audioListener) {
        assert (audioListener != null);

        if (calloutListeners.contains(audioListener)){
            return;
        }

        calloutListeners.add(audioListener);
    }

    public void removeCalloutListener(QzMultiCalloutViewBrowser.AudioListener audioListener) {
        assert (audioListener != null);

        calloutListeners.remove(audioListener);
    }

    /**
     * Always stops playback and returns false.
     */
    public boolean closePlayback(){
        release();

        return false;
    }


    /**
     * Reads position and duration on the UI thread; the ticks that call this are started only in
     * mode 14, where the seek bar and time views exist.
     */
    private void updateProgress() {
        if (prepared) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    seekBar.setProgress(mediaPlayer.getCurrentPosition());
                    String currentTime = timeFormat.format(mediaPlayer.getCurrentPosition());
                    playTimeView.setText(currentTime);
                    String durationTime = timeFormat.format(mediaPlayer.getDuration());
                    durationView.setText(durationTime);
                }
            });

        }
    }

    /**
     * Shows the current state and binds the click to the opposite action; each click handler calls
     * back here, so the button flips between pause and resume. Unlike togglePlayPause, these
     * clicks leave the popup open.
     */
    private void updatePlayButton(){
        if (mediaPlayer.isPlaying()) {
            playButton.setBackgroundResource(R.drawable.btn_musicplayer_pause_selector);
            stateText.setText("播放中");

            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mediaPlayer.pause();
                    listener.onPlayPaused();
                    updatePlayButton();
                }
            });
        }else {
            playButton.setBackgroundResource(R.drawable.btn_musicplayer_resume_selector);
            stateText.setText("暂停");

            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (prepared) {
                        mediaPlayer.start();
                        listener.onPlayStarted();
                        updatePlayButton();
                    }
                }
            });
        }
    }
}
