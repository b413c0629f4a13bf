package com.syteria.reader.ui.reading;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.qanzone.readercore.R;
import com.syteria.core.app.ComponentHost;
import com.syteria.core.app.ManagedContextWrapper;
import com.syteria.core.ui.LinearScrollView2;
import com.syteria.core.ui.MediaController;
import com.syteria.core.ui.ReadingItem;
import com.syteria.reader.ui.general.FlowPagesView;
import com.syteria.reader.ui.general.PagesView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The root view of the reading screen: the page background (pull-down bookmark header), the
 * pages view in its page frame, the navigation drawer frame and the search panel. Touches go
 * first to the reading gestures (ReadingItem features, in the order they were added) and then to
 * the children; a gesture that takes a touch sequence cancels it for the children. A sequence
 * the shown page takes itself (the controls of an exercise on it) stays with the page.
 */
public abstract class ReadingView extends FrameLayout {
	/** Told when the page size changed and the document must be laid out again. */
	public interface ViewListener {
		void reflow();
	}

	private final ViewListener listener;
	private final FrameLayout pageFrame;
	private final FlowPagesView pagesView;
	private final DocFlowPresenter presenter;
	private final MediaController gestures = new MediaController();
	private boolean childrenCancelled = false;
	private boolean overlayTouched = false;
	/** The page that took the touch sequence itself (the controls of an exercise on it), or null. */
	private View pageOwner = null;
	private int statusColor = 0;
	private PageAnimationStyle flippingEffect = PageAnimationStyle.TRANSLATION;

