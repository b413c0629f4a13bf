/*
 * Keeps a stack of pages above the overlay layer it inherits. Each page is wrapped in a StackEntry
 * whose view goes into a private FrameLayout, bottom entry first, with an optional placeholder
 * view held beneath them at index 0. Pushing animates the new view in and the old top out; only
 * when the new view's animation ends is the new entry brought to front and the old one detached.
 * Popping animates every entry above a target out and the target or placeholder in, and removes
 * the popped entries when that reveal ends.
 */
package com.syteria.reader.ui.general;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.syteria.core.app.ComponentHost;
import com.syteria.core.app.PageNode;
import com.syteria.core.async.ThreadUtils;

import java.util.ArrayList;

/**
 * 堆栈型单页面，可以对其中的单页面进行push/pop操作。
 */
public class PageStack extends OverlayStack {
	/**
	 * IN animates a pushed page, DOWN the page it covers, OUT each popped page, and UP the page
	 * that a pop reveals.
	 */
	public enum TransitionType {
		IN, OUT, UP, DOWN
	}

	/* pages -> pushPage(PageNode) */
	public class StackEntry extends PageNode {
		/**
		 * The wrapped page; the entry reuses its content view as its own and registers the page as
		 * a child.
		 */
		private final PageNode wrappedPage;

		public StackEntry(ComponentHost host, PageNode child) {
			super(host);
			wrappedPage = child;
			setContentView(wrappedPage.getContentView());
			addChild(wrappedPage);
		}

		public final PageNode activate() {
			return wrappedPage;
		}

		public final View deactivate() {
			return wrappedPage.getContentView();
		}

		@Override
		protected void onStart(boolean forceFresh) {
			if (forceFresh)
				bringToFront(wrappedPage);
		}
	}

	// stacking operations() -----------------------------------------------------
	private final ArrayList<StackEntry> stackEntries = new ArrayList<StackEntry>();

