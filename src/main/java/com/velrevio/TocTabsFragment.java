/*
 * Hosts three tabs in a TabHost: contents (TocFragment), notes (BookmarksFragment) and bookmarks
 * (BookmarkListFragment), showing each one's fragment in R.id.realtabcontent through FragmentTabs.
 * onCreateView must set up the TabHost before onActivityCreated builds the tab manager, adds the
 * tabs in the order 0, 1, 2, restores the saved tab tag and applies notes mode. In notes mode only
 * the notes indicator stays visible and tab 1 is selected; otherwise the notes indicator is hidden
 * and tab 0 is selected. Tab tags are the resource-string titles, and the current tag is saved
 * under "tab".
 */
package com.velrevio;

import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import androidx.fragment.app.Fragment;

import java.util.HashMap;

import org.geometerplus.zlibrary.ui.android.R;

public class TocTabsFragment extends Fragment {
	private TabHost tabHost;
	private FragmentTabs tabManager;
	/**
	 * Custom indicator views whose visibility updateTabVisibility switches.
	 */
	View tocTabView;
	View noteTabView;
	View bookmarkTabView;
	/**
	 * May be set before the views exist; setNotesMode then only records it, and onActivityCreated
	 * applies it.
	 */
	boolean notesMode = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View tabs = inflater.inflate(R.layout.toc_bookmarks,
				container, false);

		tabHost = (TabHost) tabs.findViewById(android.R.id.tabhost);
		// setup() is required before adding tabs to a TabHost found through findViewById.
		tabHost.setup();

		return tabs;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		tabManager = new FragmentTabs(this, tabHost,
				R.id.realtabcontent);

		String tocTitle = getResources()
				.getString(R.string.contents);
		String bookmarksTitle = getResources()
				.getString(R.string.bookmarks);
		
		String notesTitle = getResources()
				.getString(R.string.booknotes);

		tocTabView = View.inflate(this.getActivity(), R.layout.toc_tab, null);

		bookmarkTabView = View.inflate(this.getActivity(), R.layout.bookmark_tab, null);
		
		noteTabView = View.inflate(this.getActivity(), R.layout.booknote_tab, null);
		
		// The order matters, since updateTabVisibility selects by index: 0 is contents and 1 is
		// notes.
		tabManager.addTab(
				tabHost.newTabSpec(tocTitle)
						.setIndicator(
								tocTabView),
				TocFragment.class, null);
		
		tabManager.addTab(
				tabHost.newTabSpec(notesTitle).setIndicator(noteTabView),
				BookmarksFragment.class, null);
		
		tabManager.addTab(
				tabHost.newTabSpec(bookmarksTitle).setIndicator(
						bookmarkTabView),
				BookmarkListFragment.class,
				null);
		

		
		// The saved tag is a title string, so it only matches while the titles are unchanged.
		if (savedInstanceState != null) {
			tabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
		}
		
