/*
 * Shows a full-screen dialog layer over the host activity: content sits in a frame, and a
 * container on top places BalloonView children beside anchor views. On each layout pass the
 * container finds each anchor's bounds in its own coordinates, picks the side with room, measures
 * the balloon for that side, clamps it inside padding and margins, and shifts its indicator toward
 * the anchor's center. Touch and trackball events the dialog does not consume go to the lower
 * DialogLayer or the host activity. Key events do the same only while keysForwarded is set. A back
 * press cancels the dialog when it is cancelable. Window flags come from a fullscreen choice
 * shared with lower BalloonDialogs or taken from the host window, and are re-applied to stacked
 * dialogs when this one shows or hides.
 */
package com.syteria.reader.ui.general;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.qanzone.readercore.R;
import com.syteria.core.ui.BalloonView;
import com.syteria.core.ui.DensityUtil;
import com.syteria.core.ui.DialogLayer;
import com.syteria.core.ui.LayeredDialog;
import com.syteria.core.util.ValueHolder;

import java.lang.ref.WeakReference;

/**
 * Dialog 的一种实现，采用 Overlay 方式，即显示于全屏，并覆盖部分宿主 Activity 区域。
 */
public class BalloonDialog extends LayeredDialog {
	
	/**
	 * Every child must be a BalloonView with BalloonLayoutParams, since layoutBalloons casts to
	 * both. Children are not measured in onMeasure; chooseGravity measures them during layout,
	 * because the best side depends on where the anchor is at that moment.
	 */
	private static class BalloonContainer extends ViewGroup {

		public BalloonContainer(Context context) {
			super(context);
	    }

		@Override
		protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
			 DensityUtil.runForView(this, new Runnable() {
				@Override public void run() {
					layoutBalloons(changed, l, t, r, b);
				}
			});
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Takes the offered size whatever the spec mode is. Inside the MATCH_PARENT frame,
			// this fills the dialog.
			setMeasuredDimension(
					MeasureSpec.getSize(widthMeasureSpec),
					MeasureSpec.getSize(heightMeasureSpec));
		}

		/**
		 * Changing gravity and measuring children inside layoutBalloons can send layout requests
		 * up to this container. Dropping them while layoutInProgress is set keeps the pass from
		 * scheduling another one from within itself.
		 */
		@Override
		public void forceLayout() {
			// 布局过程中抑制 forceLayout
			if ( layoutInProgress )
				return;
			super.forceLayout();
		}

        @Override
        public void requestLayout() {
            // 布局过程中抑制 requestLayout
            if ( layoutInProgress )
                return;
            super.requestLayout();
        }

        @Override
		protected LayoutParams generateDefaultLayoutParams() {
			return newLayoutParams();
		}

