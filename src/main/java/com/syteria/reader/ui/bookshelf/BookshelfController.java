/*
 * Holds the shelf's shared state and actions for the pages and views in one host context. It loads
 * shelf items from the BookshelfManager in the stored view style and sort order, filters out
 * invalid items when the local-books preference is on, and saves style changes to preferences.
 * Registered listeners are told when the shelf must reload, such as after a drag ends or a group
 * is dissolved, and when the style changes. A busy counter and a drag flag together decide whether
 * a new drag may start, and the multi-item delete dialog runs its work under that counter.
 */
package com.syteria.reader.ui.bookshelf;

import android.content.Context;

import com.qanzone.readercore.R;
import com.syteria.core.app.LifecycleListener;
import com.syteria.core.app.ManagedContextWrapper;
import com.syteria.reader.EventTracker;
import com.syteria.reader.ReaderEnvironment;
import com.syteria.reader.ReaderView;
import com.syteria.reader.domain.bookshelf.Book;
import com.syteria.reader.domain.bookshelf.BookCategory;
import com.syteria.reader.domain.bookshelf.BookReadProgress;
import com.syteria.reader.domain.bookshelf.BookTag;
import com.syteria.reader.domain.bookshelf.BookshelfManager;
import com.syteria.reader.domain.bookshelf.ProgressListener;
import com.syteria.reader.ui.general.PicView;
import com.syteria.reader.ui.general.ProgressDialog2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class BookshelfController implements
	LifecycleListener {
	
	private ManagedContextWrapper context;
	private Comparator<BookReadProgress> groupComparator;
	private Comparator<BookReadProgress> authorComparator;
	/**
	 * Count of running operations; acquireBusy and releaseBusy change it in pairs, and any value
	 * above zero blocks drags.
	 */
	private int busyCount;
	/**
	 * Null until isShowLocalBooks first reads the preference; the value is then kept for this
	 * controller's lifetime.
	 */
	private Boolean localBooksShown;
	private List<RefreshListener> refreshListeners;
	private List<ViewStyleListener> styleListeners;
	private List<BookshelfListener> itemListeners;
	private boolean dragging = false;

	/**
	 * The shelf's controller for a host context, where the shelf's views find it. Group order puts
	 * categories first, each kind by name; author order sorts books by author, then title.
	 */
	public BookshelfController(ManagedContextWrapper context) {
		this.context = context;
		this.refreshListeners = new ArrayList<RefreshListener>();
		this.styleListeners = new ArrayList<ViewStyleListener>();
		this.itemListeners = new ArrayList<BookshelfListener>();
		this.groupComparator = new Comparator<BookReadProgress>() {
			@Override
			public int compare(BookReadProgress a, BookReadProgress b) {
				// Categories sort before books, and each kind sorts by name. Example: book "B",
				// category "Z", book "A" sort as Z, A, B.
				final boolean aGroup = a instanceof BookCategory;
				if (aGroup != b instanceof BookCategory)
					return aGroup ? -1 : 1;
				return nameOf(a).compareTo(nameOf(b));
			}
		};
		this.authorComparator = new Comparator<BookReadProgress>() {
			@Override
			public int compare(BookReadProgress a, BookReadProgress b) {
				// Non-book items count as author "" and so come before any book with an author; a
				// null author becomes the text "null" through String.valueOf.
				final String authorA = a instanceof Book ? String.valueOf(((Book) a).getAuthor()) : "";
				final String authorB = b instanceof Book ? String.valueOf(((Book) b).getAuthor()) : "";
				final int byAuthor = authorA.compareTo(authorB);
				// Equal authors fall back to title, so two books by "Lee" order as "Apple" then
				// "Zoo".
				return byAuthor != 0 ? byAuthor : nameOf(a).compareTo(nameOf(b));
			}
		};
		context.addLocalComponent(this);
	}

	/**
	 * Title for a book, name for a category, "" for anything else; String.valueOf turns a null
	 * into "null", so compareTo never sees null.
	 */
	private static String nameOf(BookReadProgress item) {
		if (item instanceof Book)
			return String.valueOf(((Book) item).getTitle());
		if (item instanceof BookCategory)
			return String.valueOf(((BookCategory) item).getName());
		return "";
	}

	/** A drag may start while no other drag runs and no operation holds the shelf. */
	public boolean isDragEnabled() {
		return !dragging && busyCount <= 0;
	}

	public void onDragStart() {
		dragging = true;
	}

	public void onDragEnd() {
		dragging = false;
	}

	/** The items may have moved or been grouped: the shelf reloads. */
	public void afterDragEnd() {
		notifyRefresh();
	}

	public void onCategoryExpanded() {
	}

	public void onCategoryCollapsed() {
	}

	/**
	 * Fetches up to 10 recent books from the manager, or returns an empty list when no manager
	 * exists.
	 */
	public List<Book> loadBooks(){
		List<Book> books = new ArrayList<Book>();
		if (BookshelfManager.getInstance() != null)
			books = BookshelfManager.getInstance().getRecentBooks(10, (BookTag) null);
		// The unchecked cast holds because removeHiddenItems returns only elements taken from
		// books, all of them Books.
		return isShowLocalBooks() ?
				(List<Book>) (List) removeHiddenItems(new LinkedList<BookReadProgress>(books)) : books;
	}
	
	/**
	 * Reads the stored style, derives its sort order, and loads items with both.
	 */
	public List<BookReadProgress> loadShelfItems(){
		ShelfViewStyle viewStyle = getViewStyle();
		BookSortType type = getSortType(viewStyle);
		return loadItems(viewStyle, type);
	}
	
	/**
	 * Synchronized together with addRefreshListener and removeRefreshListener, which share the
	 * same lock.
	 */
	public synchronized void notifyRefresh() {
		for(RefreshListener listener : refreshListeners){
			listener.onShelfRefresh();
		}
	}

	/**
	 * Grid style ignores sortType and shows the default category's collapsed books. List style
	 * takes the manager's items for the sort order and, for the group and author orders, sorts
	 * them again with the comparators above.
	 */
	public List<BookReadProgress> loadItems(ShelfViewStyle viewStyle, BookSortType sortType) {
		List<BookReadProgress> categories = new ArrayList<BookReadProgress>();
		if (viewStyle == ShelfViewStyle.Grid){
			if (BookshelfManager.getInstance() != null){
				BookCategory category = BookshelfManager.getInstance().getDefaultCategory();
				// The array is copied into the new list, so the filtering below leaves the
				// category's array as it is.
				BookReadProgress[] booksgroup = category.getCollapsedBooks();
				categories.addAll(Arrays.asList(booksgroup));
			}
			return isShowLocalBooks() ?
					removeHiddenItems(categories) : categories;
		}
		
		BookReadProgress[] books = BookshelfManager.getInstance().getShelfItems(viewStyle, sortType);

		// resort the groups
		if (sortType == BookSortType.LIST_SORT_BY_GROUP)
			Arrays.sort(books, this.groupComparator);

		// The author order is also reapplied here; LIST_SORT_BY_NAME keeps the manager's order as
		// returned.
		if (sortType == BookSortType.LIST_SORT_BY_AUTHOR)
			Arrays.sort(books, this.authorComparator);
		categories.addAll(Arrays.asList(books));

		// When the local-books preference is on, items whose isValid() is false are dropped.
		return isShowLocalBooks() ?
				removeHiddenItems(categories) : categories;
	}
	
	/**
	 * The preference holds an enum constant name, Grid by default; valueOf throws
	 * IllegalArgumentException for any text other than "List" or "Grid".
	 */
	public ShelfViewStyle getViewStyle() {
		return ShelfViewStyle.valueOf(
				ReaderEnvironment.getInstance().getString(
						ReaderEnvironment.PrefScope.BOOKSHELF, "ShelfViewStyle", ShelfViewStyle.Grid.toString()));
	}

	/**
	 * Grid maps to GRID_SORT_BY_DEFAULT without reading preferences; List reads the stored name,
	 * LIST_SORT_BY_NAME by default.
	 */
	public BookSortType getSortType(ShelfViewStyle viewStyle) {
		if (viewStyle == ShelfViewStyle.Grid)
			return BookSortType.GRID_SORT_BY_DEFAULT;
		return BookSortType.valueOf(
				ReaderEnvironment.getInstance().getString(
						ReaderEnvironment.PrefScope.BOOKSHELF, "BookSortType", BookSortType.LIST_SORT_BY_NAME.toString()));
	}

	/**
	 * Reads the preference once; a later change to it is not seen by this controller.
	 */
	public boolean isShowLocalBooks(){
		if (localBooksShown == null)
			localBooksShown = ReaderEnvironment.getInstance().getBoolean(
					ReaderEnvironment.PrefScope.BOOKSHELF, "Show_local_books", false);
		return localBooksShown;
	}

	/**
	 * The style is always written, but the sort order only for List, so switching to Grid keeps
	 * the last list order for when List returns. Style listeners are notified after the writes.
	 */
	public void saveViewStyle(ShelfViewStyle viewStyle, BookSortType sortType) {
		ReaderEnvironment.getInstance().putString2(
				ReaderEnvironment.PrefScope.BOOKSHELF, "ShelfViewStyle", viewStyle.toString());
		ReaderEnvironment.getInstance().commitPrefs();
		
		if (viewStyle == ShelfViewStyle.List){
			ReaderEnvironment.getInstance().putString2(
					ReaderEnvironment.PrefScope.BOOKSHELF, "BookSortType", sortType.toString());
			ReaderEnvironment.getInstance().commitPrefs();
		}
		
		notifyStyleChanged(viewStyle, sortType);
	}
	
	/**
	 * Updates the group, then has the manager remove categories left empty; with refresh false no
	 * listener is told, and the reload is left to the caller.
	 */
	public void dissolveGroup(BookCategory group, boolean refresh) {
		group.update();
		BookshelfManager.getInstance().cleanUpEmptyCategories();
		if (refresh){
			notifyRefresh();
		}
	}

	/**
	 * Only a dragged Book groups anything. Dropped on a category, it joins that category; dropped
	 * on another book, a new uniquely named category is made at insertPosition, holding the drop
	 * target first and the dragged book second.
	 */
	public void groupItems(List<BookReadProgress> items, BookReadProgress dragItem, BookReadProgress dropItem, int insertPosition){
		if (dragItem instanceof Book){
			BookCategory category = null;
			Book[] actionBooks = null;
			
			if (dropItem instanceof BookCategory){
				actionBooks = new Book[] {(Book) dragItem};
				category = (BookCategory) dropItem;
			}else if(dropItem instanceof Book){
				EventTracker.getInstance().logEventWithValue("V2_SHELF_CREATEGROUP", "FromGrid");
				category = BookshelfManager.getInstance().getOrCreateCategory(insertPosition, createUniqueCategoryName());
				actionBooks = new Book[] {(Book) dropItem, (Book) dragItem};
			}
			BookshelfManager.getInstance().moveBooksToCategory(actionBooks, category);
		}
	}

	/**
	 * Confirming resets the book's last read date through the manager and reports
	 * onStateChanged(false); cancelling reports onChanged().
	 */
	public void showRemoveBookDialog(Context context, Book book, ProgressListener listener) {
		DeleteBookDialog dialog = new DeleteBookDialog(context, null, true,
				new DeleteBookDialog.DeleteCallback() {
			@Override
			public void onCancel() {
				listener.onChanged();
			}
			
			@Override
			public void onDelete(boolean deleteRemote, boolean deleteLocal) {
				BookshelfManager.getInstance().resetLastReadDate(book);
				listener.onStateChanged(false);
			}
		});
			
		dialog.show();
	}
	
	/**
	 * Deletes the items on a DeleteBooksTask behind a progress dialog while holding the busy
	 * counter, so no drag can start until the task reports back.
	 */
	public void showDeleteItemsDialog(final Context context, final List<BookReadProgress> items, final ProgressListener listener) {
		DeleteBookDialog dialog = new DeleteBookDialog(context, items, false,
				new DeleteBookDialog.DeleteCallback() {
			@Override
			public void onCancel() {
				listener.onChanged();
			}

			@Override
			public void onDelete(final boolean deleteRemote, final boolean deleteLocal) {
				if (!acquireBusy())
					return;

				final ProgressDialog2 progress = ProgressDialog2.show(context, null,
						context.getString(R.string.bookshelf__general_shared__deleting_files));
				// Both task outcomes dismiss the dialog and release busy, keeping acquire and
				// release paired; only onStateChanged passes a result on, with deleteLocal as its
				// value.
				new DeleteBooksTask(items, deleteRemote, deleteLocal, new ProgressListener() {
					@Override
					public void onStateChanged(boolean changed) {
						progress.dismiss();
						listener.onStateChanged(deleteLocal);
						releaseBusy();
					}

					@Override
					public void onChanged() {
						progress.dismiss();
						releaseBusy();
					}
				}).execute();
			}
		});
		dialog.show();
	}
	
	/**
	 * An expanded group lists its expanded books and a collapsed one its collapsed books; the
	 * result is a new list, filtered like loadItems.
	 */
	public List<BookReadProgress> getGroupChildren(BookCategory group){
		List<BookReadProgress> groups = new ArrayList<BookReadProgress>();
		
		groups.addAll(
				group.isExpanded() ?
						Arrays.asList(group.getExpandedBooks()) :
							Arrays.asList(group.getCollapsedBooks()));
		
		return isShowLocalBooks() ?
				removeHiddenItems(groups) : groups;
	}
	
	/**
	 * Increments the global busy counter
	 * @return always true
	 */
	public boolean acquireBusy() {
		if (busyCount > 0){
			busyCount++;
			return true;
		}
		
		busyCount++;
		return true;
	}

	/**
	 * No lower bound: a release without a matching acquire leaves the count negative, which
	 * isDragEnabled still treats as idle.
	 */
	public void releaseBusy() {
		busyCount--;
		
		if(busyCount > 0){
			
		}
	}
	
	public interface RefreshListener {
		
		public void onShelfRefresh();
	}

	/**
	 * Duplicates are allowed: a listener added twice is notified twice, and each remove takes away
	 * one entry.
	 */
	public synchronized void addRefreshListener(RefreshListener l) {
		refreshListeners.add(l);
	}
	
	public synchronized void removeRefreshListener(RefreshListener l) {
		if (refreshListeners.contains(l))
			refreshListeners.remove(l);
	}

	public interface ViewStyleListener {
		
		public void onViewStyleChanged(ShelfViewStyle viewStyle, BookSortType sortType);
	}
	
	public synchronized void addStyleListener(ViewStyleListener l) {
		styleListeners.add(l);
	}
	
	public synchronized void removeStyleListener(ViewStyleListener l) {
		if (styleListeners.contains(l))
			styleListeners.remove(l);
	}

	public interface BookshelfListener {
	}
	
	public synchronized void addItemListener(BookshelfListener l) {
		itemListeners.add(l);
	}
	
	public synchronized void removeItemListener(BookshelfListener l) {
		if (itemListeners.contains(l))
			itemListeners.remove(l);
	}

	/**
	 * Only Book items open; other items are ignored. The ReaderView is looked up in this
	 * controller's context and opens the book with its cover view, and the from text is logged as
	 * the event value.
	 */
	public void openBookWithView(BookReadProgress item, String from, PicView cover) {
		if (item instanceof Book) {
			Book book = (Book) item;
			EventTracker.getInstance().logEventWithValue("V2_SHELF_OPEN_BOOK_FROM", from);
			ReaderView view = (ReaderView) context.getComponent(ReaderView.class);
			view.openBookWithCover(book, null, cover);
		}
	}
	
	/**
	 * Same as openBookWithView, but without a cover view.
	 */
	public void openBookFrom(BookReadProgress item, String from) {
		if (item instanceof Book) {
			Book book = (Book) item;
			EventTracker.getInstance().logEventWithValue("V2_SHELF_OPEN_BOOK_FROM", from);
			ReaderView view = (ReaderView) context.getComponent(ReaderView.class);
			view.openBook(book);
		}
	}

	/**
	 * Called from saveViewStyle under this object's lock, the same lock used by the style listener
	 * add and remove methods.
	 */
	private synchronized void notifyStyleChanged(ShelfViewStyle viewStyle, BookSortType sortType) {
		for (ViewStyleListener listener : styleListeners) {
			listener.onViewStyleChanged(viewStyle, sortType);
		}
	}
	
	/**
	 * A null or empty input is returned as the same instance. Otherwise a new list is built
	 * holding the items whose isValid() is true.
	 */
	private List<BookReadProgress> removeHiddenItems(List<BookReadProgress> items) {
		if (items == null || items.size() == 0)
			return items;
		
		List<BookReadProgress> valid = new ArrayList<BookReadProgress>();

		for (BookReadProgress item : items) {
			if (item.isValid()) {
				valid.add(item);
			}
		}
		return valid;
	}
	
	/**
	 * Tries the default name, then appends 1, 2, and so on until no category has that name.
	 * Example: with "X" and "X 1" taken, the result is "X 2".
	 */
	private String createUniqueCategoryName() {
		String defaultName =
				context.getResources().getString(R.string.bookshelf__shared__unrename_category);
		if (BookshelfManager.getInstance().findCategoryByName(defaultName) == null)
			return defaultName;

		int num = 1;
		while (true) {
			String name = defaultName + " " + num;
			if (BookshelfManager.getInstance().findCategoryByName(name) == null)
				break;

			num++;
		}

		return defaultName + " " + num;
	}

	public void onDestroyView() {
	}

	public void onHide() {
	}

	public void onShow() {
	}

}
