/*
 * Adds a round play/pause audio button to the reading menu's bottom view and toggles paragraph
 * audio from it. getActiveChild builds and attaches the button once, and activate removes it
 * again; the attached flag keeps both calls idempotent. A click switches the audio text gesture
 * and every CommentTouchHandler feature to opposite enabled states, so only one of them handles
 * touches at a time, and then calls the menu's activate.
 */
package com.syteria.reader.ui.reading;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.qanzone.readercore.R;
import com.syteria.core.app.ComponentHost;
import com.syteria.core.app.PageNode;
import com.syteria.core.ui.DensityUtil;
import com.syteria.core.ui.ReadingItem;
import com.syteria.reader.domain.audio.ParaAudioPlayer;
import com.syteria.reader.domain.audio.PlayTrigger;
import com.syteria.reader.ui.reading.gesture.AudioTextGesture;
import com.syteria.reader.ui.reading.gesture.CommentTouchHandler;

public class ReadingAudioController extends PageNode {

	private ReadingView readingView;
	private ReadingFeature readingContext;
	protected final ReadingMenuBase readingMenu;
	private FrameLayout bottomViewContainer;
	/**
	 * Created disabled in the constructor and added to the reading view, then enabled only by the
	 * button click that starts playback.
	 */
	private AudioTextGesture audioState;

	public ReadingAudioController(ComponentHost host, ReadingFeature feature, ReadingView renderView, ReadingMenuBase readingMenu) {
		super(host);
		readingView = renderView;
		this.readingContext = feature;
		this.readingMenu = readingMenu;
		audioState = new AudioTextGesture(feature);
		audioState.setEnabled(false);
		readingView.addGesture(audioState);
	}


	/**
	 * Set by getActiveChild and cleared by activate, so repeated calls neither add the container
	 * twice nor remove a container that is not attached.
	 */
	boolean attached = false;

	/**
	 * Builds the button inside a padded container and centres it in the menu's bottom view, which
	 * must be a FrameLayout for the cast to succeed.
	 */
	public void getActiveChild() {
		if (attached) {
			return;
		}
		attached = true;
		ImageView openAudioButton = new ImageView(getContext2());
		// The icon reflects the player state only at the moment of attaching.
		if (ParaAudioPlayer.getInstance().isActive()) {
			openAudioButton.setImageResource(R.drawable.reading__reading_menu_bottom_view_epub__play_audio_selected);
		} else {
			openAudioButton.setImageResource(R.drawable.reading__reading_menu_bottom_view_epub__play_audio_normal);
		}
		openAudioButton.setBackgroundResource(R.drawable.general__shared__button_circular_48dip);
		openAudioButton.setScaleType(ImageView.ScaleType.CENTER);

		bottomViewContainer = new FrameLayout(getContext2());
		// Right padding of 10dip and bottom padding of 30dip, converted to pixels for the current
		// density.
		bottomViewContainer.setPadding(0, 0, DensityUtil.dip2px(getContext2(), 10), DensityUtil.dip2px(getContext2(), 30));
		bottomViewContainer.addView(openAudioButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		FrameLayout readingMenuBottomView = (FrameLayout) readingMenu.getBottomView();
		readingMenuBottomView.addView(bottomViewContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		openAudioButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The player's current state, not any flag kept here, decides whether this click
				// pauses or starts audio.
				boolean isPlaying = ParaAudioPlayer.getInstance().isActive();
				if (isPlaying) {
					readingContext.pauseAudio();
					audioState.setEnabled(false);
					// While audio is paused, comment touch handlers are re-enabled and the audio
					// gesture is switched off.
					ReadingItem[] paras = readingContext.getFeaturesByClass(new Class[]{CommentTouchHandler.class});
					for (ReadingItem para : paras) {
						para.setEnabled(true);
					}
				} else {
					// Starts paragraph audio with -1 and the menu play button trigger, then
					// disables comment handlers so taps reach the audio gesture.
					readingContext.playParaAudio(-1, PlayTrigger.MENUPLAYBTN);
					audioState.setEnabled(true);
					ReadingItem[] paras = readingContext.getFeaturesByClass(new Class[]{CommentTouchHandler.class});
					for (ReadingItem para : paras) {
						para.setEnabled(false);
					}
				}
				readingMenu.activate();
			}
		});
	}

	/**
	 * Removes the container added by getActiveChild and does nothing if it is not attached.
	 */
	public void activate() {
		if (!attached) {
			return;
		}
		attached = false;
		FrameLayout readingMenuBottomView = (FrameLayout) readingMenu.getBottomView();
		readingMenuBottomView.removeView(bottomViewContainer);
	}
}
