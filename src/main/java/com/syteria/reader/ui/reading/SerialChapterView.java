/*
 * Displays a placeholder for a serial chapter with its name and one of three states: a buy prompt,
 * a fetching message, or a network error with a retry control. setChapterState swaps which child
 * views are visible. Taps on the buy or retry controls report the current chapterIndex to the
 * ChapterListener.
 */
package com.syteria.reader.ui.reading;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.qanzone.readercore.R;

public class SerialChapterView extends FrameLayout
{
   public static interface ChapterListener
   {
      public void onBuyClick(long chapterIndex);

      public void onRefetchClick(long chapterIndex);
   }

   public static enum ChapterState
   {
      UNPURCHASED, FETCHING, FETCH_FAIL
   }

   /**
    * refreshState runs only when the state changes, so setting UNPURCHASED first has no effect on
    * the views.
    */
   private ChapterState state = ChapterState.UNPURCHASED;

   private long chapterIndex = 0;

   private String chapterName = "";

   private ChapterListener listener = null;

   private final TextView chapterNameView;

   private final TextView fetchingView;
   private final TextView refetchView;
   private final TextView buyToReadView;
   private final View buyView;

   public SerialChapterView(Context context, AttributeSet attrs)
   {
      super(context, attrs);
      inflate(context, R.layout.reading__serial_chapter_root_view, this);

      chapterNameView = (TextView) findViewById(R.id.reading__serial_chapter_view__chapter_name);

      fetchingView = (TextView) findViewById(R.id.reading__serial_chapter_view__fetching);
      refetchView = (TextView) findViewById(R.id.reading__serial_chapter_view__refetching);
      buyToReadView = (TextView) findViewById(R.id.reading__serial_chapter_view__buy_to_read);
      buyView = findViewById(R.id.reading__serial_chapter_view__buy);

      // Only the fetching and retry views are hidden here; the buy views keep whatever visibility
      // the layout gives them.
      fetchingView.setVisibility(View.GONE);
      refetchView.setVisibility(View.GONE);

      refetchView.setOnClickListener(new OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            // A retry tap counts only while the retry view is visible, as in FETCH_FAIL, and a
            // listener is set. A buy tap checks only for a listener.
            if (refetchView.getVisibility() == View.VISIBLE && listener != null)
               listener.onRefetchClick(chapterIndex);
         }
      });

      buyView.setOnClickListener(new OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            if (listener != null)
               listener.onBuyClick(chapterIndex);
         }
      });
   }

   public void setBodyColor(int color)
   {
      chapterNameView.setTextColor(color);
   }

   public void setStatusColor(int color)
   {
      // Colors the fetching or error message and the buy prompt; the retry view keeps its own
      // color.
      fetchingView.setTextColor(color);
      buyToReadView.setTextColor(color);
   }

   public void setChapterIndex(long index)
   {
      this.chapterIndex = index;
   }

   public void setChapterName(String name)
   {
      this.chapterName = name;
      this.chapterNameView.setText(this.chapterName);
   }

   public void setChapterState(ChapterState state)
   {
      // Repeating the current state is ignored, so views are rebuilt only on a real transition.
      if (this.state != state)
      {
         this.state = state;
         refreshState();
      }
   }

   public void setListener(ChapterListener listener)
   {
      this.listener = listener;
   }

   private void refreshState()
   {
      switch (state)
      {
      case UNPURCHASED:
         fetchingView.setVisibility(View.GONE);
         refetchView.setVisibility(View.GONE);
         buyToReadView.setVisibility(View.VISIBLE);
         buyView.setVisibility(View.VISIBLE);
         break;

      case FETCHING:
         fetchingView.setVisibility(View.VISIBLE);
         fetchingView.setText(getContext().getString(R.string.reading__serial_chapter_view__fetching));
         refetchView.setVisibility(View.GONE);
         buyToReadView.setVisibility(View.GONE);
         buyView.setVisibility(View.GONE);
         break;

      case FETCH_FAIL:
         // The same fetching view is reused to show the network error text, alongside the now
         // visible retry control.
         fetchingView.setVisibility(View.VISIBLE);
         fetchingView.setText(getContext().getString(R.string.general__shared__network_error));
         refetchView.setVisibility(View.VISIBLE);
         buyToReadView.setVisibility(View.GONE);
         buyView.setVisibility(View.GONE);
         break;

      default:
         break;
      }
   }

}