	public ReadingView(Context context, ViewListener listener) {
		super(context);
		this.listener = listener;
		LayoutInflater.from(context).inflate(R.layout.reading__reading_view, this, true);
		pageFrame = (FrameLayout) findViewById(R.id.reading__reading_view__page_frame);
		pagesView = new FlowPagesView(context);
		pageFrame.addView(pagesView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		presenter = new DocFlowPresenter(this);
	}

	/** Builds the view of one page. */
	protected abstract DocPageView createPageView(PagesView.PageLayout holder);

	/** The reading facade of the page this view belongs to. */
	protected final ReadingFeature getReadingFeature() {
		ComponentHost host = ManagedContextWrapper.findHostContext(getContext());
		return host == null ? null : host.getComponent(ReadingFeature.class);
	}

	public final FlowPagesView getShowingPagesView() {
		return pagesView;
	}

	public final DocFlowPresenter getShowingDocPresenter() {
		return presenter;
	}

	public final FrameLayout getPageFrameView() {
		return pageFrame;
	}

	/* size */

	public int getPageWidth() {
		return getWidth() - getPaddingLeft() - getPaddingRight();
	}

	public int getPageHeight() {
		return getHeight() - getPaddingTop() - getPaddingBottom();
	}

	/** Wider than high: two pages side by side when the settings ask for it. */
	public boolean isWideLayout() {
		return getWidth() > getHeight();
	}

	public boolean isDoublePageLayout() {
		ReadingFeature feature = getReadingFeature();
		return isWideLayout() && feature != null && feature.isDoublePage();
	}

	/** Drops the pages built for the old size; the next layout builds them again. */
	public void resetLayout() {
		PagesView.PageAdapter adapter = pagesView.getAdapter();
		if (adapter != null) {
			adapter.invalidateItems();
		}
		requestLayout();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (listener != null && oldw > 0 && oldh > 0 && (w != oldw || h != oldh)) {
			listener.reflow();
		}
	}

	/* drawing */

	public void setStatusColor(int color) {
		statusColor = color;
		for (View view : pagesView.getPageViews()) {
			if (view instanceof DocPageView) {
				((DocPageView) view).setStatusColor(color);
			}
		}
	}

	public int getStatusColor() {
		return statusColor;
	}

	/** With force, the pages are built again from the document's current layout. */
	public void setPagingEnabled(boolean force) {
		if (force) {
			resetLayout();
		}
		repaint();
	}

	public void repaint() {
		for (View view : pagesView.getPageViews()) {
			view.invalidate();
		}
		invalidate();
	}

	public PageAnimationStyle getPageFlippingEffect() {
		return flippingEffect;
	}

	public void setPageFlippingEffect(PageAnimationStyle style) {
		flippingEffect = style;
		switch (style) {
			case SLIDE_OUT:
				pagesView.setFlipEffect(PagesView.FlipEffect.OVERLAP);
				break;
			case FADE_OUT:
				pagesView.setFlipEffect(PagesView.FlipEffect.GRADIENT);
				break;
			case NONE:
				pagesView.setFlipEffect(PagesView.FlipEffect.NONE);
				break;
			case TRANSLATION:
			default:
				pagesView.setFlipEffect(PagesView.FlipEffect.TRANSLATE);
				break;
		}
	}

	/* listeners */

	public void setOnScrollListener(LinearScrollView2.OnScrollListener scrollListener) {
		pagesView.getCellsView().setOnScrollListener(scrollListener);
	}

	public void setOnPageBroadcastListener(PagesView.OnPageBroadcastListener broadcastListener) {
		pagesView.setOnPageBroadcastListener(broadcastListener);
	}

	public void setOnCurrentPageChangeListener(PagesView.OnPageChangeListener changeListener) {
		pagesView.setOnCurrentPageChangeListener(changeListener);
	}

	/* gestures */

	public void setReadingGestureListener(ReadingItem.TouchListener gestureListener) {
		gestures.setListener(gestureListener);
	}

	public void addReadingFeature(ReadingItem feature) {
		gestures.addHandler(feature);
	}

	public void addGesture(ReadingItem feature) {
		addReadingFeature(feature);
	}

	/** The features that are instances of any of the classes. */
	public ReadingItem[] getReadingFeatures(Class<?>... classes) {
		List<ReadingItem> found = new ArrayList<ReadingItem>();
		for (ReadingItem item : gestures.getHandlers()) {
			for (Class<?> type : classes) {
				if (type.isInstance(item)) {
					found.add(item);
					break;
				}
			}
		}
		return found.toArray(new ReadingItem[found.size()]);
	}

	/** Those of the items that are features of this view. */
	public ReadingItem[] findReadingFeatures(ReadingItem... items) {
		List<ReadingItem> found = new ArrayList<ReadingItem>(Arrays.asList(items));
		found.retainAll(gestures.getHandlers());
		return found.toArray(new ReadingItem[found.size()]);
	}

	/** Removes the items; returns those that were features. */
	public ReadingItem[] removeReadingFeatures(ReadingItem... items) {
		ReadingItem[] removed = findReadingFeatures(items);
		for (ReadingItem item : removed) {
			gestures.removeHandler(item);
		}
		return removed;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			overlayTouched = isOverlayAt(event.getX(), event.getY());
		}
		if (overlayTouched) {
			// A panel above the pages (the menu, the navigation drawer, the search bar) has the
			// touch; the page gestures are for the pages.
			return super.dispatchTouchEvent(event);
		}
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			childrenCancelled = false;
			ReadingFeature feature = getReadingFeature();
			View page = feature == null ? null : feature.getReadingHost().getCurrentPage();
			pageOwner = page != null && dispatchToPage(page, event) ? page : null;
		} else if (pageOwner != null) {
			dispatchToPage(pageOwner, event);
		}
		if (pageOwner != null) {
			return true;
		}
		gestures.onTouch(this, event);
		if (gestures.isCaptured()) {
			if (!childrenCancelled) {
				childrenCancelled = true;
				MotionEvent cancel = MotionEvent.obtain(event);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.dispatchTouchEvent(cancel);
				cancel.recycle();
			}
			return true;
		}
		return super.dispatchTouchEvent(event) || event.getActionMasked() == MotionEvent.ACTION_DOWN;
	}

	/**
	 * Whether the topmost clickable view at the point lies outside the page frame: a panel above
	 * the pages (the menu, the navigation drawer, the search bar, the selection bar's buttons).
	 */
	private boolean isOverlayAt(float x, float y) {
		for (int i = getChildCount() - 1; i >= 0; i--) {
			View child = getChildAt(i);
			if (child == pageFrame) {
				return false;
			}
			if (hasClickableAt(child, x - child.getLeft(), y - child.getTop())) {
				return true;
			}
		}
		return false;
	}

	private static boolean hasClickableAt(View view, float x, float y) {
		if (view.getVisibility() != VISIBLE || x < 0 || y < 0 || x >= view.getWidth() || y >= view.getHeight()) {
			return false;
		}
		if (view.isClickable()) {
			return true;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = group.getChildCount() - 1; i >= 0; i--) {
				View child = group.getChildAt(i);
				if (hasClickableAt(child, x - child.getLeft() + group.getScrollX() - child.getTranslationX(),
						y - child.getTop() + group.getScrollY() - child.getTranslationY())) {
					return true;
				}
			}
		}
		return false;
	}

	/** Hands a touch event to the shown page directly, in the page's coordinates. */
	private boolean dispatchToPage(View page, MotionEvent event) {
		int[] mine = new int[2];
		int[] its = new int[2];
		getLocationInWindow(mine);
		page.getLocationInWindow(its);
		MotionEvent local = MotionEvent.obtain(event);
		local.offsetLocation(mine[0] - its[0], mine[1] - its[1]);
		boolean taken = page.dispatchTouchEvent(local);
		local.recycle();
		return taken;
	}
}
