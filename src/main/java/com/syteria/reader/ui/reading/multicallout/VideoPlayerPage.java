/*
 * Plays a book's video full screen in landscape from a file prepared by MediaCache. The
 * constructor creates the MediaPlayer, pauses the background player, forces landscape and builds
 * the views. startPlayback then waits for the surface and requests the media. onCacheReady and
 * onPrepared start playback, and a one-second handler tick refreshes and auto-hides the controls.
 * Completion, errors and load failure all call triggerBack, and handleFallbackBack then restores
 * the orientation, resumes the background player, reports the position through PlayerCallback and
 * releases the player.
 */
package com.syteria.reader.ui.reading.multicallout;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.qanzone.readercore.R;
import com.syteria.core.app.ComponentHost;
import com.syteria.core.app.PageNode;
import com.syteria.kernel.QzVideoInfo;
import com.syteria.reader.ReaderAppBase;
import com.syteria.reader.ui.reading.ReadingFeature;
import com.syteria.reader.ui.reading.multicallout.MediaCache.MediaCacheListener;

import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

//全屏播放的
public class VideoPlayerPage extends PageNode implements OnCompletionListener,
		OnErrorListener, OnPreparedListener, MediaCacheListener {

	private LayoutInflater inflater;

	private boolean prepared = false;
	private boolean pausedByUser = false;
	private final int progressMessage = 100; // handler中更新进度条提示
	/**
	 * Each progressMessage refreshes the controls and posts the next one a second later. The tick
	 * runs from onPrepared until enter removes pending messages.
	 */
	protected Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case progressMessage:
				getActiveChild();

				// 每隔1000ms更新一次播放进度
				handler.sendEmptyMessageDelayed(progressMessage, 1000);
				break;
			}
		}
	};
	private Activity activity3;
	private ReadingFeature controller2;
	private View rootView;

	public VideoPlayerPage(ComponentHost componentHost,PlayerCallback listener) {
		super(componentHost);
		activity3 = getActivity();
		this.listener = listener;

        playing = false;
        
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnErrorListener(this);
        player.setOnCompletionListener(this);
        
        inflater = LayoutInflater.from(activity3);
		controller2 = componentHost.getComponent(ReadingFeature.class);
		// The background player stays paused until handleFallbackBack resumes it.
		ReaderAppBase.getInstance2().getBackgroundPlayer().pause();
		//再次保存一下界面是否被旋转过了
		originalOrientation = activity3.getRequestedOrientation();
		
		if (activity3.getResources().getConfiguration().orientation!=Configuration.ORIENTATION_LANDSCAPE) {
			// rememberReturnPosition is called before each orientation change this page requests,
			// both here and when restoring.
			controller2.rememberReturnPosition();
			activity3.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		
		activate();
		
		// A tap resets the idle count and toggles playback, starting only once prepared, then
		// updates the icon. While pausedByUser is true, the tick neither refreshes nor hides the
		// controls.
		statusButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				exit();

				if (player.isPlaying()) {
					player.pause();
					pausedByUser = true;
				} else {
					if (prepared) {
						player.start();
						pausedByUser = false;
					}
				}
				deactivate();
			}
		});

		seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Seeks only when the drag ends. The bar's range is the duration in milliseconds,
				// set by each tick.
				player.seekTo(seekBar.getProgress());
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				exit();
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			}
		});

		sizeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				triggerBack();
			}
		});
		
	}

	// 更新进度条和播放时间
	protected void getActiveChild() {
		// Refreshes only after preparation, while not paused by the user and while the controls
		// are shown. Times are formatted as mm:ss in UTC so that a millisecond offset reads as
		// elapsed time; for example, position 75000 of 200000 shows 01:15 and -02:05.
		if (prepared && !pausedByUser) {
			if (controlsView.getVisibility() == View.VISIBLE) {
				seekBar.setMax(player.getDuration());
				seekBar.setProgress(player.getCurrentPosition());
				SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				playTimeView.setText(sdf.format(player.getCurrentPosition()));
				long postime = player.getDuration() - player.getCurrentPosition();
				leftTimeView.setText("-" + sdf.format(postime));
				// Each refresh counts one tick toward hiding the controls.
				dispatchPause();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getActivity().requestWindowFeature(Window.FEATURE_NO_TITLE);
		getActivity().getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
	}

	private ImageButton sizeButton;
	private View controlsView;
	private SurfaceView surfaceView;
	private ImageButton statusButton;
	private View scheduleView;
	private TextView playTimeView;
	private TextView leftTimeView;
	private SeekBar seekBar;
	private boolean playing;
	private android.media.MediaPlayer player;
	private QzVideoInfo videoInfo;
	private PlayerCallback listener;
	private int startPosition;
	private View loadView;
	private View loadingView;
	private TextView loadingMessage;
	private int originalOrientation;
	/**
	 * Counts ticks without interaction while the controls are visible. exit resets it, and
	 * dispatchPause hides the controls once it reaches 3.
	 */
	private int idleTicks = 0;

	private void activate() {
		// 对其进行初始化
		rootView = inflater.inflate(R.layout.general__full_screen_videoplayer_view, null);

		loadView = rootView
				.findViewById(R.id.general__videoplayer_view__load);
		loadingView = rootView
				.findViewById(R.id.general__videoplayer_view__loading);
		loadingMessage = (TextView) rootView
				.findViewById(R.id.general__videoplayer_view__loadingmsg);
		controlsView = rootView
				.findViewById(R.id.general__videoplayer_view__videocontroller);
		surfaceView = (SurfaceView) rootView
				.findViewById(R.id.general__videoplayer_view__videoview);
		surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		surfaceView.getHolder().setFormat(PixelFormat.OPAQUE);
		statusButton = (ImageButton) rootView
				.findViewById(R.id.general__videoplayer_view__statusicon);
		scheduleView = rootView
				.findViewById(R.id.general__videoplayer_view__playerschedule);
		playTimeView = (TextView) scheduleView
				.findViewById(R.id.general__videoplayer_view__playtime);
		leftTimeView = (TextView) scheduleView
				.findViewById(R.id.general__videoplayer_view__lefttime);
		seekBar = (SeekBar) scheduleView
				.findViewById(R.id.general__videoplayer_view__playerseekbar);
		sizeButton = (ImageButton) rootView
				.findViewById(R.id.general__videoplayer_view__sizechange);
		sizeButton.setImageResource(R.drawable.general__shared__voice_play_btn_minisize);

		playTimeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		leftTimeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);

		setContentView(rootView);
		// Tapping anywhere shows the controls again and restarts the idle count.
		rootView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				exit();
				controlsView.setVisibility(View.VISIBLE);
			}
		});
	}

	private void deactivate() {
		// The pause icon is shown while playing and the play icon otherwise.
		if (player.isPlaying()) {
			statusButton.setImageResource(R.drawable.general__shared__voice_play_btn_pause);
		} else {
			statusButton.setImageResource(R.drawable.general__shared__voice_play_btn_play);
		}
	}

	@Override
	public void onPrepared(MediaPlayer arg0) {
		exit();
		playing = true;
		prepared = true;
		loadingView.setVisibility(View.GONE);
		loadingMessage.setVisibility(View.GONE);
		// The position passed to startPlayback is applied right after starting, so playback
		// resumes where the caller left it.
		player.start();
		player.seekTo(startPosition);
		handler.sendEmptyMessageDelayed(progressMessage, 1000);
		deactivate();
	}
	
	@Override
	protected boolean handleFallbackBack() {
		// The saved request is restored whenever it was changed when the page opened.
		if(originalOrientation!=activity3.getRequestedOrientation()){
			controller2.rememberReturnPosition();//如果是已经颠倒过这里才需要旋转回去
			activity3.setRequestedOrientation(originalOrientation);
		}
		
		ReaderAppBase.getInstance2().getBackgroundPlayer().resume();
		if (listener != null) {
			// The current position is reported only while playing is still true. After completion,
			// an error, a load failure, or before preparation, 0 is reported.
			if(playing){
				listener.onPositionSaved(player.getCurrentPosition());
			}else{
				listener.onPositionSaved(0);
			}
		}
		controller2.updateFlags(0, 12);
		// Runs after the position is read, because the player cannot be queried once released. It
		// also cancels any download still running.
		enter();
		return false;
	}
	
	@Override
	public void onLoadFailed() {
		Toast.makeText(activity3, R.string.reading__media_loading_failed, Toast.LENGTH_LONG).show();
		playing = false;
		triggerBack();
	}

	// -----------------------在退出页面的时候需要做的处理-----------------------
	private void enter() {
		videoInfo = null;
		playing = false;
		handler.removeMessages(progressMessage);
		player.release();
		MediaCache.getInstance().cancelDownload();
	}

	@Override
	public void onCacheReady() {
		FileInputStream inputStream = null;
		// Any failure to open or prepare the cached file ends the page through onLoadFailed. The
		// stream is closed in finally because the player no longer needs the descriptor once
		// setDataSource returns.
		try {
			inputStream = new FileInputStream(MediaCache
					.getInstance().getCachePath());
			player.setDataSource(inputStream.getFD());
			player.prepare();
		} catch (Exception e) {
			e.printStackTrace();
			onLoadFailed();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onProgress(int value) {
		// Shows the whole-number percentage that MediaCache derives from bytes copied.
		loadingMessage.setText(value + "%");
	}

	@Override
	public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
		playing =false;
		
		triggerBack();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion and triggerBack runs once.
		return true;
	}

	@Override
	public void onCompletion(MediaPlayer arg0) {
		playing=false;
		triggerBack();
	}

	/**
	 * 开始播放
	 * 
	 * @param host
	 * @param position
	 * @param videoInfo
	 */
	public void startPlayback(final ComponentHost host, int position,
			QzVideoInfo videoInfo) {
		controller2.updateFlags(4, 0);
		controller2.updateFlags(8, 20);
		this.videoInfo = videoInfo;
		startPosition = position;

		// Media is requested only once the surface exists, so setDisplay gets a live holder. reset
		// clears any earlier data source before onCacheReady sets the new one. The book id
		// together with the video path names the cache file.
		surfaceView.getHolder().addCallback(new Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder arg0) {
				
				player.setDisplay(surfaceView.getHolder());
				player.reset();
				MediaCache.getInstance().requestMedia(
						host.getComponent(ReadingFeature.class).getBook().getBookId(), 
						VideoPlayerPage.this.videoInfo, activity3,
						VideoPlayerPage.this);
			}

			@Override
			public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2,
					int arg3) {

			}

			@Override
			public void surfaceDestroyed(SurfaceHolder arg0) {

			}
			
		});
		
		
	}

	// 退出时回传当前播放位置
	public static interface PlayerCallback {
		public void onPositionSaved(int position);
	}

	private void exit() {
		idleTicks = 0;
	}

	private void dispatchPause() {
		if (controlsView.getVisibility() == View.VISIBLE) {
			// The fade starts on the tick after the count reaches 3. From a reset, the counts go
			// 1, 2, 3 and the fourth tick hides the controls, about four seconds without
			// interaction.
			if (idleTicks >= 3) {
				controlsView.setAnimation(AnimationUtils.loadAnimation(
						activity3, R.anim.general__shared__alpha_dismiss));
				controlsView.setVisibility(View.INVISIBLE);
				idleTicks = 0;
			} else {
				idleTicks += 1;
			}
		}
	}

}
