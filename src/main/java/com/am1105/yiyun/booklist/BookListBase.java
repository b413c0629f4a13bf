/*
 * Abstract book-list screen that shows books grouped by category in a three-column grid with
 * pull-to-refresh. Subclasses supply the title, the top-line choice, a presenter and the download
 * action. initView must run before loadBookList, because loadBookList uses refreshLayout and
 * adapter. Rows from the presenter's LiveData are flattened into header, spacer, book and trailing
 * blank entries marked by viewType, and both the span lookup and the click handler rely on those
 * values.
 */
package com.am1105.yiyun.booklist;

import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.am1105.yiyun.R;
import com.am1105.yiyun.activity.FirstActivity;
import com.am1105.yiyun.activity.ui.home.BookListViewModel;
import com.am1105.yiyun.adapter.BookListAdapter;
import com.am1105.yiyun.bean.BookListBean;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.xuexiang.xupdate.widget.NumberProgressBar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/*
* 课本列表视图父类
* */
public abstract class BookListBase extends zuo.biao.library.base.b_2 {

   //模块标题
   protected abstract String getTitleText();

   /**
    * True hides the search button and shows the top line; false does the reverse.
    */
   protected abstract boolean useTopLine();

   /**
    * Called on a book tap with that row's progress bar, which is null if the item view has no
    * R.id.downloadProgress.
    */
   protected abstract void startDownload(BookListBean.DataAll.BookInfo data, NumberProgressBar progressBar);

   protected abstract BookListViewModel createPresenter();

   public void initView() {//必须调用
      ((TextView) b(R.id.text_home)).setText(getTitleText());
      b(R.id.search_button).setVisibility(useTopLine()?View.GONE:View.VISIBLE);
      b(R.id.topline).setVisibility(!useTopLine()?View.VISIBLE:View.GONE);
      a(R.id.search_button, new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            ((FirstActivity)getActivity()).openSearch();
         }
      });

      refreshLayout = (SmartRefreshLayout) b(R.id.refreshLayout);
      refreshLayout.a(true);
      recyclerView = (RecyclerView) b(R.id.recycleView);
      // Three spans per row; each book cell takes one span.
      final GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3, RecyclerView.VERTICAL, false);
      // Headers (1), spacers (2) and trailing blanks (4) take the full width, as does every item
      // when the data list is empty, so only type-3 book cells share a row.
      layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
         @Override
         public int getSpanSize(int position) {
            // 标题、分隔和空白块占满一行
            return adapter.getItemViewType(position) == 1 || adapter.getItemViewType(position) == 2 || adapter.getItemViewType(position) == 4 || adapter.getData() == null || adapter.getData().size() == 0 ? layoutManager.getSpanCount(): 1;
         }
      });
      recyclerView.setLayoutManager(layoutManager);

      // The adapter starts with no data; loadBookList fills it.
      adapter = new BookListAdapter(null, activity, this);
      adapter.openLoadAnimation(1);
      recyclerView.setAdapter(adapter);
      adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
         @Override
         public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
            // Taps within 2000 ms of the last accepted tap are ignored; for example, taps at 0 ms
            // and 1500 ms start one download, and a third tap at 2100 ms is accepted.
            Calendar calendar = Calendar.getInstance();
            long timeInMillis = calendar.getTimeInMillis();
            // 防止重复点击
            if (timeInMillis - lastClickTime > 2000L) {
               // The time is recorded before the viewType check, so a tap on a header also starts
               // the 2-second block.
               lastClickTime = timeInMillis;

               BookListBean.DataAll.BookInfo item = ((BookListBean.DataAll.BookInfo) adapter.getData().get(position));
               if (item.viewType == 1 || item.viewType == 2 || item.viewType == 4)
                  return;

               NumberProgressBar progressBar = view.findViewById(R.id.downloadProgress);
               startDownload(item, progressBar);
            }
         }
      });
   }

   /**
    * Time of the last accepted click in epoch milliseconds; the initial 0 lets the first tap
    * through.
    */
   private long lastClickTime = 0;
   protected SmartRefreshLayout refreshLayout;
   protected RecyclerView recyclerView;
   protected BookListAdapter adapter;
   private BookListViewModel presenter;
   public void loadBookList(){//必须调用
      // Creates a new presenter on each call; the refresh listener below uses this field.
      presenter = createPresenter();
      presenter.getBooks().observe(this, new Observer<BookListBean>() {
         @Override public void onChanged(BookListBean bookListBean) {
            i();
            refreshLayout.m();
            // Null data or an empty row list shows the no-data message and leaves the adapter's
            // previous items in place.
            if (bookListBean == null || bookListBean.getData() == null || bookListBean.getData().getRows() == null || bookListBean.getData().getRows().size() == 0) {
               c(R.string.no_data);
               return;
            }
            List<BookListBean.DataAll.BookInfo> books = bookListBean.getData().getRows();
            // LinkedHashMap keeps categories in the order they first appear in the server list,
            // and books keep their order within each category.
            Map<String,List<BookListBean.DataAll.BookInfo>> maps = new LinkedHashMap<>();
            for (BookListBean.DataAll.BookInfo book : books
            ) {
               if (!maps.containsKey(book.getCategoryName())) {//不存在则新增
                  List<BookListBean.DataAll.BookInfo> list = new ArrayList<>();
                  list.add(book);
                  maps.put(book.getCategoryName(), list);
                  continue;
               }
               maps.get(book.getCategoryName()).add(book);
            }

            List<BookListBean.DataAll.BookInfo> newBooks = new ArrayList<>();
            Set<String> keySet = maps.keySet();
            for (String key : keySet
            ) {
               // Header entry carrying only the category name.
               BookListBean.DataAll.BookInfo info = new BookListBean.DataAll.BookInfo();
               info.viewType = 1;
               info.setCategoryName(key);
               newBooks.add(info);

               List<BookListBean.DataAll.BookInfo> list = maps.get(key);
               for (int i=0;i<list.size();++i
               ) {

                  // A spacer goes before every third book after the first; a category with 7 books
                  // yields header, b0 b1 b2, spacer, b3 b4 b5, spacer, b6, blank.
                  if (!(i==0) && i%3==0) {
                     BookListBean.DataAll.BookInfo emptyInfo = new BookListBean.DataAll.BookInfo();
                     emptyInfo.viewType = 2;
                     newBooks.add(emptyInfo);
                  }
                  // Books from the server are marked type 3 in place, so the adapter and the click
                  // handler treat them as tappable cells.
                  list.get(i).viewType = 3;
                  newBooks.add(list.get(i));
               }
               //每块添加一个空白块
               BookListBean.DataAll.BookInfo emptyInfo = new BookListBean.DataAll.BookInfo();
               emptyInfo.viewType = 4;
               newBooks.add(emptyInfo);
            }

            adapter.setNewData(newBooks);
         }
      });
      // Pull-to-refresh asks the presenter to reload; results arrive through the observer
      // registered above.
      refreshLayout.a(new com.scwang.smartrefresh.layout.d.c() {
         @Override
         public void a_(RefreshLayout refreshLayout) {
            presenter.loadBooks();
            BookListBase.this.a("");
         }
      });
      refreshLayout.n();
   }


   /**
    * Empty hook that subclasses may override.
    */
   public void onPageShown(){

   }
}
