/*
 * Shows one bitmap at a time from a PageAdapter and steps through the frames as a single finger
 * drags sideways. onMeasure takes its size from the GalleryData, and only the three-argument
 * constructor sets that. A press clears the shared ReaderEnvironment.enabled flag, and a release
 * or cancel sets it back. The TouchListener hears the press, each frame change and the final index
 * on release.
 */
package com.syteria.reader.ui.reading;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.syteria.reader.ReaderEnvironment;
import com.syteria.reader.domain.book.GalleryData;

public class SequenceImageView extends ImageView
{
   public static interface TouchListener
   {
      public void onPressed();

      public void onIndexChanged(int pageIndex);

      public void onReleased(int pageIndex);
   }

   /**
    * Holds the first move event the view receives. It is never reset here, so only that one move
    * is skipped and every later move can step frames.
    */
   private MotionEvent pendingMove = null;

   private float downX;

   private TouchListener touchListener;

   private int pageIndex = 0;

   private PageAdapter adapter = null;

   private GalleryData pages = null;

   private DocPageView pageView = null;

   public static abstract class PageAdapter
   {
      public abstract int getCount();

      public abstract Bitmap getBitmap(int index);
   }

   public SequenceImageView(Context context, AttributeSet attrs)
   {
      super(context, attrs);
   }

   public SequenceImageView(Context context, AttributeSet attrs, int defStyle)
   {
      super(context, attrs, defStyle);
   }

   public SequenceImageView(Context context, GalleryData pages, DocPageView pageView)
   {
      super(context);
      this.pages = pages;
      this.pageView = pageView;
   }

   public void setAdapter(PageAdapter adapter)
   {
      this.adapter = adapter;
      // Frame 0 is shown at once, so the adapter must not be null and must hold at least one
      // bitmap.
      this.setImageBitmap(adapter.getBitmap(0));
   }

   public void setTouchListener(TouchListener listener)
   {
      this.touchListener = listener;
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
   {
      setMeasuredDimension(pages.getWidth(), pages.getHeight());
   }

   @Override
   public boolean onTouchEvent(MotionEvent event)
   {
      if (adapter == null)
         return super.onTouchEvent(event);

      // Events with more than one pointer are not consumed unless they are a cancel, which still
      // reaches the release step below.
      if (event.getPointerCount() > 1 && event.getAction() != MotionEvent.ACTION_CANCEL)
         return false;

      if (event.getAction() == MotionEvent.ACTION_DOWN)
      {
         downX = event.getX();
         ReaderEnvironment.enabled = false;
         if (touchListener != null)
            touchListener.onPressed();
         return true;
      }

      if (event.getAction() == MotionEvent.ACTION_MOVE)
      {
         if (pendingMove != null)
         {
            // one frame per 10 pixels of horizontal drag
            int delta = Math.round(event.getX() - downX) / 10;

            // Integer division truncates toward zero, so a 27 px drag gives 2 steps and a -14 px
            // drag gives -1. Because downX then jumps to the current X, the leftover 7 px or 4 px
            // is dropped.
            if (delta != 0)
            {
               pageIndex += delta;
               // Out-of-range indexes wrap to the far end when slideEnabled is set and clamp
               // otherwise. The wrap is not modular: with 5 frames, index 4 plus 2 becomes 0, not
               // 1.
               if (pageIndex < 0)
               {
                  if (pages.slideEnabled)
                     pageIndex = adapter.getCount() - 1;
                  else
                     pageIndex = 0;
               }

               if (pageIndex >= adapter.getCount())
               {
                  if (pages.slideEnabled)
                     pageIndex = 0;
                  else
                     pageIndex = adapter.getCount() - 1;
               }

               setImageBitmap(adapter.getBitmap(pageIndex));
               invalidate();

               downX = event.getX();

               if (touchListener != null)
                  touchListener.onIndexChanged(pageIndex);
            }
         }
         else
         {
            pendingMove = event;

         }
      }

      if (event.getAction() == MotionEvent.ACTION_CANCEL
            || event.getAction() == MotionEvent.ACTION_UP)
      {
         ReaderEnvironment.enabled = true;
         if (touchListener != null)
            touchListener.onReleased(pageIndex);
      }
      return true;
   }

}
