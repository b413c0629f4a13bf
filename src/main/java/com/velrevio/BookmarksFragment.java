/*
 * Lists the open book's notes as swipeable rows and keeps the list, the note store and the reader
 * view in step. onActivityCreated calls refresh, which fills the shared bookmarks list and the TOC
 * tree, then builds a BookmarkAdapter that attaches itself to the list view. getView reads both
 * fields to fill each row. Row taps, the context menu and the delete button call back into
 * fragment methods that open, add or delete a bookmark, then call refreshList so both the list and
 * the reader's highlightings are redrawn. The adapter holds this same list, so a removal made
 * through either one shows in both.
 */
package com.velrevio;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;

import org.geometerplus.android.fbreader.FBReader;
import org.geometerplus.android.fbreader.libraryService.LibraryAccess;
import org.geometerplus.fbreader.book.Bookmark;
import org.geometerplus.fbreader.bookmodel.TocTree;
import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.zlibrary.core.application.ZLApplication;
import org.geometerplus.zlibrary.core.resources.ZLResource;
import org.geometerplus.zlibrary.ui.android.R;
import org.geometerplus.zlibrary.ui.android.view.ZLAndroidWidget;

/**
 * Bookmark list for the open book. refresh() reloads the notes of user "0" from LibraryAccess and puts a new
 * BookmarkAdapter on the list view. The swipe fields below belong to the fragment, so every row
 * shares one gesture state.
 */