	/**
	 * Adds entry on top. Example with stack [A]: B's view joins the container and the list becomes
	 * [A, B]; B animates IN while A's view gets hiddenVisibility and animates DOWN. When B's
	 * animation ends, B is brought to front, A is detached and callback runs. With no transition,
	 * the old view's animation gets duration 0.
	 */
	protected final void addEntry(final StackEntry entry,
			final Animation transition, final int duration,
			final Runnable callback) {
		// backup old top-entry and window view
		final StackEntry top = getTopEntry();
		final View prevContentView = (top == null ? placeholderView : top
				.getContentView());

		View contentView = entry.getContentView();
		// A view without layout params is given MATCH_PARENT on both axes; a view that has params
		// keeps its own.
		if (contentView.getLayoutParams() == null)
			container.addView(contentView, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		else
			container.addView(contentView);

		stackEntries.add(entry);
		this.addChild(entry);

		Runnable adCallback = new Runnable() {
			@Override
			public void run() {
				bringToFront(entry);

				if (top != null)
					detachFromStack(top);

				// run callback
				if (callback != null)
					callback.run();
			}
		};

		// animation new top-entry in
		contentView.setVisibility(View.VISIBLE);
		runAnimation(contentView, transition, duration, adCallback);

		// animation old top-entry out, should not run callback
		if (prevContentView != null) {
			Animation anim;
			// With an empty stack the covered view is the placeholder, so the overload without a
			// page is used. With no placeholder either, no out animation runs.
			if (prevContentView == placeholderView)
				anim = createTransition(TransitionType.DOWN);
			else
				anim = createTransition(TransitionType.DOWN, top.activate());

			prevContentView.setVisibility(hiddenVisibility);
			runAnimation(prevContentView, anim,
					transition != null ? duration : 0, null);
		}
	}

	/**
	 * Pops every entry above entry, or all entries when entry is null, and reveals entry's view or
	 * the placeholder. Example: stack [A, B, C] with entry A collects [C, B]; both views are set
	 * GONE and animated OUT while A's view animates UP. When that ends, A is brought to front, C
	 * then B are removed, and callback runs. With nothing above entry it returns at once and
	 * callback does not run.
	 */
	protected final void popEntriesAbove(final StackEntry entry,
			final int duration, final Runnable callback) {
		// accumulate children
		final ArrayList<StackEntry> disappears = new ArrayList<StackEntry>(
				stackEntries.size());
		for (int i = stackEntries.size() - 1; i >= 0; --i) {
			StackEntry it = stackEntries.get(i);
			if (it == entry)
				break;
			disappears.add(it);
		}
		if (disappears.size() < 1)
			return;

		final StackEntry curEntry = disappears.get(0);
		final View curContent = curEntry.getContentView();
		final View prevContent = (entry == null ? placeholderView : entry
				.getContentView());

		Runnable adCallback = new Runnable() {
			@Override
			public void run() {
				assert (curEntry != null);
				assert (curContent != null);

				// restore state
				if (entry != null)
					bringToFront(entry);

				// remove entries above current
				for (int i = 0; i < disappears.size(); ++i) {
					StackEntry it = disappears.get(i);
					removeEntry(it);
				}

				// run callback
				if (callback != null)
					callback.run();
			}
		};

		// animation pages in disappears out at once
		boolean hasAnim = false;
		for (int i = 0; i < disappears.size(); ++i) {
			StackEntry it = disappears.get(i);

			// animation page out
			Animation transition = createTransition(TransitionType.OUT,
					it.activate());
			it.getContentView().setVisibility(View.GONE);
			runAnimation(it.getContentView(), transition, duration, null);

			// check animation existing
			hasAnim = hasAnim || transition != null;
		}

		// animation this page in
		Animation transition;
		if (prevContent == placeholderView)
			transition = createTransition(TransitionType.UP);
		else
			transition = createTransition(TransitionType.UP, entry.activate());
		prevContent.setVisibility(View.VISIBLE);
		// The reveal uses duration only if some popped page had an OUT transition; otherwise it
		// ends at once. Its end is what triggers the removals.
		runAnimation(prevContent, transition, hasAnim ? duration : 0, adCallback);
	}

	/**
	 * A null transition becomes a zero-distance TranslateAnimation, so the end listener, and with
	 * it callback, still fires. duration is applied to whichever animation is used, and callback
	 * is posted to the main thread.
	 */
	protected final void runAnimation(final View view,
			final Animation transition, final int duration,
			final Runnable callback) {
		Animation a = transition;
		if (a == null)
			a = new TranslateAnimation(0, 0, 0, 0);
		a.setDuration(duration);
		a.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				// A page pushed without a completion action (runUnderCondition(page, null)).
				if (callback != null)
					ThreadUtils.runOnMainThread(callback);
			}
		});
		view.startAnimation(a);
	}

	/**
	 * Undoes addEntry in full: detaches the entry, drops its view from the container, removes the
	 * child and takes it out of the list.
	 */
	protected void removeEntry(StackEntry entry) {
		detachFromStack(entry);
		container.removeView(entry.getContentView());
		removeChild(entry);
		stackEntries.remove(entry);
	}

	protected final StackEntry getTopEntry() {
		return stackEntries.size() < 1 ? null : stackEntries.get(stackEntries
				.size() - 1);
	}

	protected final StackEntry getPreviousEntry(StackEntry entry) {
		int index = indexOfEntry(entry);
		// An index below 1 covers both an entry not in the stack (-1) and the bottom entry (0).
		if (index < 1)
			return null;
		return stackEntries.get(index - 1);
	}

	protected final int indexOfEntry(StackEntry entry) {
		return stackEntries.indexOf(entry);
	}

	protected final StackEntry getEntry(int index) {
		if (index < 0 || index >= stackEntries.size())
			return null;
		return stackEntries.get(index);
	}

	/**
	 * Returns the first entry whose isSameHost check accepts page, or null.
	 */
	protected final StackEntry findEntry(PageNode page) {
		for (StackEntry e : stackEntries)
			if (e.isSameHost(page))
				return e;
		return null;
	}

	// animation operations() ----------------------------------------------------
	protected Animation createTransition(TransitionType transitTo) {
		// No animation by default; subclasses can override both overloads to supply transitions.
		return null;
	}

	protected Animation createTransition(TransitionType transitTo,
			PageNode page) {
		return null;
	}

	// runtime
	private final FrameLayout container;
	/**
	 * Optional view kept at container index 0; it stands in as the covered or revealed view
	 * whenever the stack is empty.
	 */
	private View placeholderView = null;
	/**
	 * Visibility given to the covered view on push; GONE unless changed with setHiddenVisibility.
	 */
	private int hiddenVisibility = View.GONE;

	/**
	 * The container becomes this node's content view; entry views and the placeholder all live in
	 * it.
	 */
	public PageStack(ComponentHost host) {
		super(host);

		// create container as our content, but it's invisible to outside.
		container = new FrameLayout(getContext2());
		setContentView(container);
	}

	/**
	 * 返回这个堆栈页面底部的占位视图。
	 */
	public final View dispatchDestroy() {
		// Returns the placeholder view, or null when none is set.
		return placeholderView;
	}

	/**
	 * Replaces the placeholder. Inserting at index 0 keeps it beneath every entry view, and
	 * passing null only removes the old one.
	 */
	public final void setPlaceholderView(View v) {
		if (placeholderView != null) {
			container.removeView(placeholderView);
			placeholderView = null;
		}

		if (v != null) {
			placeholderView = v;
			container.addView(placeholderView, 0, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	/**
	 * Returns the top page, or null when the stack is empty.
	 */
	public final PageNode dispatchMenu() {
		return (dispatchUp() < 1 ? null
				: getPage((int) (dispatchUp() - 1)));
	}

	public final PageNode getPage(int index) {
		return (index < 0 || index >= dispatchUp() ? null : stackEntries.get(
				index).activate());
	}

	public final PageNode getPreviousPage(PageNode page) {
		int index = indexOfPage(page);
		return (index < 1 ? null : stackEntries.get(index - 1).activate());
	}

	public final PageNode getNextPage(PageNode page) {
		int index = indexOfPage(page);
		// There is no next page for a page not found (-1) or for the top one.
		return (index < 0 || index >= dispatchUp() - 1 ? null
				: stackEntries.get(index + 1).activate());
	}

	public final int indexOfPage(PageNode page) {
		for (int i = 0; i < stackEntries.size(); ++i)
			if (stackEntries.get(i).isSameHost(page))
				return i;
		return -1;
	}

	public final int dispatchUp() {
		return stackEntries.size();
	}

	public final void setHiddenVisibility(int value) {
		hiddenVisibility = value;
	}

	/**
	 * Rejects a page that is already stacked; otherwise wraps it and pushes it with the IN
	 * transition over 300 ms.
	 */
	public boolean pushPage(PageNode page, Runnable callback) {
		// ensure no having the same page
		if (findEntry(page) != null)
			return false;

		StackEntry entry = new StackEntry(getContext2(), page);
		Animation transition = createTransition(
				TransitionType.IN, page);
		addEntry(entry, transition, 300, callback);
		return true;
	}

	/**
	 * Refuses the top page and pages not in the stack. For any other page it pops every entry
	 * above it with a 300 ms animation, leaving the page itself on top.
	 */
	public boolean removePage(PageNode page, final Runnable callback) {
		// can't remove current page
		if (dispatchMenu() == page)
			return false;

		StackEntry entry = findEntry(page);
		if (entry == null)
			return false;
		popEntriesAbove(entry, 300, callback);
		return true;
	}

	/**
	 * Pops every entry with zero duration, revealing the placeholder; returns false when the stack
	 * is already empty.
	 */
	public boolean dispatchBackPressed() {
		// nothing to pop when the stack is empty.
		if (dispatchMenu() == null)
			return false;

		// pop up all the stack-entries.
		popEntriesAbove(null, 0, null);
		return true;
	}

	/**
	 * On an empty stack, callback runs at once and false is returned. Otherwise null is passed, so
	 * all entries are popped over 300 ms and callback runs when the reveal animation ends.
	 */
	public boolean popPage(final Runnable callback) {
		if (dispatchMenu() == null) {
			if (callback != null)
				callback.run();
			return false;
		}

		// animate page-out and page-in
		popEntriesAbove(null, 300, callback);
		return true;
	}

	@Override
	protected boolean handleFallbackBack() {
		// While the top view is still animating, back is consumed without calling canPop, so a
		// second press during a transition does nothing. With an empty stack, the overlay handling
		// decides.
		StackEntry top = getTopEntry();
		if (top != null) {
			View view = top.getContentView();
			if (view.getAnimation() == null
					|| view.getAnimation().hasEnded()) {
				top.canPop();
			}
			return true;
		} else {
			return super.handleFallbackBack();
		}
	}

	@Override
	protected boolean canGoBackFrom(PageNode page) {
		// Going back from an entry pops it and everything above it, revealing the previous entry.
		// Example: in [A, B, C], going back from B pops C and B; from the bottom entry the
		// previous entry is null, so everything is popped.
		if (page instanceof StackEntry) {
			PageStack.StackEntry entry = (PageStack.StackEntry) page;
			popEntriesAbove(getPreviousEntry(entry), 300, null);
			return true;
		} else {
			return super.canGoBackFrom(page);
		}
	}
}