		// Runs after the restore and selects tab 0 or 1 by notesMode, so any restored tab is
		// replaced by one of those two.
		updateTabVisibility();
	}
	
	public void setNotesMode(boolean b) {
		// Repeating the current value does nothing.
		if(b == notesMode) return;
		
		notesMode = b;
		// Before onActivityCreated the tab views are null, so only the flag is stored.
		if(this.noteTabView == null) return;
		updateTabVisibility();
	}
	
	private void updateTabVisibility() {
		if(notesMode) {
			this.tocTabView.setVisibility(View.GONE);
			this.bookmarkTabView.setVisibility(View.GONE);
			this.noteTabView.setVisibility(View.VISIBLE);
			tabHost.setCurrentTab(1);
		} else {
			this.tocTabView.setVisibility(View.VISIBLE);
			this.bookmarkTabView.setVisibility(View.VISIBLE);
			this.noteTabView.setVisibility(View.GONE);
			tabHost.setCurrentTab(0);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("tab", tabHost.getCurrentTabTag());
	}

	/**
	 * Keeps one TabInfo per tag and, on each tab change, detaches the old tab's fragment and
	 * attaches or creates the new one in containerId. All of this goes through the host fragment's
	 * child fragment manager.
	 */
	public static class FragmentTabs implements
			TabHost.OnTabChangeListener {
		private final Fragment fragment;
		private final HashMap<String, TabInfo> tabs = new HashMap<String, TabInfo>();
		TabInfo currentTab;
		private final int containerId;
		private final TabHost tabWidget;

		/**
		 * tabFragment starts null unless found already in the manager, is created the first time
		 * its tab is shown, and is then reused through detach and attach.
		 */
		static final class TabInfo {
			private final String tag;
			private final Class<?> tabClass;
			private final Bundle args;
			private Fragment tabFragment;

			TabInfo(String _tag, Class<?> tclass, Bundle l) {
				tag = _tag;
				tabClass = tclass;
				args = l;
			}
		}

		/**
		 * Gives every tab an empty zero-size content view, because the real content is the
		 * fragment placed in the container.
		 */
		static class EmptyTabContentFactory implements
				TabHost.TabContentFactory {
			private final Context context;

			public EmptyTabContentFactory(Context ctx) {
				context = ctx;
			}

			@Override
			public View createTabContent(String s) {
				View v = new View(context);
				v.setMinimumWidth(0);
				v.setMinimumHeight(0);
				return v;
			}
		}

		public FragmentTabs(Fragment f, TabHost tw, int cont) {
			this.fragment = f;
			this.tabWidget = tw;
			this.containerId = cont;

			// Registered before any tab is added, so every later selection change is routed to
			// onTabChanged.
			tabWidget.setOnTabChangedListener(this);
		}

		public void addTab(TabHost.TabSpec spec, Class<?> c, Bundle arg) {
			spec.setContent(new EmptyTabContentFactory(fragment
					.getActivity()));

			String tag = spec.getTag();
			TabInfo info = new TabInfo(tag, c, arg);
			// Picks up a fragment already held by the child manager under this tag, such as one
			// recreated from saved state.
			info.tabFragment = (Fragment) fragment.getChildFragmentManager().findFragmentByTag(tag);

			// a fragment restored from saved state must not stay attached
			if (info.tabFragment != null && !info.tabFragment.isDetached()) {

				FragmentTransaction ft = fragment.getChildFragmentManager()
						.beginTransaction();
				// Detaching keeps the fragment for reuse; onTabChanged attaches it again when its
				// tab is chosen.
				ft.detach(info.tabFragment);
				ft.commit();
			}

			// A duplicate tag replaces the earlier TabInfo in the map.
			tabs.put(tag, info);
			tabWidget.addTab(spec);
		}

		@Override
		public void onTabChanged(String tabTag) {
			TabInfo newTab = tabs.get(tabTag);
			// Reselecting the current tab does nothing. An unknown tag gives a null newTab: the
			// old fragment is still detached, and currentTab becomes null.
			if (currentTab != newTab) {
				FragmentTransaction ft = fragment.getChildFragmentManager()
						.beginTransaction();
				if (currentTab != null && currentTab.tabFragment != null) {
					ft.detach(currentTab.tabFragment);
				}
				if (newTab != null) {
					if (newTab.tabFragment == null) {
						// On first display the class is instantiated by name with the tab's
						// arguments and added under the tab tag, where addTab's lookup can find it
						// later.
						newTab.tabFragment = (Fragment) Fragment.instantiate(fragment
								.getActivity(), newTab.tabClass.getName(),
								newTab.args);
						ft.add(containerId, newTab.tabFragment,
								newTab.tag);
					} else {
						ft.attach(newTab.tabFragment);
					}
				}

				currentTab = newTab;
				ft.commit();
				// Running the pending transactions now makes the new tab's fragment view exist
				// before this call returns.
				fragment
						.getChildFragmentManager().executePendingTransactions();
			}
		}
	}
}