public class BookmarksFragment extends ListFragment implements Refreshable {
    /**
     * Fetched once when the fragment is built. refresh, openBookmark and the row delete button
     * call LibraryAccess.getInstance() directly instead.
     */
    private final LibraryAccess libraryService = LibraryAccess.getInstance();
    /**
     * refresh passes this instance to the adapter, which keeps it rather than a copy. An add or
     * remove here is what the adapter shows on its next bind.
     */
    private final List<Bookmark> bookmarks = new LinkedList();
    /**
     * Set by refresh from the current book model. getView walks it to find each row's chapter, so
     * refresh must succeed before rows are bound.
     */
    private TocTree tocTree;
    /**
     * Replaced on every successful refresh. The context-menu delete path calls
     * notifyDataSetChanged on whichever adapter was built last.
     */
    private BookmarkAdapter adapter;
    private final ZLResource resource = ZLResource.resource("bookmarksView");
    /**
     * Set on ACTION_DOWN. A later ACTION_MOVE counts as a swipe once its x is more than 20 px away
     * from this value, in either direction.
     */
    private float downX;
    private float upX;
    private float moveX;
    /**
     * The touch listener returns isSwiped for ACTION_DOWN and ACTION_UP. canSwipe allows one open
     * or close toggle per gesture and is reset to true on every ACTION_DOWN.
     */
    private boolean isSwiped = false;
    private boolean canSwipe = true;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // The back button only hides the static FBReader.tocPanel. Nothing in this fragment pops
        // or finishes anything.
        View view = inflater.inflate(R.layout.my_booknotes, parent, false);
        ImageView back = view.findViewById(R.id.back_read_btn);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The static FBReader.tocPanel is checked for null before use.
                if (FBReader.tocPanel != null) FBReader.tocPanel.hide();
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d("BookmarksFragment", "onActivityCreated marksCount=" + bookmarks.size());
        // refresh needs getListView(), which a ListFragment can provide only after onCreateView
        // has returned its view, so it runs here.
        refresh();
    }

    @Override
    public void refresh() {
        // Any exception is caught and only logged. The list is then empty or partly filled, and
        // adapter keeps its previous value.
        try {
            // Clearing first means a failed reload leaves an empty list rather than stale entries.
            bookmarks.clear();
            tocTree = ((FBReaderApp) ZLApplication.Instance()).bookModel.TOCTree;

            List<Bookmark> myBooks = LibraryAccess.getInstance().notes("0");
            bookmarks.addAll(myBooks);

            // The constructor sets itself as the list view's adapter, so no setListAdapter call is
            // needed. It also records the paragraph count used for the percentage column.
            adapter = new BookmarkAdapter(getListView(), bookmarks, true);
        } catch (Exception ex) {
            Log.e("links", ex.getMessage());
        }
    }

    @Override
    public void onPause() {
        // Every bookmark in the list goes through libraryService.saveBookmark on each pause, changed or not.
        for (Bookmark bookmark : bookmarks) {
            libraryService.saveBookmark(bookmark);
        }
        super.onPause();
    }

    /**
     * invalidateViews makes every visible row bind again through getView. The text view is then
     * asked to recompute its highlightings from the changed bookmark set.
     */
    private void refreshList() {
        getListView().invalidateViews();
        getListView().requestLayout();

        ((FBReaderApp) ZLApplication.Instance()).getTextView().refreshHighlightings();
    }

    /**
     * The item ids match the ones onCreateContextMenu adds: 0 opens the bookmark and 2 deletes it,
     * and any other id goes to super. The cast requires the list's adapter to be a
     * BookmarkAdapter, which refresh sets up.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = info.position;
        Bookmark selectedBookmark = ((BookmarkAdapter) getListView().getAdapter()).getBookmark(position);
        switch (item.getItemId()) {
            default:
                return super.onContextItemSelected(item);
            case 0:
                openBookmark(selectedBookmark);
                return true;
            case 2:
                libraryService.deleteBookmark(selectedBookmark);
                // remove(Object) uses Bookmark's equals and removes only the first matching entry.
                bookmarks.remove(selectedBookmark);
                refreshList();
                adapter.notifyDataSetChanged();
                return true;
        }
    }

    /**
     * Adds a new bookmark to the top of the list if it is not already there
     */
    private void addCurrentBookmark() {
        // The arguments are passed through unexplained. A bookmark added here goes to index 0 so
        // it shows first. It is not saved at this point and reaches the store only through the
        // save loop in onPause.
        Bookmark newBookmark = ((FBReaderApp) ZLApplication.Instance()).createBookmark(20, true);
        // contains() uses Bookmark's equals. A bookmark equal to one already listed is not added again.
        if (newBookmark != null && !bookmarks.contains(newBookmark)) {
            bookmarks.add(0, newBookmark);
            refreshList();
        }
    }

    /**
     * Saves the bookmark, moves the reader to its paragraph, stores the position, sends message 10
     * to the host activity's handler, then repaints the reader widget. The cast to FBReader
     * requires that activity to host this fragment.
     */
    private void openBookmark(Bookmark bookmark) {
        bookmark.markAsAccessed();
        if (bookmark != null) {
            final FBReaderApp fbreader = (FBReaderApp) ZLApplication.Instance();
            fbreader.bookModel.getTextModel().getParagraphsNumber();
            FBReader activity = (FBReader) getActivity();

            LibraryAccess.getInstance().saveBookmark(bookmark);
            // Offsets 0, 0 put the view at the start of the bookmark's paragraph, not at its exact
            // character.
            fbreader.getTextView().gotoPosition(bookmark.ParagraphIndex, 0, 0);
            // storePosition runs after gotoPosition, so it records the new location rather than
            // the old one.
            fbreader.storePosition();
            activity.getHandler().obtainMessage(10).sendToTarget();
            ZLAndroidWidget widget = (ZLAndroidWidget) fbreader.getViewWidget();
            widget.repaint();
        }
    }

    /**
     * Binds each bookmark to a booknote_item row with text, reading percentage, chapter, creation
     * time and the quoted text. It also provides the context menu and the swipe-to-delete and
     * tap-to-open handling. Row events call back into the fragment's methods and fields.
     */
    private final class BookmarkAdapter extends BaseAdapter implements View.OnCreateContextMenuListener, AdapterView.OnItemClickListener {
        private final List<Bookmark> bookmarks;
        private final boolean hideBookTitle;
        /**
         * Read once in the constructor. Percentages keep using it until refresh builds a new
         * adapter.
         */
        private int paragraphsCount;

        @Override
        public Object getItem(int position) {
            return getBookmark(position);
        }

        BookmarkAdapter(ListView listView, List<Bookmark> bookmarks, boolean hideBookTitle) {
            this.bookmarks = bookmarks;
            this.hideBookTitle = hideBookTitle;

            paragraphsCount = ((FBReaderApp) ZLApplication.Instance()).bookModel.getTextModel().getParagraphsNumber();
            listView.setAdapter(this);
        }

        /**
         * The header is the bookmark's text. Ids 0 and 2 must stay in line with the switch in
         * onContextItemSelected. When getBookmark returns null, which happens only for a negative
         * position, no items are added.
         */
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            int position = info.position;
            Bookmark selectedBookmark = getBookmark(position);
            if (selectedBookmark != null) {
                menu.setHeaderTitle(getBookmark(position).getText());
                menu.add(0, 0, 0, resource.getResource("open").getValue());
                menu.add(0, 2, 0, resource.getResource("delete").getValue());
            }
        }

        /**
         * convertView is reused, but every listener is set again on each bind. Each listener
         * captures the current position, so after a deletion the rebind from notifyDataSetChanged
         * gives every row listener its new index.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.booknote_item, parent, false);
            }
            ImageView icon = convertView.findViewById(R.id.bookmark_item_icon);

            TextView text = convertView.findViewById(R.id.bookmark_item_text);

            final TextView bookTitle = convertView.findViewById(R.id.bookmark_item_booktitle);
            final TextView chapterTitle = convertView.findViewById(R.id.bookmark_item_chapter);
            final TextView time = convertView.findViewById(R.id.bookmark_item_date);
            TextView rate = convertView.findViewById(R.id.bookmark_item_rate);
            TextView bookselect = convertView.findViewById(R.id.bookmark_item_bookselect);
            TextView page = convertView.findViewById(R.id.bookmark_item_page);

            Button deleteBtn = convertView.findViewById(R.id.delete_btn);
            // Deletes the bookmark's stored file if noteFile finds one, then the record, then the
            // in-memory entry, then redraws.
            deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the position captured at the last bind. Removing from the fragment's
                    // list also shrinks this adapter, because both hold the same list.
                    final Bookmark book = getBookmark(position);
                    File bookmarkfile = LibraryAccess.getInstance().noteFile(book.getMyId());
                    if (bookmarkfile != null) {
                        bookmarkfile.delete();
                    }
                    LibraryAccess.getInstance().deleteBookmark(book);
                    BookmarksFragment.this.bookmarks.remove(book);

                    refreshList();
                    notifyDataSetChanged();
                }
            });

            final LinearLayout delete_ly = convertView.findViewById(R.id.delete_ly);
            final LinearLayout anim_ly = convertView.findViewById(R.id.anim_ly);
            // If the delete area is open, a tap plays the close animation and does not open
            // anything. Otherwise it opens the bookmark, or adds the current position when there
            // is none. delete_ly turns invisible only when the animation ends, so a second tap
            // before then still takes the close branch.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (delete_ly.getVisibility() == View.VISIBLE) {
                        // 当前已展开

                        // 执行关闭动画
                        Animation anim = AnimationUtils.loadAnimation(
                                getActivity(), R.anim.closeanim);
                        anim_ly.setAnimation(anim);
                        anim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                delete_ly.setVisibility(View.INVISIBLE);
                                anim_ly.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        // anim_ly is shown so the close animation can play on it. onAnimationEnd
                        // hides it again together with delete_ly.
                        anim_ly.setVisibility(View.VISIBLE);
                        isSwiped = true;
                        canSwipe = false;
                    } else {
                        final Bookmark bookmark = getBookmark(position);
                        if (bookmark != null) {
                            openBookmark(bookmark);

                        } else {

                            addCurrentBookmark();

                        }
                    }
                }
            });
            // After a move has toggled the delete area, ACTION_UP returns true. That consumes the
            // up event, so the row's click listener does not also fire.
            convertView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // 记录初始点
                            downX = event.getX();
                            isSwiped = false;
                            canSwipe = true;
                            break;
                        case MotionEvent.ACTION_UP:
                            upX = event.getX();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            moveX = event.getX();
                            // Raw pixel distance in either direction. For example, a press at
                            // x=100 and a move to x=79 gives 21, which is more than 20, so it
                            // toggles. canSwipe then turns false, so further moves in the same
                            // gesture cannot toggle back.
                            if (Math.abs(moveX - downX) > 20
                                    && canSwipe) {

                                // Opening leaves delete_ly visible and hides anim_ly once the
                                // animation ends. anim_ly is on screen only while an animation
                                // plays.
                                if (delete_ly.getVisibility() == View.INVISIBLE) {
                                    // 当前未展开

                                    // 执行打开记录删除区的动画
                                    Animation anim = AnimationUtils.loadAnimation(
                                            getActivity(), R.anim.openanim);
                                    anim_ly.setAnimation(anim);
                                    anim.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {
                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            anim_ly.setVisibility(View.INVISIBLE);
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {
                                        }
                                    });

                                    anim_ly.setVisibility(View.VISIBLE);
                                    delete_ly.setVisibility(View.VISIBLE);
                                    isSwiped = true;
                                    canSwipe = false;
                                } else {
                                    // 执行关闭滑动删除区的动画
                                    Animation anim = AnimationUtils.loadAnimation(
                                            getActivity(), R.anim.closeanim);
                                    anim_ly.setAnimation(anim);
                                    anim.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {
                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            delete_ly.setVisibility(View.INVISIBLE);
                                            anim_ly.setVisibility(View.INVISIBLE);
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {
                                        }
                                    });
                                    anim_ly.setVisibility(View.VISIBLE);
                                    isSwiped = true;
                                    canSwipe = false;
                                }
                            }
                            // Moves return false so the view's own touch handling, which performs
                            // the click, still sees the gesture.
                            return false;
                        default:
                            return false;
                    }
                    return isSwiped; // false：执行后面的点击事件，true：执行自身的滑动事件
                }
            });

            final Bookmark bookmark = getBookmark(position);
            if (bookmark != null) {
                icon.setVisibility(View.GONE);
                text.setText(bookmark.getText());
                // The index is 0-based, so 1 is added before dividing. For example, index 49 in a
                // 200-paragraph model gives 50 * 100.0 / 200 = 25.0, which "#0.00" formats as
                // "25.00%".
                int curparagraph = bookmark.getParagraphIndex() + 1;
                double p = curparagraph * 100.0 / paragraphsCount;
                DecimalFormat df = new DecimalFormat("#0.00");//格式化，保留两位小数点
                String p_result = df.format(p);
                rate.setText(p_result + "%");
                // For example, with TOC references at paragraphs 0, 10 and 30 and a bookmark at
                // 15, the loop keeps the entry at 10 and stops at 30. If no entry qualifies,
                // chapterTitle keeps whatever text the recycled row already held.
                TocTree tocElement = null;
                // Keeps the last TOC entry whose ref.a is at or below the bookmark's paragraph index. Entries
                // without a reference are skipped. The early break assumes the tree iterates in
                // ascending paragraph order.
                for (TocTree tocItem : tocTree) {
                    TocTree.Reference ref = tocItem.getReference();
                    if (ref == null) {
                        continue;
                    }
                    if (ref.ParagraphIndex > bookmark.getParagraphIndex()) {
                        break;
                    }
                    tocElement = tocItem;
                }
                if (tocElement != null) {
                    chapterTitle.setText(tocElement.getText());
                }
                bookmark.getParagraphIndex();
                FBReaderApp fbreader = (FBReaderApp) ZLApplication.Instance();
                // The month and day have no leading zeros and the hour uses the 24-hour clock, in
                // the default locale and time zone.
                time.setText(new SimpleDateFormat("yyyy.M.d HH:mm").format(bookmark.getTimestamp(Bookmark.DateType.Creation)));
                // refresh always passes true, so in this fragment the book title row is hidden.
                if (hideBookTitle) {
                    bookTitle.setVisibility(View.GONE);
                } else {
                    bookTitle.setVisibility(View.VISIBLE);
                    bookTitle.setText(bookmark.BookTitle);
                }
                // The quoted text from getOriginalText goes in a separate view from getText, which
                // is shown at the top of the row.
                bookselect.setText(bookmark.getOriginalText());

            } else {
                // This "new" row, with a plus icon and no book title, is drawn only when
                // getBookmark returns null.
                icon.setVisibility(View.VISIBLE);
                icon.setImageResource(R.drawable.ic_list_plus);
                text.setText(resource.getResource("new").getValue());
                bookTitle.setVisibility(View.GONE);
            }

            return convertView;
        }

        public final Bookmark getBookmark(int position) {
            // A negative position yields null. A position at or past the size throws from
            // List.get. On a LinkedList, get walks the list from one end.
            return position >= 0 ? bookmarks.get(position) : null;
        }

        public final boolean areAllItemsEnabled() {
            return true;
        }

        public final int getCount() {
            return bookmarks.size();
        }

        public final long getItemId(int position) {
            // The id is the row position, not a bookmark identity, so ids shift after any
            // deletion.
            return position;
        }

        public final boolean isEnabled(int position) {
            return true;
        }

        /**
         * Same open-or-add choice as the row click listener, keyed on whether getBookmark returns
         * a bookmark.
         */
        public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Bookmark bookmark = getBookmark(position);
            if (bookmark != null) {
                openBookmark(bookmark);
            } else {
                addCurrentBookmark();
            }
        }
    }
}
