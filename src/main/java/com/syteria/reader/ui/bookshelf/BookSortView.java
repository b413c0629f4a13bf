/*
 * Provides a spinner-style shelf button whose dropdown chooses the shelf layout and sort order and
 * toggles a local-books option. Settings are read from and saved to a BookshelfController found
 * through the host context. showPopup copies the saved settings into the list's selection before
 * opening, and dismissPopup turns the chosen row index back into a saved style and sort type. The
 * anchor view is marked selected while the popup is open and cleared by the dismiss listener. Rows
 * 0 to 3 are exclusive choices; row 4 is an independent toggle.
 */
package com.syteria.reader.ui.bookshelf;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.qanzone.readercore.R;
import com.syteria.core.app.ManagedContextWrapper;
import com.syteria.core.ui.DensityUtil;
import com.syteria.reader.EventTracker;
import com.syteria.reader.ReaderView;

public class BookSortView extends SpinnerView
{
	private ImageView styleImage;

	/**
	 * Looked up once in the constructor; every later read and save goes through it.
	 */
	private BookshelfController settings;

    /**
     * Built in createDropDownView; showPopup and the selection helpers use it.
     */
    private SortDropList dropList;

    /**
     * Created once in createContentView and reused as the button's visible content.
     */
    private View            anchorView;

	@SuppressWarnings("unchecked")
	public BookSortView(Context context)
	{
		this(context, null);
	}

	@SuppressWarnings("unchecked")
	public BookSortView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

        settings = ManagedContextWrapper.findHostContext(getContext()).getComponent(BookshelfController.class);

        ShelfViewStyle viewStyle = settings.getViewStyle();
        // styleImage is assigned only in createContentView, so this branch runs only if that has
        // already happened during the superclass constructor.
        if (styleImage != null)
        {
            styleImage.setImageResource(viewStyle == ShelfViewStyle.Grid ? R.drawable.bookshelf__book_sort_view__grid : R.drawable.bookshelf__book_sort_view__list);
        }