		@Override
		public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
			return newLayoutParams(attrs);
		}

		@Override
		protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
			return newLayoutParams(p);
		}

		/**
		 * Builds BalloonLayoutParams from XML attributes.
		 */
		public BalloonLayoutParams newLayoutParams(AttributeSet attrs) {
			return new BalloonLayoutParams(getContext(), attrs);
		}

		/**
		 * WRAP_CONTENT in both directions with zero margins; addBalloon uses this when it is given
		 * no params.
		 */
		protected BalloonLayoutParams newLayoutParams() {
			return new BalloonLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		}

		/**
		 * Margins survive only when the source is a MarginLayoutParams; a plain LayoutParams keeps
		 * just its width and height.
		 */
		protected BalloonLayoutParams newLayoutParams(ViewGroup.LayoutParams p) {
			if ( p instanceof MarginLayoutParams ) 
				return new BalloonLayoutParams((MarginLayoutParams)p);
			else
				return new BalloonLayoutParams(p);
		}

		/**
		 * True only while layoutBalloons is running.
		 */
		private boolean layoutInProgress = false;

		private void layoutBalloons(boolean changed, int l, int t, int r, int b) {
			layoutInProgress = true;
			for ( int i = 0; i < getChildCount(); ++i ) {
				BalloonView balloon = (BalloonView) getChildAt(i);
				BalloonLayoutParams lp = (BalloonLayoutParams) balloon.getLayoutParams();

				// If the anchor is still reachable, its bounds are converted into this container's
				// coordinates. Otherwise anchorRect keeps the value from the last pass, which
				// starts as an empty rect at 0,0.
				Rect anchorRect = lp.anchorRect;
				View anchor = lp.anchor == null ? null : lp.anchor.get();
				if ( anchor != null ) {
					anchorRect.set(0, 0, anchor.getWidth(), anchor.getHeight());
					DensityUtil.transformRect(anchorRect, anchor, this);
				}

				// choose gravity; the caller's gravity stays the preference until the caller changes it
				if ( lp.chosenGravity == null || balloon.getGravity() != lp.chosenGravity )
					lp.preferredGravity = balloon.getGravity();
				// On the first pass chosenGravity is null, so the balloon's own gravity becomes
				// the preference. Candidates are tried in the order preferred side, opposite side,
				// then CENTER. Any other gravity value tries CENTER alone.
				switch (lp.preferredGravity) {
				case Gravity.LEFT:
					chooseGravity(balloon, new int[] { Gravity.LEFT, Gravity.RIGHT, Gravity.CENTER });
					break;
				case Gravity.TOP:
					chooseGravity(balloon, new int[] { Gravity.TOP, Gravity.BOTTOM, Gravity.CENTER });
					break;
				case Gravity.RIGHT:
					chooseGravity(balloon, new int[] { Gravity.RIGHT, Gravity.LEFT, Gravity.CENTER });
					break;
				case Gravity.BOTTOM:
					chooseGravity(balloon, new int[] { Gravity.BOTTOM, Gravity.TOP, Gravity.CENTER });
					break;
				default:
					chooseGravity(balloon, new int[] { Gravity.CENTER } );
					break;
				}
				// Stored so the next pass can tell whether someone other than this method changed
				// the balloon's gravity.
				lp.chosenGravity = balloon.getGravity();
				// Bounds for the balloon's top-left corner. For example, width 1080, paddingRight
				// 0, rightMargin 10 and measured width 300 give maxHorizontal 770.
				int minHorizontal = getPaddingLeft() + lp.leftMargin;
				int maxHorizontal = getWidth() - getPaddingRight() - lp.rightMargin - balloon.getMeasuredWidth();
				int minVertical = getPaddingTop() + lp.topMargin;
				int maxVertical = getHeight() - getPaddingBottom() - lp.bottomMargin - balloon.getMeasuredHeight();
				int dx;
				int dy;
				// LEFT puts the balloon past the anchor's right edge, TOP below it, RIGHT before
				// its left edge and BOTTOM above it. Only the cross axis is centered on the anchor
				// and clamped. For example, anchor top 400 and bottom 500 with balloon height 200
				// and zero margins give (900 - 200) / 2 = 350, then min(350, maxVertical).
				switch (balloon.getGravity()) {
				case Gravity.LEFT:
					dx = anchorRect.right + lp.leftMargin;
					dy = Math.max(minVertical, Math.min(
							(anchorRect.top + anchorRect.bottom - balloon.getMeasuredHeight()) / 2 + lp.topMargin - lp.bottomMargin, 
							maxVertical));
					break;
				case Gravity.TOP:
					dx = Math.max(minHorizontal, Math.min(
							(anchorRect.left + anchorRect.right - balloon.getMeasuredWidth()) / 2 + lp.leftMargin - lp.rightMargin, 
							maxHorizontal));
					dy = anchorRect.bottom + lp.topMargin;
					break;
				case Gravity.RIGHT:
					dx = anchorRect.left - lp.rightMargin - balloon.getMeasuredWidth();
					dy = Math.max(minVertical, Math.min(
							(anchorRect.top + anchorRect.bottom - balloon.getMeasuredHeight()) / 2 + lp.topMargin - lp.bottomMargin, 
							maxVertical));
					break;
				case Gravity.BOTTOM:
					dx = Math.max(minHorizontal, Math.min(
							(anchorRect.left + anchorRect.right - balloon.getMeasuredWidth()) / 2 + lp.leftMargin - lp.rightMargin, 
							maxHorizontal));
					dy = anchorRect.top - lp.bottomMargin - balloon.getMeasuredHeight();
					break;
				default:
					// CENTER centers on the anchor on both axes with no clamping.
					dx = (anchorRect.left + anchorRect.right - balloon.getMeasuredWidth()) / 2 + lp.leftMargin - lp.rightMargin;
					dy = (anchorRect.top + anchorRect.bottom - balloon.getMeasuredHeight()) / 2 + lp.topMargin  - lp.bottomMargin;
					break;
				}
				balloon.layout(dx, dy, dx + balloon.getMeasuredWidth(), dy + balloon.getMeasuredHeight());

				switch (balloon.getGravity()) {
				case Gravity.LEFT:
				case Gravity.RIGHT:
					// Offset is the anchor's center minus the indicator's position in container
					// coordinates. For example, anchor centerY 450, balloon top 300 and indicator
					// y 100 give an offset of 50, which makes up for the clamping. CENTER gravity
					// leaves the offset unchanged.
					balloon.setIndicatorOffset(anchorRect.centerY() - (balloon.getIndicatorPosition().y + balloon.getTop()));
					break;
				case Gravity.TOP:
				case Gravity.BOTTOM:
					balloon.setIndicatorOffset(anchorRect.centerX() - (balloon.getIndicatorPosition().x + balloon.getLeft()));
					break;
				}
				balloon.invalidate();
			}
			layoutInProgress = false;
		}

		/**
		 * Each candidate scores its index-based priority (length - i) if it fits, or its negative
		 * shortfall if it does not. The highest score wins, so the first fitting candidate is
		 * chosen; if none fit, the one with the least overflow wins. The strict > keeps the
		 * earlier candidate on ties. For example, LEFT -40, RIGHT 2 and CENTER 1 choose RIGHT.
		 */
		private void chooseGravity(BalloonView balloon, int[] gravities) {
			BalloonLayoutParams lp = (BalloonLayoutParams) balloon.getLayoutParams();
			int measuredWidth = 0, measuredHeight = 0;
			int[] measureFits = new int[gravities.length];
			for ( int i = 0; i < gravities.length; ++i )
				measureFits[i] = measureGravityFit(balloon, gravities[i], gravities.length - i);
			int better = 0;
			for ( int i = 0; i < gravities.length; ++i )
				if ( measureFits[i] > measureFits[better] )
					better = i;
			int gravity = gravities[better];
			// Space on the far side of the anchor counts as used, so the final measure limits the
			// balloon to the room on its chosen side.
			switch (gravity) {
			case Gravity.LEFT:
				measuredWidth = lp.anchorRect.right;
				break;
			case Gravity.TOP:
				measuredHeight = lp.anchorRect.bottom;
				break;
			case Gravity.RIGHT:
				measuredWidth = getWidth() - lp.anchorRect.left;
				break;
			case Gravity.BOTTOM:
				measuredHeight = getHeight() - lp.anchorRect.top;
				break;
			default:
				measuredWidth = getWidth() - lp.anchorRect.width();
				measuredHeight = getHeight() - lp.anchorRect.height();
				break;
			}

			// measureGravityFit left the last candidate's gravity on the balloon, so the winner is
			// set again before measuring.
			balloon.setGravity(gravity);
			measureChildWithMargins(balloon, 
					MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST), measuredWidth, 
					MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST), measuredHeight);
		}

		/**
		 * Measures with the whole container as the AT_MOST limit, then takes the room left beside
		 * the anchor after padding, both margins and the balloon's size. For example, width 1080,
		 * anchor right 800, margins 10 and 10 and balloon width 300 give 1080 - 800 - 20 - 300 =
		 * -40. CENTER fits only if the balloon fits inside the anchor's own width and height.
		 */
		private int measureGravityFit(BalloonView balloon, int gravity, int priority) {
			BalloonLayoutParams lp = (BalloonLayoutParams) balloon.getLayoutParams();
			balloon.setGravity(gravity);
			measureChildWithMargins(balloon,
					MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST), 0,
					MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST), 0);
			int diff = 0; 
			switch (gravity) {
			case Gravity.LEFT:
				diff = getWidth() - lp.anchorRect.right - getPaddingRight() - lp.leftMargin - lp.rightMargin - balloon.getMeasuredWidth();
				break;
			case Gravity.TOP:
				diff = getHeight() - lp.anchorRect.bottom - getPaddingBottom() - lp.topMargin - lp.bottomMargin - balloon.getMeasuredHeight();
				break;
			case Gravity.RIGHT:
				diff = lp.anchorRect.left - getPaddingLeft() - lp.leftMargin - lp.rightMargin - balloon.getMeasuredWidth();
				break;
			case Gravity.BOTTOM:
				diff = lp.anchorRect.top - getPaddingTop() - lp.topMargin - lp.bottomMargin - balloon.getMeasuredHeight();
				break;
			default:
				diff = Math.min(
						lp.anchorRect.width() - getPaddingLeft() - getPaddingRight() - lp.leftMargin - lp.rightMargin - balloon.getMeasuredWidth(), 
						lp.anchorRect.height() - getPaddingTop() - getPaddingBottom() - lp.topMargin - lp.bottomMargin - balloon.getMeasuredHeight());
				break;
			}
			// A diff of zero counts as a fit. Any fitting score (at least 1) beats every
			// non-fitting negative score.
			return diff >= 0 ? priority : diff;
		}

		/**
		 * Margins act both as the gap from the anchor and as the inset from the container's edges.
		 */
		public static class BalloonLayoutParams extends MarginLayoutParams {

			/**
			 * Reused and overwritten on every layout pass.
			 */
			public final Rect anchorRect = new Rect();
			/**
			 * Held weakly so the balloon does not keep its anchor reachable; it may be null when
			 * no anchor was given.
			 */
			public WeakReference<View> anchor = null;
			private int preferredGravity = Gravity.NO_GRAVITY;
			/**
			 * Null until the first layout pass has chosen a gravity.
			 */
			private Integer chosenGravity = null;

			public BalloonLayoutParams(Context c, AttributeSet attrs) {
				super(c, attrs);
			}

			public BalloonLayoutParams(int width, int height) {
				super(width, height);
			}

			public BalloonLayoutParams(MarginLayoutParams source) {
				super(source);
			}

			public BalloonLayoutParams(ViewGroup.LayoutParams source) {
				super(source);
			}
		}
	}
	
	private boolean keysForwarded = false;
	/**
	 * Touch events the dialog does not consume reach the layer beneath by default; key events do
	 * not.
	 */
	private boolean touchForwarded = true;
	private boolean cancelable = true;
	private View contentView = null;
	private boolean visibleHint = true;
	private int contentGravity = Gravity.FILL;
	/**
	 * Set by a back-key down that this dialog received, so a back-key up without a matching down
	 * does not cancel.
	 */
	private boolean backKeyPressed = false;
	private final FrameLayout frame;
	private final BalloonContainer balloonContainer;
	private final ViewGroup rootView;
	/**
	 * When it holds a value, applyWindowFlags uses it directly and can pass it to BalloonDialogs
	 * stacked above. When it is empty, syncParentDialogs re-applies flags to this dialog.
	 */
	private ValueHolder<Boolean> sharedFlag = new ValueHolder<Boolean>();
	private final boolean translucent;

	public BalloonDialog(Context context, boolean translucent) {
		// Uses the window of the activity resolved from the context as the parent window.
		this(context, translucent, DensityUtil.getActivity(context).getWindow());
	}

	public BalloonDialog(Context context, boolean translucent, Window parentWindow) {
		super(context, R.style.general__shared__full_screen_dialog, parentWindow);
		// createFrame may be overridden and return a frame nested in a larger hierarchy. The loop
		// finds that hierarchy's topmost view, and the whole hierarchy becomes the dialog's
		// content.
		frame = createFrame(getContext());
		ViewGroup root = frame;
		while ( root.getParent() != null )
			root = (ViewGroup) root.getParent();
		rootView = root;
		this.translucent = translucent;
		getWindow().setFormat(translucent ? PixelFormat.TRANSLUCENT : PixelFormat.OPAQUE);
		balloonContainer = new BalloonContainer(context);
		// Balloons can draw outside the container's bounds without being clipped.
		balloonContainer.setClipChildren(false);
		frame.addView(balloonContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// The dialog's own setContentView overloads are overridden to target the frame, so the
		// root is installed through super.
		super.setContentView(rootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public final int getBalloonCount() {
		return balloonContainer.getChildCount();
	}

	public final ValueHolder<Boolean> getSharedFlag() {
		return sharedFlag;
	}

	public final void addBalloon(BalloonView balloon, View anchor) {
		this.addBalloon(balloon, anchor, balloon.getLayoutParams());
	}

	/**
	 * Params are converted to BalloonLayoutParams. The anchor is attached after addView, which is
	 * early enough because positions are worked out only in the next layout pass.
	 */
	public final void addBalloon(BalloonView balloon, View anchor, ViewGroup.LayoutParams lp) {
		BalloonContainer.BalloonLayoutParams bp = lp == null ? balloonContainer.newLayoutParams() : balloonContainer.newLayoutParams(lp);
		balloonContainer.addView(balloon, bp);
		bp.anchor = new WeakReference<View>(anchor);
	}

	public final void removeBalloon(BalloonView balloon) {
		balloonContainer.removeView(balloon);
	}
	
	/**
	 * Padding shrinks both the area used to test fits and the bounds used for clamping.
	 */
	public final void setContainerPadding(int left, int top, int right, int bottom) {
		balloonContainer.setPadding(left, top, right, bottom);
	}

	@Override
	public void setCancelable(boolean cancelable) {
		// Only stored here; tryCancel reads it when back is pressed.
		this.cancelable = cancelable;
	}

	@Override
	public void setContentView(int layoutResID) {
		// Inflating with frame as parent, but not attached, gives the root FrameLayout layout
		// params.
		setContentView(LayoutInflater.from(getContext()).inflate(layoutResID, frame, false));
	}

	@Override
	public void setContentView(View view) {
		setContentView(view, view.getLayoutParams() != null ? view.getLayoutParams() : 
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		// The new view goes in at index 0, below balloonContainer, so balloons draw over the
		// content. A null view only removes the current content.
		if ( contentView != null ) 
			frame.removeView(contentView);
		if ( view != null ) {
			contentView = view;
			frame.addView(contentView, 0, params);
			applyGravity(contentGravity);
		}
	}

	/**
	 * Left empty because back presses are handled in dispatchKeyEvent.
	 */
	@Override
	public final void onBackPressed() {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		// Returning false leaves keys unconsumed here, so dispatchKeyEvent decides where they go.
		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
		return false;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent keyEvent) {
		// Any key other than back clears the pending back press.
		if ( keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK ) {
			if ( keyEvent.getAction() == KeyEvent.ACTION_DOWN )
				backKeyPressed = true;
		} else
			backKeyPressed = false;
		if ( super.dispatchKeyEvent(keyEvent) ) {
			backKeyPressed = false;
			return true;
		}
		// Back cancels only on the key up that follows a down this dialog saw. If the dialog is
		// not cancelable, the event falls through to forwarding.
		if ( keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK &&
			 keyEvent.getAction() == KeyEvent.ACTION_UP && 
			 backKeyPressed ) {
			backKeyPressed = false;
			if ( tryCancel() )
				return true;
		}
		if ( keysForwarded ) {
			DialogLayer parent = getLowerLayer();
			if ( parent != null )
				return parent.dispatchKeyEvent(keyEvent);
			else
				return getHostActivity().dispatchKeyEvent(keyEvent);
		}
		// Keys that are not forwarded are swallowed, so windows beneath never receive them.
		return true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Unconsumed touches pass through the overlay to the layer beneath, or to the activity
		// when there is none.
		if ( super.dispatchTouchEvent(ev) )
			return true;
		if ( touchForwarded ) {
			DialogLayer parent = getLowerLayer();
			if ( parent != null )
				return parent.dispatchTouchEvent(ev);
			else
				return getHostActivity().dispatchTouchEvent(ev);
		}
		return true;
	}

	@Override
	public boolean dispatchTrackballEvent(MotionEvent ev) {
		if ( super.dispatchTrackballEvent(ev) )
			return true;
		// Trackball events are always forwarded when unconsumed.
		DialogLayer parent = getLowerLayer();
		if ( parent != null )
			return parent.dispatchTrackballEvent(ev);
		else
			return getHostActivity().dispatchTrackballEvent(ev);
	}

	@Override
	protected void adjustWindowParams(WindowManager.LayoutParams params) {
		super.adjustWindowParams(params);
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		applyWindowFlags(params);
	}

	@Override
	protected void onShown() {
		super.onShown();
		// Showing or hiding changes the layer stack, so stacked BalloonDialogs get their window
		// flags re-applied.
		syncParentDialogs();
	}

	@Override
	protected void onHidden() {
		super.onHidden();
		syncParentDialogs();
	}
	
	protected FrameLayout createFrame(Context context) {
		return new FrameLayout(context);
	}

	/**
	 * Returns whether cancel() was called.
	 */
	protected boolean tryCancel() {
		if ( cancelable ) {
			cancel();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Walks from the top layer down, stopping at this dialog. It updates each BalloonDialog on the
	 * way that holds no shared flag of its own. If this dialog is not found in the stack, the walk
	 * covers every layer.
	 */
	private void syncParentDialogs() {
		for ( DialogLayer parent = DialogLayer.getTopLayer(getHostActivity());
			  parent != null && parent != this;
			  parent = parent.getLowerLayer() ) {
			if ( parent instanceof BalloonDialog) {
				BalloonDialog dialog = ((BalloonDialog)parent);
				if ( !dialog.getSharedFlag().hasValue() ) {
					WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
					dialog.applyWindowFlags(params);
					dialog.getWindow().setAttributes(params);
				}
			}
		}
	}
	
	/**
	 * Resolves the fullscreen choice from this dialog's flag first, then from the nearest lower
	 * BalloonDialog that holds one, then from the host window. For example, if the host window has
	 * FLAG_FULLSCREEN and no dialog holds a value, the result is false and the window gets
	 * FLAG_FULLSCREEN | FLAG_LAYOUT_IN_SCREEN.
	 */
	private void applyWindowFlags(WindowManager.LayoutParams params) {
		ValueHolder<Boolean> sharedFlag = new ValueHolder<Boolean>(this.sharedFlag);

		// try share Flag with parent dialogs
		if ( !sharedFlag.hasValue() ) {
			// While showing, the search starts below this dialog; otherwise it starts at the top
			// of the stack.
			DialogLayer parent = isShowing() ? getLowerLayer() : DialogLayer.getTopLayer(getHostActivity());
			while ( parent != null ) {
				if ( parent instanceof BalloonDialog ) {
					BalloonDialog dialog = (BalloonDialog) parent;
					if ( dialog.getSharedFlag().hasValue() ) {
						sharedFlag.copyFrom(dialog.getSharedFlag());
						break;
					} 
				}
				parent = parent.getLowerLayer();
			}
		}
		if ( !sharedFlag.hasValue() ) {
			WindowManager.LayoutParams parentParams = getHostActivity().getWindow().getAttributes();
			boolean parentForceNotFullScreen = (parentParams.flags & WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN) == 
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
			boolean parentFullScreen = (parentParams.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 
					WindowManager.LayoutParams.FLAG_FULLSCREEN;
			if ( parentFullScreen )
				sharedFlag.setValue(false);
			else if ( parentForceNotFullScreen )
				sharedFlag.setValue(true);
			else {
				sharedFlag.setValue(true);
			}
		}
		assert sharedFlag.hasValue();
		// Layout and fullscreen flags are cleared first so that only one fullscreen mode is ever
		// set.
		params.flags &= ~(
				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | 
				WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | 
				WindowManager.LayoutParams.FLAG_FULLSCREEN | 
				WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		if ( sharedFlag.getOrDefault(true) )
			params.flags |= 
					0x10000 |
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN |
					WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		else
			params.flags |= 
					WindowManager.LayoutParams.FLAG_FULLSCREEN |
					WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
	}

	private void applyGravity(int gravity) {
		if ( contentView != null ) {
			android.widget.FrameLayout.LayoutParams lp = 
					(android.widget.FrameLayout.LayoutParams) contentView.getLayoutParams();
			// Only changes gravity and requests layout when the value actually differs. The cast
			// relies on the frame having given the content FrameLayout params.
			if ( lp.gravity != gravity ) {
				lp.gravity = gravity;
				contentView.requestLayout();
			}
		}
	}

}
