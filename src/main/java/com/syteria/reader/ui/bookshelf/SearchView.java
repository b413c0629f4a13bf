/*
 * Searches the books on the shelf as the user types and shows the matches in a grid under a
 * single-line search box. Each text change calls submitSearch, which filters through the
 * ShelfItemSource and tells ResultAdapter to rebuild. The adapter builds rows and handles taps and
 * long presses by handing each position to that source. A group footer runs the same keyword as a
 * store search, and expandSearchBox and fadeOut animate the whole view in and out.
 */
package com.syteria.reader.ui.bookshelf;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qanzone.readercore.R;
import com.syteria.core.app.ManagedContextWrapper;
import com.syteria.core.ui.HatGridView;
import com.syteria.reader.ReaderApp;
import com.syteria.reader.ReaderView;
import com.syteria.reader.common.AnimationUtils2;
import com.syteria.reader.domain.bookshelf.Book;
import com.syteria.reader.domain.bookshelf.BookReadProgress;
import com.syteria.reader.domain.bookshelf.BookshelfManager;
import com.syteria.reader.ui.general.ColumnUtil;
import com.syteria.reader.ui.general.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SearchView extends FrameLayout {
    
    private ResultAdapter adapter;
    private ShelfItemSource resultPresenter;
    private EditText searchInput;
    private HatGridView resultGrid;
    
    private class ResultAdapter extends HatGridView.GridAdapter {

        /**
         * Assigned by the SearchView constructor right after the adapter is created, before
         * anything is bound.
         */
        SearchView owner;

        @Override
        public int getItemCount() {
            return owner.resultPresenter.getCount();
        }

        @Override
        public View getItemView(final int position, View convertView, ViewGroup parent) {
            // Positions past the source's count get convertView back unchanged.
            if (position < getItemCount()) {
                convertView = owner.resultPresenter.getView(position, convertView, parent);
                // Listeners are set again on every bind, so a recycled view acts on its new
                // position. A tap hides the keyboard first, then lets the source open the item.
                convertView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        UiUtils.hideKeyboard(owner.getContext(), owner.searchInput);
                        owner.resultPresenter.bindView(position, v);
                    }
                });
                convertView.setOnLongClickListener(new OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        // The source decides whether a long press is consumed.
                        return owner.resultPresenter.isSelectable(position, v);
                    }
                });
            }
            return convertView;
        }

        @Override
        public View getGroupFooterView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(owner.getContext());
                convertView = inflater.inflate(R.layout.bookshelf__shared__list_footer_view, parent, false);
            }
            // A recycled footer loses any earlier click listener; only its text reacts to taps.
            convertView.setOnClickListener(null);
            TextView textView = (TextView) convertView.findViewById(R.id.bookshelf__shared__list_footer_view__text);
            textView.setText(R.string.bookshelf__search_view__search_by_store);
            textView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    ReaderView readerView = ManagedContextWrapper.findHostContext(owner.getContext()).getComponent(ReaderView.class);
                    // The input text, as typed and untrimmed, is appended to the store search link
                    // that the host reader view opens.
                    readerView.accept2("qanzone-reader://store/search?key=" + owner.searchInput.getText().toString());
                }
            });
            return convertView;
        }

        @Override
        public Object getItem(int position) {
            // Items are not exposed here; positions are resolved through the source instead.
            return null;
        }

    }
    
    
    public void submitSearch() {
        // Leading and trailing spaces are trimmed before filtering.
        String filter = searchInput.getText().toString().trim();
        resultPresenter.filter(filter);
        // 刷新结果列表
        adapter.notifyItemsChanged();
    }
    
    public void fadeOut() {
        // Fades the whole view to transparent over 300 ms.
        AnimationUtils2.alphaAnimate(this, 1.0f, 0.0f, 300, false, null);
    }
    
    public void expandSearchBox() {
        // Fades in over 66 ms, then focuses the input and slides it in from the right. It starts
        // shifted by its width minus the icon width and left compound padding, so a 600-pixel
        // input with a 100-pixel offset starts 500 pixels right. It reaches 0 over 200 ms, or 150
        // ms in test builds, and only then is the input made visible and the keyboard shown.
        AnimationUtils2.alphaAnimate(this, 0.0f, 1.0f, 66, true, new Runnable() {

            @Override
            public void run() {
                searchInput.requestFocus();
                Drawable searchIcon = getContext().getResources().getDrawable(R.drawable.general__shared__search_icon);
                int iconOffset = searchIcon.getIntrinsicWidth() + searchInput.getCompoundPaddingLeft();
                int duration = ReaderApp.getInstance3().isTestBuild() ? 150 : 200;
                AnimationUtils2.translateAnimate(searchInput, searchInput.getWidth() - iconOffset, 0.0f, 0.0f, 0.0f,
                                duration, false, new Runnable() {

                            @Override
                            public void run() {
                                searchInput.setVisibility(View.VISIBLE);
                                UiUtils.showKeyboard(getContext(), searchInput);
                            }
                        });
            }

        });
    }
    
    public void hideKeyboard() {
        UiUtils.hideKeyboard(getContext(), searchInput);
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (oldw != w && resultGrid != null) {
            // A change of width recomputes the number of result columns through ColumnUtil.
            int columnCount = ColumnUtil.getColumnCount(getContext(), w);
            resultGrid.setNumColumns(columnCount);
        }
    }

    /**
     * The shelf's books whose title or author holds the keyword (all of them for an empty one), shown as list rows with the
     * keyword marked; tapping one opens it.
     */
    private class ShelfBookSource implements ShelfItemSource {
        /**
         * A shelf grid adapter builds the rows and also holds the current matches.
         */
        private final BookshelfGridAdapter rows = new BookshelfGridAdapter(getContext());

        @Override
        public int getCount() {
            return rows.getItemCount();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup container) {
            return rows.getItemView(position, convertView, container);
        }

        @Override
        public void bindView(int position, View view) {
            BookshelfController controller = ManagedContextWrapper.findHostContext(getContext()).getComponent(BookshelfController.class);
            // Opens the tapped book through the host's shelf controller, tagged with the Search
            // source.
            controller.openBookFrom(rows.getItemAt(position), "Search");
        }

        @Override
        public void filter(String keyword) {
            List<BookReadProgress> found = new ArrayList<BookReadProgress>();
            // The keyword and each text are lowercased with the default locale, so matching
            // ignores case. An empty keyword matches every book that has a non-null title or
            // author.
            String key = keyword.toLowerCase(Locale.getDefault());
            for (Book book : BookshelfManager.getInstance().getAllBooks()) {
                if (contains(book.getTitle(), key) || contains(book.getAuthor(), key)) {
                    found.add(book);
                }
            }
            // The original keyword, not the lowercased one, goes to the adapter for marking.
            rows.setItemsWithKeyword(found, keyword);
        }

        private boolean contains(String text, String key) {
            // A null title or author never matches.
            return text != null && text.toLowerCase(Locale.getDefault()).contains(key);
        }

        @Override
        public boolean isSelectable(int position, View view) {
            // Returning false leaves long presses unconsumed.
            return false;
        }
    }

    /**
     * A search box over the results; every change of the text searches again.
     */
    public SearchView(Context context) {
        super(context);
        resultPresenter = new ShelfBookSource();
        adapter = new ResultAdapter();
        adapter.owner = this;

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(getResources().getColor(R.color.general__shared__ffffff));
        searchInput = new EditText(context);
        searchInput.setSingleLine(true);
        searchInput.setHint(R.string.bookshelf__search_view__hint);
        // The search icon sits on the left at its intrinsic size, and expandSearchBox measures it
        // again to place the slide.
        searchInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.general__shared__search_icon, 0, 0, 0);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Searches on every edit, including deleting the text down to empty.
                submitSearch();
            }
        });
        content.addView(searchInput, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        resultGrid = new HatGridView(context);
        resultGrid.setAdapter(adapter);
        // A height of 0 with weight 1 lets the results take all the space below the input.
        content.addView(resultGrid, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

}
