/*
 * Plays paragraph audio items, each a time range inside a media source, and keeps the reading UI
 * and the listeners in step. load has to run first, since the reading UI, the context and the
 * audio-focus objects come from it. playItemById finds an item, and playItem asks MediaCache for
 * its source. Once the cache is ready, it either seeks within the source already prepared or
 * resets the MediaPlayer and prepares the cached file. While PREPARING or PLAYING,
 * ParaProgressHandler polls the position and announces item changes. When the position leaves
 * every item, it pauses and reports the last item id.
 */
package com.syteria.reader.domain.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.Message;

import com.syteria.core.app.ComponentHost;
import com.syteria.core.app.ManagedContextWrapper;
import com.syteria.kernel.QzAudioInfo;
import com.syteria.reader.ui.reading.ReadingFeature;
import com.syteria.reader.ui.reading.multicallout.MediaCache;
import com.syteria.reader.ui.reading.paraaudios.ParaAudioItem;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ParaAudioPlayer extends Binder {
	private static ParaAudioPlayer instance;
	/**
	 * Group of the loaded items, passed to MediaCache; -1 when none is loaded. A different group
	 * in load replaces the old list.
	 */
	private long currentGroupId = -1;
	/**
	 * Id of the item last requested or matched. It is reported to listeners when playback runs
	 * past the items or completes.
	 */
	private int currentItemId = -1;
	private AudioManager audioManager = null;
	private AudioManager.OnAudioFocusChangeListener focusListener = null;

	public static ParaAudioPlayer getInstance() {
		if (instance == null) {
			instance = new ParaAudioPlayer();
		}
		return instance;
	}

	private ReadingFeature readingUi;
	private Context context;

	/**
	 * Any non-empty list replaces the loaded items. The focus listener pauses the reading UI's
	 * audio on a permanent focus loss and ignores other focus changes. audioManager and
	 * focusListener are created once and kept across calls.
	 */
	public void load(List<ParaAudioItem> paraAudios, long groudId, Context context) {
		this.context = context;
		ComponentHost hostContext = ManagedContextWrapper.findHostContext(context);
		readingUi = hostContext.getComponent(ReadingFeature.class);
		if (paraAudios != null && paraAudios.size() > 0) {
			if (currentGroupId != groudId) {
				this.items.clear();
				currentGroupId = groudId;
			}
			this.items = paraAudios;
			if (audioManager == null) {
				audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			}
			if (focusListener == null) {
				focusListener = new AudioManager.OnAudioFocusChangeListener() {
					@Override
					public void onAudioFocusChange(int focusChange) {
						switch (focusChange) {
							case AudioManager.AUDIOFOCUS_LOSS:
								readingUi.pauseAudio();
								break;
						}
					}
				};
			}
		}
	}

	/**
	 * Searches the list passed in, not the loaded one, and plays the first item with the given id.
	 * With no match, playback stops and the state returns to IDLE, which also ends the progress
	 * loop.
	 */
	public void playItemById(List<ParaAudioItem> paraAudios, int id) {
		if (paraAudios == null || paraAudios.isEmpty()) {
			return;
		}
		ParaAudioItem current = null;
		for (int i = 0; i < paraAudios.size(); i++) {
			if (paraAudios.get(i).getId() == id) {
				current = paraAudios.get(i);
				break;
			}
		}
		if (current != null) {
			// 找到之后缓存当前索引
			playItem(current);
			currentItemId = id;
		} else {
			// 没有找到
			if (mediaPlayer != null) {
				// Only stopped, not released, so the same player object is reused by the next
				// playItem.
				mediaPlayer.stop();
			}
			currentItem = null;
			currentSourceId = "";
			currentItemId = -1;
			setState(ParaPlaybackState.IDLE);
		}
	}

	private MediaPlayer mediaPlayer;
	private ParaPlaybackState state = ParaPlaybackState.IDLE;

	/**
	 * Text of the item whose source finished preparing; it is set only in onPrepared.
	 */
	private String currentSourceId = "";
	private ParaProgressHandler progressHandler = new ParaProgressHandler();

	/**
	 * Items searched by findItemAt, in list order.
	 */
	private List<ParaAudioItem> items = new ArrayList<ParaAudioItem>();

	private LinkedList<ParaAudioListener> listeners = new LinkedList<ParaAudioPlayer.ParaAudioListener>();

	public enum ParaPlaybackState {
		IDLE, PREPARING, PLAYING, PAUSE
	}

	/**
	 * A non-positive position ends polling here rather than retrying; the next seek completion or
	 * active state change starts it again.
	 */
	private class ParaProgressHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (isActive() && mediaPlayer != null) {
				long delay = 1000l;
				int currentPosition = mediaPlayer.getCurrentPosition();
				if (currentPosition <= 0) {
					return;
				}
				ParaAudioItem item = findItemAt(currentPosition);
				// The position is outside every item: pause, then playNext goes IDLE and reports
				// currentItemId.
				if (item == null) {
					pause();
					playNext();
					return;
				} else {
					// A new item, compared by identity: record its id, notify once, and check
					// again after one second.
					if (currentItem != item) {
						currentItemId = item.getId();
						notifyItemChanged(item);
						currentItem = item;
					} else if (currentItem != null) {
						// End times are compared with getCurrentPosition directly, so they are
						// milliseconds. An end of 8000 at position 6500 waits 1500 ms, and
						// anything under 1000 is raised to 1000.
						delay = Math.max(1000, Math.round(currentItem.getEndTime()) - mediaPlayer.getCurrentPosition());
					}
				}
				progressHandler.sendEmptyMessageDelayed(0, delay);
			}
		}
	}

	public interface ParaAudioListener {
		/**
		 * Receives currentItemId when playback runs past the matched items or the source
		 * completes.
		 */
		void onItemIdChanged(int findItemId);

		void onStateChanged(ParaPlaybackState state);

		void onItemChanged(ParaAudioItem item);
	}

	private ParaAudioPlayer() {
	}

	/**
	 * Ignores repeated states. Entering PREPARING or PLAYING sends one immediate poll; entering
	 * PAUSE or IDLE removes the queued polls.
	 */
	private void setState(ParaPlaybackState state) {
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

	private void notifyItemIdChanged(int findItemId) {
		synchronized (this) {
			for (ParaAudioListener i : listeners) {
				i.onItemIdChanged(findItemId);
			}
		}
	}

	private void notifyStateChanged(ParaPlaybackState state) {
		synchronized (this) {
			for (ParaAudioListener i : listeners) {
				i.onStateChanged(state);
			}
		}
	}

	private void notifyItemChanged(ParaAudioItem item) {
		synchronized (this) {
			for (ParaAudioListener i : listeners) {
				i.onItemChanged(item);
			}
		}
	}

	/**
	 * Releases the player and clears the group, the items, the current item and the listeners.
	 * Listeners are removed after setState(IDLE), so they still receive that change. Any
	 * MediaCache download in progress is cancelled.
	 */
	public void release() {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		mediaPlayer = null;
		currentGroupId = -1;
		currentItem = null;
		currentSourceId = "";
		items.clear();
		currentItemId = -1;
		setState(ParaPlaybackState.IDLE);
		listeners.clear();
		MediaCache.getInstance().cancelDownload();
	}

	/**
	 * Besides pausing the player, this passes 0x10 to updateFlags in the opposite position from
	 * resume, and gives up audio focus.
	 */
	public void pause() {
		if (isActive()) {
			boolean playing = state == ParaPlaybackState.PLAYING;
			setState(ParaPlaybackState.PAUSE);
			if (playing) {
				mediaPlayer.pause();
			}
			readingUi.updateFlags(0, 0x10);
			if (audioManager != null && focusListener != null) {
				audioManager.abandonAudioFocus(focusListener);
			}
		}
	}

	public void addListener(ParaAudioListener listener) {
		synchronized (this) {
			listeners.add(listener);
		}
	}

	/**
	 * Removes the first entry identical to the listener. The loop breaks straight after the
	 * removal, so iteration never continues over the modified list.
	 */
	public void removeListener(ParaAudioListener listener) {
		synchronized (this) {
			for (ParaAudioListener l : listeners) {
				if (l == listener) {
					listeners.remove(listener);
					break;
				}
			}
		}
	}

	/**
	 * Acts only from PAUSE with an existing player. It restores the 0x10 flag and audio focus
	 * before restarting playback.
	 */
	public void resume() {
		if (state == ParaPlaybackState.PAUSE) {
			if (mediaPlayer != null) {
				readingUi.updateFlags(0x10, 0);
				audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
				mediaPlayer.start();
				setState(ParaPlaybackState.PLAYING);
			}
		}
	}

	public boolean isActive() {
		return state == ParaPlaybackState.PREPARING || state == ParaPlaybackState.PLAYING;
	}

	/**
	 * Does not start another item itself; it only goes IDLE and reports currentItemId to the
	 * listeners.
	 */
	private void playNext() {
		setState(ParaPlaybackState.IDLE);
		notifyItemIdChanged(currentItemId);
	}

	/**
	 * A stream is opened from the page drawable only when the item's source differs from the one
	 * already prepared; otherwise info carries just the path. The playback work happens in
	 * onCacheReady, after MediaCache has the media at getCachePath.
	 */
	private void playItem(final ParaAudioItem item) {
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
		}
		QzAudioInfo info = new QzAudioInfo();
		info.mAudioPath = item.getText();
		if (!currentSourceId.equals(item.getText()))
			info.mAudioStream = readingUi.getPageDrawable().openStream(item.getText());
		MediaCache.getInstance().requestMedia(currentGroupId, info, context, new MediaCache.MediaCacheListener() {
			@Override
			public void onProgress(int bytesLoaded) {
			}

			@Override
			public void onCacheReady() {
				readingUi.updateFlags(0x10, 0);
				audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
						AudioManager.AUDIOFOCUS_GAIN);
				if (currentSourceId.equals(item.getText())) {
					if (state == ParaPlaybackState.PLAYING) {
						int startTime = Math.round(item.getStartTime());
						// A start time of 0 is sent as 1 ms. Every seek in this method does the
						// same.
						startTime = startTime == 0 ? 1 : startTime;
						mediaPlayer.seekTo(startTime);
						return;
					}
					if (state == ParaPlaybackState.PAUSE) {
						setState(ParaPlaybackState.PLAYING);
						mediaPlayer.start();
						int startTime = Math.round(item.getStartTime());
						startTime = startTime == 0 ? 1 : startTime;
						mediaPlayer.seekTo(startTime);
						return;
					}
				}
				// Different source, or IDLE or PREPARING: reset and prepare the cached file from
				// scratch.
				mediaPlayer.reset();
				setState(ParaPlaybackState.PREPARING);
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
					@Override
					public void onSeekComplete(MediaPlayer mediaPlayer) {
						// Drops any queued poll before polling at the new position, so a seek does
						// not leave two loops running.
						progressHandler.removeCallbacksAndMessages(null);
						progressHandler.sendEmptyMessage(0);
					}
				});
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mediaPlayer) {
						playNext();
					}
				});
				try {
					// The stream is closed once setDataSource has taken its descriptor.
					FileInputStream input = new FileInputStream(MediaCache.getInstance().getCachePath());
					try {
						mediaPlayer.setDataSource(input.getFD());
					} finally {
						input.close();
					}
					mediaPlayer.prepareAsync();
					mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer player) {
							currentSourceId = item.getText();
							int startTime = Math.round(item.getStartTime());
							startTime = startTime == 0 ? 1 : startTime;
							// pause during preparation left PAUSE, so the player is only
							// positioned and not started; resume starts it later.
							if (state == ParaPlaybackState.PAUSE) {
								mediaPlayer.seekTo(startTime);
								return;
							}
							setState(ParaPlaybackState.PLAYING);
							mediaPlayer.start();
							mediaPlayer.seekTo(startTime);
						}
					});
				} catch (Exception e) {
					setState(ParaPlaybackState.IDLE);
				}
			}

			@Override
			public void onLoadFailed() {
				// A failed cache load releases everything, listeners included.
				release();
			}
		});
	}

	/**
	 * Item the progress loop last matched, compared by identity.
	 */
	private ParaAudioItem currentItem;

	private ParaAudioItem findItemAt(int position) {
		for (int i = 0; i < items.size(); i++) {
			ParaAudioItem item = items.get(i);
			if (matchesPosition(item, position, currentSourceId)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Returns the matched item while PREPARING, PLAYING or PAUSE with a live player, and null
	 * otherwise.
	 */
	public ParaAudioItem getPlayingItem() {
		if (currentItem != null && mediaPlayer != null
				&& (state == ParaPlaybackState.PAUSE || isActive()))
			return currentItem;
		return null;
	}

	/**
	 * Start is inclusive and end exclusive, in milliseconds. For an item from 2000 to 5000,
	 * position 5000 no longer matches, so the loop moves on.
	 */
	private boolean matchesPosition(ParaAudioItem item, int position, String sourceId) {
		return item.getText().equals(sourceId) && (position >= item.getStartTime() && position < item.getEndTime());
	}
}
