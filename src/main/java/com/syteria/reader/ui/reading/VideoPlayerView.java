/*
 * Plays a video embedded in a reading page on a SurfaceView, either inline at the page bounds or
 * fullscreen, rotating the activity to landscape when needed. The constructor builds the views
 * through initViews, and the play button starts playback through startPlayback, from a local
 * stream or a network URL, directly or through the proxy cache. MediaPlayer callbacks set
 * prepared2, ready2 and paused, while the inherited ready flag holds the fullscreen state that
 * toggleFullscreen flips and layoutForMode follows. The mObjType values 11, 12 and 13 each change
 * tap, back, completion or controller behaviour.
 */
package com.syteria.reader.ui.reading;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.Toast;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.qanzone.readercore.R;
import com.syteria.core.app.ManagedActivity;
import com.syteria.core.ui.DensityUtil;
import com.syteria.core.ui.MediaController;
import com.syteria.kernel.QzVideoInfo;
import com.syteria.reader.ReaderApp;
import com.syteria.reader.common.proxy.ProxyCache;
import com.syteria.reader.ui.reading.gesture.ZoomGestureHandler;
import com.syteria.util.CommonUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class VideoPlayerView extends AbstractMediaController {
	private SurfaceView videoSurface;
	private View controllerView;
	private View scheduleView;
	private View netTieView;
	private View netTieIconView;

	private TextView playTimeText;
	private TextView leftTimeText;
	private TextView loadingMsgText;

	private SeekBar seekBar;

	private ImageButton statusButton;
	private ImageButton sizeButton;
	private ImageButton downloadButton;

	private View loadView;
	private View rootView;
	private View loadingView;

	/**
	 * True once onPrepared ran; the play button uses it to tell resuming from a first start.
	 */
	private boolean prepared2 = false;
	/**
	 * Set when the user pauses; it stops progress updates and keeps relayouts from restarting
	 * playback.
	 */
	private boolean paused = false;
	/**
	 * Set on prepare and cleared before a proxy replay; toggleFullscreen does nothing until it is
	 * true.
	 */
	private boolean ready2 = false;

	/**
	 * Counts progress ticks since the last user interaction, used to auto-hide the controller.
	 */
	private int idleCounter = 0;
	/**
	 * Accumulated pinch scale; it is never reset here, so it carries across fullscreen toggles.
	 */
	private float scale = 1;

	private DisplayMetrics displayMetrics;
	private final LayoutInflater inflater;
	/**
	 * Orientation at construction, restored when leaving fullscreen.
	 */
	private final int initialOrientation;
	private MediaController mediaController;

	private RelativeLayout deleteDialogLayout;
	private RelativeLayout downloadProgressLayout;
	private TextView downloadMsgText;
	private Activity activity2;

	private RelativeLayout downloadStateLayout;
	/**
	 * Remembers that onPrepared found too little room for the time bar, so inline layout keeps it
	 * hidden after fullscreen showed it.
	 */
	private boolean scheduleHidden = false;

	public VideoPlayerView(Activity context, final ReadingFeature readingContext, QzVideoInfo videoInfo, Rect bound, PlaybackListener listener) {
		super(context, readingContext, videoInfo, bound, listener);
		this.videoInfo = videoInfo;
		this.activity2 = context;
		inflater = LayoutInflater.from(context);

		displayMetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(displayMetrics);

		initialOrientation = context.getResources().getConfiguration().orientation;

		// Views must exist before the media controller is pointed at getView, which returns the
		// inflated root.
		initViews(new RectF(this.getBounds()));

		// Enabled only while in fullscreen
		mediaController = new MediaController();
	    mediaController.addGesture(new ZoomGestureHandler(this));
		mediaController.setTargetView(getView());
		mediaController.setEnabled(false);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Both flags are set before super.onPrepared so code it reaches already sees a prepared
		// player.
		ready2 = true;
		prepared2 = true;
		super.onPrepared(mp);

		loadingView.setVisibility(View.GONE);
		loadingMsgText.setVisibility(View.GONE);
		// The surface is attached only after preparing; start follows at once, so prepared video
		// autoplays.
		getPlayer().setDisplay(videoSurface.getHolder());
		getPlayer().start();

		// Type 13 goes straight to fullscreen once prepared.
		if (videoInfo.mObjType == 13) {
			resetIdleCounter();
			toggleFullscreen();
		}

		// Schedules the first progress update one second later through message 1.
		this.progressHandler.sendEmptyMessageDelayed(1, 1000);

		updatePlayButton();
		// Each button width includes 24dip of spacing, like the time text space below.
		int btnPlayWidth = activity.getResources().getDrawable(R.drawable.general__shared__voice_play_btn_max).getIntrinsicWidth();
		btnPlayWidth += DensityUtil.dip2px(activity, 24);
		int btnStopWidth = activity.getResources().getDrawable(R.drawable.general__shared__voice_play_btn_pause).getIntrinsicWidth();
		btnStopWidth += DensityUtil.dip2px(activity, 24);

		int textSpace = playTimeText.getMeasuredWidth() + leftTimeText.getMeasuredWidth();
		textSpace += DensityUtil.dip2px(activity, 24);
		int thumbWidth = activity.getResources().getDrawable(R.drawable.general__shared__seek_bar_thumb).getIntrinsicWidth();

		//控制 时间条 和拖动条
		if (this.getBounds().width() - btnStopWidth - btnPlayWidth - textSpace < (thumbWidth * 3)) {
			scheduleView.setVisibility(View.INVISIBLE);
			scheduleHidden = true;
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Type 12 stays as it is when playback ends.
		if (videoInfo.mObjType == 12) {
			return;
		}
		// In fullscreen the view first leaves it; with a controllerListener set, toggleFullscreen
		// already releases, so return here avoids a second release.
		if (ready) {
			if (controllerListener != null) {
				toggleFullscreen();
				return;
			}
			toggleFullscreen();
		}
		release();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e("onError", "what == " + what);
		release();

		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	@Override
	protected void updateProgress() {
		// Updates run only while prepared, unpaused and with the controller visible, so hidden
		// controls also stop the idle countdown.
		if (prepared2 && paused == false && controllerView.getVisibility() == View.VISIBLE) {
			// Progress is a percentage of duration, e.g. 30000 ms of 120000 ms gives 25.
			int progress = getPlayer().getCurrentPosition() * 100 / getPlayer().getDuration();
			seekBar.setProgress(progress);

			SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
			// Positions are durations, not wall-clock times
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			// With UTC, 75000 ms formats as 01:15; the right label shows remaining time with a
			// leading minus.
			playTimeText.setText(sdf.format(getPlayer().getCurrentPosition()));
			leftTimeText.setText("-" + sdf.format((long) (getPlayer().getDuration() - getPlayer().getCurrentPosition())));

			tickIdleCounter();
		}
	}

	@Override
	public View getView() {
		return rootView;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Only fullscreen rescales the surface to the new screen size; inline size follows the
		// page bounds.
		if (!ready) return;
		fitVideoToScreen();
	}

	@Override
	public boolean isSeekable() {
		// Reports whether the player is fullscreen and the controller is visible; onTap uses this
		// to pick showing or hiding the activity's controls.
		return ready && controllerView.getVisibility() == View.VISIBLE;
	}

	@Override
	public boolean isPausable() {
		// In fullscreen this resets the idle count, syncs the seek bar and shows the controller;
		// it returns false when not fullscreen.
		if (ready) {
			resetIdleCounter();

			int progress = getPlayer().getCurrentPosition() * 100 / getPlayer().getDuration();
			seekBar.setProgress(progress);

			controllerView.setVisibility(View.VISIBLE);

			return true;
		}
		return false;
	}

	@Override
	public boolean isFullscreen() {
		// In fullscreen this hides the controller and returns true, otherwise it does nothing and
		// returns false.
		if (ready) {
			resetIdleCounter();
			controllerView.setVisibility(View.INVISIBLE);
			return true;
		}
		return false;
	}

	@Override
	public boolean handleBackPress() {
		// Type 12 releases and leaves the back press unconsumed, while type 13 releases and
		// consumes it.
		if (videoInfo.mObjType == 12) {
			release();
			return false;
		}
		if (videoInfo.mObjType == 13) {
			release();
			return true;
		}

		// Back in fullscreen only leaves fullscreen.
		if (ready) {
			toggleFullscreen();
			return true;
		}
		return super.handleBackPress();
	}

	@Override
	public void onZoom(View view, PointF middle, float scaleFactor) {
		// Pinch factors multiply, e.g. 1.3 twice gives 1.69, which passes 1.5 and enters
		// fullscreen; leaving then needs the product to fall below 0.75.
		scale *= scaleFactor;

		if (scale > 1.5 && !ready) {
			toggleFullscreen();
		} else if (scale < 0.75 && ready) {
			toggleFullscreen();
		}
	}

	@Override
	public boolean onTap(View view, PointF coordinate) {
		// A tap on a type-12 (full-page) video toggles the reading menu and is consumed.
		if (videoInfo.mObjType == 12) {
			settings.activate();
			return true;
		}
		// In fullscreen any tap is consumed and flips the activity controls.
		if (ready) {
			if (!isSeekable()) {
				((ManagedActivity) activity).showControls();
			} else {
				((ManagedActivity) activity).hideControls();
			}
			return true;
		}
		// Inline, only taps inside the video bounds are handled; others return false so the page
		// receives them.
		if (getBounds().contains((int) coordinate.x, (int) coordinate.y)) {
			if (ready2) {
				if (videoInfo.mObjType == 13) {
					resetIdleCounter();
					toggleFullscreen();
					return true;
				}

				if (controllerView.getVisibility() == View.VISIBLE) {
					controllerView.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.general__shared__alpha_dismiss));
					controllerView.setVisibility(View.INVISIBLE);
				} else {
					// For types 11 and 12 a tap never reshows the hidden controller and is left
					// unconsumed.
					if(videoInfo.mObjType == 11 || videoInfo.mObjType == 12)
						return false;
					resetIdleCounter();
					controllerView.setVisibility(View.VISIBLE);
				}
			}
			// Taps inside the bounds are consumed even before preparing.
			return true;
		}
		return false;
	}

	@Override
	public void onCacheProgress(File cacheFile, String url, final int percentsAvailable) {
		// Cache progress fills the seek bar's secondary track; at 100% the progress panel gives
		// way to the download button showing the delete icon.
		seekBar.setSecondaryProgress(percentsAvailable);
		downloadMsgText.setText(percentsAvailable + "%");
		if(percentsAvailable >= 100) {
			downloadProgressLayout.setVisibility(View.INVISIBLE);
			updateDownloadButton();
			downloadButton.setVisibility(View.VISIBLE);
		}
		Log.d("xmf", String.format("onCacheAvailable. percents: %d, file: %s, url: %s", percentsAvailable, cacheFile, url));
	}

	/**
	 * Inflates the layout, looks up every view, wires the button and seek listeners, then applies
	 * per-type controller visibility and the inline layout; ready is still false here, so
	 * layoutForMode takes the inline branch.
	 */
	private void initViews(RectF bound) {
		rootView = inflater.inflate(R.layout.general__videoplayer_view, null);

		netTieView = rootView.findViewById(R.id.general__videoplayer_view__netTie);
		netTieIconView = rootView.findViewById(R.id.general__videoplayer_view__netTie_icon);
		loadView = rootView.findViewById(R.id.general__videoplayer_view__load);
		loadingView = rootView.findViewById(R.id.general__videoplayer_view__loading);
		loadingMsgText = (TextView) rootView.findViewById(R.id.general__videoplayer_view__loadingmsg);
		controllerView = rootView.findViewById(R.id.general__videoplayer_view__videocontroller);
		videoSurface = (SurfaceView)rootView.findViewById(R.id.general__videoplayer_view__videoview);
		// Push buffers are the surface type MediaPlayer video output required on older Android
		// versions.
		videoSurface.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		statusButton = (ImageButton)rootView.findViewById(R.id.general__videoplayer_view__statusicon);
		statusButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				resetIdleCounter();

				// Pausing notifies the playback listener, and a second press either resumes a
				// prepared player or, before preparing, starts loading through startPlayback.
				if(getPlayer().isPlaying()) {
					getPlayer().pause();
					paused = true;
					playbackListener.onPause();
				} else {
					if(prepared2) { // resuming
						getPlayer().start();

						playbackListener.onResume();

						paused = false;
					} else { // first run
						startPlayback();
					}
				}

				updatePlayButton();
			}
		});

		sizeButton = (ImageButton)rootView.findViewById(R.id.general__videoplayer_view__sizechange);
		sizeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// For type 13 the size button closes the player instead of toggling fullscreen.
				if (videoInfo.mObjType == 13) {
					release();
					return;
				}
				resetIdleCounter();
				toggleFullscreen();
			}
		});

		scheduleView = (View)rootView.findViewById(R.id.general__videoplayer_view__playerschedule);
		playTimeText = (TextView) scheduleView.findViewById(R.id.general__videoplayer_view__playtime);
		leftTimeText = (TextView) scheduleView.findViewById(R.id.general__videoplayer_view__lefttime);

		seekBar = (SeekBar)scheduleView.findViewById(R.id.general__videoplayer_view__playerseekbar);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Converts the percentage back to milliseconds, e.g. 25% of 120000 ms seeks to
				// 30000 ms; seeking happens only on release, not while dragging.
				int position = getPlayer().getDuration() * seekBar.getProgress() / 100;
				getPlayer().seekTo(position);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				resetIdleCounter();
			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
		});

		deleteDialogLayout = (RelativeLayout) rootView.findViewById(R.id.general__videoplayer_view__deletedig);
		deleteDialogLayout.findViewById(R.id.general__videoplayer_view__deletecancel).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				deleteDialogLayout.setVisibility(View.GONE);
			}
		});

		deleteDialogLayout.findViewById(R.id.general__videoplayer_view__deleteok).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				deleteDialogLayout.setVisibility(View.GONE);
				// The cache file is looked up before release, and the player is released before
				// the file is deleted.
				ProxyCache cache = ReaderApp.getReaderComponent(activity);
				File file = cache.getCacheFile(videoInfo.mVideoPath);
				release();
				try {
					if (file.exists()) {
						file.delete();

					}
				} catch (Exception e) {
					Log.i("x", "delete cache error : " + e.getMessage());
				}

			}
		});

		downloadButton = (ImageButton) rootView.findViewById(R.id.general__videoplayer_view__download);
		downloadButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// A cached video offers deletion, otherwise the press starts caching.
				if (isCached()) {
					deleteDialogLayout.setVisibility(View.VISIBLE);
				} else {
					downloadButton.setVisibility(View.INVISIBLE);
					ProxyCache cache = ReaderApp.getReaderComponent(activity);
					String url = videoInfo.mVideoPath;
					url = cache.getProxyUrl(url);
					Log.d("xmf", "Use proxy url " + url + " instead of original url " + videoInfo.mVideoPath);
					downloadProgressLayout.setVisibility(View.VISIBLE);
					// Registers this view before replaying through the proxy so onCacheProgress
					// receives download updates.
					cache.registerCacheListener(VideoPlayerView.this, videoInfo.mVideoPath);

					// The player is stopped and reset and all three flags cleared, so the proxy
					// replay goes through onPrepared again as a fresh start.
					if (getPlayer() != null) {
						getPlayer().stop();
						getPlayer().reset();
						ready2 = false;
						prepared2 = false;
						paused = false;
						play(true, url);
					}
				}

			}
		});

		downloadProgressLayout = (RelativeLayout) rootView.findViewById(R.id.general__videoplayer_view__downloadprogress);
		downloadMsgText = (TextView) downloadProgressLayout.findViewById(R.id.general__videoplayer_view__downloadloadingmsg);

		downloadStateLayout = (RelativeLayout) rootView.findViewById(R.id.general__videoplayer_view__downloadstate);


		// Must follow the view lookups because both read controllerView and the other views found
		// above.
		hideControllerForType();

		// Initial layout, i.e. not fullscreen
		layoutForMode();
	}

	private void updateDownloadButton() {
		// isCached also fills the secondary progress to 100 when the file is cached.
		if (!isCached()) {
			downloadButton.setImageResource(R.drawable.video_download);
		} else {
			downloadButton.setImageResource(R.drawable.video_download_delete);
		}
	}

	private void updatePlayButton() {
		if(getPlayer().isPlaying()) statusButton.setImageResource(R.drawable.general__shared__voice_play_btn_pause);
		else statusButton.setImageResource(R.drawable.general__shared__voice_play_btn_play);
	}

	private void toggleFullscreen() {
		// Does nothing until the video is prepared.
		if(ready2) {
			ready = !ready;

			// The callback hears the new state before the orientation and layout change.
			if (callback != null) callback.onFullscreenChanged(ready);

			if (ready)
			{
				// Entering fullscreen rotates only when the view started outside landscape, saving
				// the reading position first.
				if(initialOrientation != Configuration.ORIENTATION_LANDSCAPE)
				{
					settings.rememberReturnPosition();
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
			}
			else
			{	
				// On leaving, the orientation captured at construction is restored only if the
				// screen now differs from it.
				if(activity.getResources().getConfiguration().orientation != initialOrientation)
				{
					settings.rememberReturnPosition();
					if(initialOrientation == Configuration.ORIENTATION_LANDSCAPE)
						activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					else
						activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}

				// With a controllerListener set, leaving fullscreen dismisses it and releases the
				// player after updating layout and controller.
				if (controllerListener != null) {
					controllerListener.onDismiss();
					layoutForMode();
					updateMediaController();
					release();
					return;
				}
			}

			layoutForMode();
			updateMediaController();
		}
	}

	private void updateMediaController() {
		if (playbackListener != null) {
			// The zoom gesture controller works only in fullscreen, and the playback listener is
			// told of each mode change.
			mediaController.setEnabled(ready);
			playbackListener.onToggle(ready);
		}
	}

	/**
	 * Lays out the views for fullscreen or normal mode
	 */
	private void layoutForMode() {
		// Fullscreen stretches the controller, overlays and delete dialog over the whole parent
		// and shows the time bar; inline places every element at the page bounds.
		if (ready) {
			// Layout all elements to match fullscreen 
			sizeButton.setImageResource(R.drawable.general__shared__voice_play_btn_minisize);

			// Controller panel
			RelativeLayout.LayoutParams controllerViewParams = (RelativeLayout.LayoutParams)controllerView.getLayoutParams();
			controllerViewParams.leftMargin = 0;
			controllerViewParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
			controllerViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			playTimeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
			leftTimeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
			controllerView.setLayoutParams(controllerViewParams);

			// Loading panel
			if (loadView.getVisibility() == View.VISIBLE) {
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				loadView.setLayoutParams(lp);
				((LinearLayout) loadView).setGravity(Gravity.CENTER);
			}

			RelativeLayout.LayoutParams netTieViewParam = (RelativeLayout.LayoutParams)netTieView.getLayoutParams();
			netTieViewParam.width = RelativeLayout.LayoutParams.MATCH_PARENT;
			netTieViewParam.height = RelativeLayout.LayoutParams.MATCH_PARENT;
			netTieView.setLayoutParams(netTieViewParam);

			RelativeLayout.LayoutParams deleteLP = (RelativeLayout.LayoutParams)deleteDialogLayout.getLayoutParams();
			deleteLP.width = RelativeLayout.LayoutParams.MATCH_PARENT;
			deleteLP.height = RelativeLayout.LayoutParams.MATCH_PARENT;
			deleteLP.leftMargin = 0;
			deleteLP.topMargin = 0;
			deleteDialogLayout.setLayoutParams(deleteLP);

			// Fullscreen and inline mode pass different flag pairs to settings.updateFlags.
			settings.updateFlags(8, 20);

			// Sizing the surface is left to fitVideoToScreen, which keeps the aspect ratio.
			fitVideoToScreen();

			scheduleView.setVisibility(View.VISIBLE);
		} else {
			// Layout all elements to match normal view 
			sizeButton.setImageResource(R.drawable.general__shared__voice_play_btn_max);

			int width = getBounds().width();
			int height = getBounds().height();

			// Video view and surface
			RelativeLayout.LayoutParams videoSurfaceParams = new RelativeLayout.LayoutParams(width, height);
			videoSurfaceParams.leftMargin = getBounds().left;
			videoSurfaceParams.topMargin = getBounds().top;
			// Clears the centring rule that fitVideoToScreen adds, so the margins place the
			// surface again.
			videoSurfaceParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0); // Remove alignment
			videoSurface.getHolder().setFixedSize(width, height);
			videoSurface.setLayoutParams(videoSurfaceParams);

			// Loading panel
			if (loadView.getVisibility() == View.VISIBLE) {
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
				lp.leftMargin = videoSurfaceParams.leftMargin;
				lp.topMargin = videoSurfaceParams.topMargin;
				loadView.setLayoutParams(lp);
				((LinearLayout) loadView).setGravity(Gravity.CENTER);
			}

			settings.updateFlags(4, 24);

			// Restarts only a player that is playing and not paused by the user.
			if(!paused && getPlayer().isPlaying()) {
				getPlayer().start();
			}

			// Controller panel
			RelativeLayout.LayoutParams controllerLayout = (RelativeLayout.LayoutParams)controllerView.getLayoutParams();
			controllerLayout.leftMargin = getBounds().left;
			controllerLayout.width = width;
			// The controller sits on the video's bottom edge inline, and the parent-bottom rule
			// from fullscreen is removed.
			controllerLayout.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.general__videoplayer_view__videoview);
			controllerLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0); // Remove alignment
			playTimeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
			leftTimeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
			controllerView.setLayoutParams(controllerLayout);

			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)netTieView.getLayoutParams();
			lp.leftMargin = getBounds().left;
			lp.topMargin = getBounds().top;
			lp.width = width;
			lp.height = height;
			netTieView.setLayoutParams(lp);

			RelativeLayout.LayoutParams deleteLP = (RelativeLayout.LayoutParams)deleteDialogLayout.getLayoutParams();
			deleteLP.leftMargin = getBounds().left;
			deleteLP.topMargin = getBounds().top;
			deleteLP.width = width;
			deleteLP.height = height;
			deleteDialogLayout.setLayoutParams(deleteLP);

			if (scheduleHidden) {
				scheduleView.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Hides the media controller for some media types
	 */
	private void hideControllerForType() {
		// Types 11 and 12 start with the controller hidden; other types keep the layout default.
		switch (videoInfo.mObjType) {
		case 11:
			controllerView.setVisibility(View.INVISIBLE);
            break;
        case 12:
        	controllerView.setVisibility(View.INVISIBLE);
        	break;
        default:
			break;
		}
	}

	/**
	 * Rescale video to fit screen
	 */
	private void fitVideoToScreen() {
		// Video width is 0 before the player knows the size, so nothing is done then.
		if(getPlayer().getVideoWidth() == 0) return; // wait until prepared

		// Find the type of scaling
		WindowManager wm = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
		// Metrics are read again because rotation changes the screen size.
		wm.getDefaultDisplay().getMetrics(displayMetrics);

		int videoWidth = getPlayer().getVideoWidth();
		int videoHeight = getPlayer().getVideoHeight();
		// Compares width and height ratios against the screen to choose the limiting side, e.g.
		// 1280x544 on 1920x1080 gives 0.667 > 0.504, filling width at 1920x816; 1280x720 gives
		// equal ratios and fills height at 1920x1080.
		boolean heightScale = (double)videoWidth / (double)displayMetrics.widthPixels > (double)videoHeight / (double)displayMetrics.heightPixels;

		int displayWidth = heightScale ? displayMetrics.widthPixels : (int)((double)displayMetrics.heightPixels / (double)videoHeight * (double)videoWidth);
		int displayHeight = heightScale ? (int)((double)displayMetrics.widthPixels / (double)videoWidth * (double)videoHeight) : displayMetrics.heightPixels;

		// Pauses while the surface is resized and restarts only if prepared and not paused by the
		// user.
		getPlayer().pause();

		RelativeLayout.LayoutParams videoSurfaceParams = new RelativeLayout.LayoutParams(displayWidth, displayHeight);
		videoSurfaceParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		videoSurface.setLayoutParams(videoSurfaceParams);
		videoSurface.getHolder().setFixedSize(displayWidth, displayHeight);

		if(!paused && prepared2) getPlayer().start();
	}

	@Override
	public void onProgress(int percent) {
		loadingMsgText.setText(percent + "%");

	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		Log.e("xmf", "onBufferingUpdate : " + percent);		
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Shows the loading spinner and message while buffering and hides them when it ends; the
        // event counts as handled.
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
        	loadingMsgText.setText("Caching...");
        	loadingView.setVisibility(View.VISIBLE);
        	loadingMsgText.setVisibility(View.VISIBLE);
		}else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
			loadingView.setVisibility(View.GONE);
        	loadingMsgText.setVisibility(View.GONE);
		}
		return true;
    }

	/**
	 * Non-network paths open a stream from the page and play once the surface exists, with a toast
	 * and release if it cannot open. Network paths play a cached copy through the proxy, or else
	 * choose by network type: -1 releases with a toast, 0 waits for a tap on the netTie overlay,
	 * and any other value plays the URL directly.
	 */
	public void startPlayback() {
		if (!URLUtil.isNetworkUrl(videoInfo.mVideoPath)) {
			videoInfo.mVideoStream = settings.getPageDrawable().openStream(videoInfo.mVideoPath);
			if (videoInfo.mVideoStream == null) {
				release();
				Toast.makeText(activity, R.string.reading__media_loading_failed, Toast.LENGTH_SHORT).show();
            	return;
            }

			videoSurface.getHolder().addCallback(new SurfaceHolder.Callback(){
			    @Override
				public void surfaceCreated(SurfaceHolder holder) {

			    	// Playback waits for surface creation because the display holder needs a live
			    	// surface.
			    	play(false, null);
				}

				@Override
				public void surfaceChanged(SurfaceHolder holder, int format,
						int width, int height) {
				}

				@Override
				public void surfaceDestroyed(SurfaceHolder holder) {

				}

		    });


			return;
		}

		downloadStateLayout.setVisibility(View.VISIBLE);
		if (isCached()) {
			ProxyCache cache = ReaderApp.getReaderComponent(activity);
			String url = cache.getProxyUrl(videoInfo.mVideoPath);
			play(true, url);
			downloadButton.setImageResource(R.drawable.video_download_delete);
		} else {
			downloadButton.setImageResource(R.drawable.video_download);
			int type = CommonUtils.getNetworkType(activity);
			if (type == -1) {
				release();
				Toast.makeText(activity, R.string.reading__media_net_enable, Toast.LENGTH_SHORT).show();
				return;
			} else if (type == 0) {
				netTieView.setVisibility(View.VISIBLE);
				netTieView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						netTieView.setVisibility(View.GONE);
						play(true, videoInfo.mVideoPath);
					}
				});
			} else {
				play(true, videoInfo.mVideoPath);
			}
		}

	}

	/**
	 * Asks the proxy cache about the original video path, so the answer holds whether or not
	 * playback used the proxy URL.
	 */
	private boolean isCached() {
		ProxyCache cache = ReaderApp.getReaderComponent(activity);
		boolean isCached = cache.isCached(videoInfo.mVideoPath);
		if (isCached) {
			seekBar.setSecondaryProgress(100);
		}
		return isCached;
	}

	private void resetIdleCounter() {
		idleCounter = 0;
	}

	/**
	 * Called on each progress update with the controller visible, it hides the controller on the
	 * fourth tick after a reset (0, 1, 2, 3, then hide) and starts counting again.
	 */
	private void tickIdleCounter() {
		final int maxIdleTime = 3;
		if (controllerView.getVisibility() == View.VISIBLE) {
			if (idleCounter >= maxIdleTime) {
				controllerView.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.general__shared__alpha_dismiss));
				controllerView.setVisibility(View.INVISIBLE);
				idleCounter = 0;
			} else {
				idleCounter++;
			}
		}
	}
}
