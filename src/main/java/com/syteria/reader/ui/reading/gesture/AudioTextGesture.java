/*
 * Plays a paragraph's audio when the user taps over its box on the page. Events reach a
 * MultiTapDetector only once the reading host is ready. On a tap, hitTestAudio rebuilds the bounds
 * of every ParaAudioItem for each sentence of the page drawable, then plays the first item whose
 * box holds the tap point. A hit marks the gesture completed; a miss calls setHandled(false) so
 * other gestures can take the touch.
 */
package com.syteria.reader.ui.reading.gesture;

import android.graphics.PointF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.syteria.core.ui.MultiTapDetector;
import com.syteria.core.ui.ReadingItem;
import com.syteria.reader.domain.audio.PlayTrigger;
import com.syteria.reader.ui.reading.DocPageView;
import com.syteria.reader.ui.reading.ReadingFeature;
import com.syteria.reader.ui.reading.paraaudios.ParaAudioItem;

import java.util.ArrayList;
import java.util.List;

public class AudioTextGesture extends ReadingItem{

	private final ReadingFeature readerView;
	private final MultiTapDetector multiTapDetector = new MultiTapDetector(2);

	
	public AudioTextGesture(ReadingFeature readerView) {
		this.readerView = readerView;
	}

	@Override
	protected void onVisibilityChanged(View view, boolean visible) {
		multiTapDetector.attach(view, visible || !multiTapDetector.isAttached());
	}

	@Override
	protected void onTouch(final View view, MotionEvent event, boolean consumed, final TouchListener listener) {
		
		if (!readerView.getReadingHost().isReady())
			return;
		
		multiTapDetector.track(view, event, consumed, new MultiTapDetector.MultiTapListener() {
			
			@Override
			public void onTap(ReadingItem source, View view, PointF start, int tapCount) {

				Log.i("reader", "AudiotextGesture  tapCount == " + tapCount);
				if(hitTestAudio(view, listener, start)){
					setCompleted(true);
				}
				else{
					setHandled(false);
				}
					
			}
			
			@Override
			public void onStart(View view, PointF point) {
			}
			
			@Override
			public void onEnd(View view, PointF point) {
			}
			
			@Override
			public void onCancel(View view, PointF point) {
			}
		});
	}
	
	private boolean hitTestAudio(View view, final TouchListener listener, PointF start){
		// The page is looked up by the tap coordinates truncated to int, and a missing or unready
		// page counts as no hit.
		DocPageView pageView = readerView.getPageView((int) start.x, (int) start.y);
		if (pageView == null || !pageView.isPageReady()) return false;
		
		int count = pageView.getPageDrawable().getSentenceCount();
		
		// A page with no sentences has no audio boxes, so the scan is skipped.
		if (count < 1) return false;
		List<ParaAudioItem> paraList = new ArrayList<ParaAudioItem>();
		
		for (int i = 0; i < count; i++) {
			List<ParaAudioItem> audios = readerView.getPageDrawable().getParaAudioAt(i).items;
			if(audios == null)
				continue;
			for (int j = 0; j < audios.size(); j++) {
				// Bounds are rewritten from the drawable's rect for sentence i, item j on every
				// hit test, so the containment check below always uses the current layout.
				audios.get(j).bounds = readerView.getPageDrawable().getRectForIndex(i, j);
			}
			paraList.addAll(audios);
		}
		// Items are checked in sentence order, then item order. Where boxes overlap the earlier
		// item wins, and at most one audio plays per tap.
		for (ParaAudioItem audioItem : paraList) {
			if (audioItem.bounds.contains((int)start.x, (int)start.y)) {
				readerView.playParaAudio(audioItem.getId(), PlayTrigger.GESTURE);
				return true;
			}
		}
		
		return false;
	}
}