        // Pairs with setSelected(true) in showPopup so the button's pressed look ends when the
        // dropdown closes.
        setDropDownViewDissmissListener(new DismissListener()
        {
            @Override
            public void onDismiss2()
            {
                if (anchorView != null)
                    anchorView.setSelected(false);
            }

        });
	}
    @Override
    public View createContentView(Context context)
    {
        if (anchorView == null)
        {
            // attachToRoot is false, so the caller decides where the returned view is added.
            anchorView = LayoutInflater.from(context).inflate(R.layout.bookshelf__book_sort_view, this, false);
            styleImage = (ImageView) anchorView.findViewById(R.id.bookshelf__book_sort_view__style);
        }
        return anchorView;
    }

	@Override
	protected DropDownListView createDropDownView()
	{
        // The order of the addDropItem calls fixes the indices 0 to 4 used by dismissPopup,
        // showPopup and SortDropList.
        dropList = new SortDropList(getContext());

        dropList.addDropItem(getResources().getString(R.string.bookshelf__book_sort_view__grid_cover), createCheckDrawable());
        dropList.addDropItem(getResources().getString(R.string.bookshelf__book_sort_view__list_group), createCheckDrawable());
        dropList.addDropItem(getResources().getString(R.string.bookshelf__book_sort_view__list_name), createCheckDrawable());
        dropList.addDropItem(getResources().getString(R.string.bookshelf__book_sort_view__list_author), createCheckDrawable());
        dropList.addDropItem(getResources().getString(R.string.bookshelf__book_sort_view__show_local), createCheckDrawable());

        // -1 is MATCH_PARENT in both directions.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
        // Right margin is 10 dp. The bottom margin is the value the ReaderView's settings return
        // from getIndex.
        params.setMargins(0, 0, DensityUtil.dip2px(getContext(), 10.0F), ManagedContextWrapper.findHostContext(getContext()).getComponent(ReaderView.class).getSettings().getIndex());
        dropList.setLayoutParams(params);
        return dropList;
	}

	@Override
	protected void dismissPopup(String text, final int index, final Runnable onDismiss)
	{
		// Wraps the caller's callback so the chosen setting is saved before that callback runs.
		super.dismissPopup(text, index, new Runnable()
		{
			public void run()
			{
				// Row 0 saves Grid with its default sort, and rows 1 to 3 save List sorted by
				// group, name or author. For example, tapping row 3 saves List with
				// LIST_SORT_BY_AUTHOR. Row 4 saves nothing here.
				if (index == 0)
				{
					settings.saveViewStyle(ShelfViewStyle.Grid, BookSortType.GRID_SORT_BY_DEFAULT);
				}
				else if (index == 1)
				{
					settings.saveViewStyle(ShelfViewStyle.List, BookSortType.LIST_SORT_BY_GROUP);
				}
				else if (index == 2)
				{
					settings.saveViewStyle(ShelfViewStyle.List, BookSortType.LIST_SORT_BY_NAME);
				}
				else if (index == 3)
				{
					settings.saveViewStyle(ShelfViewStyle.List, BookSortType.LIST_SORT_BY_AUTHOR);
				}

				if (onDismiss != null)
					onDismiss.run();
			}
		});
	}

	@Override
	protected void showPopup()
	{
		ShelfViewStyle viewStyle = settings.getViewStyle();
		BookSortType sortType = settings.getSortType(viewStyle);

        // Grid always selects row 0 whatever its sort type. A list sort other than the three
        // listed selects no row.
        if (viewStyle == ShelfViewStyle.Grid) { selectItem(0, false); }
        else if (sortType == BookSortType.LIST_SORT_BY_GROUP) { selectItem(1, false); }
        else if (sortType == BookSortType.LIST_SORT_BY_NAME) { selectItem(2, false); }
        else if (sortType == BookSortType.LIST_SORT_BY_AUTHOR) { selectItem(3, false); }
        // The toggle row is set separately because selectItem handles only the single-choice rows.
        dropList.setItemSelected(4, settings.isShowLocalBooks());
        dropList.scrollToTop();
        if (anchorView != null)
            anchorView.setSelected(true);

		super.showPopup();
		EventTracker.getInstance().logEventWithValue("V3_SHELF_TOPBUTTON_CLICKED", "SortedBy");
	}

	/**
	 * Shows the check mark when selected. Otherwise it shows a transparent drawable of the same
	 * intrinsic size, so row text stays aligned whether checked or not.
	 */
	private Drawable createCheckDrawable()
	{
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[] { android.R.attr.state_selected }, getResources().getDrawable(R.drawable.general__drop_list_item__check));
		drawable.addState(new int[] {}, new ColorDrawable(Color.TRANSPARENT)
        {
			@Override
			public int getIntrinsicWidth()
			{
				// Reports the check image's size so unchecked rows reserve the same space as
				// checked ones.
				return getResources().getDrawable(R.drawable.general__drop_list_item__check).getIntrinsicWidth();
			}

			@Override
			public int getIntrinsicHeight()
			{
				return getResources().getDrawable(R.drawable.general__drop_list_item__check).getIntrinsicHeight();
			}
		});
		return drawable;
	}

    /**
     * Drop list with orange text for pressed or selected rows, a divider only on the toggle row,
     * and toggle handling that keeps row 4 apart from the sort choices.
     */
    private class SortDropList extends DropDownListView      
    {
         public SortDropList(Context context)
        {
            super(context);
            setUpArrow(R.drawable.general__drop_list_view__arrow2);
            setContentViewBackground(R.drawable.general__drop_list_view__bg2);

        }

        @Override
        protected View createItemView(String text, Drawable icon, int index)
        {
            View view = super.createItemView(text, icon, index);
            
            TextView textView = (TextView) view.findViewById(R.id.general__drop_list_item_view__text);
            final int orange = getResources().getColor(R.color.general__shared__ff6518);
            // A ColorStateList takes the first matching state set, so the empty set must come last
            // as the default colour.
            ColorStateList colorList = new ColorStateList(new int[][] { new int[] { android.R.attr.state_pressed }, new int[] { android.R.attr.state_selected },
                    new int[] {} }, new int[] { orange, orange, getResources().getColor(R.color.general__shared__ffffff99) });
            textView.setTextColor(colorList);

            View lineView = view.findViewById(R.id.general__drop_list_item_view__line);
            // Only row 4 shows its divider line, which sets the toggle apart from the sort
            // choices.
            if (index != 4)
                lineView.setVisibility(View.GONE);
            else
            {
                lineView.setBackgroundColor(getResources().getColor(R.color.general__shared__9999994d));
                lineView.setVisibility(View.VISIBLE);
            }
            
            return view;
            
        }

        @Override
        public void setUpArrow(int gravity)
        {
            // Whatever value is passed, the arrow is always the arrow2 drawable.
            super.setUpArrow(R.drawable.general__drop_list_view__arrow2);
        }

        @Override
        public void setActivedDropItem(int index)
        {
            // Tapping the toggle flips only its own selection and leaves the chosen sort row
            // unchanged.
            if (index == 4)
            {
                boolean isSelected = getContentView().getChildAt(4).isSelected();
                getContentView().getChildAt(4).setSelected(!isSelected);
            }
            else
            {
                // The toggle's state is saved before the superclass call and restored after it, so
                // choosing a sort row cannot change the toggle.
                boolean isSelected = getContentView().getChildAt(4).isSelected();
                super.setActivedDropItem(index);
                getContentView().getChildAt(4).setSelected(isSelected);
            }
        }
        
        /**
         * Only index 4 is honoured; any other index is ignored.
         */
        public void setItemSelected(int index, boolean isSelected)
        {
            if (index == 4)
            {
                 getContentView().getChildAt(4).setSelected(isSelected);
            }
        }
    }
}
