/*
 * Keeps a layer of overlay pages above this node, all shown in one BalloonDialog that is created
 * lazily. Each pushed page is wrapped in a child entry. A FrameEntry puts the page inside a
 * full-size FrameLayout that goes into the dialog's overlay container. A BalloonEntry wraps the
 * page in a BalloonView that the dialog attaches next to an indicator view. The dialog and
 * container are built on the first push, shown if not already showing, and dropped once removals
 * leave no overlays, so the next push builds fresh ones.
 */
package com.syteria.reader.ui.general;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.qanzone.readercore.R;
import com.syteria.core.app.ComponentHost;
import com.syteria.core.app.NodeHost;
import com.syteria.core.app.PageNode;
import com.syteria.core.ui.BalloonView;
import com.syteria.core.ui.DensityUtil;
import com.syteria.reader.ReaderEnvironment;

public class OverlayStack extends PageNode {

	// stacking operations() -----------------------------------------------------

	public final BalloonDialog getDialog() {

		// Builds the dialog on first use. The overlay container is created in the same step, so
		// the two fields are either both null or both set.
		assert (isActive());

		if (dialog == null) {
			assert (overlayContainer == null);

			// create dialog
			dialog = new BalloonDialog(getActivity(), true) {
				// Cancellation goes to the host activity's back handling instead of closing the
				// dialog directly, and true is returned whether or not this node is still active.
				@Override
				protected boolean tryCancel() {
					// dispatch 'back' press event
					if (isActive())
						getHostActivity().onBackPressed();
					return true;
				}
			};

			// disable cancelable in dialog
			dialog.setCancelable(false);

			// create overlay container, always in fullscreen mode
			overlayContainer = new FrameLayout(getContext2());
			dialog.setContentView(overlayContainer,
					new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));

			// setting dialog box margin
			int m = DensityUtil.dp2px(getContext2(), 5);
			// Sets 5 dp of padding on every side of the dialog content, converted to pixels for
			// the current density.
			dialog.setContainerPadding(m, m, m, m);

		}
		return dialog;
	}

	/**
	 * 将{@code page}压入覆盖层堆栈，相当于转调{@code pushOverlayWithGravity(page,
	 * Gravity.FILL, false)}。
	 */
	public boolean pushOverlay(PageNode page) {
		return pushOverlayWithGravity(page, Gravity.FILL, false);
	}

	/**
	 * 将{@code page}压入覆盖层堆栈，覆盖层布局方式为{@code gravity}，在设置{@code cancelable}
	 * 为true的情况下，可响应外部触控事件。
	 */
	public boolean pushOverlayWithGravity(PageNode page, int gravity,
			boolean cancelable) {
		// The assertions only fire when assertions are enabled; the check below still refuses the
		// push with false when they are not.
		assert (isActive());
		assert (page != null);

		// ensure activated.
		if (!isActive())
			return false;

		FrameEntry child = new FrameEntry(getContext2(), page, gravity,
				cancelable);
		addChild(child);

		getDialog();
		assert (dialog != null);
		assert (overlayContainer != null);

		// Every frame entry fills the whole container; the page's own gravity is applied inside
		// the entry's frame.
		overlayContainer.addView(child.getContentView(),
				new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT));
		// The dialog is shown only for the first overlay; later pushes just add views to the
		// window that is already visible.
		if (!dialog.isShowing()) {
			dialog.show();

			// Clears the fullscreen, immersive and hidden-navigation bits on the dialog window.
			// Each &= ~FLAG drops one bit and keeps the rest, e.g. a value holding FULLSCREEN and
			// LAYOUT_STABLE loses both but keeps any other bit. From API 14 to 18 only the
			// low-profile bit is cleared.
			if (Build.VERSION.SDK_INT >= 14) {
				// clear full-screen related flags on the dialog window
				int vt = dialog.getWindow().getDecorView().getSystemUiVisibility();
				if (Build.VERSION.SDK_INT >= 19) {
					// removing immersive-sticky mode if supported.
					vt &= ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
					vt &= ~View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
					vt &= ~View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
					vt &= ~View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
					vt &= ~View.SYSTEM_UI_FLAG_FULLSCREEN;
					vt &= ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
					dialog.getWindow().getDecorView().setSystemUiVisibility(vt);
				} else {
					vt &= ~View.SYSTEM_UI_FLAG_LOW_PROFILE;
					dialog.getWindow().getDecorView().setSystemUiVisibility(vt);
				}
			}
		}

		bringToFront(child);
		return true;
	}

	/**
	 * Pushes page as a BalloonEntry anchored to indicator; BalloonEntry turns gravity and margin
	 * into the balloon's layout. Returns without doing anything when inactive.
	 */
	public void pushBalloon(PageNode page, View indicator, int gravity,
			int margin) {
		assert (isActive());
		assert (page != null);

		// ensure activated.
		if (!isActive())
			return;

		BalloonEntry child = new BalloonEntry(getContext2(), page, gravity,
				margin);
		addChild(child);

		getDialog();

		assert (dialog != null);
		// Balloons are held by the dialog rather than by the overlay container, which is why
		// getOverlayCount adds the dialog's balloon count to the container's child count.
		dialog.addBalloon((BalloonView) child.getContentView(), indicator);

		bringToFront(child);

		if (!dialog.isShowing())
			dialog.show();
	}

	public final void clearOverlays() {
		// Pops from the top until getOverlayCount reaches zero, each pass removing one entry and
		// its view.
		while (getOverlayCount() > 0)
			popOverlay();
	}

	/**
	 * Removes the page of the last overlay entry among the children; false when there is none.
	 */
	public final boolean popOverlay() {
		PageNode page = getTopOverlayPage();
		if (page == null)
			return false;
		return removeOverlay(page);
	}

	/**
	 * Finds the entry by page identity, then undoes both registrations: the view leaves the dialog
	 * (balloon) or the overlay container (frame), and the entry leaves the child list. For a page
	 * that is not an overlay it returns false without changing anything.
	 */
	public final boolean removeOverlay(PageNode page) {
		OverlayEntry child = findOverlay(page);
		if (child == null)
			return false;

		// remove from manager model.
		detachFromStack(child);

		// remove from view container.
		if (child instanceof BalloonEntry) {
			assert (dialog != null);
			dialog.removeBalloon((BalloonView) child.getContentView());
		} else if (child instanceof FrameEntry) {
			overlayContainer.removeView(child.getContentView());
		}

		// remove from child queue.
		removeChild(child);

		// Removing the last overlay dismisses the dialog and clears both fields, so the next push
		// builds a new dialog and container.
		if (dialog.isShowing() && getOverlayCount() < 1) {
			dialog.dismiss();
			dialog = null;
			overlayContainer = null;
		}

		return true;
	}

	/**
	 * Counts overlays by the views currently held: balloons in the dialog plus frame views in the
	 * container, or 0 when no dialog exists. For example, two frames and one balloon give 3.
	 */
	public final int getOverlayCount() {
		if (dialog == null)
			return 0;
		else if (overlayContainer == null)
			return dialog.getBalloonCount();
		else
			return (dialog.getBalloonCount() + overlayContainer
					.getChildCount());
	}

	/**
	 * Walks children from the last one back, skips children of other kinds, and returns the
	 * wrapped page of the first OverlayEntry it meets; null when no dialog exists.
	 */
	public final PageNode getTopOverlayPage() {
		if (dialog == null)
			return null;
		for (int i = getChildCount() - 1; i >= 0; --i) {
			PageNode child = getChild(i);
			if (child instanceof OverlayEntry) {
				OverlayEntry entry = (OverlayEntry) child;
				return entry.getActiveChild();
			}
		}
		return null;
	}

	public final boolean hasOverlay(PageNode page) {
		if (dialog == null)
			return false;
		// A page counts only when it is non-null, has a content view and is wrapped by one of this
		// node's entries.
		return (page != null && page.getContentView() != null && findOverlay(page) != null);
	}

	// interfaces() --------------------------------------------------------------

	/*
	 * The top overlay page handles back only when the super implementation did
	 * not.
	 */
	@Override
	protected boolean handleFallbackBack() {
		// With no overlay page the result is false; otherwise it is whatever the top page's canPop
		// returns.
		if (super.handleFallbackBack())
			return true;

		final PageNode page = getTopOverlayPage();
		return page != null ? page.canPop()
				: false;
	}

	/**
	 * Going back from a frame entry removes its overlay and reports true; balloon entries and all
	 * other pages go to the superclass. If that removal leaves no overlays, the dialog is
	 * dismissed and both fields are cleared.
	 */
	@Override
	protected boolean canGoBackFrom(PageNode page) {
		if (page instanceof FrameEntry) {
			FrameEntry entry = (FrameEntry) page;
			PageNode overlay = entry.getActiveChild();
			removeOverlay(overlay);
			if (dialog != null && getOverlayCount() < 1) {
				dialog.dismiss();
				dialog = null;
				overlayContainer = null;
			}
			return true;
		} else {
			return super.canGoBackFrom(page);
		}
	}

	@Override
	protected NodeHost createDefaultHost() {
		return super.createDefaultHost();
	}

	// runtime overlays() ---------------------------------------------------------
	private abstract class OverlayEntry extends PageNode {
		/**
		 * The wrapped overlay page. findOverlay matches entries against it by reference, and
		 * activate returns its content view so it can be placed in the entry's container view.
		 */
		private final PageNode page;

		public OverlayEntry(ComponentHost host, PageNode child) {
			super(host);
			page = child;
		}

		public final PageNode getActiveChild() {
			return page;
		}

		public final View activate() {
			return page.getContentView();
		}
	}

	/**
	 * Wraps a page in a BalloonView with the shared indicator and background, sized to its
	 * content.
	 */
	private class BalloonEntry extends OverlayEntry {
		private final BalloonView balloon;

		public BalloonEntry(ComponentHost host, PageNode page, int gravity,
				int margin) {
			super(host, page);

			balloon = new BalloonView(getContext2());
			balloon.setIndicator(R.drawable.general__shared__balloon_indicator);
			balloon.setBackgroundResource(R.drawable.general__shared__balloon_background);
			balloon.setIndicatorMargin(DensityUtil.dp2px(getContext2(), 5));
			balloon.addView(activate());

			ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			// the balloon sits on the opposite side of the requested gravity
			switch (gravity) {
			// Example: gravity TOP with margin 8 gives the balloon gravity BOTTOM and a bottom
			// margin of 8.
			case Gravity.TOP:
				balloon.setGravity(Gravity.BOTTOM);
				lp.bottomMargin = margin;
				break;
			case Gravity.BOTTOM:
				balloon.setGravity(Gravity.TOP);
				lp.topMargin = margin;
				break;
			case Gravity.LEFT:
				balloon.setGravity(Gravity.RIGHT);
				lp.rightMargin = margin;
				break;
			case Gravity.RIGHT:
				balloon.setGravity(Gravity.LEFT);
				lp.leftMargin = margin;
				break;
			// Any value not matched above, such as FILL, falls into this centered case with the
			// margin on all four sides.
			case Gravity.CENTER:
			default:
				balloon.setGravity(Gravity.CENTER);
				lp.topMargin = margin;
				lp.bottomMargin = margin;
				lp.leftMargin = margin;
				lp.rightMargin = margin;
				break;
			}
			balloon.setLayoutParams(lp);

			// routing touch events() --------------------------------------------
			balloon.setClickable(true);
			// A view that is clickable but disabled still consumes touch events without firing
			// clicks, so touches on the balloon stop here.
			balloon.setEnabled(false);
			// The balloon becomes this entry's content view, which removeOverlay later hands to
			// the dialog's removeBalloon.
			setContentView(balloon);
			addChild(getActiveChild());

			bringToFront(getActiveChild());
		}

		@Override
		protected void onExit() {
			// Emptying the balloon leaves the page's content view with no parent, so it can be
			// added to another container.
			super.onExit();

			// clean-up() ------------------------------------------------------
			balloon.removeAllViews();
		}
	}

	/**
	 * Wraps a page in a FrameLayout that fills the overlay container, places the page inside it by
	 * gravity, and consumes every touch that reaches the frame.
	 */
	private class FrameEntry extends OverlayEntry {
		private final FrameLayout frameView;

		public FrameEntry(ComponentHost host, PageNode page, final int gravity,
				final boolean cancelable) {
			super(host, page);

			frameView = new FrameLayout(getContext2()) {
				@Override
				protected void measureChildWithMargins(View child,
						int parentWidthMeasureSpec, int widthUsed,
						int parentHeightMeasureSpec, int heightUsed) {
					// in host mode, a centered overlay page is measured at
					// full screen size.
					if (ReaderEnvironment.getInstance().isHostEnabled()
							&& gravity == Gravity.CENTER) {
						// In host mode a centered page is measured against an exact screen-size
						// spec instead of the frame's own size; e.g. a 1080 x 1920 screen gives
						// EXACTLY 1080 and EXACTLY 1920.
						Point size = DensityUtil.getScreenSize(FrameEntry.this
								.getActivity());
						parentWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(
								size.x, View.MeasureSpec.EXACTLY);
						parentHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(
								size.y, View.MeasureSpec.EXACTLY);
					}
					super.measureChildWithMargins(child,
							parentWidthMeasureSpec, widthUsed,
							parentHeightMeasureSpec, heightUsed);
				}
			};
			frameView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Only the up event is tested. Its coordinates are relative to the frame, as
					// are the child's left, top, right and bottom, so the two can be compared
					// directly.
					if (event.getAction() == MotionEvent.ACTION_UP) {
						// test up-event is inside child
						View content = activate();
						// The Rect comes from a shared pool and goes back right after the hit
						// test, so no reference to it may be kept.
						Rect r = DensityUtil.rectPool.obtain();
						r.set(content.getLeft(), content.getTop(),
								content.getRight(), content.getBottom());
						final boolean isOutside = !r.contains(
								(int) event.getX(), (int) event.getY());
						DensityUtil.rectPool.recycle(r);

						// raise click-listener event to host page
						if (isOutside && cancelable) {
							// A release outside the page on a cancelable overlay calls canPop on
							// this entry; the returned value is ignored.
							canPop();
						}
					}
					// Returning true consumes the event whether it landed inside or outside the
					// page, so the frame does not pass it on.
					return true;
				}
			});
			setContentView(frameView);
			// FILL makes the page match the frame in both directions. Any other gravity wraps the
			// page to its own size and places it by that gravity; for example, CENTER centers a
			// wrap-sized page.
			final int pageSize = gravity == Gravity.FILL ? FrameLayout.LayoutParams.MATCH_PARENT
					: FrameLayout.LayoutParams.WRAP_CONTENT;
			frameView.addView(activate(), new FrameLayout.LayoutParams(
					pageSize, pageSize, gravity));

			addChild(getActiveChild());
			bringToFront(getActiveChild());
		}

		@Override
		protected void onExit() {
			// Emptying the frame leaves the page's content view with no parent, so it can be added
			// to another view later.
			super.onExit();

			// clean-up() ------------------------------------------------------
			frameView.removeAllViews();
		}

	}

	// runtime members() ---------------------------------------------------------
	private BalloonDialog dialog = null;
	/**
	 * The dialog and its overlay container are set together by getDialog and cleared together when
	 * the last overlay leaves; a null dialog means there are no overlays.
	 */
	private ViewGroup overlayContainer = null;

	/**
	 * Scans the children in order, comparing wrapped pages by reference; returns the first match
	 * or null.
	 */
	private OverlayEntry findOverlay(PageNode page) {
		for (int i = 0; i < getChildCount(); ++i) {
			PageNode child = getChild(i);
			if (child instanceof OverlayEntry) {
				OverlayEntry overlay = (OverlayEntry) child;
				if (overlay.getActiveChild() == page)
					return overlay;
			}
		}
		return null;
	}

	// constructor() -------------------------------------------------------------
	public OverlayStack(ComponentHost host) {
		super(host);
	}
}
