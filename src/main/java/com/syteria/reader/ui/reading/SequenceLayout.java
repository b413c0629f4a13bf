/*
 * Builds a frame-sequence player for a gallery: a SequenceImageView placed at the video rectangle,
 * a pan-hint image and a bottom seek bar, all wired together in setup, which must run before
 * showPanMark. Frames come from the GalleryData cells through an adapter. Dragging the image moves
 * the seek bar to the new frame, moving the seek bar swaps the image's bitmap, and a press from
 * either one fades out the pan hint. When slideEnabled is set, the seek bar is hidden and the hint
 * starts with the middle icon.
 */
package com.syteria.reader.ui.reading;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.qanzone.readercore.R;
import com.syteria.reader.domain.book.GalleryData;
import com.syteria.util.CommonUtils;

public class SequenceLayout extends FrameLayout
{
   public SeekBar progressBar;

   /**
    * True while the pan hint is showing. The fade-out starts only while it is true; it turns false
    * only in the fade's callback and turns true again in showPanMark.
    */
   public boolean indicatorVisible = true;

   private GalleryData pages;

   private SequenceImageView pageImage;

   private ImageView panMark;

   private SequenceImageView.PageAdapter adapter;

   private SequenceImageView.TouchListener touchListener;

   /**
    * Copied from pages.slideEnabled. It hides the seek bar and makes showPanMark always pick the
    * middle icon.
    */
   private boolean isFixedPage;

   public SequenceLayout(Context context)
   {
      super(context);
   }

   public SequenceLayout(Context context, AttributeSet attrs)
   {
      super(context, attrs);
   }

   public SequenceLayout(Context context, AttributeSet attrs, int defStyle)
   {
      super(context, attrs, defStyle);
   }

   public void setup(Context context, final GalleryData pages, Rect videoRect, DocPageView pageView)
   {
      this.pages = pages;
      this.isFixedPage = pages.slideEnabled;
      LayoutParams frameParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT);
      LayoutParams imageParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT);
      imageParams.gravity = Gravity.CENTER;
      frameParams.gravity = Gravity.CENTER;

      pageImage = new SequenceImageView(getContext(), pages, pageView);
      addViewInLayout(pageImage, getChildCount(), imageParams, true);

      // The child is added without requesting a layout, then measured and placed by hand at
      // videoRect. Its own onMeasure uses the gallery size rather than these exact specs.
      pageImage.measure(MeasureSpec.makeMeasureSpec(videoRect.width(), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(videoRect.height(), MeasureSpec.EXACTLY));
      pageImage.layout(videoRect.left, videoRect.top, videoRect.right, videoRect.bottom);
      adapter = new SequenceImageView.PageAdapter()
      {
         @Override
         public int getCount()
         {
            return pages.getCellCount();
         }

         @Override
         public Bitmap getBitmap(int index)
         {
            return pages.getCell(index).getBitmap();
         }
      };

      pageImage.setAdapter(adapter);

      panMark = new ImageView(context);
      addView(panMark, frameParams);
      panMark.setEnabled(false);

      LayoutParams imageLayout = new LayoutParams(videoRect.width(), LayoutParams.WRAP_CONTENT);
      imageLayout.gravity = Gravity.BOTTOM;

      FrameLayout progressView = (FrameLayout) inflate(context, R.layout.layout_sequence_layout_progressbar, null);
      progressBar = (SeekBar) progressView.findViewById(R.id.pb_sequence_layout_progressbar);
      // Progress runs from 0 to the count minus one, so each seek position is one cell index; with
      // 6 cells the maximum is 5.
      progressBar.setMax(pages.getCellCount() - 1);
      progressView.setEnabled(false);
      addView(progressView, imageLayout);

      int resource = R.drawable.image_reading_pan_mark_gif_right;
      if (isFixedPage)
      {
         resource = R.drawable.image_reading_pan_mark_gif_middle;
         progressView.setVisibility(View.GONE);
      }

      panMark.setImageResource(resource);

      progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
         @Override
         public void onStopTrackingTouch(SeekBar seekBar)
         {
         }

         @Override
         public void onStartTrackingTouch(SeekBar seekBar)
         {
         }

         @Override
         public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
         {
            // Only user drags act here. Progress set from onIndexChanged has fromUser false, so it
            // does not loop back into the image. The touchListener field is read at callback time,
            // after setup has assigned it below.
            if (fromUser)
            {
               pageImage.setImageBitmap(adapter.getBitmap(progress));
               touchListener.onPressed();
               touchListener.onReleased(progress);
            }
         }
      });

      touchListener = new SequenceImageView.TouchListener()
      {

         @Override
         public void onReleased(int pageIndex)
         {
         }

         @Override
         public void onPressed()
         {
            if (indicatorVisible)
            {
               panMark.startAnimation(CommonUtils.createFadeOutAnimation(new Runnable()
               {
                  @Override
                  public void run()
                  {
                     panMark.setVisibility(View.INVISIBLE);
                     indicatorVisible = false;
                  }
               }));
            }
         }

         @Override
         public void onIndexChanged(int pageIndex)
         {
            // Keeps the seek bar on the frame reached by dragging the image.
            progressBar.setProgress(pageIndex);
         }
      };

      pageImage.setTouchListener(touchListener);
   }

   public void showPanMark()
   {
      int resource = R.drawable.image_reading_pan_mark_gif_middle;
      // Without wrapping, the hint points right at the first frame and left at the last, and stays
      // middle in between. With 5 cells, progress 4 picks left; with one cell, progress 0 picks
      // right because the first-frame test runs first.
      if (!isFixedPage)
      {
         int index = progressBar.getProgress();
         if (index == 0)
            resource = R.drawable.image_reading_pan_mark_gif_right;
         else if (index == pages.getCellCount() - 1)
            resource = R.drawable.image_reading_pan_mark_gif_left;
      }

      panMark.setImageResource(resource);
      indicatorVisible = true;
      panMark.setVisibility(View.VISIBLE);
   }
}
